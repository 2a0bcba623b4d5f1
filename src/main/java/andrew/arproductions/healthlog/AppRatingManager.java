/*
 * Decides when to show an app rating dialog and shows it, keeping its counters and flags in the
 * default SharedPreferences. trackAppLaunch runs per launch to count launches, stamp the first
 * launch time and seed missing thresholds. shouldPrompt then requires the dont-show flag to be
 * unset, the configured number of days to have passed since that stamp, and at least eight logs in
 * DBAdapter. showRatingPrompt offers rate, never and not-now choices, while confirmRating offers
 * rate or cancel. Rate and never set the dont-show flag for good, and not-now restarts the wait
 * with an eight-day delay.
 */
package andrew.arproductions.healthlog;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 **************************************************************************************************
 * The Manager class responsible for displaying the rating prompt.
 **************************************************************************************************
 */
public class AppRatingManager {

    /**
     * Keys in the default preferences: the launch counter and the millisecond timestamp from which
     * the day requirement is measured.
     */
    private static final String KEY_LAUNCH_COUNT = "launch_count";
    private static final String KEY_FIRST_LAUNCH_TIME = "first_launch_time";

    private static final String LAUNCHES_REQUIRED = "launches_required";
    private static final String DAYS_REQUIRED = "days_required";
    public static final String KEY_DONT_SHOW_AGAIN = "dont_show_again";
    private static final String LOGS_REQUIRED = "shifts_required";

    private static final String PREF_NAME = "app_rating_manager";

    /**
     * DEFAULT_MIN_DAYS seeds DAYS_REQUIRED, DEFAULT_MIN_LOGS is the log threshold used in
     * shouldPrompt, and DELAY_BY_DAYS replaces the day requirement after a not-now tap.
     */
    private static final int DEFAULT_MIN_LAUNCHES = 10;
    private static final int DEFAULT_MIN_DAYS = 10;
    private static final int MINIMUM_DAYS = 6;
    private static final int DEFAULT_MIN_LOGS = 8;
    private static final int DELAY_BY_DAYS = 8;

    /**
     * Overwrites the stored launch and day requirements with 10 each, replacing any eight-day
     * postponement; unlike trackAppLaunch it does not check for existing values.
     */
    public static void setPromptRequirements(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();

        editor.putInt(LAUNCHES_REQUIRED, DEFAULT_MIN_LAUNCHES);
        editor.putInt(DAYS_REQUIRED, DEFAULT_MIN_DAYS);

        editor.apply();
    }

    public static void trackAppLaunch(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();

        // Increment launch counter
        int launchCount = preferences.getInt(KEY_LAUNCH_COUNT, 0) + 1;
        editor.putInt(KEY_LAUNCH_COUNT, launchCount);

        // Record the time of the first launch
        if (launchCount <= 1) {
            // Only the first counted launch (count 1) stamps the time, so later launches keep the
            // original start of the waiting period; postponeRating overwrites it directly.
            long firstLaunchTime = System.currentTimeMillis();
            editor.putLong(KEY_FIRST_LAUNCH_TIME, firstLaunchTime);
        }

        // Thresholds are only seeded when absent, so a DAYS_REQUIRED of 8 written by
        // postponeRating survives later launches.
        if (!preferences.contains(DAYS_REQUIRED)) {
            editor.putInt(DAYS_REQUIRED, DEFAULT_MIN_DAYS);
        }

        if (!preferences.contains(LOGS_REQUIRED)) {
            editor.putInt(LOGS_REQUIRED, DEFAULT_MIN_LOGS);
        }

        editor.apply();
    }

