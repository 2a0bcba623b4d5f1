/*
 * Exercises the Extras screen (version, database export and import, permission dialogs) and the
 * Settings screen through MainActivity under Robolectric, acting as a user with taps on buttons,
 * preference rows and dialog buttons. setUp clears FileProvider's static cache and mounts external
 * storage before building a fresh activity for each test. Small helpers navigate by section
 * number, idle the main looper after every action and read the latest framework or androidx
 * dialog. Logs are written straight through DBAdapter, so each test holds exactly the data its
 * assertions count, and tests that need premium set MainActivity.mIsPremium, which tearDown
 * resets.
 */
package andrew.arproductions.healthlog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Extras (version, export and import of the database, permissions) and Settings jobs. */
@RunWith(RobolectricTestRunner.class)
public class ExtrasSettingsJobsTest {
    /**
     * The framework and androidx AlertDialog both take DialogInterface's button constants, so this
     * one value serves press() for either kind.
     */
    private static final int OK = AlertDialog.BUTTON_POSITIVE;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // FileProvider caches its roots statically; each test has its own external storage folder
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // The field is private, hence reflection; once cleared the provider builds its paths again
        // from this test's storage folder.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // Export and import work with external storage, so it is reported as mounted before the
        // activity starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets the work the activity posts at start-up run before a test begins.
        idle();
    }

    @After
    public void tearDown() {
        MainActivity.mIsPremium = false;
    }

    private static void idle() {
        ShadowLooper.idleMainLooper();
    }

    private void nav(int section) {
        activity.onFragmentNavigation(section);
        idle();
    }

    /**
     * Clicks a view by id and idles so that any dialog or toast it causes exists before the next
     * assertion.
     */
    private void tap(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private String shown(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void grant() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private static AlertDialog alert() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    // PermissionHelper's dialog (androidx)
    private static Dialog compat() {
        return ShadowDialog.getLatestDialog();
    }

    /**
     * The two dialog classes share no getButton method, so the cast is chosen by type: framework
     * dialogs come from the app's own alerts, androidx ones from PermissionHelper.
     */
    private static void press(Dialog dialog, int which) {
        if (dialog instanceof AlertDialog) ((AlertDialog) dialog).getButton(which).performClick();
        else ((androidx.appcompat.app.AlertDialog) dialog).getButton(which).performClick();
        idle();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static String title(Dialog dialog) {
        // The androidx dialog keeps its title in the alertTitle view, so the title is read from
        // that view rather than through a shadow.
        return text(dialog, androidx.appcompat.R.id.alertTitle);
    }

    private void addLog(long start, int relief, Integer... categoryAndLocation) {
        // The same list is passed as both the category tags and the location tags, so addLog(...,
        // 1) gives tag 1 in both places; the trailing relief goes in last.
        ArrayList<Integer> tags = new ArrayList<>(Arrays.asList(categoryAndLocation));
        DBAdapter db = new DBAdapter(activity);
        db.newLog(start, 1f, 4, tags, new ArrayList<Integer[]>(), tags, new ArrayList<Integer>(),
                new ArrayList<Integer[]>(), "notes", relief);
        db.close();
    }

    private static long hoursAgo(int hours) {
        // The long multiplier keeps hours * 3600000 from overflowing int, which would happen above
        // 596 hours.
        return System.currentTimeMillis() - hours * 3600000L;
    }

    private static File folder() {
        // The folder on external storage that export writes to and import reads from.
        return new File(Environment.getExternalStorageDirectory(), "Health Log");
    }

    // ---- Extras ----

    @Test
    public void extrasShowsAppNameAndVersion() {
        // Section 8 is Extras.
        nav(8);
        assertEquals("Extras", activity.getTitle().toString());
        assertEquals("Health Log 1.41", shown(R.id.textView_extrasVersion));
    }

    @Test
    public void exportWithoutPremiumOffersUpgradeAndExportsNothing() {
        nav(8);
        tap(R.id.button_export);
        // The first OK confirms the export; without premium it leads to the upgrade offer, and
        // accepting that ends with the unpaid toast, so premium stays off and nothing is written
        // or shared.
        press(alert(), OK);
        assertEquals("Upgrade Health Log?", shadowOf(alert()).getTitle().toString());
        press(alert(), OK);
        assertEquals(activity.getString(R.string.upgrade_unpaid), ShadowToast.getTextOfLatestToast());
        assertFalse(MainActivity.getIsPremium());
        assertFalse(new File(folder(), "healthLog.hdb").exists());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void exportAsPremiumAsksPermissionThenCopiesAndShares() throws Exception {
        MainActivity.mIsPremium = true;
        nav(8);
        tap(R.id.button_export);
        press(alert(), OK);
        // With premium, confirming leads to the permission explanation, and its OK requests the
        // permission with request code 0.
        assertEquals(activity.getString(R.string.permissions_dialog_message), text(compat(), android.R.id.message));
        press(compat(), OK);
        assertEquals(0, shadowOf(activity).getLastRequestedPermission().requestCode);
        while (shadowOf(activity).getNextStartedActivity() != null) ; // the permission request itself

        // Once the permission is granted, the same steps copy the internal database byte for byte
        // to healthLog.hdb and start a chooser whose inner intent carries a content URI from the
        // app's FileProvider.
        grant();
        addLog(hoursAgo(1), 0, 1);
        tap(R.id.button_export);
        press(alert(), OK);
        File exported = new File(folder(), "healthLog.hdb");
        assertTrue(Arrays.equals(Files.readAllBytes(FileHelper.getInternalDbFile(activity).toPath()),
                Files.readAllBytes(exported.toPath())));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("content://andrew.arproductions.healthlog.provider/health_log/healthLog.hdb",
                send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
    }

    @Test
    public void importListsDatabaseFilesAndCopiesTheChosenOneIn() throws Exception {
        nav(8);
        tap(R.id.button_import);
        // Without the permission, import first asks for it; dismissing the dialog leaves the
        // import undone.
        assertEquals(activity.getString(R.string.permissions_dialog_message), text(compat(), android.R.id.message));
        compat().dismiss();

        grant();
        tap(R.id.button_import);
        // With the permission but no database files to offer, import shows its message instead of
        // a list.
        assertEquals(activity.getString(R.string.filehelper_import_msg), shadowOf(alert()).getMessage().toString());
        alert().dismiss();
        // a "Health Log" that is a file, not a folder, lists nothing either
        folder().delete();
        folder().createNewFile();
        tap(R.id.button_import);
        assertEquals(activity.getString(R.string.filehelper_import_msg), shadowOf(alert()).getMessage().toString());
        alert().dismiss();
        folder().delete();

        // a saved database holding one log, then that log removed from the app
        addLog(hoursAgo(1), 0, 1);
        folder().mkdirs();
        // saved.hdb holds the one log; notes.txt is there to show that only .hdb files are listed.
        Files.copy(FileHelper.getInternalDbFile(activity).toPath(), new File(folder(), "saved.hdb").toPath());
        new File(folder(), "notes.txt").createNewFile();
        // The selection "1" is true for every row, so all logs are deleted and home counts 0,
        // while saved.hdb still holds one log.
        activity.getContentResolver().delete(TagListProvider.MAIN_TABLE_URI, "1", null);

        nav(8);
        tap(R.id.button_import);
        ShadowAlertDialog files = shadowOf(alert());
        assertEquals("[saved.hdb]", Arrays.toString(files.getItems()));
        files.clickOnItem(0);
        idle();
        assertEquals(activity.getString(R.string.filehelper_overwrite_warning), shadowOf(alert()).getMessage().toString());
        press(alert(), AlertDialog.BUTTON_NEGATIVE); // cancel keeps the database
        nav(0);
        assertEquals("0", shown(R.id.textView_total_logs));

        nav(8);
        tap(R.id.button_import);
        shadowOf(alert()).clickOnItem(0);
        idle();
        // Confirming the overwrite copies saved.hdb in, so home then counts its single log.
        press(alert(), OK);
        assertEquals(activity.getString(R.string.filehelper_import_success), ShadowToast.getTextOfLatestToast());
        nav(0);
        assertEquals("1", shown(R.id.textView_total_logs));
    }

    @Test
    public void databaseFileOpenedWithTheAppIsImportedBeforeHome() throws Exception {
        // the app's own export holds two logs; its share gives the content URI
        MainActivity.mIsPremium = true;
        grant();
        addLog(hoursAgo(2), 0, 1);
        addLog(hoursAgo(1), 0, 1);
        nav(8);
        tap(R.id.button_export);
        press(alert(), OK);
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The database arrives from outside in two ways, by the content URI of the app's own share
        // and by a file URI, and both must resolve to MainActivity.
        Intent byContent = new Intent(Intent.ACTION_VIEW).setDataAndType(send.getParcelableExtra(Intent.EXTRA_STREAM), "file/db");
        Intent byFile = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(folder(), "healthLog.hdb")));

        for (Intent view : List.of(byFile, byContent)) {
            // Each round raises the count to three before opening, so a count of 2 afterwards
            // proves the opened file replaced the database.
            addLog(hoursAgo(0), 0, 1);   // three logs now
            assertEquals(MainActivity.class.getName(),
                    activity.getPackageManager().resolveActivity(view, 0).activityInfo.name);
            // A new activity built with the VIEW intent imports the file before home is shown, so
            // its home counts the file's two logs.
            MainActivity opened = Robolectric.buildActivity(MainActivity.class, view).setup().get();
            idle();
            assertEquals("Database imported", ShadowToast.getTextOfLatestToast());
            assertEquals("2", ((TextView) opened.findViewById(R.id.textView_total_logs)).getText().toString());
        }
    }

    @Test
    public void permissionExplainedFirstThenDeniedDialogWithDropboxTitle() {
        MainActivity.mIsPremium = true;
        // Any stored token counts as linked, which lets the backups row go on to its permission
        // check.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("dropbox_access_token", "t").commit();
        nav(9);
        // The first attempt shows the explanation dialog titled Permissions, and its OK requests
        // code 8.
        clickPref(R.string.pref_key_dropbox_view_backups);
        assertEquals("Permissions", title(compat()));
        press(compat(), OK);
        assertEquals(8, shadowOf(activity).getLastRequestedPermission().requestCode);

        // refused: the next attempt shows the denied dialog, titled Dropbox; its button asks again
        clickPref(R.string.pref_key_dropbox_view_backups);
        assertEquals("Dropbox", title(compat()));
        assertEquals(activity.getString(R.string.permissions_denied_dialog_message), text(compat(), android.R.id.message));
        press(compat(), OK);
        assertEquals(8, shadowOf(activity).getLastRequestedPermission().requestCode);

        // The refused state carries over to Extras: import shows the denied message, but under the
        // Permissions title.
        nav(8);
        tap(R.id.button_import);
        assertEquals("Permissions", title(compat()));
        assertEquals(activity.getString(R.string.permissions_denied_dialog_message), text(compat(), android.R.id.message));
    }

    // ---- Settings ----

    private ListView prefList() {
        return activity.findViewById(android.R.id.list);
    }

    /**
     * Finds the row by key, skipping category headers, so the tests do not depend on row
     * positions.
     */
    private int prefPosition(int keyRes) {
        ListAdapter adapter = prefList().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Preference && activity.getString(keyRes).equals(((Preference) item).getKey())) return i;
        }
        throw new AssertionError("no preference " + activity.getString(keyRes));
    }

    private Preference pref(int keyRes) {
        return (Preference) prefList().getAdapter().getItem(prefPosition(keyRes));
    }

    // taps the preference's row
    private void clickPref(int keyRes) {
        ListView list = prefList();
        int i = prefPosition(keyRes);
        // The row view is built from the adapter so that the click reaches the listener with a
        // real row, as a tap on the screen would.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
        idle();
    }

    // taps a list preference's row, then an entry of its dialog
    private void choose(int keyRes, int index) {
        clickPref(keyRes);
        shadowOf(alert()).clickOnItem(index);
        idle();
    }

    /**
     * Collects the text of every visible TextView under root, depth first; a view that is not
     * visible drops its whole subtree.
     */
    private static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        if (root.getVisibility() != View.VISIBLE) return out;
        if (root instanceof TextView) out.add(((TextView) root).getText().toString());
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(texts(((ViewGroup) root).getChildAt(i)));
        }
        return out;
    }

    // Records in list mode, once its loader has delivered and the rows are laid out
    private ListView recordsList() throws InterruptedException {
        nav(2);
        // Polls up to 200 times, 20 ms apart (about 4 seconds), because the loader delivers its
        // rows from another thread and one idle may come too early.
        for (int i = 0; i < 200; i++) {
            idle();
            ListView list = activity.findViewById(android.R.id.list);
            if (list != null && list.getChildCount() > 0) return list;
            Thread.sleep(20);
        }
        throw new AssertionError("records list stayed empty");
    }

    private static View expandFirstRow(ListView list) {
        // After this click the tests read the row's detail fields, such as time and tags, from the
        // same first child.
        list.performItemClick(list.getChildAt(0), 0, list.getAdapter().getItemId(0));
        idle();
        return list.getChildAt(0);
    }

    private static TextView rowText(View row, int id) {
        return row.findViewById(id);
    }

    // Opens the log form: its time button matches the pattern and its picker's 24-hour view is as given
    private void assertLogFormTime(String pattern, boolean is24Hour) {
        nav(1);
        assertTrue(shown(R.id.button_log_time).matches(pattern));
        tap(R.id.button_log_time);
        // The picker's 24-hour flag must agree with the time format the button shows.
        assertEquals(is24Hour, shadowOf((TimePickerDialog) ShadowDialog.getLatestDialog()).getIs24HourView());
    }

    @Test
    public void settingsShowsEveryPreferenceAndDateFormatChangesDates() throws Exception {
        long start = hoursAgo(2);
        addLog(start, 0, 1);
        nav(9);
        assertEquals("Settings", activity.getTitle().toString());
        // Summaries show examples from one fixed sample date, not from the log, and the time
        // format has no summary until one is chosen.
        assertEquals(27, prefList().getAdapter().getCount()); // 4 categories, 23 preferences
        assertEquals("Jun 12, 2013", pref(R.string.pref_key_date_format).getSummary().toString());
        assertEquals("Sunday", pref(R.string.pref_key_first_day_of_week).getSummary().toString());
        assertNull(pref(R.string.pref_key_time_format).getSummary());

        choose(R.string.pref_key_date_format, 1);
        assertEquals("06/12/13", pref(R.string.pref_key_date_format).getSummary().toString());
        // The expected text formats the log's own start time with the chosen pattern in the
        // default locale, the same way home and the records list are expected to.
        String expected = new SimpleDateFormat("MM/dd/yy", Locale.getDefault()).format(start);
        nav(0);
        assertEquals(expected, shown(R.id.textView_lastLog));
        assertEquals(expected, rowText(recordsList().getChildAt(0), R.id.textView_list_start).getText().toString());
    }

    @Test
    public void timeFormatChangesPickerAndTimes() throws Exception {
        // Five past midnight today: in 24-hour form the hour has no leading zero, so the row shows
        // 0:05.
        Calendar start = Calendar.getInstance();
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 5);
        addLog(start.getTimeInMillis(), 0, 1);
        nav(9);
        choose(R.string.pref_key_time_format, 1);
        assertEquals("24-hour", pref(R.string.pref_key_time_format).getSummary().toString());

        assertEquals("0:05", rowText(expandFirstRow(recordsList()), R.id.textView_list_time).getText().toString());
        assertLogFormTime("\\d{1,2}:\\d\\d", true);
    }

    @Test
    public void timeFormatUnsetFollowsTheSystemUntilChosen() {
        // While the preference is unset, the log form follows the system's 24-hour setting.
        Settings.System.putString(activity.getContentResolver(), Settings.System.TIME_12_24, "24");
        assertLogFormTime("\\d{1,2}:\\d\\d", true);
        ShadowDialog.getLatestDialog().dismiss();

        nav(9);
        // Entry 0 sets 12-hour, which overrides the system's 24-hour setting.
        choose(R.string.pref_key_time_format, 0);
        assertEquals("12-hour", pref(R.string.pref_key_time_format).getSummary().toString());
        assertLogFormTime("\\d{1,2}:\\d\\d [AP]M", false);
    }

    @Test
    public void firstDayOfWeekMovesTheCalendarsFirstColumn() {
        nav(9);
        choose(R.string.pref_key_first_day_of_week, 1);
        assertEquals("Monday", pref(R.string.pref_key_first_day_of_week).getSummary().toString());
        nav(2);
        shadowOf(activity).clickMenuItem(R.id.action_calendar_view);
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS); // the days come 300 ms later
        GridView grid = findGrid(activity.findViewById(R.id.container));
        // The first seven grid cells are the weekday headers, starting on Monday once that is
        // chosen.
        assertEquals("Mon", texts(grid.getAdapter().getView(0, null, grid)).get(0));
        assertEquals("Sun", texts(grid.getAdapter().getView(6, null, grid)).get(0));
        Calendar first = Calendar.getInstance();
        first.set(Calendar.DAY_OF_MONTH, 1);
        // Blank cells before day 1 count back from Monday: a month starting on Wednesday gives (4
        // - 2 + 7) % 7 = 2, so day 1 sits in cell 7 + 2 = 9, and a Sunday start gives 6 blanks.
        int blanks = (first.get(Calendar.DAY_OF_WEEK) - Calendar.MONDAY + 7) % 7;
        assertEquals("1", texts(grid.getAdapter().getView(7 + blanks, null, grid)).get(0));
    }

    /**
     * Depth-first search for the first GridView under root; returns null when there is none.
     */
    private static GridView findGrid(View root) {
        if (root instanceof GridView) return (GridView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                GridView found = findGrid(((ViewGroup) root).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void trackingSwitchesHideKindsInFormDetailsFilterAndCsv() throws Exception {
        MainActivity.mIsPremium = true;
        grant();
        // The spreadsheet export runs as an AsyncTask; running it inline makes the file exist when
        // the menu click returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // One log with relief 7 and tag 1 as both category and location.
        addLog(hoursAgo(1), 7, 1);
        nav(9);
        clickPref(R.string.pref_key_track_category); // off
        clickPref(R.string.pref_key_track_relief); // on
        assertFalse(((CheckBoxPreference) pref(R.string.pref_key_track_category)).isChecked());

        nav(1);
        List<String> form = texts(activity.findViewById(R.id.linearLayout_log_tags));
        assertFalse(form.contains("Category"));
        assertTrue(form.contains("Location"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.linearLayout_log_relief).getVisibility());

        View row = expandFirstRow(recordsList());
        // With category tracking off, the record row hides its category field but still shows the
        // location.
        assertEquals(View.GONE, rowText(row, R.id.textView_list_category).getVisibility());
        assertEquals("Locations: Forehead", rowText(row, R.id.textView_list_location).getText().toString());

        shadowOf(activity).clickMenuItem(R.id.action_filter);
        idle();
        List<String> filter = texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertFalse(filter.contains("Category"));
        assertTrue(filter.contains("Location"));
        ShadowDialog.getLatestDialog().dismiss();
        idle();

        shadowOf(activity).clickMenuItem(0); // export spreadsheet
        idle();
        String[] csv = new String(Files.readAllBytes(new File(folder(), "Health Log.csv").toPath()), "UTF-8").split("\n");
        assertEquals("Date,Time,Duration,Severity,Relief,Pains,Locations,Triggers,Medications,Notes", csv[0]);
        // With relief tracking on, relief 7 fills its column; the log's duration 1f appears as 60
        // minutes and its severity as 4, and the header has no Category column.
        assertTrue(csv[1], csv[1].endsWith(",60 minutes,4,7,,\"Forehead\",,,\"notes\""));
    }

    @Test
    public void homeScreenSwitchesHideHomeRows() {
        addLog(hoursAgo(1), 0, 1);
        nav(9);
        // One click on each switch turns it off, hiding its home row, while other home rows stay
        // visible.
        clickPref(R.string.pref_key_home_screen_total_logs);
        clickPref(R.string.pref_key_home_screen_most_recent);
        nav(0);
        assertEquals(View.GONE, activity.findViewById(R.id.linearLayout_totalHeadache).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.linearLayout_mostRecent).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.linearLayout_headacheFree).getVisibility());
    }

    @Test
    public void dropboxWithoutPremiumOffersUpgradeAndLeavesSyncOff() {
        nav(9);
        clickPref(R.string.pref_key_dropbox_sync);
        // Without premium, tapping sync offers the upgrade; the failed purchase leaves both the
        // checkbox and the stored value off, and the read uses default true so a missing value
        // would fail.
        assertEquals("Upgrade Health Log?", shadowOf(alert()).getTitle().toString());
        press(alert(), OK);
        assertEquals(activity.getString(R.string.upgrade_unpaid), ShadowToast.getTextOfLatestToast());
        assertFalse(((CheckBoxPreference) pref(R.string.pref_key_dropbox_sync)).isChecked());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity)
                .getBoolean(activity.getString(R.string.pref_key_dropbox_sync), true));
    }

    @Test
    public void analyticsEventsStopWhenSwitchedOff() {
        grant();
        nav(8);
        tap(R.id.button_import);
        // Analytics events are observed as log lines under the FirebaseAnalytics tag, so each
        // event is one line with its name and parameters.
        assertTrue(analytics().contains("import_db item_category=database_management"));
        alert().dismiss();

        nav(9);
        clickPref(R.string.pref_key_analytics);
        // The count right after switching off is the baseline; a later import must not add to it.
        int sent = analytics().size();
        nav(8);
        tap(R.id.button_import);
        nav(9);
        assertEquals(sent, analytics().size());
    }

    private static List<String> analytics() {
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) out.add(item.msg);
        return out;
    }
}
