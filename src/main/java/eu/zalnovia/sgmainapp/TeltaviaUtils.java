/*
 * Holds a permission check that logs a warning on each call and returns true without checking
 * anything, plus the shared preferences file name.
 */
package eu.zalnovia.sgmainapp;

import android.content.Context;
import android.util.Log;

class TeltaviaUtils {
    private static final String LOG = "TeltaviaUtils";
    public static final String PREFS_NAME = "teltaviaPreferences";


    // Always reports the permissions as granted
    public boolean assurePermissions(final Context context) {
        Log.w(LOG, "assurePermissions called");

        return true;

    }
}
