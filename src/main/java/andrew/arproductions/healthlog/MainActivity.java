/*
 * Hosts every screen of the app in one container and routes the callbacks of fragments and dialogs
 * to the fragment shown there. onFragmentNavigation swaps the container to a drawer section after
 * emptying the back stack, while showOnTop stacks a screen such as the log form or tag stats over
 * it. The back stack listener restores sectionTitle once all stacked screens are gone. Dropbox
 * work needs a stored token and the premium flag: onStart may start an automatic backup, onPause
 * may upload the database, and the settings callbacks link the account, back up, or list backups
 * to restore or delete through AsyncTask subclasses.
 */
package andrew.arproductions.healthlog;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.vending.billing.StoreBilling;
import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.AuthStandIn;
import com.dropbox.core.http.LocalDropboxServer;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.Metadata;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import andrew.arproductions.healthlog.Dropbox.DropboxAutoBackups;
import andrew.arproductions.healthlog.Dropbox.DropboxDelete;
import andrew.arproductions.healthlog.Dropbox.DropboxNewBackup;
import andrew.arproductions.healthlog.Dropbox.DropboxUpload;

/**
 * The app's one activity: a toolbar, a navigation drawer over fullNavList, the section shown in
 * the container and the ad below it. It is the listener of every fragment and dialog.
 */
