/*
 * Builds the home screen of the log app: when the view is created it opens the database adapter,
 * reads summary figures (total logs, latest log date, time since it, average severity and
 * duration, most common tag of each kind) and shows each one only if its home-screen preference is
 * on. Every preference defaults to true, and a hidden figure has its row, and usually its divider,
 * set to GONE. onCreate runs first and, on the first launch only, seeds the tag tables through the
 * content provider. The attached activity must implement OnFragmentInteractionListener, which the
 * add button uses to ask for navigation; the options menu offers a share action.
 */
package andrew.arproductions.healthlog;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Calendar;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link HomeFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class HomeFragment extends Fragment implements View.OnClickListener {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Set in onAttach and cleared in onDetach, so it is non-null only while the fragment is
     * attached to its host activity.
     */
    private OnFragmentInteractionListener mListener;

    public HomeFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment HomeFragment.
     */
    public static HomeFragment newInstance(String param1, String param2) {
        HomeFragment fragment = new HomeFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the framework never calls onCreateOptionsMenu, and the share item
        // would not appear.
        setHasOptionsMenu(true);
        // Called here, before any view exists, so the default tags are in place before
        // onCreateView reads the most common tags.
        initializeApp();
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_home, container, false);

        // The add button routes to this fragment's onClick, which forwards a navigation request to
        // the host activity.
        FloatingActionButton mButtonAdd = rootView.findViewById(R.id.fab_new_log);
        mButtonAdd.setOnClickListener(this);
        //Replace ad fragment
        if(MainActivity.showAds) {
            showAds();
        }

        // Called on every view creation, so each time the home screen is rebuilt counts as a
        // launch for AppRatingManager.
        AppRatingManager.trackAppLaunch(requireActivity());

        // Each section below checks its own preference with a default of true, so a figure is
        // shown unless the user has turned it off; the adapter must stay open between all the
        // queries and is closed just before returning.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(requireActivity());
        //Create dbAdapter object
        DBAdapter dbTools = new DBAdapter(requireActivity());
        //Open dbAdapter
        dbTools.open();

        //Display total logs
        if(sharedPreferences.getBoolean(requireActivity().getString(R.string.pref_key_home_screen_total_logs), true)) {
            ((TextView)rootView.findViewById(R.id.textView_total_logs)).setText("" + dbTools.getTotalNumberOfLogs());
        } else {
            // The total has no divider of its own, so only its layout is hidden.
            rootView.findViewById(R.id.linearLayout_totalHeadache).setVisibility(View.GONE);
        }

        //Get most recent log date from database
        long recentLogDate = dbTools.getMostRecentLog();

        //If most recent log > 0, populate days since object by subtracting result from current time
        if(recentLogDate > 0) {
            //Set calendar object for most recent log date
            Calendar mostRecent = Calendar.getInstance();
            // A value of 0 or less from getMostRecentLog means there is no log, and that case is
            // handled in the else branch.
            mostRecent.setTimeInMillis(recentLogDate);

            //Show most recent log time
            if(sharedPreferences.getBoolean(requireActivity().getString(R.string.pref_key_home_screen_most_recent), true)) {
                ((TextView)rootView.findViewById(R.id.textView_lastLog)).setText(Utility.getDateFormat(requireActivity()).format(mostRecent.getTime()));
            } else {
                // The row and its divider are hidden together so that no stray divider is left on
                // the screen.
                rootView.findViewById(R.id.linearLayout_mostRecent).setVisibility(View.GONE);
                rootView.findViewById(R.id.viewDivider_mostRecent).setVisibility(View.GONE);
            }

            //Print out days since most recent log and set to days since text view
            if(sharedPreferences.getBoolean(requireActivity().getString(R.string.pref_key_home_screen_days_since), true)) {
                Calendar current = Calendar.getInstance();
                // The Calendar here only holds a millisecond difference: now minus the latest log
                // time. For example, a log 90 minutes old gives 5,400,000 ms.
                current.setTimeInMillis(current.getTimeInMillis() - mostRecent.getTimeInMillis());
                // Converts milliseconds to fractional hours; 5,400,000 / 1000 / 60 / 60 = 1.5
                // hours, which getTimeSinceEvent then turns into display text.
                float hours = current.getTimeInMillis() / 1000f / 60f / 60f;
                Utility.log("TIMEZ", "time: " + hours);
                String difference = Utility.getTimeSinceEvent(hours, requireActivity());
                ((TextView)rootView.findViewById(R.id.textView_daysSince)).setText(difference);
            } else {
                rootView.findViewById(R.id.linearLayout_headacheFree).setVisibility(View.GONE);
                rootView.findViewById(R.id.viewDivider_headacheFree).setVisibility(View.GONE);
            }
        } else {
            // With no logs at all, both date-based rows are hidden whatever their preferences say,
            // since there is no date to show.
            rootView.findViewById(R.id.linearLayout_headacheFree).setVisibility(View.GONE);
            rootView.findViewById(R.id.viewDivider_headacheFree).setVisibility(View.GONE);
            rootView.findViewById(R.id.linearLayout_mostRecent).setVisibility(View.GONE);
            rootView.findViewById(R.id.viewDivider_mostRecent).setVisibility(View.GONE);
        }

        //Get Average severity
        if(sharedPreferences.getBoolean(requireActivity().getString(R.string.pref_key_home_screen_average_severity), true)) {
            // The average is rounded to one decimal place by Utility.round, then cast to float and
            // passed through removeDecimalZero before it is shown.
            String averageSeverity = Utility.removeDecimalZero((float) Utility.round(dbTools.getAverageSeverity(), 1));
            ((TextView)rootView.findViewById(R.id.textView_averageSeverity)).setText(averageSeverity);
        } else {
            rootView.findViewById(R.id.linearLayout_avgSeverity).setVisibility(View.GONE);
            rootView.findViewById(R.id.viewDivider_avgSeverity).setVisibility(View.GONE);
        }

        //Get Average duration
        if(sharedPreferences.getBoolean(requireActivity().getString(R.string.pref_key_home_screen_average_duration), true)) {
            String averageDuration = Utility.getFormattedTimeWithText(dbTools.getAverageDuration(), requireActivity());
            ((TextView)rootView.findViewById(R.id.textView_averageDuration)).setText(averageDuration);
        } else {
            rootView.findViewById(R.id.linearLayout_avgDuration).setVisibility(View.GONE);
            rootView.findViewById(R.id.viewDivider_avgDuration).setVisibility(View.GONE);
        }

        //Get most common category
        String mostCommon;
        // The same mostCommon variable is reused for each tag kind below; a null result hides the
        // row even when its preference is on.
        mostCommon = dbTools.getMostCommonTag(TagHelper.KEY_CATEGORY);
        if(sharedPreferences.getBoolean(requireActivity().getString(R.string.pref_key_home_screen_common_category), true) && mostCommon != null) {
            ((TextView)rootView.findViewById(R.id.textView_mostCommonCategory)).setText(mostCommon);
        } else {
            rootView.findViewById(R.id.linearLayout_commonCategory).setVisibility(View.GONE);
            rootView.findViewById(R.id.viewDivider_commonCategory).setVisibility(View.GONE);
        }

        //MostCommonPain
        mostCommon = dbTools.getMostCommonTag(TagHelper.KEY_PAIN);
        if(sharedPreferences.getBoolean(requireActivity().getString(R.string.pref_key_home_screen_common_pain), true) && mostCommon != null) {
            ((TextView)rootView.findViewById(R.id.textView_mostCommonPain)).setText(mostCommon);
        } else {
            rootView.findViewById(R.id.linearLayout_commonPain).setVisibility(View.GONE);
            rootView.findViewById(R.id.viewDivider_commonPain).setVisibility(View.GONE);
        }

        //MostCommonLocation
        mostCommon = dbTools.getMostCommonTag(TagHelper.KEY_LOCATION);
        if(sharedPreferences.getBoolean(requireActivity().getString(R.string.pref_key_home_screen_common_location), true) && mostCommon != null) {
            ((TextView)rootView.findViewById(R.id.textView_mostCommonLocation)).setText(mostCommon);
        } else {
            rootView.findViewById(R.id.linearLayout_commonLoc).setVisibility(View.GONE);
            rootView.findViewById(R.id.viewDivider_commonLoc).setVisibility(View.GONE);
        }

        //MostCommonTrigger
        mostCommon = dbTools.getMostCommonTag(TagHelper.KEY_TRIGGER);
        if(sharedPreferences.getBoolean(requireActivity().getString(R.string.pref_key_home_screen_common_trigger), true) && mostCommon != null) {
            ((TextView) rootView.findViewById(R.id.textView_mostCommonTrigger)).setText(mostCommon);
        } else {
            rootView.findViewById(R.id.linearLayout_commonTrig).setVisibility(View.GONE);
            rootView.findViewById(R.id.viewDivider_commonTrig).setVisibility(View.GONE);
        }

        //MostCommonMedication
        mostCommon = dbTools.getMostCommonTag(TagHelper.KEY_MEDICATION);
        if(sharedPreferences.getBoolean(requireActivity().getString(R.string.pref_key_home_screen_common_medication), true) && mostCommon != null) {
            ((TextView)rootView.findViewById(R.id.textView_mostCommonMedication)).setText(mostCommon);
        } else {
            rootView.findViewById(R.id.linearLayout_commonMed).setVisibility(View.GONE);
            rootView.findViewById(R.id.viewDivider_commonMed).setVisibility(View.GONE);
        }

        //Close dbAdapter
        dbTools.close();

        // Runs after the database is closed and before the view is returned.
        UpdateManager.updateNotifier(requireActivity());

        return rootView;
    }

    @Override public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement the interface fails right away when attached, with a
            // message naming the context, rather than later on a button tap.
            mListener = (OnFragmentInteractionListener) context;
        } catch(ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override public void onDetach() {
        super.onDetach();
        // Clearing the reference stops a late click from calling an activity that has already been
        // detached; onClick checks for null.
        mListener = null;
    }

    private void initializeApp() {
        // The first-launch flag defaults to true, so a fresh install seeds the tables; it is set
        // to false only after all five tag groups have been inserted.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(requireActivity());
        //If first launch
        if(sharedPreferences.getBoolean(requireActivity().getString(R.string.pref_key_first_launch), true)) {
            //Insert default tags
            addDefaultTags(R.array.default_categories, "categoryTypes");
            addDefaultTags(R.array.default_pains, "painTypes");
            addDefaultTags(R.array.default_locations, "locationTypes");
            addDefaultTags(R.array.default_triggers, "triggerTypes");
            addDefaultTags(R.array.default_medications, "medicationTypes");

            //Set first launch pref to false
            sharedPreferences.edit().putBoolean(requireActivity().getString(R.string.pref_key_first_launch), false).apply();
        }
    }

    private void addDefaultTags(int arrayId, String tableType) {
        // Reads the label strings from the given array resource; an empty array inserts nothing.
        String[] labels = getResources().getStringArray(arrayId);
        // A single ContentValues is reused: each put replaces the "label" value, so each insert
        // carries exactly one label.
        ContentValues values = new ContentValues();
        for(int x =0; x < labels.length; x++) {
            values.put("label", labels[x]);
            // The target URI is the tag table URI plus "/" and the table type, for example the tag
            // table URI followed by "/categoryTypes".
            requireActivity().getContentResolver().insert(Uri.parse(TagListProvider.TAG_TABLE_URI + "/" + tableType), values);
        }
    }

    /**
     * Removes ads fragment if present
     */
    void removeAds() {
        FragmentManager fragmentManager = requireFragmentManager();
        // Finds whatever fragment currently sits in the ad container so it can be removed with a
        // fade.
        Fragment toRemove = fragmentManager.findFragmentById(R.id.ad_container);
        // commitAllowingStateLoss lets the transaction run even after the activity has saved its
        // state; the change may then be lost if the activity is restored.
        fragmentManager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).remove(toRemove).commitAllowingStateLoss();
    }

    /**
     * Displays ads fragment
     */
    void showAds() {
        FragmentManager fragmentManager = requireFragmentManager();
        // replace swaps out any existing fragment in the ad container, so repeated calls leave a
        // single AdManager there rather than stacking them.
        fragmentManager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).replace(R.id.ad_container, new AdManager()).commitAllowingStateLoss();
    }

    @Override public void onClick(View view) {
        // Logs the navigation event first, then asks the host to navigate only if the listener is
        // still attached.
        AnalyticsHelper.logAnalytic(requireContext(), FirebaseAnalytics.getInstance(requireContext()), "navigation", "new_log_from_home");
        if(mListener != null) {
            // The tab argument is passed on as the integer 1; its meaning is decided by the host
            // activity.
            mListener.onFragmentNavigation(1);
        }
    }

    @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.share_icon_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        //Process user selection
        if (item.getItemId() == R.id.menu_item_share) {
            AnalyticsHelper.logAnalytic(requireContext(), FirebaseAnalytics.getInstance(requireContext()), "information", "share_app");
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
            sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_msg) + "\nhttps://play.google.com/store/apps/details?id=andrew.arproductions.healthlog");
            startActivity(Intent.createChooser(sendIntent, getString(R.string.share)));
            // Returning true marks the share item as handled; any other item falls through to the
            // default handling.
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Interface to communicate with parent activity
     */
    public interface OnFragmentInteractionListener {
        /**
         * Implemented by the host activity; the fragment passes it an integer tab index and leaves
         * the navigation itself to the activity.
         */
        void onFragmentNavigation(int tab);
    }
}
