/*
 * Shows a bottom sheet for picking the list layout of one module. The caller sets the public
 * fields moduleId, module and listener before showing it. onCreateView builds one text row for
 * each entry of two parallel string arrays and bolds the module's current layout. Tapping a row
 * stores the choice for moduleId in the database, tells the listener and dismisses the sheet; any
 * dismiss listener hears of every dismissal.
 */
package app.feed;

import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.widget.NestedScrollView;

import app.common.ScreenUtils;

import com.appyet.context.ApplicationContext;
import com.daily.science.R;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

// Bottom sheet listing the list layouts; a choice is kept for the module and handed to the listener.
public class LayoutPickerFragment extends BottomSheetDialogFragment {
    public Long moduleId;
    public com.appyet.data.Module module;
    public Listener listener;
    private DialogInterface.OnDismissListener dismissListener;

    public interface Listener {
        void onLayoutSelected(String layout);
    }

    public static LayoutPickerFragment newInstance() {
        return new LayoutPickerFragment();
    }

    public void setDismissListener(DialogInterface.OnDismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout list = new LinearLayout(requireContext());
        list.setOrientation(LinearLayout.VERTICAL);
        int pad = ScreenUtils.dpToPx(requireContext(), 16);
        list.setPadding(0, pad / 2, 0, pad / 2);
        // Both arrays are read by the same index, so layout_titles must have at least as many
        // entries as layout_names.
        String[] names = getResources().getStringArray(R.array.layout_names);
        String[] titles = getResources().getStringArray(R.array.layout_titles);
        // With no module set, current is null and no row is bold.
        String current = module != null ? module.getLayout() : null;
        for (int i = 0; i < names.length; i++) {
            final String name = names[i];
            TextView row = new TextView(requireContext());
            row.setText(titles[i]);
            row.setTextSize(16);
            row.setPadding(pad, pad, pad, pad);
            if (name.equals(current))
                row.setTypeface(Typeface.DEFAULT_BOLD);
            row.setOnClickListener(v -> select(name));
            list.addView(row);
        }
        NestedScrollView scroll = new NestedScrollView(requireContext());
        scroll.addView(list);
        return scroll;
    }

    private void select(String layout) {
        ((ApplicationContext) requireContext().getApplicationContext()).databaseHelper.setModuleLayout(moduleId, layout);
        // The layout is stored before the listener is told of it.
        if (listener != null)
            listener.onLayoutSelected(layout);
        dismiss();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs on every dismissal, whether it comes from select or from the user closing the
        // sheet.
        if (dismissListener != null)
            dismissListener.onDismiss(dialog);
    }
}
