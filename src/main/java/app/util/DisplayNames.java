package app.util;

import android.content.Context;

public class DisplayNames {
    // A name of the form "@string/key" is shown as that string resource; any other name as it is.
    public static String resolve(Context context, String name) {
        if (name != null && name.startsWith("@string/")) {
            int id = context.getResources().getIdentifier(name.substring(8), "string", context.getPackageName());
            if (id != 0)
                return context.getString(id);
        }
        return name;
    }
}
