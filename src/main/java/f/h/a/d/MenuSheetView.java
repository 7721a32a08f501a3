/*
 * Builds a vertical list of text rows from a menu resource, with an optional bold title row first,
 * and passes a tapped row's MenuItem to the listener. The menu is inflated into a PopupMenu only
 * to obtain a Menu object, and the popup is never shown. The text color is fixed from the dark
 * flag at construction. Each inflateMenu call rebuilds every row from scratch.
 */
package f.h.a.d;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import app.common.ScreenUtils;

import com.daily.science.R;

import java.util.List;

// The item sheet's menu view: one row per visible item of a menu resource.
public class MenuSheetView extends LinearLayout {
    public enum MenuType { LIST }

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(MenuItem item);
    }

    private final String title;
    private final OnMenuItemClickListener listener;
    private final int textColor;

    public MenuSheetView(Context context, MenuType style, String title, OnMenuItemClickListener listener, boolean dark) {
        super(context);
        setOrientation(VERTICAL);
        this.title = title;
        this.listener = listener;
        // One color is used for every row, the title included.
        textColor = context.getResources().getColor(dark ? R.color.sheet_text_dark : R.color.sheet_text_light);
    }

    // Lists the menu's visible items less those whose id is in hiddenIds.
    public void inflateMenu(int menuRes, List<Integer> hiddenIds) {
        // Clears the old rows so a repeated call replaces the list instead of appending to it.
        removeAllViews();
        Menu menu = new PopupMenu(getContext(), this).getMenu();
        new MenuInflater(getContext()).inflate(menuRes, menu);
        if (title != null)
            addRow(title).setTypeface(Typeface.DEFAULT_BOLD);
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            // An item is skipped when it is hidden in the resource or its id is in hiddenIds, and
            // a null list hides nothing. For example, three visible items with one id in hiddenIds
            // give two rows, plus the title row if there is one.
            if (!item.isVisible() || (hiddenIds != null && hiddenIds.contains(item.getItemId())))
                continue;
            TextView row = addRow(item.getTitle());
            // Fetches the theme's selectable-item background for the tap ripple, then recycles the
            // TypedArray as soon as the drawable is taken.
            TypedArray a = getContext().obtainStyledAttributes(new int[] {android.R.attr.selectableItemBackground});
            row.setBackground(a.getDrawable(0));
            a.recycle();
            row.setOnClickListener(v -> {
                // The listener's return value is ignored, and a null listener makes the rows
                // inert.
                if (listener != null)
                    listener.onMenuItemClick(item);
            });
        }
    }

    private TextView addRow(CharSequence text) {
        TextView row = new TextView(getContext());
        // 20 dp side padding and 14 dp top and bottom padding, converted to pixels for this
        // screen's density.
        int h = ScreenUtils.dpToPx(getContext(), 20);
        int v = ScreenUtils.dpToPx(getContext(), 14);
        row.setPadding(h, v, h, v);
        row.setText(text);
        row.setTextSize(16);
        row.setTextColor(textColor);
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return row;
    }
}
