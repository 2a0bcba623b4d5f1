/*
 * Drives the Dropbox jobs end to end under Robolectric, with the Dropbox app folder mapped to a
 * temporary local folder through a system property, so every upload, listing, deletion and restore
 * can be checked as plain files. Each test seeds the shared preferences (access token, sync
 * switch, last automatic backup time) and the database. It then starts MainActivity through
 * start() or settings() and acts as a user: clickPref taps settings rows, and the test presses the
 * buttons of the dialogs that follow. AsyncTasks run on the calling thread because the executor is
 * replaced, so idling the main looper after each step lets every job finish before the assertions.
 */
package andrew.arproductions.healthlog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class DropboxJobsTest {
    /**
     * One day in milliseconds, used to age the stored automatic backup time and the backup files'
     * modification times.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    /**
     * Each test gets a fresh folder, removed afterwards, so backups written by one test never
     * appear in another test's listing.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * The folder the activity writes to once LOCAL_DROPBOX_PROPERTY names it; uploads, deletions
     * and listings are checked by reading it.
     */
    private File dropbox;
    private SharedPreferences prefs;
    /**
     * Kept so a test can pause, resume, stop or destroy the activity it started last; each start()
     * replaces it.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        dropbox = temp.newFolder("dropbox");
        // Routes the activity's Dropbox work to the temporary folder; tearDown clears the property
        // so it cannot leak into later tests.
        System.setProperty(MainActivity.LOCAL_DROPBOX_PROPERTY, dropbox.getPath());
        // Runs each AsyncTask inline on the thread that starts it, so a backup or restore started
        // by a click has finished when the idle after that click returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The flag is static and the Dropbox actions depend on it, so it is set here and reset in
        // tearDown; notPremiumOffersUpgradeAndUnchecksSync turns it off again for its own case.
        MainActivity.mIsPremium = true;
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        System.clearProperty(MainActivity.LOCAL_DROPBOX_PROPERTY);
        MainActivity.mIsPremium = false;
    }

    // ------------------------------------------------------------------ helpers

    private String key(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Account already linked (the token the sign-in leaves), today's automatic backup done. */
    private void linked() {
        // The stored automatic backup time is now, so start() counts today's backup as done and
        // uploads nothing, which keeps the file counts in later tests exact.
        prefs.edit().putString("dropbox_access_token", "local-token")
                .putLong(key(R.string.pref_key_dropbox_autobackup_time), System.currentTimeMillis()).commit();
    }

    private MainActivity start() {
        // setup() carries the activity through create, start and resume; idling afterwards lets
        // posted start-up work, such as an automatic backup, finish before the caller checks
        // files.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    private MainActivity settings() {
        MainActivity activity = start();
        // Section 9 is Settings, whose preference list clickPref searches.
        activity.onFragmentNavigation(9);
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** Clicks a row of the settings list, as a finger does. */
    private Preference clickPref(MainActivity activity, int keyId) {
        // The row is found by key rather than by position, and category headers fail the
        // instanceof check, so adding or moving preferences does not break the tests.
        ListView list = activity.findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Preference && key(keyId).equals(((Preference) item).getKey())) {
                // A null view is enough because the tap only needs to reach the list's item-click
                // listener; idling lets the dialog, toast or task it starts appear.
                list.performItemClick(null, i, adapter.getItemId(i));
                ShadowLooper.idleMainLooper();
                return (Preference) item;
            }
        }
        throw new AssertionError("no preference " + key(keyId));
    }

    private static void addLog(String notes) {
        // Writes straight to the database with fixed values and only the notes varying; each call
        // adds exactly one log, which logCount and the restore check rely on.
        new DBAdapter(RuntimeEnvironment.getApplication()).newLog(Calendar.getInstance().getTimeInMillis(), 2f, 5,
                null, null, null, null, null, notes, 0);
    }

    private static int logCount() {
        return new DBAdapter(RuntimeEnvironment.getApplication()).getTotalNumberOfLogs();
    }

    private byte[] dbBytes() throws Exception {
        // The app's live database file; comparing its bytes with an uploaded file shows the upload
        // is a whole copy.
        return Files.readAllBytes(FileHelper.getInternalDbFile(RuntimeEnvironment.getApplication()).toPath());
    }

    private String[] dropboxFiles() {
        // Hidden files are skipped so only backups count, and the sort gives a fixed order because
        // File.list promises none.
        String[] names = dropbox.list((dir, name) -> !name.startsWith("."));
        Arrays.sort(names);
        return names;
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void syncBoxSignsInAndRemembersAccount() {
        MainActivity activity = settings();
        CheckBoxPreference sync = (CheckBoxPreference) clickPref(activity, R.string.pref_key_dropbox_sync);
        // Pausing and resuming plays the return from the sign-in screen; the assertions below show
        // linking is complete after this return.
        controller.pause().resume();   // back from the sign-in
        ShadowLooper.idleMainLooper();

        assertTrue(prefs.getString("dropbox_access_token", "").startsWith("local-healthlog-"));
        assertEquals("Dropbox linked", ShadowToast.getTextOfLatestToast());
        assertTrue(sync.isChecked());
        assertTrue(prefs.getBoolean(key(R.string.pref_key_dropbox_sync), false));
    }

    @Test
    public void backUpNowUploadsDatabaseAsSeconds() throws Exception {
        linked();
        addLog("backed up");
        MainActivity activity = settings();
        // Taken in seconds because the file name holds seconds; the 60 second window allows a slow
        // run but rejects a millisecond name, which would be about 1000 times larger.
        long before = System.currentTimeMillis() / 1000;
        clickPref(activity, R.string.pref_key_dropbox_do_backup);

        assertEquals("Backup complete", ShadowToast.getTextOfLatestToast());
        String[] files = dropboxFiles();
        assertEquals(1, files.length);
        assertTrue(files[0], files[0].matches("\\d+\\.hdb"));
        long seconds = Long.parseLong(files[0].replace(".hdb", ""));
        assertTrue(seconds >= before && seconds <= before + 60);
        assertArrayEquals(dbBytes(), Files.readAllBytes(new File(dropbox, files[0]).toPath()));
    }

    @Test
    public void viewBackupsAsksPermissionThenDeletesAndRestores() throws Exception {
        linked();
        addLog("one");
        // Both backups are made while the database holds one log, and two more logs follow, so a
        // restore shows as the home count falling from 3 to 1.
        Files.copy(FileHelper.getInternalDbFile(RuntimeEnvironment.getApplication()).toPath(),
                new File(dropbox, "1700000000.hdb").toPath());
        Files.write(new File(dropbox, "1700000100.hdb").toPath(), dbBytes());
        addLog("two");
        addLog("three");
        MainActivity activity = settings();

        // No storage permission yet: the permission dialog, its request code 8
        clickPref(activity, R.string.pref_key_dropbox_view_backups);
        // The explanation dialog is an androidx dialog, which ShadowAlertDialog does not track, so
        // it is read through ShadowDialog.
        androidx.appcompat.app.AlertDialog ask = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(ask);
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(8, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Robolectric does not answer permission requests, so the test grants the permission and
        // delivers the result by hand with the same request code 8.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(8, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowLooper.idleMainLooper();

        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        // Only the .hdb files are listed, and the test expects them in this order.
        assertEquals(Arrays.asList("1700000000.hdb", "1700000100.hdb"), Arrays.asList(shadowOf(list).getItems()));

        // Delete the second one
        shadowOf(list).clickOnItem(1);
        ShadowLooper.idleMainLooper();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Backup deleted", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(new String[]{"1700000000.hdb"}, dropboxFiles());

        // Restore the first one: 3 logs become the backup's 1
        assertEquals(3, logCount());
        clickPref(activity, R.string.pref_key_dropbox_view_backups);
        list = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Arrays.asList("1700000000.hdb"), Arrays.asList(shadowOf(list).getItems()));
        shadowOf(list).clickOnItem(0);
        ShadowLooper.idleMainLooper();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals("Backup restored", ShadowToast.getTextOfLatestToast());
        // The restore is expected to leave the downloaded backup in the app folder on external
        // storage, byte for byte equal to the chosen file.
        File downloaded = new File(new File(Environment.getExternalStorageDirectory(), FileHelper.appSdFolderName),
                FileHelper.dbDropBoxBackupFileName);
        assertArrayEquals(Files.readAllBytes(new File(dropbox, "1700000000.hdb").toPath()), Files.readAllBytes(downloaded.toPath()));
        // Home (section 0) shows the total log count, read from the restored database.
        activity.onFragmentNavigation(0);
        ShadowLooper.idleMainLooper();
        assertEquals("1", ((TextView) activity.findViewById(R.id.textView_total_logs)).getText().toString());
    }

    @Test
    public void automaticBackupAtStartOncePerDayWhileSyncIsOn() throws Exception {
        // Only a token, with no automatic backup time stored, so the first start with sync on is
        // due for an automatic backup.
        prefs.edit().putString("dropbox_access_token", "local-token").commit();
        start();   // sync off: no backup
        assertEquals(0, dropboxFiles().length);
        // Destroying before the next start leaves one live activity, so any further backup can
        // only come from the new start.
        controller.pause().stop().destroy();

        prefs.edit().putBoolean(key(R.string.pref_key_dropbox_sync), true).commit();
        long before = System.currentTimeMillis();
        start();

        // With no earlier backups in the folder, the automatic backup is written as weekly.hdb.
        assertArrayEquals(new String[]{"weekly.hdb"}, dropboxFiles());
        assertArrayEquals(dbBytes(), Files.readAllBytes(new File(dropbox, "weekly.hdb").toPath()));
        long stored = prefs.getLong(key(R.string.pref_key_dropbox_autobackup_time), 0);
        assertTrue(stored >= before);

        controller.pause().stop().destroy();
        // The stored time is from today, so this start makes no backup and leaves the stored time
        // as it was.
        start();   // same day: nothing more
        assertArrayEquals(new String[]{"weekly.hdb"}, dropboxFiles());
        assertEquals(stored, prefs.getLong(key(R.string.pref_key_dropbox_autobackup_time), 0));
    }

    @Test
    public void syncUploadsChangedDatabaseAndKeepsRev() throws Exception {
        linked();
        prefs.edit().putBoolean(key(R.string.pref_key_dropbox_sync), true).commit();
        start();
        addLog("changed");
        // A database change sets the stored Dropbox version to DBAdapter.KEY_DATABASE_CHANGE; the
        // pause that follows uploads the database under its own name.
        assertEquals(DBAdapter.KEY_DATABASE_CHANGE, prefs.getString(key(R.string.pref_key_current_dropbox_db_version), ""));
        controller.pause();
        ShadowLooper.idleMainLooper();

        assertArrayEquals(new String[]{DBAdapter.DATABASE_NAME}, dropboxFiles());
        String rev = prefs.getString(key(R.string.pref_key_current_dropbox_db_version), null);
        // After the upload the marker is replaced by a 16 hex digit revision, and the same value
        // is stored as the last known revision.
        assertTrue(rev, rev.matches("[0-9a-f]{16}"));
        assertEquals(rev, prefs.getString(key(R.string.pref_key_last_known_dropbox_rev), null));
    }

    // ------------------------------------------------------------------ rules and error paths

    @Test
    public void syncUploadsNothingWithoutChangeOrWithinLimit() throws Exception {
        linked();
        prefs.edit().putBoolean(key(R.string.pref_key_dropbox_sync), true).commit();
        start();
        // Pausing while the marker is unset uploads nothing.
        controller.pause();   // no change since start
        assertEquals(0, dropboxFiles().length);

        controller.resume();
        addLog("first");
        controller.pause();
        assertEquals(1, dropboxFiles().length);
        File uploaded = new File(dropbox, DBAdapter.DATABASE_NAME);
        // Removed so that any second upload would show as a new file.
        uploaded.delete();

        controller.resume();
        // A second change shortly after the first upload is held back: nothing is uploaded and the
        // marker stays set, so the change remains pending.
        addLog("second, within 20 seconds");
        controller.pause();
        assertEquals(0, dropboxFiles().length);
        assertEquals(DBAdapter.KEY_DATABASE_CHANGE, prefs.getString(key(R.string.pref_key_current_dropbox_db_version), ""));
    }

    @Test
    public void automaticBackupChoosesWeeklyOrMonthlyByAge() throws Exception {
        prefs.edit().putString("dropbox_access_token", "local-token").putBoolean(key(R.string.pref_key_dropbox_sync), true).commit();
        File weekly = new File(dropbox, "weekly.hdb");
        // A one byte weekly file with a fresh modification time.
        Files.write(weekly.toPath(), new byte[]{1});
        // Because weekly.hdb is recent, the automatic backup fills monthly.hdb and leaves weekly
        // untouched, still one byte long.
        start();   // weekly is recent: the monthly slot is filled
        assertArrayEquals(new String[]{"monthly.hdb", "weekly.hdb"}, dropboxFiles());
        assertEquals(1, weekly.length());
        controller.pause().stop().destroy();

        // A day later, with the weekly backup 8 days old: weekly is replaced, monthly kept
        prefs.edit().putLong(key(R.string.pref_key_dropbox_autobackup_time), System.currentTimeMillis() - DAY - 1000).commit();
        // Weekly is now 8 days old and monthly is 40 days old; the test expects only weekly.hdb to
        // be rewritten and monthly.hdb to keep its time.
        weekly.setLastModified(System.currentTimeMillis() - 8 * DAY - 1000);
        File monthly = new File(dropbox, "monthly.hdb");
        monthly.setLastModified(System.currentTimeMillis() - 40 * DAY);
        // Read back rather than computed, because the file system may round the time passed to
        // setLastModified.
        long monthlyTime = monthly.lastModified();
        start();
        assertArrayEquals(dbBytes(), Files.readAllBytes(weekly.toPath()));
        assertEquals(monthlyTime, monthly.lastModified());
    }

    @Test
    public void notPremiumOffersUpgradeAndUnchecksSync() {
        // Turned off after setUp set it, so this test runs the non-premium path.
        MainActivity.mIsPremium = false;
        linked();
        MainActivity activity = settings();
        CheckBoxPreference sync = (CheckBoxPreference) clickPref(activity, R.string.pref_key_dropbox_sync);
        assertFalse(sync.isChecked());
        assertEquals("Upgrade Health Log?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // Without premium the backup row writes nothing.
        clickPref(activity, R.string.pref_key_dropbox_do_backup);
        assertEquals(0, dropboxFiles().length);
    }

    @Test
    public void failuresAreReported() throws Exception {
        linked();
        // Granted up front so that viewing backups skips the permission dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = settings();

        // An empty app folder: the list says so
        clickPref(activity, R.string.pref_key_dropbox_view_backups);
        assertEquals("No backups found", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // A backup gone before it is deleted: the error shows
        Files.write(new File(dropbox, "1700000000.hdb").toPath(), dbBytes());
        clickPref(activity, R.string.pref_key_dropbox_view_backups);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowLooper.idleMainLooper();
        // The file disappears between choosing it and pressing delete, so the delete fails and the
        // toast carries the error text containing not_found.
        new File(dropbox, "1700000000.hdb").delete();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("not_found"));

        // The app folder can't be written: the backup fails with its message
        System.setProperty(MainActivity.LOCAL_DROPBOX_PROPERTY, temp.newFile("not-a-folder").getPath());
        clickPref(activity, R.string.pref_key_dropbox_do_backup);
        assertEquals("Could not complete the backup", ShadowToast.getTextOfLatestToast());
    }
}