    public static boolean shouldPrompt(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // The flag is checked first, so a user who rated or declined never triggers the database
        // query below.
        if (preferences.getBoolean(KEY_DONT_SHOW_AGAIN, false)) {
            return false;
        }

        // Without a stored first launch the default is now, so any positive day requirement
        // returns false; a missing DAYS_REQUIRED reads as 0 and skips the wait.
        long firstLaunch = preferences.getLong(KEY_FIRST_LAUNCH_TIME,
                System.currentTimeMillis());
        int daysUntilPrompt = preferences.getInt(DAYS_REQUIRED, 0);
        // Days become milliseconds: 10 days is 10 × 86,400,000 = 864,000,000 ms, so with the first
        // launch at T the prompt becomes possible from T + 864,000,000.
        if (System.currentTimeMillis() < firstLaunch +
                (daysUntilPrompt * 24 * 60 * 60 * 1000))
        {
            return false;
        }

        // The database is opened only after the cheap preference checks pass, and closed right
        // after counting.
        DBAdapter db = new DBAdapter(context);
        db.open();
        int logCount = db.getTotalNumberOfLogs();
        db.close();

        // The fixed DEFAULT_MIN_LOGS of 8 is compared here: 7 logs returns false, 8 returns true.
        if (logCount >= DEFAULT_MIN_LOGS) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sets the flag that makes shouldPrompt return false from then on.
     */
    private static void dontShowAgain(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();

        editor.putBoolean(KEY_DONT_SHOW_AGAIN, true);
        editor.apply();
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Restarts the wait: the start time becomes now and the requirement 8 days, so the prompt can
     * return after 8 × 86,400,000 = 691,200,000 ms. trackAppLaunch leaves both values alone
     * because they already exist.
     */
    private static void postponeRating(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();

        editor.putInt(DAYS_REQUIRED, DELAY_BY_DAYS);
        editor.putLong(KEY_FIRST_LAUNCH_TIME, System.currentTimeMillis());
        editor.apply();
    }

    /**
     **********************************************************************************************
     * Shows an AlertDialog that asks if the user would like to rate the app in GPlay. Handles
     * sending the analytics for action taken/not taken.
     * @param ctx - The current <code>Context</code>
     **********************************************************************************************
     */
    static void confirmRating(final Context ctx) {

        // Captured by the button listeners below and passed to AnalyticsHelper, which skips its
        // own lookup since the instance is non-null.
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(ctx);
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

        builder.setTitle(ctx.getResources().getString(R.string.rating_prompt_title) + " "
                + ctx.getResources().getText(R.string.app_name) + "??");
        builder.setMessage(ctx.getResources().getString(R.string.rating_prompt_msg_part1)
                + ctx.getResources().getString(R.string.app_name)
                + ctx.getResources().getString(R.string.rating_prompt_msg_part2));
        // For premium users this second setMessage replaces the standard message set just above.
        if(MainActivity.getIsPremium()) {
            builder.setMessage(ctx.getResources().getString(R.string.rating_prompt_msg_pro_part1)
                    + ctx.getResources().getString(R.string.app_name)
                    + ctx.getResources().getString(R.string.rating_prompt_msg_pro_part2)
                    + ctx.getResources().getString(R.string.app_name)
                    + ctx.getResources().getString(R.string.rating_prompt_msg_pro_part3));
        }
        builder.setPositiveButton(ctx.getResources().getText(R.string.rating_prompt_yes),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AnalyticsHelper.logAnalytic(ctx, mFirebaseAnalytics,
                                AnalyticsHelper.TAG_ANALYTICS_RATING_PROMPT,
                                "user_initiated_rating");

                        // The flag is saved before launching the store, so the prompt stays off
                        // even when no store app can open the link.
                        dontShowAgain(ctx);
                        Uri uri = Uri.parse("market://details?id=" + ctx.getPackageName());
                        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);

                        try {
                            ctx.startActivity(goToMarket);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(ctx,
                                    ctx.getString(R.string.couldnt_launch_market),
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                });
        builder.setNegativeButton(ctx.getResources().getText(R.string.rating_prompt_no),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelling here only logs the event; the dont-show flag is left
                        // unchanged, so later shouldPrompt checks still run.
                        AnalyticsHelper.logAnalytic(ctx, mFirebaseAnalytics,
                                AnalyticsHelper.TAG_ANALYTICS_RATING_PROMPT,
                                "user_initiated_rating_ cancelled");
                        dialog.cancel();
                    }
                });
        builder.create().show();
    }

    /**
     **********************************************************************************************
     * Shows an AlertDialog asking users if they would like to rate the app in GPlay. Handles
     * sending analytics data.
     * @param ctx - The current <code>Context</code>
     **********************************************************************************************
     */
    static void showRatingPrompt(final Context ctx) {

        // Unlike confirmRating, this dialog has three outcomes, each logged under the
        // rating_prompt category with its own event name before acting.
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(ctx);
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

        builder.setTitle(ctx.getResources().getString(R.string.rating_prompt_title) + " "
                + ctx.getResources().getText(R.string.app_name) + "??");
        builder.setMessage(ctx.getResources().getString(R.string.rating_prompt_msg_part1)
                + ctx.getResources().getString(R.string.app_name)
                + ctx.getResources().getString(R.string.rating_prompt_msg_part2));
        if(MainActivity.getIsPremium()) {
            builder.setMessage(ctx.getResources().getString(R.string.rating_prompt_msg_pro_part1)
                    + ctx.getResources().getString(R.string.app_name)
                    + ctx.getResources().getString(R.string.rating_prompt_msg_pro_part2)
                    + ctx.getResources().getString(R.string.app_name)
                    + ctx.getResources().getString(R.string.rating_prompt_msg_pro_part3));
        }

        builder.setPositiveButton(ctx.getResources().getText(R.string.rating_prompt_yes),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        AnalyticsHelper.logAnalytic(ctx, mFirebaseAnalytics,
                                AnalyticsHelper.TAG_ANALYTICS_RATING_PROMPT,
                                "app_initiated_rating");

                        dontShowAgain(ctx);
                        Uri uri = Uri.parse("market://details?id=" + ctx.getPackageName());
                        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);

                        try {
                            ctx.startActivity(goToMarket);
                        } catch (ActivityNotFoundException e) {
                            // This dialog uses literal toast text rather than the
                            // couldnt_launch_market string resource.
                            Toast.makeText(ctx, "Couldn't launch the market",
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                });
        builder.setNegativeButton(ctx.getResources().getText(R.string.rating_prompt_no),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        AnalyticsHelper.logAnalytic(ctx, mFirebaseAnalytics,
                                AnalyticsHelper.TAG_ANALYTICS_RATING_PROMPT,
                                "dont_show_rating_again");

                        // Declining sets the same permanent flag as rating, so the prompt never
                        // returns after either choice.
                        dontShowAgain(ctx);
                        dialog.cancel();
                    }
                });
        builder.setNeutralButton(ctx.getResources().getText(R.string.rating_prompt_not_now),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AnalyticsHelper.logAnalytic(ctx, mFirebaseAnalytics,
                                AnalyticsHelper.TAG_ANALYTICS_RATING_PROMPT,
                                "delay_rating");
                        // Not now postpones instead of disabling, which restarts the eight-day
                        // wait counted by shouldPrompt.
                        postponeRating(ctx);
                        dialog.cancel();
                    }
                });
        builder.create().show();
    }
}
