/*
 * A month calendar view that shows one month as a seven-column grid filled by a CalendarAdapter,
 * and opens a dialog listing the records of a tapped day. setCal supplies the Calendar and a
 * filter string and builds the grid; before that call no grid or adapter exists. The host context
 * must implement OnDayClickListener, or building the grid throws. In the day dialog, editing a
 * record and adding a record for that day are passed to the host through the listener. Deleting
 * goes through the content resolver and then refreshes the same adapter so the grid redraws.
 */
package andrew.arproductions.healthlog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Calendar;
import java.util.Locale;

public class ExtendedCalendarView extends RelativeLayout implements AdapterView.OnItemClickListener {
    /**
     * Gesture modes compared in onFling; any other value, including NO_GESTURE, makes onFling
     * return false.
     */
    public static final int NO_GESTURE = 0;
    public static final int LEFT_RIGHT_GESTURE = 1;
    public static final int UP_DOWN_GESTURE = 2;

    /**
     * Stays null until setCal, and init does nothing while it is null, so the constructors alone
     * never build a grid.
     */
    private Calendar cal = null;
    /**
     * Passed unchanged to each new CalendarAdapter built by init.
     */
    private String recordsFilter = "";
    private int gestureType = NO_GESTURE;

    /**
     * Replaced by a fresh GridView on every init call that runs with a calendar set.
     */
    private GridView calendar;
    /**
     * rebuildCalendar writes the month name and year here and skips all its work while this is
     * null.
     */
    private TextView month;
    private CalendarAdapter mAdapter;
    /**
     * Receives the edit and new-record callbacks from the day dialog; init sets it by casting the
     * context, and setOnDayClickListener can replace it later.
     */
    private OnDayClickListener dayListener;

    /**
     * Minimum travel along the active axis, in the same units as MotionEvent coordinates, for a
     * fling to count.
     */
    private static final int SWIPE_MIN_DISTANCE = 120;
    /**
     * Minimum speed along that axis, in the units GestureDetector reports velocity.
     */
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;

    /**
     * Used by init for the grid, the adapter and the listener cast, and by each day dialog.
     */
    private Context context;
    private final GestureDetector calendarGesture;

    /**
     * This constructor does not call init, so the grid only appears after setCal.
     */
    public ExtendedCalendarView(Context context) {
        super(context);
        calendarGesture = new GestureDetector(this.context, new GestureListener());
        this.context = context;
    }

