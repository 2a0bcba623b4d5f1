/*
 * On launch, compares the installed version code with one stored in default SharedPreferences and
 * shows one of two dialogs. A stored value of 0 counts as a first run and shows the intro message.
 * A newer installed code shows an update notice titled with the version name. In every case the
 * current code is then saved, so each dialog appears once per version.
 */
package andrew.arproductions.healthlog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import java.util.Locale;

/**
 * UpdateManager allows an app to simply and easily display notifications to
 * inform its users about updates and changes. App version is saved within
 * SharedPreferences so that notifications are only shown once.
 */
class UpdateManager {

    private static final String KEY_SAVED_VERSION = "prefs_key_saved_version";

    static void updateNotifier(Context context) {
        AlertDialog.Builder alert_updated = null;

        SharedPreferences.Editor editor;
        SharedPreferences prefs_updated = PreferenceManager.getDefaultSharedPreferences(context);
        editor = prefs_updated.edit();

        String versionName = "";
        int versionCode = 0;

        try {
            // retrieve package version information
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            // If the package lookup fails, versionCode stays 0 and that 0 is saved, so the next
            // launch is treated as a first run again.
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // A missing key reads as 0, the same value used to mean no version has been recorded.
        int savedVersion = prefs_updated.getInt(KEY_SAVED_VERSION, 0);

        if (savedVersion == 0) {
            showIntroMessage(context);
        }
        else if (versionCode > savedVersion && versionCode != 12) {
            String message = context.getResources().getText(R.string.update_msg).toString();

            alert_updated = new AlertDialog.Builder(context);
            alert_updated.setTitle(context.getResources().getText(R.string.app_name) + " " + versionName);
            alert_updated.setMessage(message);
            alert_updated.setPositiveButton(context.getResources().getText(R.string.continue_msg),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });

            alert_updated.create().show();
        }
        // This runs after whichever branch was taken, even when no dialog appeared, so a lower
        // installed code also replaces the stored one.
        editor.putInt(KEY_SAVED_VERSION, versionCode).apply();
    }

    // Shows a description about the app
    private static void showIntroMessage(Context context) {
        AlertDialog.Builder builder;

        // getDisplayLanguage names the language in the default locale's own language, so only an
        // English default locale yields "English"; any other locale skips the intro.
        String currentLanguage = Locale.getDefault().getDisplayLanguage();
        Utility.log("LANGZ", "current language: " + currentLanguage);

        if (currentLanguage.equals("English")) {
            builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.intro_title);
            // Because the dialog cannot be cancelled, the user has to press the continue button to
            // close it.
            builder.setMessage(R.string.intro_msg)
                    .setCancelable(false)
                    .setNegativeButton(R.string.continue_msg, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            builder.show();
        }
    }
}
