/*
 * Robolectric tests drive MainActivity through whole user jobs: creating logs from the FAB, the
 * drawer, the records menu and a calendar day; editing and deleting from the list and the
 * calendar; checking the Home summary and share; and first launch. The helpers click views and
 * idle the main looper, then read the app's SQLite tables straight through DBAdapter raw queries
 * instead of trusting the screens. Setup data also bypasses the UI through DBAdapter.newLog, so a
 * test must navigate again before the screens show it. The id checks (1, 2) assume each test
 * starts from an empty database.
 */
package andrew.arproductions.healthlog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

/** New, edit, new-on-a-day and delete of a log; Home summary and share; first launch. */
@RunWith(RobolectricTestRunner.class)
public class LoggingJobsTest {
    /**
     * One day in milliseconds, 24 × 60 × 60 × 1000, used to place setup logs a whole number of
     * days before now.
     */
    private static final long DAY = 86400000L;

    /**
     * Runs every task queued on the main looper, so fragment transactions, dialogs and toasts
     * posted by a click exist before the next assertion.
     */
    private static void idle() {
        ShadowLooper.idleMainLooper();
    }

    private static MainActivity start() {
        // setup() takes the activity through create, start and resume. The idle then lets the
        // first screen and any first-launch dialog appear.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    private static Fragment shown(MainActivity activity) {
        // The fragment in R.id.container is the current screen, and tests check its type to know
        // where navigation ended up.
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static <T extends Fragment> T page(MainActivity activity, Class<T> type) {
        // Searches the shown screen's child fragments for a visible one of the wanted type. Among
        // calendar pages, only the one with pageIndex 0 is accepted. If nothing matches, an
        // AssertionError fails the test.
        for (Fragment f : shown(activity).getChildFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.isVisible()
                    && (type != RecordsCalendarFragment.class || f.requireArguments().getInt("pageIndex") == 0)) return type.cast(f);
        }
        throw new AssertionError("no page " + type.getSimpleName());
    }

    private static CheckBox box(MainActivity activity, String label) {
        // Each tag row is a ViewGroup whose child 0 is the CheckBox. Other children are skipped,
        // the first exact label match wins, and a missing label throws AssertionError, which the
        // edit test uses to prove a tag is absent.
        ViewGroup tags = activity.findViewById(R.id.linearLayout_log_tags);
        for (int i = 0; i < tags.getChildCount(); i++) {
            if (tags.getChildAt(i) instanceof ViewGroup) {
                CheckBox box = (CheckBox) ((ViewGroup) tags.getChildAt(i)).getChildAt(0);
                if (box.getText().toString().equals(label)) return box;
            }
        }
        throw new AssertionError("no tag " + label);
    }

    private static EditText amount(MainActivity activity, String label) {
        // The amount field is the row's second child, the sibling right after the tag's checkbox.
        return (EditText) ((ViewGroup) box(activity, label).getParent()).getChildAt(1);
    }

    private static SeekBar severity(MainActivity activity) {
        return activity.findViewById(R.id.seekBar_severity);
    }

    /**
     * Only checks the named tags. Boxes already checked stay checked, so callers start from a
     * fresh form or clear boxes themselves.
     */
    private static void fill(MainActivity activity, String duration, int severity, String... tags) {
        ((EditText) activity.findViewById(R.id.editText_duration)).setText(duration);
        severity(activity).setProgress(severity);
        for (String tag : tags) box(activity, tag).setChecked(true);
    }

    private static TimePickerDialog openPicker(MainActivity activity) { // through button_log_time
        activity.findViewById(R.id.button_log_time).performClick();
        idle();
        // Casts the latest dialog, so it throws ClassCastException if the button opened anything
        // other than a time picker.
        return (TimePickerDialog) ShadowDialog.getLatestDialog();
    }

