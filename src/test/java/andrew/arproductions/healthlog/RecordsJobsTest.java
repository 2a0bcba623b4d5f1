/*
 * Drives the Records screen end to end under Robolectric. Each test starts MainActivity through
 * openRecords, which stores six records straight through DBAdapter at fixed offsets from now and
 * then navigates to section 2. The tests then check what the list, summary panel, sort and filter
 * dialogs, graph, calendar, CSV export and rating prompt show. The pager helpers treat item 500 as
 * the current period, so page and position both subtract 500 from the current item. Rows load on a
 * background loader, so list() polls before reading them, and calendar cells are read only after
 * idleCalendar.
 */
package andrew.arproductions.healthlog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.viewpager.widget.ViewPager;

import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;

/** The Records jobs (list, summary, sort, filter, graph, calendar, export, rating). */
@RunWith(RobolectricTestRunner.class)
public class RecordsJobsTest {
    /**
     * Set by openRecords; every test calls it before touching the activity.
     */
    private MainActivity activity;

    @After
    public void tearDown() {
        // mIsPremium is static, so a new test instance does not reset it; without this the premium
        // grant in the export test would carry over to later tests in the same process.
        MainActivity.mIsPremium = false;
    }

    // Now moved by years and months, on a day of the month (0 keeps today), at an hour
    private static long at(int years, int months, int day, int hour) {
        // Shifts years, then months, from now, then sets the day and hour with zero minutes and
        // seconds; for example, on 15 March, at(0, -1, 10, 8) is 10 February 08:00:00.000.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.YEAR, years);
        c.add(Calendar.MONTH, months);
        c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), day > 0 ? day : c.get(Calendar.DAY_OF_MONTH), hour, 0, 0);
        // The six-argument set leaves milliseconds as they were, so this zeroing keeps the values
        // whole seconds; the graph test compares them divided by 1000.
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static void idle() {
        ShadowLooper.idleMainLooper();
    }

    private static void idleCalendar() { // calendar days fill in 300 ms later
        // Advances 400 ms of main-looper time, a margin over the 300 ms delay before calendar days
        // are filled in.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    // Starts the app, logs six episodes (notes: "today a" Migraine, "today b" Throbbing (2),
    // "first" of this month, "last month", "last year", "two years") and opens Records.
    private void openRecords() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // Category 1 shows as Migraine and the pain pair {1, 2} as "Throbbing (2)", as
        // listShowsEachPeriodAndExpandsARow asserts.
        ArrayList<Integer> cat = new ArrayList<>(List.of(1));
        ArrayList<Integer[]> pain = new ArrayList<>();
        pain.add(new Integer[]{1, 2});
        DBAdapter db = new DBAdapter(activity);
        // Severities 7, 3, 4, 2, 9, 5 and durations 2, 0.5, 1, 4, 72 and 1.5 hours feed the
        // summary and sort checks; the last argument is shown as relief (today b shows 8) and
        // orders the relief sort.
        db.newLog(at(0, 0, 0, 9), 2f, 7, cat, null, null, null, null, "today a", 2);
        db.newLog(at(0, 0, 0, 11), 0.5f, 3, null, pain, null, null, null, "today b", 8);
        db.newLog(at(0, 0, 1, 8), 1f, 4, null, null, null, null, null, "first", 5);
        db.newLog(at(0, -1, 10, 8), 4f, 2, null, null, null, null, null, "last month", 0);
        db.newLog(at(-1, 0, 5, 8), 72f, 9, null, null, null, null, null, "last year", 1);
        db.newLog(at(-2, 0, 5, 8), 1.5f, 5, null, null, null, null, null, "two years", 3);
        db.close();
        // Navigation index 2 opens Records, titled "Records".
        activity.onFragmentNavigation(2);
        idle();
        list(); // the first page has loaded before the test goes on
    }

    private void reopenRecords() {
        // Leaving for section 0 and coming back rebuilds Records, so tests use it to check what
        // was kept in preferences and to run the rating check again.
        activity.onFragmentNavigation(0);
        idle();
        activity.onFragmentNavigation(2);
        idle();
    }

    private void spin(int timeMode) {
        ((Spinner) activity.findViewById(R.id.spinner_nav)).setSelection(timeMode);
        idle();
    }

    private ViewPager pager() {
        return activity.findViewById(R.id.pager);
    }

    // The page fragment shown in the pager (the pages are children of the records screen)
    private <T extends Fragment> T page(Class<T> type) {
        // With one page the current item is 0, so the sought index is -500; otherwise item 500 is
        // the current period and 499 is one period back.
        int offset = pager().getAdapter().getCount() == 1 ? -500 : pager().getCurrentItem() - 500;
        Fragment records = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        // Old page fragments can stay in the child manager, so a match must also carry the sought
        // pageIndex and have its view attached directly to the pager.
        for (Fragment f : records.getChildFragmentManager().getFragments())
            if (type.isInstance(f) && f.requireArguments().getInt("pageIndex") == offset
                    && f.getView() != null && f.getView().getParent() == pager()) return type.cast(f);
        throw new AssertionError("no " + type.getSimpleName() + " page at " + offset);
    }

    // The shown list, once its loader (on a background thread) has delivered
    private ListView list() {
        RecordsListFragment f = page(RecordsListFragment.class);
        // Polls up to 3000 times at 10 ms, about 30 s, idling the main looper each round so the
        // loader result is delivered, until the adapter has a cursor and no loader is running.
        for (int i = 0; i < 3000 && (((CursorAdapter) f.getListAdapter()).getCursor() == null
                || LoaderManager.getInstance(f).hasRunningLoaders()); i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
        // Builds the row views from the adapter so getChildAt can read them without a layout pass.
        shadowOf(f.getListView()).populateItems();
        return f.getListView();
    }

    private List<String> notes() {
        ListView lv = list();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < lv.getChildCount(); i++) out.add(text(lv.getChildAt(i), R.id.textView_list_notes));
        return out;
    }

    private static String text(View root, int id) {
        // An id of 0 picks a calendar cell's day-number view through dayNumber instead of an id
        // lookup.
        return ((TextView) (id == 0 ? dayNumber(root) : root.findViewById(id))).getText().toString();
    }

    private String summary(int id) {
        return text(activity.findViewById(R.id.records_summary_layout), id);
    }

    private Menu menu() {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    private void menu(int id) {
        // A missing or hidden item fails here by id rather than letting the action silently do
        // nothing.
        assertNotNull("menu item " + id, menu().findItem(id));
        menu().performIdentifierAction(id, 0);
        idle();
    }

    private View dialog(Class<? extends DialogFragment> type) {
        // Dialog fragments live in the activity's own manager; the first one of the type is used
        // and its decor view returned for view lookups.
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (type.isInstance(f)) return ((DialogFragment) f).requireDialog().getWindow().getDecorView();
        throw new AssertionError("no " + type.getSimpleName());
    }

    /**
     * Depth-first search for the first TextView whose text equals s, or null; tests use it to find
     * filter checkboxes by label and to show a label is absent.
     */
    private static View withText(View v, String s) {
        if (v instanceof TextView && s.contentEquals(((TextView) v).getText())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = withText(((ViewGroup) v).getChildAt(i), s);
            if (found != null) return found;
        }
        return null;
    }

    private static int color(View v) {
        // Expects a GradientDrawable background and returns its default colour, which the tests
        // compare with severityColor.
        return ((GradientDrawable) v.getBackground()).getColor().getDefaultColor();
    }

    private int severityColor(int severity) {
        // Looks up the severity's colour by index in the resource array, 0 if absent; the
        // TypedArray must be recycled after use.
        TypedArray a = activity.getResources().obtainTypedArray(R.array.severity_color_array);
        int c = a.getColor(severity, 0);
        a.recycle();
        return c;
    }

    private static AlertDialog latest() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void listShowsEachPeriodAndExpandsARow() {
        // Format "2" is the dd/MM/yy pattern the start-date check below rebuilds.
        prefs().edit().putString("pref_key_date_format", "2").apply(); // dd/MM/yy
        openRecords();
        assertEquals("Records", activity.getTitle().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.spinner_nav).getVisibility());
        assertEquals(6, notes().size());
        spin(1);
        // Rows are in start-time order, oldest first, the default sort.
        assertEquals(List.of("last month", "first", "today a", "today b"), notes());
        spin(2);
        assertEquals(List.of("first", "today a", "today b"), notes());
        spin(3);
        assertEquals(List.of("today a", "today b"), notes());

        ListView lv = list();
        View row = lv.getChildAt(0);
        assertEquals(new SimpleDateFormat("dd/MM/yy", Locale.getDefault()).format(at(0, 0, 0, 9)),
                text(row, R.id.textView_list_start));
        // A duration of 2 reads "2 hours" and 0.5 reads "30 minutes".
        assertEquals("2 hours", text(row, R.id.textView_list_duration));
        assertEquals("30 minutes", text(lv.getChildAt(1), R.id.textView_list_duration));
        assertEquals("7", text(row, R.id.textView_list_severity));
        // The severity badge takes the colour at the severity's index in the colour array.
        assertEquals(severityColor(7), color(row.findViewById(R.id.textView_list_severity)));

        lv.performItemClick(row, 0, lv.getItemIdAtPosition(0)); // expands time and tags
        assertEquals(Utility.getTimeFormat(activity).format(at(0, 0, 0, 9)), text(row, R.id.textView_list_time));
        assertEquals("Category: Migraine", text(row, R.id.textView_list_category));
        lv.performItemClick(lv.getChildAt(1), 1, lv.getItemIdAtPosition(1));
        assertEquals("Pains: Throbbing (2)", text(lv.getChildAt(1), R.id.textView_list_pain));
        lv.performItemClick(row, 0, lv.getItemIdAtPosition(0)); // collapses
        assertEquals(View.GONE, row.findViewById(R.id.textView_list_time).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.textView_list_category).getVisibility());

        spin(1);
        // In year mode item 499 is last year, which holds only "last year", so the summary's
        // average severity is its 9.
        pager().setCurrentItem(499); // a year back
        idle();
        assertEquals(List.of("last year"), notes());
        assertEquals("9", summary(R.id.records_average_severity_textView));
    }

    @Test
    public void summaryPanelShowsTogglesAndIsRemembered() {
        openRecords();
        View panel = activity.findViewById(R.id.records_summary_layout);
        assertEquals(View.VISIBLE, panel.getVisibility());
        // Over all six: severities 7+3+4+2+9+5 = 30, / 6 = 5; durations 2+0.5+1+4+72+1.5 = 81
        // hours, / 6 = 13.5 hours.
        assertEquals("5", summary(R.id.records_average_severity_textView));
        assertEquals("13.5 hours", summary(R.id.records_average_duration_textView));
        spin(2);
        // This month holds first, today a and today b: (4+7+3) / 3 = 4.67 to two places, (1+2+0.5)
        // / 3 hours = 70 minutes, highest 7, lowest 3.
        assertEquals("4.67", summary(R.id.records_average_severity_textView));
        assertEquals("70 minutes", summary(R.id.records_average_duration_textView));
        assertEquals("7", summary(R.id.records_severity_high_tv));
        assertEquals("3", summary(R.id.records_severity_low_tv));

        View details = panel.findViewById(R.id.records_summary_duration_layout);
        assertEquals(View.GONE, details.getVisibility());
        // Each click on the panel flips the duration details between GONE and VISIBLE.
        panel.performClick();
        assertEquals(View.VISIBLE, details.getVisibility());
        panel.performClick();
        assertEquals(View.GONE, details.getVisibility());

        assertTrue(menu().findItem(R.id.action_show_summary).isChecked());
        // The checkable menu item both hides the panel and is saved, so after reopening the panel
        // stays hidden, month mode is kept and the item is unchecked.
        menu(R.id.action_show_summary);
        assertEquals(View.GONE, panel.getVisibility());
        reopenRecords();
        assertEquals(View.GONE, activity.findViewById(R.id.records_summary_layout).getVisibility());
        assertEquals(2, ((Spinner) activity.findViewById(R.id.spinner_nav)).getSelectedItemPosition());
        assertFalse(menu().findItem(R.id.action_show_summary).isChecked());
        menu(R.id.action_show_summary);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.records_summary_layout).getVisibility());
        assertEquals("4.67", summary(R.id.records_average_severity_textView));
    }

    @Test
    public void sortDialogReordersAndIsRemembered() {
        openRecords();
        menu(R.id.action_sort);
        View dlg = dialog(SortingDialogFragment.class);
        // Date ascending is the default; the relief option is hidden here, and
        // reliefSortOnlyWhileReliefIsTracked turns tracking on to reach it.
        assertTrue(((RadioButton) dlg.findViewById(R.id.radioButton_date_low)).isChecked());
        assertEquals(View.GONE, dlg.findViewById(R.id.radioButton_relief_low).getVisibility());
        dlg.findViewById(R.id.radioButton_severity_high).performClick();
        idle();
        // The choice is saved as 3 and applied at once.
        assertEquals(3, prefs().getInt("pref_key_sorting_preference", -1));
        // Severity descending: 9, 7, 5, 4, 3, 2.
        assertEquals(List.of("last year", "today a", "two years", "first", "today b", "last month"), notes());

        menu(R.id.action_sort);
        dlg = dialog(SortingDialogFragment.class);
        // Reopening the dialog checks the saved choice.
        assertTrue(((RadioButton) dlg.findViewById(R.id.radioButton_severity_high)).isChecked());
        dlg.findViewById(R.id.radioButton_duration_low).performClick();
        idle();
        // Duration ascending: 0.5, 1, 1.5, 2, 4, 72 hours.
        assertEquals(List.of("today b", "first", "two years", "today a", "last month", "last year"), notes());
    }

    @Test
    public void filterShowsRecordsWithChosenTagsAndClears() {
        openRecords();
        assertEquals("Filter", menu().findItem(R.id.action_filter).getTitle().toString());
        menu(R.id.action_filter);
        View dlg = dialog(FilterDialogFragment.class);
        assertEquals("No filters", text(dlg, R.id.textView_currentFilterDetails));
        withText(dlg, "Migraine").performClick();
        withText(dlg, "Throbbing").performClick();
        // The details text lists checked tags by kind before the filter is applied.
        assertEquals("Filters:\nCategory: Migraine\nPain: Throbbing", text(dlg, R.id.textView_currentFilterDetails));
        dlg.findViewById(R.id.button_dialog_filter).performClick();
        idle();
        // today a has only the Migraine category and today b only the Throbbing pain, yet both
        // show, so a record needs just one chosen tag.
        assertEquals(List.of("today a", "today b"), notes());
        // The menu title marks that a filter is active.
        assertEquals("Filter (on)", menu().findItem(R.id.action_filter).getTitle().toString());

        menu(R.id.action_filter);
        dlg = dialog(FilterDialogFragment.class);
        withText(dlg, "Tension").performClick();   // then Cancel: the filter stays as it was
        dlg.findViewById(R.id.button_dialog_cancel_filter_change).performClick();
        idle();
        menu(R.id.action_filter);
        dlg = dialog(FilterDialogFragment.class);
        // The reopened dialog shows the applied filter, without the Tension change that Cancel
        // dropped.
        assertFalse(((CheckBox) withText(dlg, "Tension")).isChecked());
        assertTrue(((CheckBox) withText(dlg, "Migraine")).isChecked());
        assertEquals("Filters:\nCategory: Migraine\nPain: Throbbing", text(dlg, R.id.textView_currentFilterDetails));
        dlg.findViewById(R.id.button_dialog_clear_filter).performClick();
        idle();
        // Clearing brings back all six records and the plain title.
        assertEquals(6, notes().size());
        assertEquals("Filter", menu().findItem(R.id.action_filter).getTitle().toString());
    }

    private XYSeries plotted() {
        // The first registered series holds the severity points of the shown period.
        XYPlot plot = page(RecordsGraphFragment.class).requireView().findViewById(R.id.mySimpleXYPlot);
        return plot.getRegistry().getSeriesList().get(0);
    }

    @Test
    public void graphPlotsSeverityOfThePeriod() {
        openRecords();
        spin(2);
        menu(R.id.action_graph);
        // Switching to the graph saves view mode 1.
        assertEquals(1, prefs().getInt("pref_key_records_view_mode", -1));
        XYSeries s = plotted();
        assertEquals(3, s.size());
        // X values are start times in seconds, so the first point is the 1st of the month at 08:00
        // divided by 1000.
        assertEquals(at(0, 0, 1, 8) / 1000, s.getX(0).longValue());
        // Severities of first, today a and today b in time order.
        assertEquals(List.of(4, 7, 3), List.of(s.getY(0).intValue(), s.getY(1).intValue(), s.getY(2).intValue()));
        // While the graph shows, its own menu item is gone and the list-view item takes its place.
        assertNull(menu().findItem(R.id.action_graph));
        menu(R.id.action_list_view);
        assertEquals(3, notes().size());
        menu(R.id.action_graph);
        menu(R.id.action_calendar_view);
        idleCalendar();
        // Today holds severities 7 and 3 and its day number is coloured as 7.
        assertEquals(severityColor(7), color(dayNumber(cell(Calendar.getInstance().get(Calendar.DAY_OF_MONTH)))));
    }

    private GridView grid() {
        ViewGroup cal = page(RecordsCalendarFragment.class).requireView().findViewById(R.id.calendar_view);
        // The grid is the calendar view's last child; calendarMarksDaysAndListsADaysRecords checks
        // that setCal leaves only one.
        return (GridView) cal.getChildAt(cal.getChildCount() - 1);
    }

    // Grid position of a day of the shown month: 7 headings, then blanks up to the 1st's weekday
    private int position(int day) {
        Calendar first = Calendar.getInstance();
        // Moving to the 1st before shifting months keeps the shifted date on day 1 of the shown
        // month.
        first.set(Calendar.DAY_OF_MONTH, 1);
        first.add(Calendar.MONTH, pager().getCurrentItem() - 500);
        int weekStart = Integer.parseInt(prefs().getString("pref_key_first_day_of_week", "1"));
        // Example with weekStart 2 (Monday) and the 1st on a Wednesday (4): (4 − 2 + 7) % 7 = 2
        // blanks, so day 1 sits at 9 and day 10 at 18; the +7 keeps the remainder non-negative
        // when the 1st falls before weekStart.
        return 7 + (first.get(Calendar.DAY_OF_WEEK) - weekStart + 7) % 7 + day - 1;
    }

    private View cell(int day) {
        // Asks the adapter for a fresh view at the day's position instead of reading a laid-out
        // child.
        return grid().getAdapter().getView(position(day), null, grid());
    }

    // A cell's day number (its view takes another id once the day has records)
    private static View dayNumber(View cell) {
        return ((ViewGroup) cell.findViewById(R.id.rl)).getChildAt(0);
    }

    private ViewGroup clickDay(int day) {
        // Tapping a day opens an AlertDialog whose event layout holds one child per record of that
        // day.
        grid().performItemClick(cell(day), position(day), 0);
        idle();
        return latest().findViewById(R.id.eventDialogLayout);
    }

    @Test
    public void calendarMarksDaysAndListsADaysRecords() {
        // Week start "2" makes Monday the first heading and Sunday the seventh.
        prefs().edit().putString("pref_key_first_day_of_week", "2").apply(); // Monday
        openRecords();
        menu(R.id.action_calendar_view);
        idleCalendar();
        // The time spinner is hidden while the calendar shows.
        assertEquals(View.GONE, activity.findViewById(R.id.spinner_nav).getVisibility());
        SimpleDateFormat weekday = new SimpleDateFormat("E", Locale.getDefault());
        Calendar c = Calendar.getInstance();
        c.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        assertEquals(weekday.format(c.getTime()), text(grid().getAdapter().getView(0, null, grid()), R.id.textView_day));
        c.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
        assertEquals(weekday.format(c.getTime()), text(grid().getAdapter().getView(6, null, grid()), R.id.textView_day));
        // a tap on a weekday heading opens nothing
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // A real touch at the centre of the first heading, so the grid's own click handling
        // decides, unlike performItemClick.
        View heading = grid().getChildAt(0);
        float x = heading.getLeft() + heading.getWidth() / 2f, y = heading.getTop() + heading.getHeight() / 2f;
        grid().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        grid().dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        idle();
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
        c = Calendar.getInstance();
        // The grid ends at the last day of the month, with no trailing blank cells.
        assertEquals(position(c.getActualMaximum(Calendar.DAY_OF_MONTH)) + 1, grid().getAdapter().getCount());
        // the grid's items are the days at their own positions, the last cell included
        assertEquals(c.getActualMaximum(Calendar.DAY_OF_MONTH),
                ((CalendarDay) grid().getItemAtPosition(grid().getCount() - 1)).getDay());
        int today = c.get(Calendar.DAY_OF_MONTH);
        // Day 1 holds only "first", severity 4.
        assertEquals("1", text(cell(1), 0));
        assertEquals(severityColor(4), color(dayNumber(cell(1))));
        assertEquals(severityColor(7), color(dayNumber(cell(today))));
        // With two records today the count reads "2".
        assertEquals("2", text(cell(today), R.id.textView_numOfHeadaches));

        ViewGroup events = clickDay(today);
        // The 11:00 record (severity 3) is listed before the 09:00 one (severity 7).
        assertEquals("Severity: 3", text(events.getChildAt(0), R.id.textView_dialog_severity));
        assertEquals("Severity: 7", text(events.getChildAt(1), R.id.textView_dialog_severity));
        assertEquals("Category: Migraine", text(events.getChildAt(1), R.id.textView_dialog_category));
        // Delete asks for confirmation; the positive button removes the record and toasts
        // "Deleted".
        events.getChildAt(0).findViewById(R.id.button_delete).performClick();
        idle();
        latest().getButton(BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Deleted", ShadowToast.getTextOfLatestToast());
        // With one record left the count text is empty, so a count shows only for more than one
        // record.
        assertEquals("", text(cell(today), R.id.textView_numOfHeadaches));

        clickDay(2);
        // Day 2 holds no seeded record, so the dialog is titled "No records" and offers a new
        // entry.
        assertEquals("No records", shadowOf(latest()).getTitle().toString());
        latest().findViewById(R.id.button_dialog_new_headache).performClick();
        idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof LogFormFragment);
        activity.onBackPressed(); // back on the calendar: its page is in the shown pager
        idleCalendar();
        assertEquals(severityColor(7), color(dayNumber(cell(today))));

        // a calendar set again shows one grid, not one over the other
        ExtendedCalendarView calendarView = page(RecordsCalendarFragment.class).requireView().findViewById(R.id.calendar_view);
        calendarView.setCal(Calendar.getInstance(), null);
        assertEquals(1, calendarView.getChildCount());
        // Item 499 is the previous month, where "last month" sits on day 10 with severity 2.
        pager().setCurrentItem(499); // a month back
        idleCalendar();
        assertEquals(severityColor(2), color(dayNumber(cell(10))));
        // Update on the day's record opens the log form.
        clickDay(10).getChildAt(0).findViewById(R.id.button_update).performClick();
        idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof LogFormFragment);
    }

    @Test
    public void exportNeedsPremiumThenWritesCsvAndShares() throws Exception {
        openRecords();
        // The export target inside external storage that the test reads back.
        File csv = new File(Environment.getExternalStorageDirectory(), "Health Log/Health Log.csv");
        // Menu id 0 is the export action here.
        menu(0);
        // Without premium, export offers an upgrade; no purchase happens under the test, so a
        // toast reports it and no file is written.
        latest().getButton(BUTTON_POSITIVE).performClick(); // upgrade
        idle();
        assertEquals("Upgrade not completed: no purchase was made", ShadowToast.getTextOfLatestToast());
        assertFalse(MainActivity.getIsPremium());
        assertFalse(csv.exists());

        MainActivity.mIsPremium = true;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Runs AsyncTask work inline so the CSV exists by the time it is read.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        prefs().edit().putBoolean("pref_key_track_location", false).apply();
        spin(2);
        menu(0);
        List<String> lines = Files.readAllLines(csv.toPath());
        assertEquals("Date,Time,Duration,Severity,Categories,Pains,Triggers,Medications,Notes", lines.get(0));
        assertEquals(4, lines.size());
        assertTrue(lines.get(2), lines.get(2).endsWith(",2 hours,7,\"Migraine\",,,,\"today a\""));
        // The file is shared through a chooser wrapping a text/csv send with a "Records from"
        // subject.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/csv", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("Records from "));
    }

    private boolean ratingPromptShown() {
        AlertDialog d = latest();
        // Only a showing dialog with the prompt's title counts, since latest() may return an older
        // or dismissed dialog.
        return d != null && d.isShowing() && shadowOf(d).getTitle().toString().equals("Enjoying Health Log??");
    }

    @Test
    public void ratingPromptAfterEightLogsAndTheWait() {
        // Launch count and an 11-day-old first launch against a 10-day wait, so the number of
        // records decides whether the prompt shows.
        prefs().edit().putInt("launch_count", 3).putInt("days_required", 10)
                .putLong("first_launch_time", System.currentTimeMillis() - 11L * 24 * 3600 * 1000).apply();
        openRecords();
        assertFalse(ratingPromptShown()); // six logs
        DBAdapter db = new DBAdapter(activity);
        // Two more records make eight, and reopening runs the check again.
        db.newLog(at(0, 0, 0, 1), 1f, 1, null, null, null, null, null, "7", 0);
        db.newLog(at(0, 0, 0, 2), 1f, 1, null, null, null, null, null, "8", 0);
        db.close();
        reopenRecords();
        assertTrue(ratingPromptShown());
        // "Not now" leaves days_required at 8 and the prompt does not come back on the next
        // opening.
        latest().getButton(BUTTON_NEUTRAL).performClick(); // not now
        idle();
        assertEquals(8, prefs().getInt("days_required", 0));
        reopenRecords();
        assertFalse(ratingPromptShown());

        // A first-launch time of 0 puts the wait far in the past, so the prompt shows again.
        prefs().edit().putLong("first_launch_time", 0).apply();
        reopenRecords();
        latest().getButton(BUTTON_NEGATIVE).performClick(); // no
        idle();
        reopenRecords();
        assertFalse(ratingPromptShown());
        // After "No" the prompt stays away and no activity was started.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Clearing dont_show_again lets the prompt show once more for the "Yes" path.
        prefs().edit().putBoolean("dont_show_again", false).apply();
        reopenRecords();
        latest().getButton(BUTTON_POSITIVE).performClick(); // yes
        idle();
        // "Yes" starts the store page for this package.
        assertEquals("market://details?id=andrew.arproductions.healthlog",
                shadowOf(activity).getNextStartedActivity().getDataString());
        reopenRecords();
        assertFalse(ratingPromptShown());

        ListView drawer = activity.findViewById(R.id.left_drawer);
        // Drawer row 10 is "Rate App", which shows the prompt on demand.
        assertEquals("Rate App", drawer.getAdapter().getItem(10));
        shadowOf(drawer).performItemClick(10);
        idle();
        assertTrue(ratingPromptShown());
        assertFalse(latest().getButton(BUTTON_NEUTRAL).isShown()); // no "not now" here
    }

    // Rules under the jobs

    @Test
    public void weekFollowsFirstDayOfWeekAndAnEmptyPeriodSummarizesZero() {
        prefs().edit().putString("pref_key_first_day_of_week", "2").apply(); // Monday
        openRecords();
        Calendar sunday = Calendar.getInstance();
        // Moves to the Sunday of the current calendar week, at 10:00.
        sunday.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY); // the Sunday before today
        sunday.set(Calendar.HOUR_OF_DAY, 10);
        DBAdapter db = new DBAdapter(activity);
        db.newLog(sunday.getTimeInMillis(), 1f, 6, null, null, null, null, null, "sunday", 0);
        db.close();
        spin(3);
        assertEquals(List.of("today a", "today b"), notes());
        prefs().edit().putString("pref_key_first_day_of_week", "1").apply(); // Sunday
        spin(3);
        // A Monday-first week leaves that Sunday out; a Sunday-first week takes it in.
        assertEquals(List.of("sunday", "today a", "today b"), notes());
        // a week starting on tomorrow's weekday began six days ago, so it still holds today
        int tomorrow = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) % 7 + 1;
        prefs().edit().putString("pref_key_first_day_of_week", "" + tomorrow).apply();
        spin(3);
        assertTrue(notes().containsAll(List.of("today a", "today b")));
        prefs().edit().putString("pref_key_first_day_of_week", "1").apply();
        spin(3);

        // Item 501 is the week after the current one, which holds no records.
        pager().setCurrentItem(501); // next week
        idle();
        assertEquals(List.of(), notes());
        // With no records the averages read 0 and "0 minutes".
        assertEquals("0", summary(R.id.records_average_severity_textView));
        assertEquals("0 minutes", summary(R.id.records_average_duration_textView));
    }

    @Test
    public void reliefSortOnlyWhileReliefIsTracked() {
        prefs().edit().putBoolean("pref_key_track_relief", true).apply();
        openRecords();
        menu(R.id.action_sort);
        dialog(SortingDialogFragment.class).findViewById(R.id.radioButton_relief_high).performClick();
        idle();
        // Relief descending is saved as 7.
        assertEquals(7, prefs().getInt("pref_key_sorting_preference", -1));
        // Relief values 8, 5, 3, 2, 1, 0 in descending order.
        assertEquals(List.of("today b", "first", "two years", "today a", "last year", "last month"), notes());
        assertEquals("8", text(list().getChildAt(0), R.id.textView_list_relief));

        prefs().edit().putBoolean("pref_key_track_relief", false).apply();
        reopenRecords();
        // With tracking off the saved relief sort falls back to 0, date ascending, and the relief
        // column hides.
        assertEquals(List.of("two years", "last year", "last month", "first", "today a", "today b"), notes());
        assertEquals(0, prefs().getInt("pref_key_sorting_preference", -1));
        assertEquals(View.GONE, list().getChildAt(0).findViewById(R.id.textView_list_relief).getVisibility());
    }

    @Test
    public void filterOffersTrackedKindsOnlyAndCarriesToGraphAndCalendar() {
        // Trigger tracking off: the dialog offers no trigger tags, so "Stress" is absent.
        prefs().edit().putBoolean("pref_key_track_trigger", false).apply();
        openRecords();
        menu(R.id.action_filter);
        View dlg = dialog(FilterDialogFragment.class);
        assertNull(withText(dlg, "Stress"));
        withText(dlg, "Cluster").performClick(); // no record has it
        dlg.findViewById(R.id.button_dialog_filter).performClick();
        idle();
        assertEquals(List.of(), notes());

        menu(R.id.action_filter);
        dlg = dialog(FilterDialogFragment.class);
        // Clicking again unchecks Cluster, leaving Migraine as the only tag.
        withText(dlg, "Cluster").performClick();
        withText(dlg, "Migraine").performClick();
        assertEquals("Filters:\nCategory: Migraine", text(dlg, R.id.textView_currentFilterDetails));
        dlg.findViewById(R.id.button_dialog_filter).performClick();
        idle();
        assertEquals(List.of("today a"), notes());

        menu(R.id.action_graph);
        // The graph honours the filter: one point, today a's severity 7.
        assertEquals(1, plotted().size());
        assertEquals(7, plotted().getY(0).intValue());
        menu(R.id.action_calendar_view);
        idleCalendar();
        View today = cell(Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
        assertEquals(severityColor(7), color(dayNumber(today)));
        // The calendar also honours it: today shows only today a, so its colour is 7 and no count
        // shows.
        assertEquals("", text(today, R.id.textView_numOfHeadaches));
    }
}
