package andrew.arproductions.healthlog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Shows list of headaches filtered based on chosen criteria.
 * Uses android cursor adapter binding.
 */
public class RecordsListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemLongClickListener {

    private static final String ARG_RECORDS_MODE = "recordsMode";
    private static final String ARG_NAV_SECTION = "navSection";
    private static final String ARG_PAGE_INDEX = "pageIndex";
    private static final String ARG_FILTER = "recordsFilter";

    private static final int TAG_LIST_LOADER = 1;
    /**
     * Items are recognized by their group CONTEXT_MENU_ID, so these ids only need to be distinct
     * within that group.
     */
    private static final int MENU_UPDATE = 123;
    private static final int MENU_DELETE = 122;
    private static final int CONTEXT_MENU_ID = 908;

    /**
     * These values are stored in the fragment arguments and matched in onCreateLoader,
     * getPeriodStart and getPeriodEnd.
     */
    static final int KEY_RECORDS_MODE_ALL = 0; // All headaches
    static final int KEY_RECORDS_MODE_YEAR = 1; // Group by year
    static final int KEY_RECORDS_MODE_MONTH = 2; // Group by month
    static final int KEY_RECORDS_MODE_WEEK = 3; // Group by week

    /**
     * These fields are static, so the range is shared by every instance and reflects whichever
     * loader was created last. The end value must match the one used for the all mode in
     * onCreateLoader and getPeriodEnd.
     */
    private static long dateRangeStart = 0;
    private static long dateRangeEnd = 9223372017126000L;

    private int records_mode;
    private int nav_section;
    private int page_index;
    private String records_filter = "";

    private SimpleCursorAdapter listAdapter;

    private OnFragmentInteractionListener mListener;

    private boolean displayRelief = false;
    SharedPreferences prefs;

    private FirebaseAnalytics mFirebaseAnalytics;

    public RecordsListFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     */
    public static RecordsListFragment newInstance(int recordsMode, int nav, int pageNo, String filter) {
        RecordsListFragment fragment = new RecordsListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_RECORDS_MODE, recordsMode);
        args.putInt(ARG_NAV_SECTION, nav);
        args.putInt(ARG_PAGE_INDEX, pageNo);
        args.putString(ARG_FILTER, filter);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Allow fragment to add items to option menu
        setHasOptionsMenu(true);

        // Without arguments the fragment keeps mode 0 (all records), section and page 0, and an
        // empty filter.
        if (getArguments() != null) {
            records_mode = getArguments().getInt(ARG_RECORDS_MODE);
            nav_section = getArguments().getInt(ARG_NAV_SECTION);
            page_index = getArguments().getInt(ARG_PAGE_INDEX);
            // This is null if newInstance was given a null filter; onCreateLoader accepts that.
            records_filter = getArguments().getString(ARG_FILTER);
        }

        // from and to are paired by position: start_time goes to textView_list_start, and so on
        // through relief.
        String[] from = new String[]{
                "start_time", "duration",
                "severity", "notes", "relief"};
        int[] to = new int[]{
                R.id.textView_list_start, R.id.textView_list_duration,
                R.id.textView_list_severity, R.id.textView_list_notes, R.id.textView_list_relief};

