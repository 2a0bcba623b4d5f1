/*
 * Wraps the default shared preferences for two rate limits and several on/off flags. Each rate
 * limit has a check that compares the current time with a stored millisecond timestamp, and a
 * setter that stores the current time. A caller therefore records the time after it acts. The
 * static methods read or write single boolean keys, each with its own default.
 */
package andrew.arproductions.healthlog;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;

import java.util.Calendar;

class SettingsHelper {
    private SharedPreferences preferences;
    private Context context;

    SettingsHelper(Context context){
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        this.context = context;
    }

    /**
     * True once more than 20000 ms (20 seconds) have passed since the last stored sync. With no
     * stored time the value is 0, so the difference is the full epoch time and the check passes. A
     * clock set back before the stored time gives a negative difference and returns false.
     */
    boolean syncLimitCheck(){
        long lastSyncTime = preferences.getLong(context.getString(R.string.pref_key_dropbox_sync_time), 0);
        Calendar calendar = Calendar.getInstance();
        long timeDifferenceMs = calendar.getTimeInMillis() - lastSyncTime;
        return timeDifferenceMs > 20000;
    }

    void setSyncTime(){
        Calendar calendar = Calendar.getInstance();
        preferences.edit().putLong(context.getString(R.string.pref_key_dropbox_sync_time), calendar.getTimeInMillis()).apply();
    }

    boolean autoBackupLimitCheck(){
        long lastBackupTime = preferences.getLong(context.getString(R.string.pref_key_dropbox_autobackup_time), 0);
        Calendar calendar = Calendar.getInstance();
        long timeDifferenceMs = calendar.getTimeInMillis() - lastBackupTime;
        // An automatic backup is due once more than a day has passed, counting from 0 when no
        // backup time is stored.
        return timeDifferenceMs > DateUtils.DAY_IN_MILLIS;
    }

    void setAutoBackupTime(){
        Calendar calendar = Calendar.getInstance();
        preferences.edit().putLong(context.getString(R.string.pref_key_dropbox_autobackup_time), calendar.getTimeInMillis()).apply();
    }

    static boolean analyticsEnabled(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Analytics is treated as on unless the user has turned it off.
        return preferences.getBoolean(context.getString(R.string.pref_key_analytics), true);
    }

    static boolean hasPermissionBeenRequested(Context context){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to false, so a fresh install reports that the permission has not yet been
        // requested.
        return preferences.getBoolean(context.getString(R.string.pref_key_permission_requested), false);
    }

    static void setPermissionRequested(Context context, boolean requestedStatus){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit().putBoolean(context.getString(R.string.pref_key_permission_requested), requestedStatus).apply();
    }

    static boolean getShowAverage(Context context){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getBoolean(context.getString(R.string.pref_key_show_average), true);
    }

    static void setShowAverage(Context context, boolean status){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit().putBoolean(context.getString(R.string.pref_key_show_average), status).apply();
    }
}