    /**
     * init runs here, but with no calendar yet it returns at once; setCal is still needed.
     */
    public ExtendedCalendarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        calendarGesture = new GestureDetector(this.context, new GestureListener());
        this.context = context;
        init();
    }

    public ExtendedCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        calendarGesture = new GestureDetector(this.context, new GestureListener());
        this.context = context;
        init();
    }

    /**
     * Stores the month and filter, then rebuilds the grid and adapter; calling it again discards
     * the earlier grid and adapter.
     */
    public void setCal(Calendar calendar, String filter) {
        cal = calendar;
        recordsFilter = filter;
        init();
    }

    /**
     * Builds a new grid and adapter for the current calendar, replacing any earlier grid, and
     * wires item clicks back to this view.
     */
    private void init() {
        if (cal != null) {
            try {
                // The host context must implement OnDayClickListener; otherwise the exception is
                // rethrown with a message naming the context.
                dayListener = (OnDayClickListener) context;
            } catch (ClassCastException e) {
                throw new ClassCastException(context.toString() + " must implement OnDayClickListener");
            }
            LayoutParams calParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            // A new calendar replaces the grid of an earlier one.
            removeView(calendar);
            calendar = new GridView(context);
            calendar.setLayoutParams(calParams);
            calendar.setVerticalSpacing(8);
            calendar.setHorizontalSpacing(8);
            // Seven columns give one column per weekday, so adapter positions fill the grid one
            // week per row.
            calendar.setNumColumns(7);
            // Single choice keeps at most one day cell marked as selected.
            calendar.setChoiceMode(GridView.CHOICE_MODE_SINGLE);
            calendar.setDrawSelectorOnTop((true));
            // refreshCalendar later reuses this adapter, so it must exist before that method runs.
            mAdapter = new CalendarAdapter(context, cal, recordsFilter);
            calendar.setAdapter(mAdapter);
            // Clicks reach onItemClick below, which opens the day dialog itself.
            calendar.setOnItemClickListener(this);
            addView(calendar);
        }
    }

    /**
     * Callbacks the host provides: one takes a millisecond timestamp for a new record on a chosen
     * day, one takes a record id to edit.
     */
    public interface OnDayClickListener {
        void onFragmentInteractionNewHeadacheWithDate(long timestamp);

        void onFragmentInteractionUpdateHeadache(long eventID);

        void onDayClicked(AdapterView<?> parent, View v, int position, long id, CalendarDay headacheListFromDay);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // The adapter skips the 7 headings itself, so position 7 reads the first day.
        CalendarDay headacheListFromDay = (CalendarDay) mAdapter.getItem(position);
        // A new dialog is built on every tap, so it always reflects the adapter's current data for
        // that cell.
        customAlertDialog customAlertDialog = new customAlertDialog(context, headacheListFromDay);
        customAlertDialog.show();
    }

    /**
     * Ignored until setCal has built the grid; a later setCal overwrites this listener with the
     * context cast.
     */
    public void setOnDayClickListener(OnDayClickListener listener) {
        if (calendar != null) {
            this.dayListener = listener;
            calendar.setOnItemClickListener(this);
        }
    }

    /**
     * Sets the header to the month's full display name in the default locale, a space, then the
     * year, and refreshes the grid.
     */
    private void rebuildCalendar() {
        if (month != null) {
            month.setText(cal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault())
                    + " " + cal.get(Calendar.YEAR));
            refreshCalendar();
        }
    }

    /**
     * Needs setCal to have run, since it uses the adapter; the adapter recomputes its days, then
     * the grid is told to redraw.
     */
    public void refreshCalendar() {
        mAdapter.refreshDays();
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Chooses which fling direction onFling accepts, using the constants above.
     */
    public void setGesture(int gesture) {
        this.gestureType = gesture;
    }

    /**
     * Dialog listing every record of one day, with edit and delete per record plus cancel and
     * new-record buttons.
     */
    private class customAlertDialog extends AlertDialog {
        customAlertDialog(final Context ctx, final CalendarDay dayObject) {
            super(ctx);

            // A day value of 0 returns before any content view is set, so the dialog shown has no
            // body.
            if (dayObject.getDay() == 0) {
                return;
            }

            LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The dialog layout holds the cancel and new-record buttons, which are wired whether
            // or not the day has records.
            LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.records_info_dialog, null);
            final LinearLayout eventLayout = layout.findViewById(R.id.eventDialogLayout);

            if (dayObject.getEvents().size() > 0) {
                for (int i = 0; i < dayObject.getEvents().size(); i++) {
                    final CalendarEvent headacheDetails = dayObject.getEvents().get(i);
                    final long id = headacheDetails.getEventId();
                    // Each record gets its own inflated item layout with its own buttons bound to
                    // that record's id.
                    View singleEventLayout = inflater.inflate(R.layout.records_info_item_dialog, null);
                    TextView day = singleEventLayout.findViewById(R.id.textView_dialog_date);
                    // A local calendar that shadows the view's field and only formats this
                    // record's date and time.
                    Calendar cal = Calendar.getInstance();
                    cal.setTimeInMillis(headacheDetails.getEventDate());
                    day.setText(Utility.getDateFormat(ctx).format(cal.getTime()) + ", " +
                            Utility.getTimeFormat(ctx).format(cal.getTime()));
                    ((TextView) singleEventLayout.findViewById(R.id.textView_dialog_severity))
                            .setText(ctx.getResources().getString(R.string.severity) + ": " +
                                    headacheDetails.getSeverity());

                    TextView duration = singleEventLayout.findViewById(R.id.textView_dialog_duration);
                    String timeLabel = Utility.getCleanDuration(headacheDetails.getDuration()) + " ";
                    timeLabel += Utility.getTimeLabel(headacheDetails.getDuration(), ctx);
                    duration.setText(ctx.getResources().getString(R.string.duration) + ": " + timeLabel);

                    // Preferences are read per record; relief tracking defaults to off, while
                    // category, pain, location, trigger and medication default to on.
                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
                    boolean showRelief = settings.getBoolean(ctx.getString(R.string.pref_key_track_relief), false);
                    if (showRelief){
                        ((TextView) singleEventLayout.findViewById(R.id.textView_dialog_relief))
                                .setText(ctx.getResources().getString(R.string.relief) + ": " +
                                        headacheDetails.getRelief());
                    } else {
                        singleEventLayout.findViewById(R.id.textView_dialog_relief).setVisibility(View.GONE);
                    }
                    ((TextView) singleEventLayout.findViewById(R.id.textView_dialog_notes))
                            .setText(ctx.getResources().getString(R.string.notes) + ": " +
                                    headacheDetails.getNotes());

                    // POPULATE TAG DATA FROM THE DATABASE
                    DBAdapter dbAdapter = new DBAdapter(ctx);
                    // The database is opened per record and closed after the five tag lookups,
                    // before the buttons are wired.
                    dbAdapter.open();
                    boolean show = settings.getBoolean(ctx.getString(R.string.pref_key_track_category), true);
                    /** # CATEGORIES */
                    TextView categories = singleEventLayout.findViewById(R.id.textView_dialog_category);
                    // Each tag line is hidden when its preference is off or when the lookup gives
                    // null or an empty string.
                    if (show) {
                        String categoryVal = RecordsListFragment.getTagsForRecord("categoryLogs", "categoryTypes", dbAdapter, id);
                        if (categoryVal != null && !categoryVal.equals("")) {
                            categories.setText(ctx.getResources().getString(R.string.category) +
                                    ": " + categoryVal);
                        } else {
                            categories.setVisibility(View.GONE);
                        }

                    } else {
                        categories.setVisibility(View.GONE);
                    }
                            /** PAINS */
                    show = settings.getBoolean(ctx.getString(R.string.pref_key_track_pain), true);
                    TextView pains = singleEventLayout.findViewById(R.id.textView_dialog_pains);
                    if (show) {
                        // Pains and medications use the lookup that includes amounts; the other
                        // three use the plain tag lookup.
                        String painVals = RecordsListFragment.getTagsWithAmountForRecord("painLogs", "painTypes", dbAdapter, id);
                        if (painVals!= null && !painVals.equals("")) {
                            pains.setText(ctx.getResources().getString(R.string.pain) + ": " + painVals);
                        } else {
                            pains.setVisibility(View.GONE);
                        }
                    } else {
                        pains.setVisibility(View.GONE);
                    }

                            /** LOCATIONS */
                    show = settings.getBoolean(ctx.getString(R.string.pref_key_track_location), true);
                    TextView locations = singleEventLayout.findViewById(R.id.textView_dialog_locations);
                    if (show) {
                        String locationVal = RecordsListFragment.getTagsForRecord("locationLogs", "locationTypes", dbAdapter, id);
                        if (locationVal != null && !locationVal.equals("")) {
                            locations.setText(ctx.getResources().getString(R.string.location) + ": " +
                                    locationVal);
                        } else {
                            locations.setVisibility(View.GONE);
                        }
                    } else {
                        locations.setVisibility(View.GONE);
                    }

                            /** TRIGGERS */
                    show = settings.getBoolean(ctx.getString(R.string.pref_key_track_trigger), true);
                    TextView triggers = singleEventLayout.findViewById(R.id.textView_dialog_triggers);
                    if (show) {
                        String triggerVal = RecordsListFragment.getTagsForRecord("triggerLogs", "triggerTypes", dbAdapter, id);
                        if (triggerVal != null && !triggerVal.equals("")) {
                            triggers.setText(ctx.getResources().getString(R.string.trigger) + ": " +
                                    triggerVal);
                        } else {
                            triggers.setVisibility(View.GONE);
                        }
                    } else {
                        triggers.setVisibility(View.GONE);
                    }

                            /** MEDICATIONS */
                    show = settings.getBoolean(ctx.getString(R.string.pref_key_track_medication), true);
                    TextView medications = singleEventLayout.findViewById(R.id.textView_dialog_medications);
                    if (show) {
                        String medicationVals = RecordsListFragment.getTagsWithAmountForRecord("medicationLogs", "medicationTypes", dbAdapter, id);
                        if (medicationVals!= null && !medicationVals.equals("")) {
                            medications.setText(ctx.getResources().getString(R.string.medication) + ": " +
                                    medicationVals);
                        } else {
                            medications.setVisibility(View.GONE);
                        }
                    } else {
                        medications.setVisibility(View.GONE);
                    }
                    // Closed before the buttons are wired, so none of the click handlers here use
                    // this adapter.
                    dbAdapter.close();

                    // SET UPDATE BUTTON LISTENER
                    Button updateButton = singleEventLayout.findViewById(R.id.button_update);
                    updateButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The dialog closes first, then the host gets this record's id to edit
                            // it.
                            customAlertDialog.this.dismiss();
                            if (dayListener != null) {
                                dayListener.onFragmentInteractionUpdateHeadache(id);
                            }
                        }
                    });

                    // SET DELETE BUTTON LISTENER
                    Button delete = singleEventLayout.findViewById(R.id.button_delete);
                    delete.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The list dialog closes before the confirmation dialog opens.
                            customAlertDialog.this.dismiss();
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ctx);
                            alertDialogBuilder.setMessage(ctx.getResources().getString(R.string.delete_record_msg));
                            alertDialogBuilder.setPositiveButton(ctx.getResources().getString(R.string.menu_delete),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The record id as a string is passed as the selection
                                            // to the provider's main table URI.
                                            String selection = id + "";
                                            // Log delete event
                                            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(ctx);
                                            AnalyticsHelper.logAnalytic(ctx, mFirebaseAnalytics, "log_management",
                                                    "delete_log_from_calendar");
                                            int cnt = ctx.getContentResolver()
                                                    .delete(TagListProvider.MAIN_TABLE_URI, selection, null);
                                            // Only a positive deleted count shows the toast and
                                            // refreshes; a count of 0 changes nothing on screen.
                                            if (cnt > 0) {
                                                Toast.makeText(ctx,
                                                        ctx.getResources().getString(R.string.delete_successful),
                                                        Toast.LENGTH_SHORT).show();
                                                // Refreshes the enclosing view's adapter so the
                                                // deleted record drops out of the grid.
                                                refreshCalendar();
                                            }
                                        }
                                    });
                            // Cancel does nothing beyond closing the confirmation.
                            alertDialogBuilder.setNegativeButton(ctx.getResources().getString(R.string.cancel),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    });
                            alertDialogBuilder.show();
                        }
                    });

                    // ADD LAYOUT WITH VIEWS TO LINEARLAYOUT
                    eventLayout.addView(singleEventLayout, 0);
                }
            } else {
                // With no records the title says so, but cancel and new-record still work.
                setTitle(ctx.getResources().getString(R.string.no_records));
            }

            // CANCEL DIALOG
            Button cancel = eventLayout.findViewById(R.id.button_dialog_cancel);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    customAlertDialog.this.dismiss();
                }
            });

            // NEW RECORD FOR THIS DAY
            Button newRecord = eventLayout.findViewById(R.id.button_dialog_new_headache);
            newRecord.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog closes before the host is asked to create a record.
                    customAlertDialog.this.dismiss();
                    final Calendar calendar = Calendar.getInstance();
                    // getInstance starts from the current time and only year, month and day are
                    // replaced, so the time of day stays; for example, tapping day 5 at 14:30
                    // gives day 5 at 14:30. getMonth goes straight to Calendar.set, which counts
                    // months from 0.
                    calendar.set(dayObject.getYear(), dayObject.getMonth(), dayObject.getDay());
                    long timestamp = calendar.getTimeInMillis();
                    if (dayListener != null) {
                        dayListener.onFragmentInteractionNewHeadacheWithDate(timestamp);
                    }
                }
            });

            // The content view is set only after every record row and button is in place.
            setView(layout);
        }
    }

    /**
     * Detects flings along the axis chosen by setGesture.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Horizontal mode compares X travel and X speed; for example, e1 at 400 and e2 at 250
            // travel 150, over 120, and a velocityX of -300 has magnitude over 200, so this
            // returns true.
            if (gestureType == LEFT_RIGHT_GESTURE) {
                // right to left swipe
                if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    return true;
                } else // left to right swipe
                    if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {

                        return true;
                    }
            } else if (gestureType == UP_DOWN_GESTURE) {
                // bottom to top swipe
                if ((e1.getY() - e2.getY() > SWIPE_MIN_DISTANCE) && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
                    return true;
                } else if (e2.getY() - e1.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {

                    return true;
                }
            }

            // Reached when the fling is too short or too slow, or when the mode is NO_GESTURE.
            return false;
        }
    }
}