        // Bind the record columns to the list item views
        listAdapter = new SimpleCursorAdapter(requireActivity().getApplicationContext(), R.layout.records_item,
                null, from, to, SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
        listAdapter.setViewBinder(new CustomViewBinder());

        // Assigns the cursor adapter to the view, which handles the cursor
        // representing the records, and new UI.
        setListAdapter(listAdapter);

        prefs = PreferenceManager.getDefaultSharedPreferences(requireActivity());
        displayRelief = prefs.getBoolean(requireActivity().getString(R.string.pref_key_track_relief), false);

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(requireContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The activity's section number is nav_section + 1, e.g. navigation index 0 reports
        // section 1.
        View view = inflater.inflate(R.layout.fragment_records, container, false);
        ((MainActivity) requireActivity()).onSectionAttached(nav_section + 1);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        registerForContextMenu(getListView());
        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        getListView().setOnItemLongClickListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The filter travels in the loader arguments. If a loader with id TAG_LIST_LOADER already
        // exists, initLoader reuses it and these arguments are not used.
        Bundle bundle = new Bundle();
        bundle.putString(ARG_FILTER, records_filter);

        // Initialize the loader to support the cursor adapter. Needs to
        // be done here as this could trigger the callbacks
        // onCreateLoader() method
        getLoaderManager().initLoader(TAG_LIST_LOADER, bundle, this);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host activity must implement OnFragmentInteractionListener, or attaching fails
            // with this ClassCastException.
            mListener = (OnFragmentInteractionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Because the listener is cleared here, the menu handlers check mListener for null before
        // use.
        mListener = null;
    }

    private void setBackground(View view, GradientDrawable drawable, int color) {
        // View.setBackground exists from API 16 (Jelly Bean). Older versions get a flat color
        // without the rounded shape.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackground(drawable);
        } else {
            view.setBackgroundColor(color);
        }
    }

    /**
     * Toggles a row. When all five detail views are hidden, it loads the record's tags and shows
     * them; otherwise it hides them again. The time view is not part of that test.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Detail views of the clicked row
        TextView category = v.findViewById(R.id.textView_list_category);
        TextView pain = v.findViewById(R.id.textView_list_pain);
        TextView location = v.findViewById(R.id.textView_list_location);
        TextView trigger = v.findViewById(R.id.textView_list_trigger);
        TextView medication = v.findViewById(R.id.textView_list_medication);

        // If item being clicked on isn't already expanded
        if (pain.getVisibility() == View.GONE && category.getVisibility() == View.GONE && location.getVisibility() == View.GONE
                && trigger.getVisibility() == View.GONE && medication.getVisibility() == View.GONE) {

            // Log details info button
            AnalyticsHelper.logAnalytic(requireContext(), mFirebaseAnalytics, "log_management", "log_details");

            // Open the database
            DBAdapter myDb = new DBAdapter(getActivity());
            myDb.open();

            // Get the headache information
            Cursor cursor = myDb.getHeadacheLog(id);
            long startTime = 0;
            if (cursor != null) {
                cursor.moveToFirst();
                startTime = cursor.getLong(DBAdapter.COL_ID_START);
                cursor.close();
            }

            // Convert time to Calendar
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(startTime);

            // Populate the proper text views
            // Show time of this record
            TextView time = v.findViewById(R.id.textView_list_time);
            time.setVisibility(View.VISIBLE);

            java.text.DateFormat dateFormat = Utility.getTimeFormat(getActivity());
            String startTimeText = dateFormat.format(calendar.getTime());
            time.setText(startTimeText);

            // Show category text view if track category is enabled
            boolean hasInfo = false;
            // Each detail type is shown unless its tracking preference is set to false. A null
            // result from the helper means the record has no tags of that type, and the view stays
            // hidden.
            if (prefs.getBoolean(getActivity().getString(R.string.pref_key_track_category), true)) {
                String categoryTags = getTagsForRecord("categoryLogs", "categoryTypes", myDb, id);
                if (categoryTags != null) {
                    hasInfo = true;
                    category.setVisibility(View.VISIBLE);
                    category.setText(getActivity().getString(R.string.category) + ": " + categoryTags);
                }
            }

            // Show pain text view if track pain is enabled
            if (prefs.getBoolean(getActivity().getString(R.string.pref_key_track_pain), true)) {
                String painTags = getTagsWithAmountForRecord("painLogs", "painTypes", myDb, id);
                if (painTags != null) {
                    hasInfo = true;
                    pain.setVisibility(View.VISIBLE);
                    pain.setText(getActivity().getString(R.string.pains) + ": " + painTags);
                }
            }

            // Show location text view if track location is enabled
            if (prefs.getBoolean(getActivity().getString(R.string.pref_key_track_location), true)) {
                String locationTags = getTagsForRecord("locationLogs", "locationTypes", myDb, id);
                if (locationTags != null) {
                    hasInfo = true;
                    location.setVisibility(View.VISIBLE);
                    location.setText(getActivity().getString(R.string.locations) + ": " + locationTags);
                }
            }

            // Show trigger text view if track trigger is enabled
            if (prefs.getBoolean(getActivity().getString(R.string.pref_key_track_trigger), true)) {
                String triggerTags = getTagsForRecord("triggerLogs", "triggerTypes", myDb, id);
                if (triggerTags != null) {
                    hasInfo = true;
                    trigger.setVisibility(View.VISIBLE);
                    trigger.setText(getActivity().getString(R.string.triggers) + ": " + triggerTags);
                }
            }

            // Show medication text view if track medication is enabled
            if (prefs.getBoolean(getActivity().getString(R.string.pref_key_track_medication), true)) {
                String medicationTags = getTagsWithAmountForRecord("medicationLogs", "medicationTypes", myDb, id);
                if (medicationTags != null) {
                    hasInfo = true;
                    medication.setVisibility(View.VISIBLE);
                    medication.setText(getActivity().getString(R.string.medications) + ": " + medicationTags);
                }
            }

            // Check that there was some info
            if (!hasInfo) {
                // When no tracked detail is available, the pain view carries the message. This
                // keeps the row counted as expanded, so the next click collapses it.
                pain.setVisibility(View.VISIBLE);
                pain.setText(getActivity().getString(R.string.no_additional_info));
            }

            // Done - close the database
            myDb.close();

        }
        // Otherwise, collapse this item
        else {
            clearClickedItem(v);
        }
    }

    private void clearClickedItem(View v) {
        if (v != null) {
            v.findViewById(R.id.textView_list_time).setVisibility(View.GONE);
            v.findViewById(R.id.textView_list_category).setVisibility(View.GONE);
            v.findViewById(R.id.textView_list_pain).setVisibility(View.GONE);
            v.findViewById(R.id.textView_list_location).setVisibility(View.GONE);
            v.findViewById(R.id.textView_list_trigger).setVisibility(View.GONE);
            v.findViewById(R.id.textView_list_medication).setVisibility(View.GONE);
        }
    }

    /**
     * Lists a record's tags as "name (amount)" joined by ", ", e.g. "A (2), B (1)". It uses
     * columns 0 and 1 of the type table for id and name, and columns 2 and 3 of the log rows for
     * type id and amount. Returns null instead of an empty string when there are none.
     */
    static String getTagsWithAmountForRecord(String logTable, String typeTable, DBAdapter db, long record) {
        // Get the types information as a map
        Cursor cursor = db.getTagTypes(typeTable);
        Map<Integer, String> tagDetails = new HashMap<>();
        while (cursor.moveToNext())
            tagDetails.put(cursor.getInt(0), cursor.getString(1));
        cursor.close();

        // Get the record information for the given log id
        cursor = db.getTagInfo(logTable, record);
        String tagInfo = "";
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // A type missing from the type table is skipped, as in getTagsForRecord
                if (tagDetails.get(cursor.getInt(2)) == null) continue;
                if (!tagInfo.equals("")) tagInfo = tagInfo + ", ";
                String tagDetail = tagDetails.get(cursor.getInt(2)) + " (" + cursor.getInt(3) + ")";
                tagInfo = tagInfo + tagDetail;
            }
            cursor.close();
        }

