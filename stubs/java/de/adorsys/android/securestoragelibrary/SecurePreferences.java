// Stand-in for de.adorsys.android.securestoragelibrary.SecurePreferences, which no registry here
// serves (and whose AndroidKeyStore encryption does not exist under Robolectric): the values are
// kept unencrypted in a private SharedPreferences file of the app.
package de.adorsys.android.securestoragelibrary;

import android.content.Context;
import android.content.SharedPreferences;

public final class SecurePreferences {

    private static final String PREFS_NAME = "secure_preferences";

    private SecurePreferences() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static void setValue(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static String getStringValue(Context context, String key, String defValue) {
        return prefs(context).getString(key, defValue);
    }
}