    private static void pick(MainActivity activity, int hour, int minute) {
        TimePickerDialog picker = openPicker(activity);
        // Moves the picker and confirms with the positive button. The idle lets the form take the
        // new time before the next step.
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void save(MainActivity activity) {
        activity.findViewById(R.id.button_save_log).performClick();
        idle();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void gone(MainActivity activity, boolean gone, int... ids) {
        // Expects GONE when gone is true and VISIBLE otherwise, so an INVISIBLE view fails either
        // way.
        for (int id : ids) assertEquals(gone ? View.GONE : View.VISIBLE, activity.findViewById(id).getVisibility());
    }

    private static long count(String tableWhere, Object... args) {
        // tableWhere is pasted into the SQL, so it may carry a WHERE clause whose ? marks are
        // bound from args; for example, count("mainLogs") runs SELECT COUNT(*) FROM mainLogs.
        return value("SELECT COUNT(*) FROM " + tableWhere, args);
    }

    private static long value(String sql, Object... args) {
        // Opens its own DBAdapter for each query and closes it afterwards, so nothing is shared
        // with the activity's connection.
        DBAdapter db = new DBAdapter(RuntimeEnvironment.getApplication());
        String[] a = new String[args.length];
        // rawQuery binds only strings, so ids and numbers go through String.valueOf. SQLite still
        // compares them against integer columns.
        for (int i = 0; i < args.length; i++) a[i] = String.valueOf(args[i]);
        Cursor c = db.getDB().rawQuery(sql, a);
        // Reads column 0 of the first row only, so callers ask for one aggregate or one id.
        c.moveToFirst();
        long v = c.getLong(0);
        c.close();
        db.close();
        return v;
    }

    private static int tag(String table, String label) {
        // Looks up a seeded tag's row id by its label. The cast to int fits the Integer lists that
        // newLog and the IN queries take.
        return (int) value("SELECT _id FROM " + table + " WHERE label = ?", label);
    }

    private static Calendar startOf(long id) {
        // Turns the stored start_time millis into a Calendar in the default time zone, so tests
        // can compare the hour and the day of month.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(value("SELECT start_time FROM mainLogs WHERE _id = ?", id));
        return c;
    }

    // Setup data straight through DBAdapter.newLog: category ids, then pain {id, amount} pairs
    private static long addLog(long start, int severity, Integer[] categories, Integer[]... pains) {
        DBAdapter db = new DBAdapter(RuntimeEnvironment.getApplication());
        // Duration is fixed at 2, relief at 6 and notes at "note", which the edit test later
        // expects back in the form. The three lists after pains stay empty.
        db.newLog(start, 2, severity, new ArrayList<>(Arrays.asList(categories)), new ArrayList<>(Arrays.asList(pains)),
                new ArrayList<Integer>(), new ArrayList<Integer>(), new ArrayList<Integer[]>(), "note", 6);
        db.close();
        // The new record is taken to be the largest _id in mainLogs.
        return value("SELECT MAX(_id) FROM mainLogs");
    }

    // The records list once it shows the given number of rows (the loader queries off the main thread)
    private static ListView recordsList(MainActivity activity, int rows) {
        ListView lv = page(activity, RecordsListFragment.class).getListView();
        // Polls at most 100 times, idling and sleeping 20 ms each round (about 2 s), until the
        // adapter holds the expected number of rows; the assertion below then fails on a timeout.
        for (int i = 0; i < 100 && lv.getAdapter().getCount() != rows; i++) {
            idle();
            try { Thread.sleep(20); } catch (InterruptedException ignored) { }
        }
        assertEquals(rows, lv.getAdapter().getCount());
        // populateItems lays out the rows so getChildAt returns real row views.
        shadowOf(lv).populateItems();
        return lv;
    }

    // Long-presses the first row and picks item 0 (update) or 1 (delete) of its context menu
    private static void rowMenu(ListView lv, int item) {
        // The long press opens an AlertDialog holding a list of menu items. Clicking on that list
        // picks the entry.
        lv.getChildAt(0).performLongClick();
        idle();
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(item);
        idle();
    }

    // The month grid of the current page, once its days are filled in
    private static GridView grid(MainActivity activity) {
        // Advancing the clock 400 ms runs delayed work posted by the calendar before its grid is
        // read; the GridView is the first child of calendar_view.
        shadowOf(Looper.getMainLooper()).idleFor(400, TimeUnit.MILLISECONDS);
        ViewGroup view = page(activity, RecordsCalendarFragment.class).requireView().findViewById(R.id.calendar_view);
        return (GridView) view.getChildAt(0);
    }

    private static void openCalendar(MainActivity activity) {
        // Navigation index 2 is the records screen, where the calendar action sits in the options
        // menu.
        activity.onFragmentNavigation(2);
        idle();
        shadowOf(activity).clickMenuItem(R.id.action_calendar_view);
        idle();
    }

    private static CalendarDay day(GridView grid, int position) {
        return (CalendarDay) grid.getAdapter().getItem(position);
    }

    private static int position(GridView grid, int day) {
        // The scan starts at cell 7, so the first seven cells are never matched. It returns the
        // first cell carrying that day number.
        for (int p = 7; p < grid.getCount(); p++) {
            if (day(grid, p).getDay() == day) return p;
        }
        throw new AssertionError("no day " + day);
    }

    // Taps a day of the shown month and returns its dialog
    private static AlertDialog clickDay(MainActivity activity, int day) {
        GridView grid = grid(activity);
        int p = position(grid, day);
        // performItemClick needs a row view, so one is built from the adapter for that position.
        grid.performItemClick(grid.getAdapter().getView(p, null, grid), p, p);
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    // ---- the jobs ----

    @Test
    public void newLogFromFabWithPickedTimeTagsAndAmountThenSecondFromRecordsAdd() {
        MainActivity activity = start();
        activity.findViewById(R.id.fab_new_log).performClick();
        idle();
        assertTrue(shown(activity) instanceof LogFormFragment);
        // Picks 08:30 before filling the rest, so the saved start_time has to carry the picked
        // time.
        pick(activity, 8, 30);
        fill(activity, "1.5", 7, "Migraine", "Tension", "Throbbing");
        // Gives Throbbing an amount of 3, which must land in tagDegree.
        amount(activity, "Throbbing").setText("3");
        ((EditText) activity.findViewById(R.id.editText_notes)).setText("after lunch");
        save(activity);

        assertEquals("Log saved", ShadowToast.getTextOfLatestToast());
        // The first log of a fresh database gets _id 1.
        assertEquals(1, count("mainLogs WHERE _id = 1 AND severity = 7 AND duration = 1.5 AND notes = 'after lunch'"));
        // Compares in minutes past midnight, 8 × 60 + 30 = 510, so hour and minute are checked
        // together.
        assertEquals(8 * 60 + 30, startOf(1).get(Calendar.HOUR_OF_DAY) * 60 + startOf(1).get(Calendar.MINUTE));
        assertEquals(2, count("categoryLogs WHERE record_id = 1 AND type_id IN (?, ?)",
                tag("categoryTypes", "Migraine"), tag("categoryTypes", "Tension")));
        assertEquals(1, count("painLogs WHERE record_id = 1 AND type_id = ? AND tagDegree = 3",
                tag("painTypes", "Throbbing")));
        // A log saved from the FAB returns to Home, where the total now reads 1.
        assertTrue(shown(activity) instanceof HomeFragment);
        assertEquals("1", text(activity, R.id.textView_total_logs));

        activity.onFragmentNavigation(2);
        idle();
        ListView lv = recordsList(activity, 1);
        assertEquals("after lunch", ((TextView) lv.getChildAt(0).findViewById(R.id.textView_list_notes)).getText().toString());

        // Adding from the records screen returns there after saving, not to Home as the FAB flow
        // does.
        shadowOf(activity).clickMenuItem(R.id.action_add);
        idle();
        assertTrue(shown(activity) instanceof LogFormFragment);
        fill(activity, "4", 2, "Ibuprofen");
        save(activity);
        assertEquals(1, count("mainLogs WHERE _id = 2 AND severity = 2 AND duration = 4"));
        // an amount left empty counts as 1
        assertEquals(1, count("medicationLogs WHERE record_id = 2 AND tagDegree = 1"));
        assertTrue(shown(activity) instanceof RecordsTabsFragment);
        recordsList(activity, 2);
    }

    @Test
    public void emptyDurationFromDrawerEntryIsRefused() {
        MainActivity activity = start();
        // Drawer item 1 opens the log form.
        shadowOf((ListView) activity.findViewById(R.id.left_drawer)).performItemClick(1);
        idle();
        assertTrue(shown(activity) instanceof LogFormFragment);
        box(activity, "Migraine").setChecked(true);
        save(activity);
        // Saving without a duration shows a toast and writes nothing: no main row, no category
        // row, and the form stays open.
        assertEquals("Please enter a duration", ShadowToast.getTextOfLatestToast());
        assertEquals(0, count("mainLogs"));
        assertEquals(0, count("categoryLogs"));
        assertTrue(shown(activity) instanceof LogFormFragment);
    }

    @Test
    public void editFromListAndCalendarFillsFormAndUpdatesSameRow() {
        Context app = RuntimeEnvironment.getApplication();
        // Turns on relief tracking before the activity starts, so the form shows seekBar_relief
        // with the record's relief of 6.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.pref_key_track_relief), true).apply();
        MainActivity activity = start();
        Calendar at = Calendar.getInstance();
        at.set(Calendar.HOUR_OF_DAY, 7);
        at.set(Calendar.MINUTE, 45);
        // The record sits today at 07:45 with Migraine and Dull at 4, plus addLog's fixed
        // duration, relief and note.
        long id = addLog(at.getTimeInMillis(), 5, new Integer[]{tag("categoryTypes", "Migraine")}, new Integer[]{tag("painTypes", "Dull"), 4});

        activity.onFragmentNavigation(2);
        idle();
        // Menu item 0 is update, which opens the form filled from the record.
        rowMenu(recordsList(activity, 1), 0);
        assertTrue(shown(activity) instanceof LogFormFragment);
        assertEquals("2", text(activity, R.id.editText_duration));
        assertEquals(5, severity(activity).getProgress());
        assertEquals(6, ((SeekBar) activity.findViewById(R.id.seekBar_relief)).getProgress());
        assertEquals("note", text(activity, R.id.editText_notes));
        // The time button shows the record's time in the app's own time format.
        assertEquals(Utility.getTimeFormat(app).format(at.getTime()), text(activity, R.id.button_log_time));
        assertTrue(box(activity, "Migraine").isChecked());
        assertEquals("4", amount(activity, "Dull").getText().toString());
        // the time picker opens at the record's time
        TimePickerDialog picker = openPicker(activity);
        assertEquals(7, shadowOf(picker).getHourOfDay());
        assertEquals(45, shadowOf(picker).getMinute());
        // Dismissed without confirming, so the form keeps the record's time.
        picker.dismiss();

        // Raises severity to 9 and swaps Migraine for Sinus.
        severity(activity).setProgress(9);
        box(activity, "Migraine").setChecked(false);
        box(activity, "Sinus").setChecked(true);
        save(activity);
        assertEquals("Log updated", ShadowToast.getTextOfLatestToast());
        // The update rewrites the same row: still one record, its one category row is now Sinus,
        // and the Dull pain row with amount 4 stays.
        assertEquals(1, count("mainLogs"));
        assertEquals(1, count("mainLogs WHERE _id = ? AND severity = 9 AND relief = 6", id));
        assertEquals(tag("categoryTypes", "Sinus"), value("SELECT type_id FROM categoryLogs WHERE record_id = ?", id));
        assertEquals(1, count("categoryLogs"));
        assertEquals(1, count("painLogs WHERE record_id = ? AND tagDegree = 4", id));
        // The list row shows the new severity after the update.
        assertEquals("9", ((TextView) recordsList(activity, 1).getChildAt(0).findViewById(R.id.textView_list_severity)).getText().toString());

        // pains no longer tracked: the form leaves them out, and the edit keeps the record's Dull (4)
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.pref_key_track_pain), false).apply();
        openCalendar(activity);
        // Opens the day holding the record and uses its dialog's update button.
        clickDay(activity, at.get(Calendar.DAY_OF_MONTH)).findViewById(R.id.button_update).performClick();
        idle();
        assertTrue(shown(activity) instanceof LogFormFragment);
        assertEquals(9, severity(activity).getProgress());
        assertTrue(box(activity, "Sinus").isChecked());
        // With pain tracking off, no Dull row exists on the form at all.
        assertThrows(AssertionError.class, () -> box(activity, "Dull"));
        severity(activity).setProgress(3);
        save(activity);
        assertEquals(1, count("mainLogs"));
        assertEquals(1, count("mainLogs WHERE _id = ? AND severity = 3", id));
        // Saving the form without pains still leaves the stored Dull pain row at 4.
        assertEquals(1, count("painLogs WHERE record_id = ? AND type_id = ? AND tagDegree = 4", id, tag("painTypes", "Dull")));
    }

    @Test
    public void newLogOnCalendarDayKeepsDayWithPickedTimeAndShowsThere() {
        MainActivity activity = start();
        // Picks the 5th, or the 6th when today is the 5th, so the chosen day is never today and a
        // record saved on today would fail the day check.
        int day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH) == 5 ? 6 : 5;
        openCalendar(activity);
        AlertDialog dialog = clickDay(activity, day);
        // A day with no records has a dialog titled "No records" that offers a new log.
        assertEquals("No records", shadowOf(dialog).getTitle().toString());
        dialog.findViewById(R.id.button_dialog_new_headache).performClick();
        idle();
        assertTrue(shown(activity) instanceof LogFormFragment);
        pick(activity, 21, 15);
        // Fills the form with no tags, so only the date and time of the log matter.
        fill(activity, "3", 6);
        save(activity);

        Calendar saved = startOf(1);
        // The saved record keeps the tapped day in the current month, at the picked hour 21.
        assertEquals(day, saved.get(Calendar.DAY_OF_MONTH));
        assertEquals(Calendar.getInstance().get(Calendar.MONTH), saved.get(Calendar.MONTH));
        assertEquals(21, saved.get(Calendar.HOUR_OF_DAY));
        // back on the calendar, the day holds the record and no other day does
        assertTrue(shown(activity) instanceof RecordsTabsFragment);
        // Every cell from 7 on must show one event on the chosen day and none on any other day.
        GridView grid = grid(activity);
        for (int p = 7; p < grid.getCount(); p++) {
            CalendarDay d = day(grid, p);
            assertEquals("day " + d.getDay(), d.getDay() == day ? 1 : 0, d.getNumOfEvents());
        }
    }

