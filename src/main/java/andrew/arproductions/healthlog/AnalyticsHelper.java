/*
 * Static helpers that send Firebase Analytics events only when the user's analytics setting allows
 * it. Each public logAnalytic first checks SettingsHelper.analyticsEnabled. It fetches a
 * FirebaseAnalytics instance only when the caller passes null, then hands off to a private
 * overload. That overload turns spaces into underscores and sends the event with a category
 * parameter and, in the four-argument form, an item name. No instance state is used despite
 * extending Application.
 */
package andrew.arproductions.healthlog;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 **************************************************************************************************
 * Class to handle sending Firebase Analytics events.
 **************************************************************************************************
 */
public class AnalyticsHelper extends Application {

    /**
     * Category values passed as _category; they become the ITEM_CATEGORY parameter of the logged
     * event.
     */
    static final String TAG_ANALYTICS_RATING_PROMPT = "rating_prompt";
    static final String TAG_ANALYTICS_INFORMATION = "information";
    static final String TAG_ANALYTICS_PERMISSIONS = "permissions";
    static final String TAG_ANALYTICS_REMINDERS = "reminders";
    static final String TAG_ANALYTICS_SETTINGS = "settings";
    static final String TAG_ANALYTICS_NAVIGATION = "navigation";
    static final String TAG_ANALYTICS_LOG_MANAGEMENT = "log_management";
    static final String TAG_ANALYTICS_DATABASE_MANAGEMENT = "database_management";
    static final String TAG_ANALYTICS_TAG_MANAGEMENT = "tag_management";

    private static void logFirebaseAnalytic(FirebaseAnalytics _fbAnalytics, String _category,
                                            String _event) {

        // Spaces are replaced one for one, so "user_initiated_rating_ cancelled" is sent as
        // "user_initiated_rating__cancelled"; a null argument throws NullPointerException here.
        _category = _category.replaceAll(" ", "_");
        _event = _event.replaceAll(" ", "_");

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, _category);

        _fbAnalytics.logEvent(_event, bundle);
    }

    private static void logFirebaseAnalytic(FirebaseAnalytics _fbAnalytics, String _category,
                                            String _event, String _name) {

        _category = _category.replaceAll(" ", "_");
        _event = _event.replaceAll(" ", "_");
        _name = _name.replaceAll(" ", "_");

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, _category);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, _name);

        _fbAnalytics.logEvent(_event, bundle);
    }

    public static void logAnalytic(Context context, FirebaseAnalytics fbAnalytics,
                                                String _category, String _event) {

        if (SettingsHelper.analyticsEnabled(context)) {
            // Callers may pass null to let this lookup happen lazily; the instance is only fetched
            // when logging is enabled.
            if (fbAnalytics == null) {
                fbAnalytics = FirebaseAnalytics.getInstance(context);
            }

            logFirebaseAnalytic(fbAnalytics, _category, _event);
        }
    }

    public static void logAnalytic(Context context, FirebaseAnalytics fbAnalytics,
                                      String _category, String _event, String _name) {

        // Same gate as the three-argument form; _name is only read when analytics are enabled.
        if (SettingsHelper.analyticsEnabled(context)) {
            if (fbAnalytics == null) {
                fbAnalytics = FirebaseAnalytics.getInstance(context);
            }

            logFirebaseAnalytic(fbAnalytics, _category, _event, _name);
        }

    }
}
