package andrew.arproductions.healthlog;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Settings screen.
 * Activities that contain this fragment must implement the
 * {@link PreferencesFragment.onFragmentUpdateListener} interface
 * to handle interaction events.
 */

public class PreferencesFragment extends SupportPrefsFrag {

    /**
     * The field is static and reassigned in each onCreate, so the static click listener reports to
     * the host of the most recently created fragment.
     */
    private static onFragmentUpdateListener mListener;

    /**
     * A preference value change listener that updates the preference's summary
     * to reflect its new value.
     */
    private static Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {
        @Override public boolean onPreferenceChange(Preference preference, Object value) {
            //Initialize Firebase object
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(preference.getContext());

            // The value must be non-null. The bind methods pass "" or false when nothing is
            // stored.
            String stringValue = value.toString();

            if (preference instanceof ListPreference) {
                // For list preferences, look up the correct display value in
                // the preference's 'entries' list.
                ListPreference listPreference = (ListPreference) preference;
                // The result is -1 when the value matches no entry value; the else branch then
                // clears the summary.
                int index = listPreference.findIndexOfValue(stringValue);

                // Set the summary to reflect the new value.
                if (index >= 0) {
                    // The analytics event name is built from the displayed entry text, not the
                    // stored value.
                    preference.setSummary(listPreference.getEntries()[index]);

                    //Send analytics information
                    AnalyticsHelper.logAnalytic(preference.getContext(), firebaseAnalytics, "settings", "setting_" + listPreference.getEntries()[index], preference.getKey());
                } else {
                    preference.setSummary(null);
                }
            } else {
                //If analytics setting has been changed, log the new value
                if (preference.getKey().equals(preference.getContext().getResources().getString(R.string.pref_key_analytics))) {
                    // The analytics preference gets no summary; the event name ends in "true" or
                    // "false".
                    AnalyticsHelper.logAnalytic(preference.getContext(), firebaseAnalytics, "navigation", "analytics_setting_" + value);
                } else {
                    // For all other preferences, set the summary to the value's simple string representation.
                    preference.setSummary(stringValue);
                }
            }
            // Always returns true, so every change is saved.
            return true;
        }
    };

    /**
     * A preference click listener that handles the Dropbox preferences.
     */
    private static Preference.OnPreferenceClickListener sDropboxListener = new Preference.OnPreferenceClickListener() {
        // Returns false so the click is not consumed. For the sync checkbox, the toggle has
        // already happened, so isChecked gives the new state.
        @Override public boolean onPreferenceClick(Preference preference) {
            //Check if user is premium
            if (MainActivity.mIsPremium) {
                if (preference.getKey().equals(preference.getContext().getResources().getString(R.string.pref_key_dropbox_sync))) {
                    //If sync is checked, link to dropbox
                    if (((CheckBoxPreference) preference).isChecked()) {
                        // The type codes 3, 4 and 9 tell the host which Dropbox action is wanted.
                        // Code 3 is one of the codes PermissionHelper titles as Dropbox.
                        mListener.onDropboxInterface("woowoowoo", 3);
                    }

                } else if (preference.getKey().equals(preference.getContext().getResources().getString(R.string.pref_key_dropbox_do_backup))) {
                    mListener.onDropboxInterface("woowoowoo", 4);

                } else if (preference.getKey().equals(preference.getContext().getResources().getString(R.string.pref_key_dropbox_view_backups))) {
                    mListener.onDropboxInterface("woowoowoo", 9);
                }
            }
            //User is not premium
            else {
                //If sync is selected, uncheck
                if (preference.getKey().equals(preference.getContext().getResources().getString(R.string.pref_key_dropbox_sync))) {

                    //Uncheck if selected
                    ((CheckBoxPreference) preference).setChecked(false);
                }
                // Any Dropbox preference clicked without premium leads here. The sync box is
                // unchecked first so it cannot stay on.
                mListener.onUpgradeInformation();
            }
            return false;
        }
    };

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Add preference screen
        addPreferencesFromResource(R.xml.preferences);

        //Set summaries to actual values
        bindPreferenceSummaryToValue(findPreference(getString(R.string.pref_key_date_format)));
        // This immediate call goes to the analytics branch of the listener, so an analytics event
        // is logged each time the screen is created.
        bindBooleanPreferenceSummaryToValue(findPreference(getString(R.string.pref_key_analytics)));
        // An unset string preference is passed as "", and a list preference then shows no summary.
        bindPreferenceSummaryToValue(findPreference(getString(R.string.pref_key_time_format)));
        bindPreferenceSummaryToValue(findPreference(getString(R.string.pref_key_first_day_of_week)));

        //Preferences For other tasks

        findPreference(getString(R.string.pref_key_dropbox_do_backup)).setOnPreferenceClickListener(sDropboxListener);
        findPreference(getString(R.string.pref_key_dropbox_view_backups)).setOnPreferenceClickListener(sDropboxListener);
        findPreference(getString(R.string.pref_key_dropbox_sync)).setOnPreferenceClickListener(sDropboxListener);


        try {
            // The listener is set after the click listeners are registered, which is fine because
            // clicks can only arrive after onCreate. A host that does not implement the interface
            // fails here.
            mListener = (onFragmentUpdateListener ) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString()
                    + " must implement onFragmentUpdateListener");
        }
    }

    /**
     * Binds a preference's summary to its value. More specifically, when the
     * preference's value is changed, its summary (line of text below the
     * preference title) is updated to reflect the value. The summary is also
     * immediately updated upon calling this method. The exact display format is
     * dependant on the type of preference.
     *
     * @see #sBindPreferenceSummaryToValueListener
     */
    private static void bindBooleanPreferenceSummaryToValue(Preference preference) {
        // Set the listener to watch for value changes.
        preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);

        // Trigger the listener immediately with the preference's
        // current value.
        sBindPreferenceSummaryToValueListener.onPreferenceChange(preference,
                PreferenceManager
                        .getDefaultSharedPreferences(preference.getContext())
                        .getBoolean(preference.getKey(), false));
    }

    /**
     * Binds a preference's summary to its value. More specifically, when the
     * preference's value is changed, its summary (line of text below the
     * preference title) is updated to reflect the value. The summary is also
     * immediately updated upon calling this method. The exact display format is
     * dependant on the type of preference.
     *
     * @see #sBindPreferenceSummaryToValueListener
     */
    private static void bindPreferenceSummaryToValue(Preference preference) {
        // Set the listener to watch for value changes.
        preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);

        // Trigger the listener immediately with the preference's current value.
        sBindPreferenceSummaryToValueListener.onPreferenceChange(preference,
                PreferenceManager.getDefaultSharedPreferences(preference.getContext())
                        .getString(preference.getKey(), ""));
    }

    interface onFragmentUpdateListener {
        /**
         * The type is one of the action codes sent by the Dropbox click listener.
         */
        void onDropboxInterface(String link, int type);

        void onUpgradeInformation();
    }
}
