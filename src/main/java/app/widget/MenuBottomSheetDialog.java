package app.widget;

import android.content.Context;

import com.google.android.material.bottomsheet.BottomSheetDialog;

// The bottom sheet that holds the item menu (f.h.a.d.MenuSheetView).
public class MenuBottomSheetDialog extends BottomSheetDialog {
    public MenuBottomSheetDialog(Context context, int theme) {
        super(context, theme);
    }
}
