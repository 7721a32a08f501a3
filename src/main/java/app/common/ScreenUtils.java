/*
 * Converts density-independent pixels to device pixels for the display, truncating any fraction.
 */
package app.common;

import android.content.Context;
import android.util.TypedValue;

public class ScreenUtils {
    public static int dpToPx(Context context, float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}
