package app.util;

import app.common.ScreenUtils;

// The same dp conversion as ScreenUtils, under the name the fragment also uses.
public class DisplayUtils extends ScreenUtils {
}
