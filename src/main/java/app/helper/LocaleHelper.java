package app.helper;

import android.app.Activity;
import android.content.res.Configuration;

import java.util.Locale;

public class LocaleHelper {
    // Puts the app's locale back on the activity's resources after a configuration change.
    public static void applyLocale(Activity activity) {
        Configuration config = activity.getResources().getConfiguration();
        config.setLocale(Locale.getDefault());
        activity.getResources().updateConfiguration(config, activity.getResources().getDisplayMetrics());
    }
}