public class MainActivity extends AppCompatActivity implements HomeFragment.OnFragmentInteractionListener,
        ExtrasFragment.OnFragmentInteractionListener, RecordsTabsFragment.OnFragmentInteractionListener,
        RecordsListFragment.OnFragmentInteractionListener, RecordsGraphFragment.OnFragmentInteractionListener,
        TagTypeListFragment.OnFragmentInteractionListener, TagStatsFragment.OnFragmentInteractionListener,
        SortingDialogFragment.onSortingUpdateListener, FilterDialogFragment.onFilterUpdateListener,
        PreferencesFragment.onFragmentUpdateListener, TimePickerFragment.TimePickedListener,
        ExtendedCalendarView.OnDayClickListener {

    /**
     * Product id passed to StoreBilling when buying the upgrade.
     */
    static final String SKU_PREMIUM = "premium";
    /**
     * App key passed to AuthStandIn when Dropbox sign-in starts.
     */
    static final String DROPBOX_APP_KEY = "healthlog";
    /**
     * A system property naming a local folder; when set, Dropbox calls go to LocalDropboxServer
     * over that folder instead of Dropbox's servers.
     */
    static final String LOCAL_DROPBOX_PROPERTY = "healthlog.dropbox.folder";
    /**
     * Default-preferences key of the Dropbox OAuth2 token; a null value means no linked account.
     */
    private static final String KEY_DROPBOX_TOKEN = "dropbox_access_token";
    /**
     * Root path joined with a backup name to build download paths; a backup named b.db is fetched
     * from /b.db.
     */
    private static final String DROPBOX_FOLDER = "/";
    /**
     * Request code that ties the storage permission result back to listing Dropbox backups.
     */
    private static final int REQUEST_DROPBOX_RESTORE = 8;
    /**
     * Drawer position that asks for a rating instead of showing a section.
     */
    private static final int NAV_RATE = 10;

    /**
     * Starts false; onUpgradeAttempt sets it from the purchase result.
     */
    public static boolean mIsPremium = false;
    static boolean showAds = true;

    /**
     * Drawer labels from R.array.nav_sections; a drawer position is an index into this list and
     * also a case of onFragmentNavigation.
     */
    ArrayList<String> fullNavList;
    private DrawerLayout drawerLayout;
    /**
     * Title of the current drawer section; openLogForm changes only the shown title, not this
     * field.
     */
    private CharSequence sectionTitle;
    /**
     * Set just before Dropbox sign-in starts, so the next onResume knows to read the token.
     */
    private boolean dropboxLinking = false;

    static boolean getIsPremium() {
        return mIsPremium;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // With false, the defaults from R.xml.preferences are applied only the first time, leaving
        // values the user changed alone.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        showAds = !getIsPremium();
        fullNavList = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.nav_sections)));

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        drawerLayout = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.nav_drawer_open, R.string.nav_drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();

        ListView drawerList = findViewById(R.id.left_drawer);
        drawerList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_activated_1, fullNavList));
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The drawer closes before navigating, also for entries such as the rating that
                // show no new section.
                drawerLayout.closeDrawers();
                onFragmentNavigation(position);
            }
        });

        // Screens opened on top of a section give the section's title back when they close
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // Only an empty back stack restores sectionTitle; popping one of several stacked
                // screens leaves the toolbar title as it is.
                if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                    setTitle(sectionTitle);
                }
            }
        });

        // Runs only on first creation; after a recreation the fragment manager restores the
        // container, and navigating again would replace the shown screen.
        if (savedInstanceState == null) {
            // A database file opened with the app is imported before Home counts the records
            Uri uri = getIntent().getData();
            if (Intent.ACTION_VIEW.equals(getIntent().getAction()) && uri != null) {
                // The third argument tells importFile whether the URI uses the content scheme.
                FileHelper.importFile(this, uri, ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()), getContentResolver());
            }
            onFragmentNavigation(0);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        SettingsHelper settings = new SettingsHelper(this);
        // The backup task runs asynchronously, so setAutoBackupTime records the time as soon as
        // the task starts, before its upload finishes.
        if (isDropboxSyncOn() && settings.autoBackupLimitCheck()) {
            new DropboxAutoBackups(this, getDropboxClient(), DROPBOX_FOLDER, FileHelper.getInternalDbFile(this)).execute();
            settings.setAutoBackupTime();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Coming back from Dropbox sign-in
        if (dropboxLinking) {
            // The flag is cleared first, so a later resume does not read the token again; a null
            // token stores nothing and shows no toast.
            dropboxLinking = false;
            String token = AuthStandIn.getOAuth2Token();
            if (token != null) {
                PreferenceManager.getDefaultSharedPreferences(this).edit().putString(KEY_DROPBOX_TOKEN, token).apply();
                Toast.makeText(this, R.string.dropbox_linked, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Upload the database when it changed locally and sync is on
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SettingsHelper settings = new SettingsHelper(this);
        // Besides sync being on, the stored current-Dropbox-version preference must equal
        // DBAdapter.KEY_DATABASE_CHANGE and syncLimitCheck must pass; setSyncTime then records the
        // attempt at once.
        if (isDropboxSyncOn() && DBAdapter.KEY_DATABASE_CHANGE.equals(prefs.getString(getString(R.string.pref_key_current_dropbox_db_version), ""))
                && settings.syncLimitCheck()) {
            new DropboxUpload(this, getDropboxClient(), DROPBOX_FOLDER, FileHelper.getInternalDbFile(this)).execute();
            settings.setSyncTime();
        }
    }

    /**
     * Shows section n (an index into fullNavList): 0 Home, 1 the log form, 2 Records, 3-7 the
     * tag lists, 8 Extras, 9 Settings; 10 asks for a rating.
     */
    @Override
    public void onFragmentNavigation(int position) {
        Fragment fragment;
        switch (position) {
            case 0:
                fragment = HomeFragment.newInstance(null, null);
                break;
            case 1:
                // The log form opens on top with no record and the current time, leaving
                // sectionTitle and the current section in place.
                openLogForm(-1, 0);
                return;
            case 2:
                fragment = RecordsTabsFragment.newInstance(0, null);
                break;
            case 8:
                fragment = ExtrasFragment.newInstance(null, null);
                break;
            case 9:
                fragment = new PreferencesFragment();
                break;
            case NAV_RATE:
                AppRatingManager.confirmRating(this);
                return;
            default:
                // Positions 3 to 7 pick the tag table of key position - 3, so position 4 uses key
                // 1; the position itself is passed along too.
                fragment = TagTypeListFragment.newInstance(TagHelper.getTagLabelTableName(position - 3), position);
        }
        sectionTitle = fullNavList.get(position);
        setTitle(sectionTitle);
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Emptying the back stack first means back from the new section does not reopen screens
        // stacked on the old one.
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fragmentManager.beginTransaction().replace(R.id.container, fragment).commit();
    }

    // Opens a screen over the current section; back (or saving the log form) returns to it
    private void showOnTop(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).addToBackStack(null).commit();
    }

    /**
     * Sets the toolbar title to section number - 1 of fullNavList.
     */
    public void onSectionAttached(int number) {
        // number counts from 1, so section 3 shows fullNavList entry 2.
        setTitle(fullNavList.get(number - 1));
    }

    private Fragment shownFragment() {
        // Callbacks forward to this fragment only when it has the expected type.
        return getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private void openLogForm(long rowId, long startTime) {
        showOnTop(LogFormFragment.newInstance(rowId, startTime));
        // The form's title is drawer entry 1; sectionTitle is untouched, so emptying the back
        // stack brings the section title back.
        setTitle(fullNavList.get(1));
    }

    @Override
    public void onFragmentInteractionUpdateHeadache(long rowId) {
        openLogForm(rowId, 0);
    }

    @Override
    public void onFragmentInteractionNewHeadacheWithDate(long timestamp) {
        // A new record (-1) dated at timestamp; a timestamp of 0 falls back to the current time in
        // the form.
        openLogForm(-1, timestamp);
    }

    @Override
    public void onDayClicked(AdapterView<?> parent, View v, int position, long id, CalendarDay headacheListFromDay) {
    }

    @Override
    public void onTimePicked(Calendar calendar) {
        // A picked time is dropped when the log form is not the shown screen.
        if (shownFragment() instanceof LogFormFragment) {
            ((LogFormFragment) shownFragment()).setTime(calendar);
        }
    }

    @Override
    public void onFragmentInteractionShowTagStats(@TagKey int tagKey, long rowId) {
        showOnTop(TagStatsFragment.newInstance(tagKey, rowId));
    }

    @Override
    public void onUpdateSort(int sortOption) {
        // The sort option is stored even when the records screen is not shown; only a shown
        // RecordsTabsFragment is told to update.
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putInt(getString(R.string.pref_key_sorting_preference), sortOption).apply();
        if (shownFragment() instanceof RecordsTabsFragment) {
            ((RecordsTabsFragment) shownFragment()).updateSorting();
        }
    }

    @Override
    public void onUpdateFilter(ArrayList<ArrayList<Integer>> filterArray) {
        // The filter is not stored here, so it only reaches a RecordsTabsFragment shown in the
        // container.
        if (shownFragment() instanceof RecordsTabsFragment) {
            ((RecordsTabsFragment) shownFragment()).updateFilter(filterArray);
        }
    }

    @Override
    public void onUpgradeAttempt() {
        StoreBilling.launchPurchaseFlow(this, SKU_PREMIUM, new StoreBilling.PurchaseListener() {
            @Override
            public void onPurchaseFinished(boolean paid) {
                // Only mIsPremium changes here; an unpaid result also shows a toast.
                mIsPremium = paid;
                if (!paid) {
                    Toast.makeText(MainActivity.this, R.string.upgrade_unpaid, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    public void onUpgradeInformation() {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.upgrade) + " " + getString(R.string.app_name) + "?")
                .setMessage(R.string.upgrade_prompt_msg)
                .setPositiveButton(R.string.upgrade, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onUpgradeAttempt();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Dropbox actions of the settings screen: 3 links the account, 4 backs up now, 9 lists the
     * backups to restore or delete.
     */
    @Override
    public void onDropboxInterface(String link, int type) {
        // Any type starts sign-in while no account counts as linked, and isDropboxLinked also
        // requires the premium flag; once linked, types other than 3, 4 and 9 do nothing.
        if (type == 3 || !isDropboxLinked()) {
            dropboxLinking = true;
            AuthStandIn.startOAuth2Authentication(this, DROPBOX_APP_KEY);
        } else if (type == 4) {
            new DropboxNewBackup(this, getDropboxClient(), DROPBOX_FOLDER, FileHelper.getInternalDbFile(this)).execute();
        } else if (type == 9) {
            // A restore writes the downloaded backup to external storage, so listing waits for the
            // storage permission; without it the dialog asks and onRequestPermissionsResult
            // continues.
            if (PermissionHelper.isPermissionGranted(this)) {
                new DropboxBackupList().execute();
            } else {
                PermissionHelper.showPermissionsDialog(this, REQUEST_DROPBOX_RESTORE);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first grant result is checked, and only for the restore request code; a denial
        // ends the flow without a message.
        if (requestCode == REQUEST_DROPBOX_RESTORE && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            new DropboxBackupList().execute();
        }
    }

    private boolean isDropboxLinked() {
        return getIsPremium() && PreferenceManager.getDefaultSharedPreferences(this).getString(KEY_DROPBOX_TOKEN, null) != null;
    }

    // Automatic backups and sync uploads run only while the account is linked and sync is on
    private boolean isDropboxSyncOn() {
        return isDropboxLinked() && PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.pref_key_dropbox_sync), false);
    }

    DbxClientV2 getDropboxClient() {
        // A new client is built on each call, with a client identifier made of the app name and
        // its version name.
        DbxRequestConfig.Builder config = DbxRequestConfig.newBuilder("HealthLog/" + BuildConfig.VERSION_NAME);
        String localFolder = System.getProperty(LOCAL_DROPBOX_PROPERTY);
        if (localFolder != null) {
            config.withHttpRequestor(new LocalDropboxServer(new File(localFolder)));
        }
        return new DbxClientV2(config.build(), PreferenceManager.getDefaultSharedPreferences(this).getString(KEY_DROPBOX_TOKEN, null));
    }

    private void showBackups(final List<Metadata> backups) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.dropbox_backups)
                .setNegativeButton(R.string.cancel, null);
        // null comes from a failed listing in DropboxBackupList and is shown like an empty folder.
        if (backups == null || backups.isEmpty()) {
            builder.setMessage(R.string.no_backups);
        } else {
            String[] names = new String[backups.size()];
            for (int i = 0; i < names.length; i++) {
                names[i] = backups.get(i).getName();
            }
            // The dialog index maps back to the same position in backups, whose name is passed on.
            builder.setItems(names, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showBackupOptions(backups.get(which).getName());
                }
            });
        }
        builder.show();
    }

    private void showBackupOptions(final String name) {
        new AlertDialog.Builder(this).setTitle(name)
                .setPositiveButton(R.string.restore, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new DropboxRestore().execute(name);
                    }
                })
                .setNeutralButton(R.string.menu_delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new DropboxDelete(MainActivity.this, getDropboxClient(), name).execute();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private class DropboxBackupList extends AsyncTask<Void, Void, List<Metadata>> {
        @Override
        protected List<Metadata> doInBackground(Void... params) {
            try {
                // Lists the Dropbox root, given as an empty path; any DbxException gives null.
                return getDropboxClient().files().listFolder("").getEntries();
            } catch (DbxException e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<Metadata> backups) {
            showBackups(backups);
        }
    }

    // Downloads a backup next to the exports, then imports it in place of the database
    private class DropboxRestore extends AsyncTask<String, Void, File> {
        @Override
        protected File doInBackground(String... names) {
            // The backup always lands in the same file under the app's external folder, replacing
            // any earlier download.
            File folder = new File(Environment.getExternalStorageDirectory(), FileHelper.appSdFolderName);
            folder.mkdirs();
            File file = new File(folder, FileHelper.dbDropBoxBackupFileName);
            try (OutputStream out = new FileOutputStream(file)) {
                // try-with-resources closes the stream before the file is returned for import; a
                // Dropbox or I/O failure returns null.
                getDropboxClient().files().download(DROPBOX_FOLDER + names[0]).download(out);
                return file;
            } catch (DbxException | IOException e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(File file) {
            // A failed download skips the import and reports an error; otherwise the result of
            // importFileAndVerify decides which toast shows.
            boolean restored = file != null && FileHelper.importFileAndVerify(MainActivity.this, file.getPath());
            Toast.makeText(MainActivity.this, restored ? R.string.backup_restored : R.string.error_restoring,
                    Toast.LENGTH_LONG).show();
        }
    }
}
