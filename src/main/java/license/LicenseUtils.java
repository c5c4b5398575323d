/*
 * Stores and reads an integer unlock state in a private preferences file.
 */
package license;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's one licence check: the unlock state stored by a finished purchase.
 */
public class LicenseUtils {
    private static final String PREFS_NAME = "license";
    private static final String KEY_UNLOCK_STATE = "unlock_state";

    public static void setUnlockState(int state, Context context) {
        getPrefs(context).edit().putInt(KEY_UNLOCK_STATE, state).apply();
    }

    public static boolean isUnlocked(Context context) {
        // Only the value 1 unlocks; a missing key reads as 0, and any other stored number stays
        // locked.
        return getPrefs(context).getInt(KEY_UNLOCK_STATE, 0) == 1;
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
