/*
 * Shows health records for one period at a time, in list, graph or calendar form, inside a pager
 * of 1000 pages whose middle page stands for period offset 0. The toolbar spinner picks the period
 * length and the options menu picks the view form. Both choices are saved to default shared
 * preferences, and each change rebuilds the pager through updateRecordsFragment. A collapsible
 * summary panel shows severity and duration figures for the current page's period, read from
 * DBAdapter and refreshed on every page change. Filter choices reach every child page as a string
 * set by updateFilter, and the host activity must implement OnFragmentInteractionListener.
 */
package andrew.arproductions.healthlog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class RecordsTabsFragment extends Fragment implements AdapterView.OnItemSelectedListener{
    public static final int KEY_VIEW_MODE_LIST = 0;
    public static final int KEY_VIEW_MODE_GRAPH = 1;
    public static final int KEY_VIEW_MODE_CALENDAR = 2;
    /**
     * Page count for every time mode except "all". With MID_PAGE at 500, period offsets run from
     * -500 to 499.
     */
    private static final int NUM_OF_PAGES = 1000;
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Page index that maps to period offset 0. Page p becomes offset p - 500, so page 498 is
     * offset -2 and page 501 is offset +1.
     */
    private static final int MID_PAGE = 500;
    SharedPreferences prefs;
    ViewPager mViewPager;
    /**
     * Null means no filter is applied. onCreateOptionsMenu checks this to choose between the plain
     * and the selected filter icon.
     */
    private ArrayList<ArrayList<Integer>> mFilterArray = null;
    /**
     * Passed to every child page and to the CSV export. It stays null until updateFilter runs, and
     * becomes "" when a null filter is applied.
     */
    String mFilterString = null;
    /**
     * Holds the spinner position, which is used directly as the time mode value for the
     * RecordsListFragment period helpers.
     */
    private int recordsTimeMode = 0;
    public int recordsViewMode = 0;
    SectionsPagerAdapter mSectionsPagerAdapter;
    private OnFragmentInteractionListener mListener;
    private Spinner spinner;
    private FirebaseAnalytics mFirebaseAnalytics;
    private LinearLayout summaryLayout;
    private LinearLayout summaryDurationLayout;
    private LinearLayout summarySeverityHighLayout;
    private LinearLayout summarySeverityLowLayout;

    /**
     * timeMode is read back in onCreate, but onCreateView then replaces it with the value saved in
     * preferences.
     */
    public static RecordsTabsFragment newInstance(int timeMode, String param2) {
        RecordsTabsFragment fragment = new RecordsTabsFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PARAM1, timeMode);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public RecordsTabsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        if (getArguments() != null) {
            recordsTimeMode = getArguments().getInt(ARG_PARAM1);
        }

        // Kept for onItemSelected, which logs each change of time mode.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(requireContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // prefs is first assigned here. The spinner listener, the summary, the menu and the filter
        // code all read it, so they depend on the view having been created.
        prefs = PreferenceManager.getDefaultSharedPreferences(requireActivity());
        // The saved time mode and view mode take priority over any argument value, so the screen
        // reopens where it was left.
        recordsTimeMode = prefs.getInt(requireActivity().getString(R.string.pref_key_last_records_mode), 0);
        recordsViewMode = prefs.getInt(requireActivity().getString(R.string.pref_key_records_view_mode), 0);
        View rootView = inflater.inflate(R.layout.fragment_records_tabs, container, false);
        mViewPager = rootView.findViewById(R.id.pager);
        mViewPager.setOnPageChangeListener(pagerChangeListener);
        summaryLayout = rootView.findViewById(R.id.records_summary_layout);
        summaryLayout.setOnClickListener(summaryClicked);
        summaryDurationLayout = rootView.findViewById(R.id.records_summary_duration_layout);
        summarySeverityHighLayout = rootView.findViewById(R.id.records_summary_severity_high_layout);
        summarySeverityLowLayout = rootView.findViewById(R.id.records_summary_severity_low_layout);

        // The spinner belongs to the activity's toolbar, not to this layout. It is shared with
        // other screens, so onResume and onStop manage its visibility.
        spinner = requireActivity().findViewById(R.id.spinner_nav);

        ArrayAdapter<CharSequence> adapter =
                ArrayAdapter.createFromResource(requireActivity(),
                        R.array.date_range_spinner, R.layout.toolbar_spinner_selected);
        adapter.setDropDownViewResource(R.layout.toolbar_spinner_dropdown);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(this);
        // Shows the restored time mode in the spinner, so the spinner and recordsTimeMode agree
        // before the first pager build.
        spinner.setSelection(recordsTimeMode);

        // Builds the pager right away from the restored modes.
        updateRecordsFragment();

        return rootView;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The position is stored as the time mode, so the order of the date_range_spinner entries
        // has to match RecordsListFragment's mode values. The calendar action depends on this when
        // it selects KEY_RECORDS_MODE_MONTH by position.
        recordsTimeMode = position;

        //Logging analytics
        AnalyticsHelper.logAnalytic(requireContext(), mFirebaseAnalytics,
                "navigation", "records_mode_" + RecordsListFragment.getRecordsMode(recordsTimeMode));

        // Saved so that onCreateView restores this mode the next time the view is created.
        prefs.edit().putInt(requireActivity().getString(R.string.pref_key_last_records_mode), recordsTimeMode).apply();
        updateRecordsFragment();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    void updateSorting(){
        updateRecordsFragment();
    }

    /**
     * A new adapter is created on each call, so every page is rebuilt with the current time mode,
     * view mode and filter string. getItemPosition always returns POSITION_NONE, so
     * notifyDataSetChanged also drops any page still held.
     */
    void updateRecordsFragment(){
        mSectionsPagerAdapter = new SectionsPagerAdapter(getChildFragmentManager());
        Animation fadeIn = AnimationUtils.loadAnimation(requireActivity(), R.anim.fade_in);
        mViewPager.startAnimation(fadeIn);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        mSectionsPagerAdapter.notifyChangeInPosition(1);
        mSectionsPagerAdapter.notifyDataSetChanged();
        // Moves to page 500, which is offset 0 for the period helpers. A change of page here also
        // refreshes the summary through pagerChangeListener.
        mViewPager.setCurrentItem(MID_PAGE, true);

        // The spinner is hidden in calendar mode because the calendar action fixes the time mode
        // to month. A stored value outside 0–2 leaves the visibility unchanged.
        switch (recordsViewMode){
            case KEY_VIEW_MODE_LIST: spinner.setVisibility(View.VISIBLE); break;
            case KEY_VIEW_MODE_GRAPH: spinner.setVisibility(View.VISIBLE); break;
            case KEY_VIEW_MODE_CALENDAR: spinner.setVisibility(View.GONE); break;
        }
        updateRecordsSummaryView();
    }

    /**
     * Shows or hides the three detail rows together. The duration row's current visibility decides
     * which way all three go, so they stay in step.
     */
    View.OnClickListener summaryClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(summaryDurationLayout.getVisibility() == View.VISIBLE){
                summaryDurationLayout.setVisibility(View.GONE);
                summarySeverityHighLayout.setVisibility(View.GONE);
                summarySeverityLowLayout.setVisibility(View.GONE);
            }else{
                summaryDurationLayout.setVisibility(View.VISIBLE);
                summarySeverityHighLayout.setVisibility(View.VISIBLE);
                summarySeverityLowLayout.setVisibility(View.VISIBLE);
            }
        }
    };

    ViewPager.OnPageChangeListener pagerChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // A new page means a new period, so the summary figures are queried again for it.
            updateRecordsSummaryView();
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    /**
     * When the summary preference is on (the default is true), works out the current page's period
     * as its offset from MID_PAGE. For example, page 501 gives offset +1. It then runs four range
     * queries on an open DBAdapter and writes the results into the summary text views.
     */
    private void updateRecordsSummaryView(){
        Calendar startTime;
        Calendar endTime;
        if(prefs.getBoolean(requireActivity().getString(R.string.pref_key_show_records_summary), true)) {
            summaryLayout.setVisibility(View.VISIBLE);
            startTime = RecordsListFragment.getPeriodStart(recordsTimeMode, mViewPager.getCurrentItem() - MID_PAGE, requireActivity());
            endTime = RecordsListFragment.getPeriodEnd(recordsTimeMode, mViewPager.getCurrentItem() - MID_PAGE, requireActivity());
            DBAdapter dbAdapter = new DBAdapter(requireActivity());
            dbAdapter.open();
            float averageSeverity = dbAdapter.getAverageSeverityForRange(startTime.getTimeInMillis(),
                    endTime.getTimeInMillis());
            float averageDuration = dbAdapter.getAverageDurationForRange(startTime.getTimeInMillis(),
                    endTime.getTimeInMillis());
            int highestSeverity = dbAdapter.getHighestSeverityForRange(startTime.getTimeInMillis(),
                    endTime.getTimeInMillis());
            int lowestSeverity = dbAdapter.getLowestSeverityForRange(startTime.getTimeInMillis(),
                    endTime.getTimeInMillis());
            // All four values are read before the adapter is closed, and only then are the views
            // updated.
            dbAdapter.close();
            String averageSeverityFormatted = Utility.removeDecimalZero(averageSeverity);
            TextView averageSeverityTV = summaryLayout.findViewById(R.id.records_average_severity_textView);
            averageSeverityTV.setText(averageSeverityFormatted);
            String averageDurationFormatted = Utility.getFormattedTimeWithText(averageDuration, requireActivity());
            TextView averageDurationTV = summaryLayout.findViewById(R.id.records_average_duration_textView);
            averageDurationTV.setText(averageDurationFormatted);
            TextView severityHighTV = summaryLayout.findViewById(R.id.records_severity_high_tv);
            // Joining with "" turns the int into its decimal text. Passing a bare int to setText
            // would be taken as a string resource id.
            severityHighTV.setText("" + highestSeverity);
            TextView severityLowTV = summaryLayout.findViewById(R.id.records_severity_low_tv);
            severityLowTV.setText("" + lowestSeverity);
        }else{
            // Hides the whole panel, including the detail rows that summaryClicked toggles.
            summaryLayout.setVisibility(View.GONE);
        }
    }

    /** A FragmentStatePagerAdapter that returns a fragment corresponding to one of the sections/tabs/pages.
     *  RecordsListFragment is modified to handle upto 4 different date ranges
     */
    private class SectionsPagerAdapter extends FragmentStatePagerAdapter {
        private long baseId = 0;

        SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Each page gets a new child fragment for the current view mode, created with offset
         * position - 500 and the current filter string. Any unknown view mode falls back to the
         * list view. This repeats the spinner visibility rule from updateRecordsFragment.
         */
        @Override
        public Fragment getItem(int position) {
            Fragment frag;
            switch(recordsViewMode){
                case KEY_VIEW_MODE_LIST:
                    spinner.setVisibility(View.VISIBLE);
                    frag = RecordsListFragment.newInstance(recordsTimeMode, 2, position - MID_PAGE, mFilterString);
                    break;
                case KEY_VIEW_MODE_GRAPH:
                    spinner.setVisibility(View.VISIBLE);
                    frag = RecordsGraphFragment.newInstance(recordsTimeMode, 2, position - MID_PAGE, mFilterString);
                    break;
                case KEY_VIEW_MODE_CALENDAR:
                    spinner.setVisibility(View.GONE);
                    frag = RecordsCalendarFragment.newInstance(recordsTimeMode, 2, position - MID_PAGE, mFilterString);
                    break;
                default:
                    spinner.setVisibility(View.VISIBLE);
                    frag = RecordsListFragment.newInstance(recordsTimeMode, 2, position - MID_PAGE, mFilterString);
            }
            return frag;
        }

        /**
         * Every page returns POSITION_NONE, whatever its type. Each notifyDataSetChanged therefore
         * makes the pager destroy and recreate its pages rather than reuse them.
         */
        @Override
        public int getItemPosition(Object object) {
            if(object instanceof RecordsListFragment)
                return POSITION_NONE;
            else
                return POSITION_NONE;
        }

        void notifyChangeInPosition(int n) {
            baseId += n + NUM_OF_PAGES;
        }

        @Override
        public int getCount() {
            // The "all" range is a single period, so it gets one page. ViewPager then limits
            // setCurrentItem(500) to that page.
            if(recordsTimeMode == RecordsListFragment.KEY_RECORDS_MODE_ALL){
                return 1;
            }else
                return NUM_OF_PAGES;
        }

        /**
         * Titles come from the same period helpers as the pages. Week mode joins the start and end
         * with " - ". Modes without a case show "page: offset", so page 503 reads as offset 3.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            int currentPosition = position - MID_PAGE;
            Calendar startTime = RecordsListFragment.getPeriodStart(recordsTimeMode, currentPosition, requireActivity());
            Calendar endTime = RecordsListFragment.getPeriodEnd(recordsTimeMode, currentPosition, requireActivity());

            String title;
            switch(recordsTimeMode){
                case RecordsListFragment.KEY_RECORDS_MODE_ALL: title = requireActivity().getResources().getString(R.string.all_records); break;
                case RecordsListFragment.KEY_RECORDS_MODE_YEAR: title = startTime.get(Calendar.YEAR) + " " + requireActivity().getResources().getString(R.string.records); break;
                case RecordsListFragment.KEY_RECORDS_MODE_MONTH:
                    DateFormat monthFormat = new SimpleDateFormat("MMM yyyy", Locale.getDefault());
                    title = monthFormat.format(startTime.getTime());
                    break;
                case RecordsListFragment.KEY_RECORDS_MODE_WEEK:
                    DateFormat weekFormat = new SimpleDateFormat("EEE, MMM dd", Locale.getDefault());
                    title = weekFormat.format(startTime.getTime()) + " - " + weekFormat.format(endTime.getTime());
                    break;
                default:
                    title = requireActivity().getResources().getString(R.string.page) + ": " + currentPosition;
            }
            return title;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The cast fails at once if the host activity does not implement the interface. A
            // message naming the context is then thrown in its place.
            mListener = (OnFragmentInteractionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that later dialog clicks and add actions skip the listener, since both check
        // for null first.
        mListener = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Checks whether to prompt for a rating each time the fragment starts.
        appRatingPrompt();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Shows the shared spinner again on return, except in calendar mode, where it stays
        // hidden.
        if(recordsViewMode != KEY_VIEW_MODE_CALENDAR) {
            Spinner spinner = requireActivity().findViewById(R.id.spinner_nav);
            spinner.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Hides the shared toolbar spinner so that other screens of the activity do not show it.
        Spinner spinner = requireActivity().findViewById(R.id.spinner_nav);
        spinner.setVisibility(View.GONE);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.add_icon_menu, menu);
        // Each view mode offers switch icons for the other two modes. The sort item is added only
        // in list mode.
        switch(recordsViewMode){
            case KEY_VIEW_MODE_LIST:
                inflater.inflate(R.menu.graph, menu);
                inflater.inflate(R.menu.calendar, menu);
                inflater.inflate(R.menu.sort_menu_item, menu);
                break;
            case KEY_VIEW_MODE_GRAPH:
                inflater.inflate(R.menu.list_icon, menu);
                inflater.inflate(R.menu.calendar, menu);
                break;
            case KEY_VIEW_MODE_CALENDAR:
                inflater.inflate(R.menu.graph, menu);
                inflater.inflate(R.menu.list_icon, menu);
                break;
        }

        inflater.inflate(R.menu.show_summary_menu, menu);
        MenuItem item = menu.findItem(R.id.action_show_summary);
        // The checkbox mirrors the preference that updateRecordsSummaryView reads, with the same
        // default of true.
        item.setChecked(prefs.getBoolean(requireActivity().getString(R.string.pref_key_show_records_summary), true));

        if(mFilterArray == null){
            inflater.inflate(R.menu.menu_filter, menu);
        }else{
            inflater.inflate(R.menu.menu_filter_selected, menu);
        }
        // The export item uses id 0, which onOptionsItemSelected checks before any resource id.
        menu.add(0, 0, 60, R.string.export_spreadsheet);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Export needs both premium status and the permission from PermissionHelper. Without the
        // permission a permission dialog is shown. Without premium an upgrade prompt is shown,
        // whose positive button calls onUpgradeAttempt on the host.
        if (item.getItemId() == 0) {
            if (MainActivity.getIsPremium()) {
                if (!PermissionHelper.isPermissionGranted(requireContext()))
                    PermissionHelper.showPermissionsDialog(requireActivity(), 0);
                else {
                    // Exports the same period that the summary shows for the current page, with
                    // the current filter string.
                    Calendar startTime = RecordsListFragment.getPeriodStart(recordsTimeMode, mViewPager.getCurrentItem() - MID_PAGE, requireActivity());
                    Calendar endTime = RecordsListFragment.getPeriodEnd(recordsTimeMode, mViewPager.getCurrentItem() - MID_PAGE, requireActivity());
                    FileHelper.exportCSV(requireContext(), startTime.getTimeInMillis(), endTime.getTimeInMillis(), "start_time", mFilterString);
                }
            } else {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(requireActivity());
                alertDialogBuilder.setTitle(requireActivity().getResources().getString(R.string.upgrade)
                        + " " + requireActivity().getResources().getString(R.string.app_name) + "?");
                alertDialogBuilder.setMessage(requireActivity().getResources().getString(R.string.upgrade_prompt_msg));
                alertDialogBuilder.setPositiveButton(requireActivity().getResources().getString(R.string.upgrade), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mListener != null) {
                            mListener.onUpgradeAttempt();
                        }
                    }
                });
                alertDialogBuilder.setNegativeButton(requireActivity().getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                alertDialogBuilder.show();
            }
            return true;
        }
        if (item.getItemId() == R.id.action_add) {
            if (null != mListener) {
                // Asks the host to navigate to position 1 for adding a record.
                mListener.onFragmentNavigation(1);
            }
            return true;
        }else if(item.getItemId() == R.id.action_graph){
            // The view mode is changed and saved before the rebuild, so getItem creates graph
            // pages. invalidateOptionsMenu then rebuilds the menu for the new mode.
            recordsViewMode = KEY_VIEW_MODE_GRAPH;
            prefs.edit().putInt(requireActivity().getString(R.string.pref_key_records_view_mode), recordsViewMode).apply();
            updateRecordsFragment();
            requireActivity().invalidateOptionsMenu();
        }else if(item.getItemId() == R.id.action_list_view){
            recordsViewMode = KEY_VIEW_MODE_LIST;
            prefs.edit().putInt(requireActivity().getString(R.string.pref_key_records_view_mode), recordsViewMode).apply();
            updateRecordsFragment();
            requireActivity().invalidateOptionsMenu();
        }else if(item.getItemId() == R.id.action_calendar_view){
            recordsViewMode = KEY_VIEW_MODE_CALENDAR;
            // Calendar view switches the time mode to the month range. Setting the selection
            // also fires onItemSelected, which saves and rebuilds the pager.
            spinner.setSelection(RecordsListFragment.KEY_RECORDS_MODE_MONTH, true);
            prefs.edit().putInt(requireActivity().getString(R.string.pref_key_records_view_mode), recordsViewMode).apply();
            // This direct rebuild also covers the case where the spinner already shows the month
            // range and so reports no new selection.
            updateRecordsFragment();
            requireActivity().invalidateOptionsMenu();
        }else if(item.getItemId() == R.id.action_filter){
            // The dialog starts from the current filter array, which is null when no filter is
            // set.
            FilterDialogFragment filterDialog = FilterDialogFragment.newInstance(mFilterArray);
            filterDialog.show(requireFragmentManager(), "");
        }else if(item.getItemId() == R.id.action_sort){
            //Show sorting dialog
            int pref = prefs.getInt(requireActivity().getString(R.string.pref_key_sorting_preference), 0);
            // The dialog starts from the saved sorting choice, which defaults to 0.
            SortingDialogFragment sortingDialog = SortingDialogFragment.newInstance(pref);
            sortingDialog.show(requireFragmentManager(), "");
        }else if(item.getItemId() == R.id.action_show_summary){
            // The checked state is flipped first, so the saved value and the summary both follow
            // the new state.
            item.setChecked(!item.isChecked());
            prefs.edit().putBoolean(requireActivity().getString(R.string.pref_key_show_records_summary), item.isChecked()).apply();
            updateRecordsSummaryView();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A null array clears the filter: mFilterArray becomes null, which restores the plain filter
     * icon, and mFilterString becomes "". A non-null array is turned into a string by DBAdapter.
     * Both paths then rebuild the pages and the menu.
     */
    void updateFilter(ArrayList<ArrayList<Integer>> filterArray){
        mFilterArray = filterArray;
        if(filterArray != null){
            DBAdapter dbAdapter = new DBAdapter(requireActivity());
            dbAdapter.open();
            mFilterString = dbAdapter.convertFilterArrayToString(filterArray);
            dbAdapter.close();
        }else{
            mFilterString = "";
        }
        updateRecordsFragment();
        requireActivity().invalidateOptionsMenu();
    }

    private void appRatingPrompt(){
        //Ask for an app rating when the rating manager says it is time to
        if(AppRatingManager.shouldPrompt(requireActivity()))
            AppRatingManager.showRatingPrompt(requireActivity());
    }

    /**
     * The host gets position 1 from the add action and onUpgradeAttempt from the upgrade dialog.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentNavigation(int position);
        void onUpgradeAttempt();
    }
}
