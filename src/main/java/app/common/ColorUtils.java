package app.common;

import android.graphics.Color;

public class ColorUtils {
    // Returns -1 (white) for a dark colour and black for a light one, by perceived brightness.
    public static int getContrastColor(int color) {
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return luminance < 0.5 ? Color.WHITE : Color.BLACK;
    }
}