    @Test
    public void deleteFromListAndCalendarRemovesRecordAndItsTagRowsOnly() {
        MainActivity activity = start();
        int migraine = tag("categoryTypes", "Migraine");
        Calendar at = Calendar.getInstance();
        // The three logs fall at 01:00, 02:00 and 03:00, all on the same day.
        at.set(Calendar.HOUR_OF_DAY, 1);
        // Only the first log gets a pain row, so deleting it must empty painLogs.
        long first = addLog(at.getTimeInMillis(), 5, new Integer[]{migraine}, new Integer[]{tag("painTypes", "Dull"), 2});
        long second = addLog(at.getTimeInMillis() + 3600000L, 4, new Integer[]{migraine});
        long third = addLog(at.getTimeInMillis() + 7200000L, 8, new Integer[]{migraine});

        activity.onFragmentNavigation(2);
        idle();
        // Menu item 1 is delete. The top row is the record first, as the checks below show, and
        // the positive button confirms.
        rowMenu(recordsList(activity, 3), 1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Deleted", ShadowToast.getTextOfLatestToast());
        assertEquals(0, count("mainLogs WHERE _id = ?", first));
        // Deleting first removes its pain row and its one category row. The two other category
        // rows stay.
        assertEquals(0, count("painLogs"));
        assertEquals(2, count("categoryLogs"));
        recordsList(activity, 2);

        // Clears earlier toasts, so the next "Deleted" must come from the calendar delete.
        ShadowToast.reset();
        openCalendar(activity);
        AlertDialog dialog = clickDay(activity, at.get(Calendar.DAY_OF_MONTH));
        // rows are inserted above each other, so the first one is the last record of the day
        dialog.findViewById(R.id.button_delete).performClick();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Deleted", ShadowToast.getTextOfLatestToast());
        // The calendar delete removed third, leaving second with its category row as the only rows
        // left.
        assertEquals(0, count("mainLogs WHERE _id = ?", third));
        assertEquals(1, count("mainLogs WHERE _id = ?", second));
        assertEquals(1, count("categoryLogs WHERE record_id = ?", second));
        assertEquals(1, count("categoryLogs"));
        GridView grid = grid(activity);
        // The day's cell now counts the single remaining record.
        assertEquals(1, day(grid, position(grid, at.get(Calendar.DAY_OF_MONTH))).getNumOfEvents());
    }

    @Test
    public void homeSummaryRowsFollowLogsAndPreferencesAndShareSendsChooser() {
        Context app = RuntimeEnvironment.getApplication();
        MainActivity activity = start();
        // With no logs, the most-recent, headache-free and common-category rows are hidden and the
        // total reads 0.
        gone(activity, true, R.id.linearLayout_mostRecent, R.id.viewDivider_mostRecent, R.id.linearLayout_headacheFree,
                R.id.viewDivider_headacheFree, R.id.linearLayout_commonCategory);
        assertEquals("0", text(activity, R.id.textView_total_logs));

        long now = System.currentTimeMillis();
        int migraine = tag("categoryTypes", "Migraine");
        // Two logs, 3 and 5 days back. Migraine appears in both, while Tension, Dull and Stabbing
        // appear once each.
        addLog(now - 3 * DAY, 4, new Integer[]{migraine}, new Integer[]{tag("painTypes", "Dull"), 1});
        addLog(now - 5 * DAY, 7, new Integer[]{migraine, tag("categoryTypes", "Tension")}, new Integer[]{tag("painTypes", "Stabbing"), 2});
        // Navigating to Home again reloads the summary from the database.
        activity.onFragmentNavigation(0);
        idle();
        assertEquals("2", text(activity, R.id.textView_total_logs));
        // The last log shown is the newer one, 3 days ago.
        assertEquals(Utility.getDateFormat(app).format(now - 3 * DAY), text(activity, R.id.textView_lastLog));
        assertEquals("3 Days", text(activity, R.id.textView_daysSince));
        // Average severity (4 + 7) / 2 = 5.5. Both logs have addLog's duration of 2, giving "2
        // hours".
        assertEquals("5.5", text(activity, R.id.textView_averageSeverity));
        assertEquals("2 hours", text(activity, R.id.textView_averageDuration));
        assertEquals("Migraine", text(activity, R.id.textView_mostCommonCategory));
        // a tie lists every label, in label order
        assertEquals("Dull\n Stabbing", text(activity, R.id.textView_mostCommonPain));
        // No log has a location, so the location row stays hidden.
        gone(activity, true, R.id.linearLayout_commonLoc, R.id.viewDivider_commonLoc);
        gone(activity, false, R.id.linearLayout_avgDuration, R.id.viewDivider_avgDuration, R.id.linearLayout_headacheFree);

        // Turns off the average-duration and days-since preferences. Home is reloaded to apply
        // them.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.pref_key_home_screen_average_duration), false)
                .putBoolean(app.getString(R.string.pref_key_home_screen_days_since), false).apply();
        activity.onFragmentNavigation(0);
        idle();
        // Turning off days-since also hides the headache-free row and its divider.
        gone(activity, true, R.id.linearLayout_avgDuration, R.id.viewDivider_avgDuration, R.id.linearLayout_headacheFree,
                R.id.viewDivider_headacheFree);
        gone(activity, false, R.id.linearLayout_mostRecent, R.id.viewDivider_mostRecent, R.id.linearLayout_avgSeverity);

        // Share starts a chooser that wraps a SEND intent, whose text ends with a store link on
        // its own line.
        shadowOf(activity).clickMenuItem(R.id.menu_item_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Health Log", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("\nhttps://play.google.com/store/apps/details?id=andrew.arproductions.healthlog"));
    }

    @Test
    public void firstLaunchSeedsDefaultTagsOnceAndShowsIntro() {
        MainActivity activity = start();
        // On first launch the welcome dialog is showing as soon as the activity starts.
        AlertDialog intro = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Welcome to Health Log", shadowOf(intro).getTitle().toString());
        assertTrue(intro.isShowing());
        String[] tables = {"categoryTypes", "painTypes", "locationTypes", "triggerTypes", "medicationTypes"};
        // Expected seeded counts per table, matched to tables by index.
        long[] seeded = {4, 4, 5, 5, 3};
        for (int i = 0; i < tables.length; i++) assertEquals(tables[i], seeded[i], count(tables[i]));
        // The first-launch flag reads false afterwards; the default of true would mean it was
        // never written.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(activity.getString(R.string.pref_key_first_launch), true));

        // Clears the dialog record, so any intro from the second start would be caught.
        ShadowAlertDialog.reset();
        activity.onFragmentNavigation(0);
        idle();
        // A second activity on the same database neither seeds again nor shows the intro.
        start();
        for (int i = 0; i < tables.length; i++) assertEquals(tables[i], seeded[i], count(tables[i]));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    @Config(qualifiers = "de")
    public void introIsLeftOutOutsideEnglishButTagsAreSeeded() {
        // Under German resources the intro dialog never appears, yet the default categories are
        // still seeded.
        start();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(4, count("categoryTypes"));
    }
}