        return tagInfo.equals("") ? null : tagInfo;
    }

    /**
     * Same as getTagsWithAmountForRecord but with names only, e.g. "A, B". Returns null when
     * nothing was added.
     */
    static String getTagsForRecord(String logTable, String typeTable, DBAdapter db, long record) {
        // Get the types information as a map
        Cursor cursor = db.getTagTypes(typeTable);
        Map<Integer, String> tagDetails = new HashMap<>();
        if (cursor != null) {
            while (cursor.moveToNext())
                tagDetails.put(cursor.getInt(0), cursor.getString(1));
            cursor.close();
        }

        // Get the record information for the given log id
        cursor = db.getTagInfo(logTable, record);
        String tagInfo = "";
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // A type missing from the type table is skipped, separator included
                if (tagDetails.get(cursor.getInt(2)) == null) continue;
                if (!tagInfo.equals("")) tagInfo = tagInfo + ", ";
                tagInfo = tagInfo + tagDetails.get(cursor.getInt(2));
            }
            cursor.close();
        }

        return tagInfo.equals("") ? null : tagInfo;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        menu.add(CONTEXT_MENU_ID, MENU_UPDATE, 5, R.string.menu_update);
        menu.add(CONTEXT_MENU_ID, MENU_DELETE, 10, R.string.menu_delete);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Log.i("GGG", "records frag context: " + item.getGroupId());
        // Context item selections are offered to every fragment, so only items from this
        // fragment's own group are handled here. All others go to super.
        if (item.getGroupId() == CONTEXT_MENU_ID) {
            final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            final long rowId = info.id;

            switch (item.getItemId()) {
                case MENU_UPDATE:
                    // Log upgrade button
                    AnalyticsHelper.logAnalytic(requireContext(), mFirebaseAnalytics, "information", "upgrade_from_context_menu");

                    if (mListener != null)
                        mListener.onFragmentInteractionUpdateHeadache(info.id);
                    return true;
                case MENU_DELETE:
                    // Ask for confirmation
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(requireActivity().getResources().getString(R.string.delete_record_msg));
                    builder.setPositiveButton(
                            requireContext().getResources().getString(R.string.menu_delete),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // The selection passed to delete is just the row id as text,
                                    // e.g. "42"; TagListProvider decides how to match it.
                                    String where = "" + rowId;
                                    String msg;

                                    // Removing database entry - send analytic to indicate a record was deleted.
                                    AnalyticsHelper.logAnalytic(requireContext(), mFirebaseAnalytics, "log_management", "delete_log");

                                    // The toast appears only when at least one row was deleted.
                                    // Nothing is shown otherwise.
                                    if (requireActivity().getContentResolver().delete(
                                            TagListProvider.MAIN_TABLE_URI, where, null) > 0) {
                                        msg = requireActivity().getResources().getString(R.string.delete_successful);
                                        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                    builder.setNegativeButton(
                            requireActivity().getResources().getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Nothing
                                }
                            });
                    builder.show();
                    return true;
            }
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Returning false leaves the long press unconsumed, so the list still opens the context menu
     * registered in onViewCreated.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Nothing currently
        return false;
    }


    /**
     * Builds the list query from the filter in args, the saved sort option and the date window for
     * records_mode and page_index. args must be non-null; onActivityCreated always supplies one.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Read the filter passed in the arguments
        String filter = args.getString(ARG_FILTER);

        // Columns shown in the list
        String[] projection = new String[]{
                "_id", "start_time",
                "duration", "severity",
                "notes", "relief"
        };

        // Sorting
        int sortingOption = prefs.getInt(requireActivity().getString(R.string.pref_key_sorting_preference), 0);

        // Reset back to default sorting if it's relief sorting but relief is not tracked
        if (!displayRelief && (sortingOption == 6 || sortingOption == 7)) {
            // Options 6 and 7 sort by relief. When relief tracking is off, the stored preference
            // is also reset to 0, so later loads also sort by start_time ascending.
            prefs.edit().putInt(getString(R.string.pref_key_sorting_preference), 0).apply();
            sortingOption = 0;
        }

        String sortOrder = getSortOrder(sortingOption);

        // Parse filters for years or months
        String filterDate;
        // Each branch overwrites the shared static range. The final else matches every row like
        // the all mode, but it keeps the range from the previous load.
        if (records_mode == KEY_RECORDS_MODE_ALL) {
            dateRangeStart = 0;
            dateRangeEnd = 9223372017126000L;
            filterDate = "((_id NOTNULL) AND (_id != '' ))";
        } else if (records_mode == KEY_RECORDS_MODE_YEAR) {
            dateRangeStart = getPeriodStart(records_mode, page_index, getActivity()).getTimeInMillis();
            dateRangeEnd = getPeriodEnd(records_mode, page_index, getActivity()).getTimeInMillis();
            // Both bounds are exclusive, so a record whose start_time equals either bound is left
            // out.
            filterDate = "((" + "start_time" + " > " + dateRangeStart + ") AND (" +
                    "start_time" + " < " + dateRangeEnd + " ))";
        } else if (records_mode == KEY_RECORDS_MODE_MONTH) {
            dateRangeStart = getPeriodStart(records_mode, page_index, getActivity()).getTimeInMillis();
            dateRangeEnd = getPeriodEnd(records_mode, page_index, getActivity()).getTimeInMillis();
            filterDate = "((" + "start_time" + " > " + dateRangeStart + ") AND (" +
                    "start_time" + " < " + dateRangeEnd + " ))";
        } else if (records_mode == KEY_RECORDS_MODE_WEEK) {
            dateRangeStart = getPeriodStart(records_mode, page_index, getActivity()).getTimeInMillis();
            dateRangeEnd = getPeriodEnd(records_mode, page_index, getActivity()).getTimeInMillis();
            filterDate = "((" + "start_time" + " > " + dateRangeStart + ") AND (" +
                    "start_time" + " < " + dateRangeEnd + " ))";
        } else {
            filterDate = "((_id NOTNULL) AND (_id != '' ))";
        }

        // Build the filter from additional filters and the current date filters
        if (filter != null) {
            filter += filterDate;
        } else {
            filter = filterDate;
        }

        return new CursorLoader(requireActivity(),
                TagListProvider.MAIN_TABLE_URI, projection, filter, null, sortOrder);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Swap in the cursor to the listAdapter to display the data
        listAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Empty out the cursor as the data is no longer available
        listAdapter.swapCursor(null);
    }

    /**
     * Returns the start of the period offset by diff from the current one (negative for earlier),
     * with the hour, minute and second at their minimum. The all mode returns the epoch.
     */
    static Calendar getPeriodStart(int mode, int diff, Context context) {
        // Create date object for the menu selections
        Calendar now = Calendar.getInstance();
        now.set(Calendar.HOUR_OF_DAY, now.getMinimum(Calendar.HOUR_OF_DAY));
        now.set(Calendar.MINUTE, now.getMinimum(Calendar.MINUTE));
        now.set(Calendar.SECOND, now.getMinimum(Calendar.SECOND));

        switch (mode) {
            case KEY_RECORDS_MODE_ALL:
                now.setTimeInMillis(0);
                break;
            case KEY_RECORDS_MODE_YEAR:
                now.set(Calendar.YEAR, now.get(Calendar.YEAR) + diff);
                // The DAY_OF_YEAR minimum is 1, i.e. January 1 of the shifted year.
                now.set(Calendar.DAY_OF_YEAR, now.getMinimum(Calendar.DAY_OF_YEAR));
                break;
            case KEY_RECORDS_MODE_MONTH:
                // diff is a page offset from the current month, e.g. -1 for the previous one. The
                // lenient Calendar rolls month values past either end into the adjacent year.
                now.set(Calendar.MONTH, now.get(Calendar.MONTH) + diff);
                now.set(Calendar.DAY_OF_MONTH, now.getMinimum(Calendar.DAY_OF_MONTH));
                break;
            case KEY_RECORDS_MODE_WEEK:
                // Get user preference on the first day of the week
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                // The preference is stored as a string and must parse as an integer, or parseInt
                // throws. It defaults to "0".
                int weekStart = Integer.parseInt(prefs.getString(context.getString(R.string.pref_key_first_day_of_week), "0"));

                // Whole weeks from today: WEEK_OF_YEAR set within the year would read the last
                // days of December as week 1 of that same year.
                now.add(Calendar.WEEK_OF_YEAR, diff);
                // DAY_OF_WEEK runs from 1 (Sunday) to 7, so this moves back to the first day of
                // the week. Example with weekStart 1: a Wednesday on day 100 gives 100 - 3 = 97,
                // the preceding Sunday; with weekStart 2 a Sunday goes back 6 days to Monday. The
                // lenient Calendar carries a day below 1 into the previous year.
                now.set(Calendar.DAY_OF_YEAR, now.get(Calendar.DAY_OF_YEAR) - (now.get(Calendar.DAY_OF_WEEK) - weekStart + 7) % 7);
                break;
        }
        return now;
    }

    /**
     * Returns the matching end of that period at the last hour, minute and second of its last day.
     * The all mode returns the same fixed upper bound used in onCreateLoader.
     */
    public static Calendar getPeriodEnd(int mode, int diff, Context context) {
        // Create date object for the menu selections
        Calendar now = Calendar.getInstance();
        now.set(Calendar.HOUR_OF_DAY, now.getActualMaximum(Calendar.HOUR_OF_DAY));
        now.set(Calendar.MINUTE, now.getActualMaximum(Calendar.MINUTE));
        now.set(Calendar.SECOND, now.getActualMaximum(Calendar.SECOND));

        switch (mode) {
            case KEY_RECORDS_MODE_ALL:
                now.setTimeInMillis(9223372017126000L);
                break;
            case KEY_RECORDS_MODE_YEAR:
                now.set(Calendar.YEAR, now.get(Calendar.YEAR) + diff);
                // getActualMaximum gives 365 or 366 for the shifted year.
                now.set(Calendar.DAY_OF_YEAR, now.getActualMaximum(Calendar.DAY_OF_YEAR));
                break;
            case KEY_RECORDS_MODE_MONTH:
                now.set(Calendar.MONTH, now.get(Calendar.MONTH) + diff);
                // From the 1st, so that on the 31st a shorter month is not read as the next one
                now.set(Calendar.DAY_OF_MONTH, 1);
                now.set(Calendar.DAY_OF_MONTH, now.getActualMaximum(Calendar.DAY_OF_MONTH));
                break;
            case KEY_RECORDS_MODE_WEEK:
                // Get user preference on the first day of the week
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                int weekStart = Integer.parseInt(prefs.getString(context.getString(R.string.pref_key_first_day_of_week), "0"));

                // Whole weeks from today, as in getPeriodStart
                now.add(Calendar.WEEK_OF_YEAR, diff);
                // Six days after the start from getPeriodStart. For the same Wednesday on day 100
                // with weekStart 1, 100 + 6 - 3 = 103, the Saturday; past the year's last day the
                // lenient Calendar carries into the next year.
                now.set(Calendar.DAY_OF_YEAR, now.get(Calendar.DAY_OF_YEAR) + 6 - (now.get(Calendar.DAY_OF_WEEK) - weekStart + 7) % 7);
                break;
        }
        return now;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Do not display any action items as they are all handled by the MainActivity + layout
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (item.getItemId() == R.id.action_add) {
            // action_add asks the host to navigate to destination 1.
            if (mListener != null) mListener.onFragmentNavigation(1);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Maps the stored sorting preference 0 to 7 to start_time, severity, duration and relief,
     * ascending for even values and descending for odd ones. Any other value sorts by start_time
     * ascending.
     */
    private String getSortOrder(int sortingOption) {
        String sortOrder;
        switch (sortingOption) {
            case 0:
                sortOrder = "start_time" + " ASC";
                break;
            case 1:
                sortOrder = "start_time" + " DESC";
                break;
            case 2:
                sortOrder = "severity" + " ASC";
                break;
            case 3:
                sortOrder = "severity" + " DESC";
                break;
            case 4:
                sortOrder = "duration" + " ASC";
                break;
            case 5:
                sortOrder = "duration" + " DESC";
                break;
            case 6:
                sortOrder = "relief" + " ASC";
                break;
            case 7:
                sortOrder = "relief" + " DESC";
                break;
            default:
                sortOrder = "start_time" + " ASC";
         }
         return sortOrder;
    }

    /**
     * Returns the text name of a records mode. Unknown modes give an empty string.
     */
    static String getRecordsMode(int mode) {
        String returnValue;
        switch (mode) {
            case KEY_RECORDS_MODE_ALL:
                returnValue = "All";
                break;
            case KEY_RECORDS_MODE_YEAR:
                returnValue = "Year";
                break;
            case KEY_RECORDS_MODE_MONTH:
                returnValue = "Month";
                break;
            case KEY_RECORDS_MODE_WEEK:
                returnValue = "Week";
                break;
            default:
                returnValue = "";
         }
         return returnValue;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteractionUpdateHeadache(long rowId);

        void onFragmentNavigation(int dest);
    }

    private class CustomViewBinder implements SimpleCursorAdapter.ViewBinder {
        @Override
        public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
            // Column indices are positions in the projection built in onCreateLoader (0 is _id, 1
            // start_time, through 5 relief), so reordering that projection changes which case
            // handles which view. Returning true for every column means the adapter's default text
            // binding never runs.
            switch (columnIndex) {
                case 1: // start_time

                    // Get the string holding the start time
                    String time = cursor.getString(cursor.getColumnIndex("start_time"));

                    // Convert time to date using the formatter
                    Calendar start = Calendar.getInstance();
                    // start_time is read as text and must parse as a long of epoch milliseconds.
                    start.setTimeInMillis(Long.parseLong(time));

                    java.text.DateFormat dateFormat = Utility.getDateFormat(getActivity());
                    String startTimeText = dateFormat.format(start.getTime());
                    ((TextView) view).setText(startTimeText);

                    return true;

                case 2: // duration
                    // Get the duration
                    float dur = cursor.getFloat(cursor.getColumnIndex("duration"));
                    String durText = Utility.getCleanDuration(dur) + " " + Utility.getTimeLabel(dur, getActivity());
                    ((TextView) view).setText(durText);

                    return true;

                case 3: // severity
                    // Show the severity value
                    ((TextView) view).setText(cursor.getString(cursor.getColumnIndex("severity")));

                    // Get color
                    TypedArray colors = getResources().obtainTypedArray(R.array.severity_color_array);
                    // The severity value is used directly as an index into the color array, e.g.
                    // severity 3 takes the fourth color, so it must stay within the array.
                    int color = colors.getColor(cursor.getInt(cursor.getColumnIndex("severity")), 0);
                    colors.recycle();

                    // Get the rounded shape drawable
                    GradientDrawable dg = (GradientDrawable) getResources().getDrawable(R.drawable.small_circle);
                    // mutate() gives this drawable its own state, so setting the color here does
                    // not recolor every other row that loaded the same resource.
                    dg.mutate();

                    // Set the solid color
                    dg.setColor(color);

                    // Go to the grandparent of the current view to get the severity view defined in the layout file
                    setBackground(((View) view.getParent().getParent()).findViewById(R.id.textView_list_severity), dg, color);

                    // Collapse the list item - changing the view can make the popup menu detached from the anchor (particularly when heights of all items are the same)
                    clearClickedItem((View) view.getParent().getParent());

                    return true;

                case 4: // notes
                    ((TextView) view).setText(cursor.getString(cursor.getColumnIndex("notes")));

                    return true;

                case 5: // relief
                    // displayRelief is read once in onCreate, so a change to the preference takes
                    // effect only when the fragment is recreated.
                    if (displayRelief) {
                        ((TextView) view).setText(cursor.getString(cursor.getColumnIndex("relief")));

                        // Get color
                        TypedArray reliefColors = getResources().obtainTypedArray(R.array.relief_color_array);
                        int reliefColor = reliefColors.getColor(cursor.getInt(cursor.getColumnIndex("relief")), 0);
                        reliefColors.recycle();

                        // Get the rounded shape drawable
                        GradientDrawable reliefGradientDrawable = (GradientDrawable) getResources().getDrawable(R.drawable.small_circle);
                        reliefGradientDrawable.mutate();

                        // Set the solid color
                        reliefGradientDrawable.setColor(reliefColor);

                        // Go to the grandparent of the current view to get the relief view defined in the layout file
                        setBackground(((View) view.getParent().getParent())
                                .findViewById(R.id.textView_list_relief), reliefGradientDrawable, reliefColor);
                    } else {
                        ((View) view.getParent().getParent()).findViewById(R.id.textView_list_relief).setVisibility(View.GONE);
                    }

                    return true;
            }

            return true;
        }
    }
}
