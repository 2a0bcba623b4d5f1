/*
 * Moves the app's SQLite database file between its private database location and a "Health Log"
 * folder on external storage, and builds a CSV of log records to share. fileSetup resolves the
 * internal database file and an external target under the storage root into shared static fields.
 * The copy, backup, restore and export methods read those fields right after it returns true, so
 * the last fileSetup call decides which external file they touch. Imports first back up the
 * current database to healthLogBackup.hdb, then overwrite the internal file and open it through
 * DBAdapter, restoring the backup when verifyDatabase rejects it. CSV export runs in an AsyncTask
 * that queries DBAdapter, writes Health Log.csv into the external folder and hands the file to a
 * share chooser through a FileProvider URI.
 */
package andrew.arproductions.healthlog;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.channels.FileChannel;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Class to help with importing and exporting files from the application database.
 */

public class FileHelper {

    // Constants
    static final String packageName = "andrew.arproductions.healthlog";
    /**
     * Used to build the internal path only on builds before Android P; on P and later the path
     * comes from the open database instead.
     */
    static final String dbFileName = "healthLog.hdb";
    public static final String appSdFolderName = "Health Log";
    static final String csvFileName = "Health Log.csv";
    static final String externalFolder = "Health Log";
    /**
     * Relative to the external storage root; fileSetup and fileSelector resolve it with new
     * File(sd, ...), giving <storage root>/Health Log/healthLog.hdb.
     */
    static final String externalPath = "Health Log/healthLog.hdb";
    /**
     * Target for the safety copy that importFile and importFileAndVerify take before overwriting,
     * and the source that restoreBackupDbFromSd copies back.
     */
    static final String externalBackupPath = "Health Log/healthLogBackup.hdb";
    public static final String dbBackupFileName = "healthLogBackup.hdb";
    public static final String dbDropBoxBackupFileName = "healthLogDropBoxBackup.hdb";
    public static final String database_extension = ".hdb";

    // Member variables
    static File internalFile;
    /**
     * Shared by every static method and overwritten by each fileSetup or fileSelector call, so a
     * later call redirects the file that the next copy reads or writes.
     */
    static File externalFile;
    /**
     * Created with mkdirs when storage is mounted; fileSelector lists it for import candidates and
     * ExportCsvTask writes the CSV into it.
     */
    static File externalFileFolder;

    /**
     * Setup the internal and external filenames and paths.
     * Test if external storage is available.
     *
     * @return True if external storage can be written to and the database file exists.
     */
    public static boolean fileSetup(Context context, String externalFileString) {
        // The statics internalFile, externalFile and externalFileFolder are set only on the
        // writable branch. The copy methods and ExportCsvTask read them after a true result, so this call
        // must come first.
        try {
            File sd = Environment.getExternalStorageDirectory();
            File data = Environment.getDataDirectory();

            // The statics are assigned only when the storage root reports it is writable;
            // otherwise a toast is shown and false is returned with the statics unchanged.
            if(sd.canWrite() == true){
                // Internal storage
                internalFile = getInternalDbFile(context);

                // External storage
                externalFile = new File(sd, externalFileString);
                externalFileFolder = new File(sd, externalFolder);

                // Test if the external storage is ready and writable.
                if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    // An unmounted state only produces a toast; the method still goes on to the
                    // database check and can still return true.
                    Toast.makeText(context, context.getResources().getString(R.string.filehelper_no_sd),
                            Toast.LENGTH_LONG).show();
                } else {
                    // Creates the Health Log folder and any missing parents so the later
                    // FileOutputStream on externalFile has a directory to write into; an existing
                    // folder is left as is.
                    externalFileFolder.mkdirs();
                }

                // Return false if there is no database file.
                if(!internalFile.exists()){
                    // A missing internal database makes every caller skip its copy or export,
                    // although the statics have already been assigned by this point.
                    Toast.makeText(context, context.getResources().getString(R.string.filehelper_no_db),
                            Toast.LENGTH_LONG).show();
                    return false;
                }

                return true;
            } else {
                Toast.makeText(context, context.getResources().getString(R.string.filehelper_no_access),
                        Toast.LENGTH_LONG).show();

                return false;
            }
        } catch (Exception e) {
            // Any exception from the storage calls or resource lookups ends here, with a toast
            // carrying the exception text and a false result.
            Toast.makeText(context, context.getResources().getString(R.string.error) + " 87: "
                            + e.toString(),
                    Toast.LENGTH_LONG).show();

            return false;
        }
    }

    // Import the database file to the application
    public static boolean importFile(Context context, Uri filePath, Boolean useStream, ContentResolver contentResolver) {
        Environment.getDataDirectory();
        // This local shadows the static internalFile, so the copy target doesn't depend on an
        // earlier fileSetup call.
        File internalFile = getInternalDbFile(context);

        // Only the channel branch reads this, treating the URI path as a plain file path; the
        // stream branch goes through the ContentResolver instead.
        File importFile = new File(filePath.getPath());

        // Open and close the database connection
        DBAdapter dbAdapter = new DBAdapter(context);
        // The same adapter instance is reopened after the copy so that verifyDatabase runs against
        // the new file.
        dbAdapter.open();
        dbAdapter.close();

        // Backup current database
        backupDbToSd(context);

        boolean importSuccess;

        // backupDbToSd above runs fileSetup with the backup path, so after a successful setup the
        // static externalFile points at healthLogBackup.hdb, which restoreBackupDbFromSd later
        // reads.
        try {
            if (useStream) {
                // Try-with-resources closes both streams even when the copy throws; opening the
                // output stream truncates the internal database before the first byte is copied.
                try (InputStream input = contentResolver.openInputStream(filePath);
                     FileOutputStream output = new FileOutputStream(internalFile)) {
                    byte[] buf = new byte[1024];
                    int len;
                    // read returns -1 at end of stream, which ends the loop; a 2500-byte file is
                    // written in chunks of 1024, 1024 and 452 bytes.
                    while((len = input.read(buf)) > 0){
                        output.write(buf, 0, len);
                    }

                    // This toast reports only the byte copy; a second success toast follows once
                    // verification passes.
                    Toast.makeText(context, context.getResources().getString(R.string.filehelper_import_success),
                            Toast.LENGTH_LONG).show();

                    importSuccess = true;
                } catch (Exception e) {
                    Toast.makeText(context, context.getResources().getString(R.string.error) + " 131: " +
                            e.toString(), Toast.LENGTH_LONG).show();

                    // A failed stream copy doesn't return here: control still reaches verification
                    // below, and the final result stays false even if the file verifies.
                    importSuccess = false;
                }
            } else {
                // The channel branch keeps no inner catch, so any exception goes to the outer
                // catch, which returns false before verification is attempted.
                FileChannel dst = new FileOutputStream(internalFile).getChannel();
                FileChannel src = new FileInputStream(importFile).getChannel();
                dst.transferFrom(src, 0, src.size());
                src.close();
                dst.close();

                importSuccess = true;
            }
        } catch (Exception e) {
            Toast.makeText(context, context.getResources().getString(R.string.error) + " 112: " +
                    e.toString(), Toast.LENGTH_LONG).show();

            return false;
        }

        // Verify the imported database, restore the backup if it is invalid
        try {
            dbAdapter.open();

            // verifyDatabase decides whether the copied file is kept; on true the method returns
            // the copy result, so a failed stream copy still yields false.
            if (dbAdapter.verifyDatabase()) {
                Toast.makeText(context,
                        context.getResources().getString(R.string.filehelper_import_success),
                        Toast.LENGTH_LONG).show();

                dbAdapter.close();

                return importSuccess;
            }

            dbAdapter.close();
            // Copies healthLogBackup.hdb back over the internal file; restoreBackupDbFromSd does
            // nothing and reports nothing if its own fileSetup call fails.
            restoreBackupDbFromSd(context);
        } catch (Exception e) {
            // An exception while opening or verifying returns the copy result without restoring
            // the backup.
            Toast.makeText(context, context.getResources().getString(R.string.error) + " 112: " +
                    e.toString(), Toast.LENGTH_LONG).show();

            return importSuccess;
        }

        try {
            // Reached only after a rejected file and a restore attempt, so the result here is
            // false either way.
            Toast.makeText(context, context.getResources().getString(R.string.file_helper_invalid_db),
                    Toast.LENGTH_LONG).show();

            return false;
        } catch (Exception e) {
            Toast.makeText(context, context.getResources().getString(R.string.error) + " 112: " +
                    e.toString(), Toast.LENGTH_LONG).show();

            return false;
        }
    }

    // Import method for preferences screen
    public static void fileSelector(final Context context) {
        // Becomes true only inside the writable branch; every failure path sets it false, and then
        // no dialog is shown.
        boolean fileSuccess;

        // Open and close the database connection
        DBAdapter dbAdapter = new DBAdapter(context);
        dbAdapter.open();
        dbAdapter.close();

        // TEST FILE SYSTEM ACCESS
        try {
            File sd = Environment.getExternalStorageDirectory();

            if (sd.canWrite() == true) {
                fileSuccess = true;
                // Overwrites the shared statics the same way fileSetup(context, externalPath)
                // would.
                internalFile = getInternalDbFile(context);

                // Set external file and folder paths
                externalFile = new File(sd, externalPath);
                externalFileFolder = new File(sd, externalFolder);

                File internalDbFile = getInternalDbFile(context);

                // Check for external storage
                if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    Toast.makeText(context, context.getResources().getString(R.string.filehelper_no_sd),
                            Toast.LENGTH_LONG).show();
                } else {
                    externalFileFolder.mkdirs();
                }

                internalDbFile.mkdirs();
                // The toast and false result appear only when nothing exists at the database path
                // after the mkdirs call.
                if (!internalDbFile.exists()) {
                    Toast.makeText(context, "Unable to create internal directory", Toast.LENGTH_LONG).show();

                    fileSuccess = false;
                }
            } else {
                Toast.makeText(context, context.getResources().getString(R.string.filehelper_no_access),
                        Toast.LENGTH_LONG).show();

                fileSuccess = false;
            }
        } catch (Exception e) {
            Toast.makeText(context, context.getResources().getString(R.string.error) + " 102: " +
                    e.toString(), Toast.LENGTH_LONG).show();

            fileSuccess = false;
        }

        if (fileSuccess) {
            String[] mFileList = new String[0];

            // If the folder is missing, the list stays empty and the dialog shows the no-files
            // message.
            if (externalFileFolder.exists()) {
                FilenameFilter filter = new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String filename) {
                        File sel = new File(dir, filename);

                        // Matches ".hdb" anywhere in the name, not only at the end, so
                        // "old.hdb.bak" passes as well as "healthLog.hdb"; subdirectories are
                        // offered too.
                        if (filename.contains(".hdb") || sel.isDirectory()) {
                            return true;
                        } else {
                            return false;
                        }
                    }
                };
                // File.list returns null on an I/O error or when the path is not a directory; the
                // null check below turns that into an empty array.
                mFileList = externalFileFolder.list(filter);
            }

            // Create dialog for choosing the file to import
            AlertDialog.Builder chooseFileDialog = new AlertDialog.Builder(context);
            chooseFileDialog.setNegativeButton(context.getResources().getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
            chooseFileDialog.setTitle(context.getResources().getString(R.string.filehelper_import_title));

            if (mFileList == null) {
                chooseFileDialog.create();
                // A folder that can't be listed holds no files to offer
                mFileList = new String[0];
            }

            if (mFileList.length > 0) {
                // Copied into a final local because the anonymous listener can only capture
                // effectively final variables; which is the index of the tapped row in this array.
                final String[] mFileListFinal = mFileList;
                chooseFileDialog.setItems(mFileList, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String chosenFile = mFileListFinal[which];
                        // fileTrans asks for confirmation before overwriting, so tapping a row
                        // doesn't change the database yet.
                        fileTrans(context, chosenFile);
                    }
                });
            } else {
                // setItems and setMessage are alternatives here: with no matching entries the
                // dialog shows text and only the Cancel button.
                chooseFileDialog.setMessage(context.getResources().getString(R.string.filehelper_import_msg));
            }
            chooseFileDialog.show();
        }
    }

    /**
     * Shows an overwrite confirmation, and only the OK button touches storage. The chosen name is
     * resolved inside the Health Log folder and copied over the internal database; this path takes
     * no backup and runs no verification.
     */
    public static void fileTrans(final Context context, final String filename) {
        // Open warning dialog
        AlertDialog.Builder confirmWarningDialog = new AlertDialog.Builder(context);
        confirmWarningDialog.setTitle(context.getResources().getString(R.string.filehelper_import_title));
        confirmWarningDialog.setMessage(context.getResources().getString(R.string.filehelper_overwrite_warning));
        confirmWarningDialog.setPositiveButton(context.getResources().getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Variables for detecting environment
                        File sd = Environment.getExternalStorageDirectory();
                        File data = Environment.getDataDirectory();

                        // Set file paths
                        if (sd.canWrite() == true) {
                            File dataFile = getInternalDbFile(context);
                            // java.io.File collapses the doubled separator, so a name of a.hdb
                            // resolves to <storage root>/Health Log/a.hdb.
                            File sdFile = new File(sd, "Health Log//" + filename);

                            // Create file in database
                            try {
                                // createNewFile makes an empty file only if none exists; a failure
                                // is reported, but the copy below is still attempted.
                                dataFile.createNewFile();
                            } catch (IOException e) {
                                Toast.makeText(context, context.getResources().getString(R.string.error) + " 257: " +
                                                e.toString(),
                                        Toast.LENGTH_LONG).show();
                                e.printStackTrace();
                            }

                            // Transfer file from SD Card to internal application database
                            try {
                                // The source is opened first, so a missing source file throws
                                // before the destination stream is opened, and the internal
                                // database isn't truncated in that case.
                                FileChannel src = new FileInputStream(sdFile).getChannel();
                                FileChannel dst = new FileOutputStream(dataFile).getChannel();
                                dst.transferFrom(src, 0, src.size());
                                src.close();
                                dst.close();
                                Toast.makeText(context,
                                        context.getResources().getString(R.string.filehelper_import_success),
                                        Toast.LENGTH_LONG).show();
                            } catch (Exception e) {
                                Toast.makeText(context, context.getResources().getString(R.string.error) + " 280: " +
                                        e.toString(), Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(context, context.getResources().getString(R.string.filehelper_no_access),
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                });
        // Cancel does nothing beyond the dialog's own dismissal.
        confirmWarningDialog.setNegativeButton(context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        confirmWarningDialog.show();
    }

    // Copy file to shared export folder
    public void copyDbToSd(Context context) {
        // fileSetup with externalPath points externalFile at <storage root>/Health
        // Log/healthLog.hdb, and the copy replaces any earlier export there.
        if (fileSetup(context, externalPath)) {
            try {
                FileChannel src = new FileInputStream(internalFile).getChannel();
                FileChannel dst = new FileOutputStream(externalFile).getChannel();
                dst.transferFrom(src, 0, src.size());
                src.close();
                dst.close();
            } catch (Exception e) {
                Toast.makeText(context, context.getResources().getString(R.string.error) + " 333: \n" +
                                e.toString(),
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(context, context.getResources().getString(R.string.error) + " 298",
                    Toast.LENGTH_LONG).show();
        }
    }

    // Backup database file by copying it to the SD Card
    public static void backupDbToSd(Context context) {
        // Passing externalBackupPath makes externalFile the backup location; a false result, for
        // example when there is no internal database, skips the copy and shows a toast.
        if (fileSetup(context, externalBackupPath)) {
            try {
                FileChannel src = new FileInputStream(internalFile).getChannel();
                FileChannel dst = new FileOutputStream(externalFile).getChannel();
                dst.transferFrom(src, 0, src.size());
                src.close();
                dst.close();
            } catch (Exception e) {
                Toast.makeText(context, context.getResources().getString(R.string.error) + " 333: \n" +
                                e.toString(),
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(context, context.getResources().getString(R.string.error) + " 288",
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reverse of backupDbToSd: reads the backup file and overwrites the internal database. It runs
     * only when fileSetup finds an internal database, and it swallows errors, including a missing
     * backup file, so callers learn nothing of the outcome.
     */
    public static void restoreBackupDbFromSd(Context context) {
        if (fileSetup(context, externalBackupPath)) {
            try {
                FileChannel src = new FileInputStream(externalFile).getChannel();
                FileChannel dst = new FileOutputStream(internalFile).getChannel();
                dst.transferFrom(src, 0, src.size());
                src.close();
                dst.close();
            } catch (Exception e) {
                // Fail silently
            }
        }
    }

    // Export database file and open sharing
    public static void exportDB(Context context) {
        // Copy the database file to SD Card
        if (fileSetup(context, externalPath)) {
            try {
                // The share step below runs whether or not this copy succeeded.
                FileChannel src = new FileInputStream(internalFile).getChannel();
                FileChannel dst = new FileOutputStream(externalFile).getChannel();
                dst.transferFrom(src, 0, src.size());
                src.close();
                dst.close();
            } catch (Exception e) {
                Toast.makeText(context, context.getResources().getString(R.string.error) + " 333: \n" +
                                e.toString(),
                        Toast.LENGTH_LONG).show();
            }

            // Start sharing dialogue for database file
            try {
                // The pattern gives an abbreviated month name, a two-digit day and a four-digit
                // year in the device locale, appended to the subject.
                DateFormat dateForm = new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault());
                Calendar cal = Calendar.getInstance();

                Intent exportSharingIntent = new Intent(Intent.ACTION_SEND);

                exportSharingIntent.setType("file/db");
                exportSharingIntent.putExtra(Intent.EXTRA_SUBJECT,
                        context.getResources().getString(R.string.app_name) + " "
                                + context.getResources().getString(R.string.database) + " "
                                + dateForm.format(cal.getTime()));

                // The authority is the application package name plus ".provider"; FileProvider
                // throws IllegalArgumentException for a file outside its configured paths, and the
                // catch below reports that.
                Uri uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", externalFile);

                // Without this flag the app picked in the chooser could not open the content URI.
                exportSharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                // Set the URI to be passed as a stream
                exportSharingIntent.putExtra(Intent.EXTRA_STREAM, uri);

                // createChooser wraps the send intent, so the user picks the target app each time.
                context.startActivity(Intent.createChooser(exportSharingIntent,
                        context.getResources().getString(R.string.export_database)));

            } catch (Exception e) {
                Toast.makeText(context, context.getResources().getString(R.string.error) + " 282: \n" +
                                e.toString(),
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(context, context.getResources().getString(R.string.error) + " 287",
                    Toast.LENGTH_LONG).show();
        }
    }

    // Export CSV file and open sharing
    public static void exportCSV(Context context, long rangeStart, long rangeEnd, String ordered, String filter) {
        // fileSetup is called here for its side effects: it checks that the database exists and
        // sets externalFileFolder, which ExportCsvTask writes the CSV into.
        if (fileSetup(context, externalPath)) {
            // Open file and start writing CSV formatted text using a AsyncTask in the background
            new ExportCsvTask(context, rangeStart, rangeEnd, ordered, filter).execute(null, null, null);
        } else {
            // Reached when fileSetup returns false; no task is started and no file is written.
            Toast.makeText(context, context.getResources().getString(R.string.error) + " 129",
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * On Android P and later the path comes from the database that DBAdapter opens, and that
     * connection is closed again at once; earlier builds assemble the path by hand. With a data
     * directory of /data the older branch gives
     * /data/data/andrew.arproductions.healthlog/databases/healthLog.hdb, because java.io.File
     * collapses the doubled separators. On P and later each call opens a fresh connection.
     */
    public static File getInternalDbFile(Context context) {
        String fileLocation;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            SQLiteDatabase database = new DBAdapter(context).getDB();
            fileLocation = database.getPath();
            database.close();
        } else {
            fileLocation = Environment.getDataDirectory() + "//data//" + packageName + "//databases//" + dbFileName;
        }

        File dbFile = new File(fileLocation);
        Utility.log("DROPTEST", "get internal path: " + dbFile.getAbsolutePath());
        return dbFile;
    }

    /**
     * Returns the folder as a String. On P and later getParent gives it without a trailing
     * separator, while the older branch ends in "//", so callers that append a name must handle
     * both forms.
     */
    public static String getInternalDbFolder(Context context) {
        String fileLocation;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            SQLiteDatabase database = new DBAdapter(context).getDB();
            database.disableWriteAheadLogging();
            fileLocation = new File(database.getPath()).getParent();
            database.close();
        } else {
            fileLocation = Environment.getDataDirectory() + "//data//" + packageName + "//databases//";
        }

        Utility.log("DROPTEST", "get internal database folder: " + fileLocation);
        return fileLocation;
    }
    
    /** Import a new database file and verify it isn't corrupt **/
    public static boolean importFileAndVerify(Context context, String externalFilePath) {
        
        // Backup current database
        backupDbToSd(context);
        
        // Import provided database file
        boolean importSuccess = importProvidedFile(context, externalFilePath);
        
        // Verification runs only after a successful copy; a failed copy returns false without
        // calling restoreBackupDbFromSd.
        if (importSuccess) {
            boolean dbSuccess = false;
            DBAdapter dbAdapter = new DBAdapter(context);
            dbAdapter.open();
            
            // When the file is rejected, the backup taken at the start is copied back while the
            // adapter is still open, and the method returns false.
            if (dbAdapter.verifyDatabase()) {
                dbSuccess = true;
            } else {
                restoreBackupDbFromSd(context);
            }
            
            dbAdapter.close();
            return dbSuccess;
        }
        
        return false;
    }
    
    /**
     * Copies a file named by an absolute path over the internal database. It returns false when
     * external storage is not writable or any copy step throws, and it never checks the contents.
     */
    public static boolean importProvidedFile(Context context, String externalFilePath) {
        File sd = Environment.getExternalStorageDirectory();
        
        if (sd.canWrite() == true) {
            File providedDbFile = new File(externalFilePath);
            // Built from the path string, so it is a separate File object for the same location
            // that getInternalDbFile reports.
            File internalDbFile = new File(getInternalDbFile(context).getPath());
            
            try {
                // Creates an empty file only when none exists; a failure is only logged, and the
                // copy is still attempted.
                internalDbFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            
            try {
                // The source is opened before the destination, so a missing source throws before
                // the internal file would be truncated.
                FileChannel src = new FileInputStream(providedDbFile).getChannel();
                FileChannel dst = new FileOutputStream(internalDbFile).getChannel();
                dst.transferFrom(src, 0, src.size());
                
                src.close();
                dst.close();
                
                return true;
            } catch (Exception e) {
                // Any failure, including a missing source file, returns false, and
                // importFileAndVerify then skips verification.
                return false;
            }
        }
        
        return false;
    }

    /**
     * Background task behind exportCSV: it builds the CSV off the main thread and starts the share
     * chooser when it is done. It holds the Context only through a WeakReference and dereferences
     * it again in each phase.
     */
    private static class ExportCsvTask extends AsyncTask<Void, Void, File> {
        private ProgressDialog pd;
        /**
         * Weak so that the task doesn't keep the caller's Context alive; get() returns null once
         * the Context has been collected.
         */
        private WeakReference<Context> weakContext;
        /**
         * A rangeStart of 0 marks an export with no date range; onPostExecute uses it to pick the
         * subject line.
         */
        private long rangeStart;
        private long rangeEnd;
        private String ordered;
        private String filter;

        ExportCsvTask(Context context, long start, long end, String order, String columnFilter) {
            weakContext = new WeakReference<>(context);
            rangeStart = start;
            rangeEnd = end;
            ordered = order;
            filter = columnFilter;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Start progress dialog
            pd = new ProgressDialog(weakContext.get());
            pd.setMessage(weakContext.get().getResources().getText(R.string.processing));
            // Not cancelable, so the user cannot dismiss the dialog while the file is written;
            // onPostExecute dismisses it.
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected File doInBackground(Void... args) {
            Context context = weakContext.get();
            DBAdapter dbAdapter = new DBAdapter(context);
            dbAdapter.open();
            // Rows arrive in the order and with the column filter the caller gave; the cursor is
            // then read through DBAdapter's fixed column indices.
            Cursor mainCursor = dbAdapter.getMainLogsOrdered(rangeStart, rangeEnd, ordered, filter);
            // The same preference keys and defaults are read for the header and for every row, so
            // each row has as many fields as the header: relief defaults to off, the other tag
            // columns to on.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

            // Open file and start writing CSV formatted text
            FileWriter fileWriter;
            File exportFile = null;

            try {
                // Uses the static externalFileFolder set by the fileSetup call in exportCSV;
                // FileWriter truncates any earlier Health Log.csv.
                exportFile = new File(externalFileFolder, csvFileName);
                fileWriter = new FileWriter(exportFile);

                // The header starts with date, time, duration and severity, then the optional
                // columns, and ends with notes and no trailing newline; each data row begins with
                // a newline instead.
                fileWriter.append(context.getResources().getText(R.string.date));
                fileWriter.append(',');
                fileWriter.append(context.getResources().getText(R.string.time));
                fileWriter.append(',');
                fileWriter.append(context.getResources().getText(R.string.duration));
                fileWriter.append(',');
                fileWriter.append(context.getResources().getText(R.string.severity));
                fileWriter.append(',');

                if (prefs.getBoolean(context.getString(R.string.pref_key_track_relief), false)) {
                    fileWriter.append(context.getResources().getText(R.string.relief));
                    fileWriter.append(',');
                }
                if (prefs.getBoolean(context.getString(R.string.pref_key_track_category), true)) {
                    fileWriter.append(context.getResources().getText(R.string.categories));
                    fileWriter.append(',');
                }
                if (prefs.getBoolean(context.getString(R.string.pref_key_track_pain), true)) {
                    fileWriter.append(context.getResources().getText(R.string.pains));
                    fileWriter.append(',');
                }
                if (prefs.getBoolean(context.getString(R.string.pref_key_track_location), true)) {
                    fileWriter.append(context.getResources().getText(R.string.locations));
                    fileWriter.append(',');
                }
                if (prefs.getBoolean(context.getString(R.string.pref_key_track_trigger), true)) {
                    fileWriter.append(context.getResources().getText(R.string.triggers));
                    fileWriter.append(',');
                }
                if (prefs.getBoolean(context.getString(R.string.pref_key_track_medication), true)) {
                    fileWriter.append(context.getResources().getText(R.string.medications));
                    fileWriter.append(',');
                }
                fileWriter.append(context.getResources().getText(R.string.notes));

                // Move to the first row
                if (mainCursor.moveToFirst()) {
                    do {
                        // Declare string to hold CSV values
                        String date;
                        String time;
                        String duration;
                        String severity;
                        String relief;
                        String notes;

                        Calendar cal = Calendar.getInstance();
                        // COL_ID_START holds milliseconds since the epoch; the date is wrapped in
                        // quotes because localized date formats such as "Mar 5, 2024" can contain
                        // commas.
                        cal.setTimeInMillis(mainCursor.getLong(DBAdapter.COL_ID_START));
                        // Get records date and surround it with quotes
                        date = "\"" + Utility.getDateFormat(context).format(cal.getTime()) + "\"";
                        // Format time
                        DateFormat timeFormat;
                        timeFormat = Utility.timeText;
                        // A stored "0" keeps Utility.timeText, "1" switches to Utility.timeText24,
                        // and any other number keeps timeText; a missing preference reads as "0".
                        int timeFormatInt = Integer.parseInt(prefs.getString(context.getResources().getString(R.string.pref_key_time_format), "0"));
                        if (timeFormatInt == 0) {
                            timeFormat = Utility.timeText;
                        } else if (timeFormatInt == 1) {
                            timeFormat = Utility.timeText24;
                        }
                        time = timeFormat.format(cal.getTime());

                        fileWriter.append('\n');
                        fileWriter.append(date);
                        fileWriter.append(',');
                        fileWriter.append(time);
                        fileWriter.append(',');
                        
                        // Get records duration
                        float floatDuration = mainCursor.getFloat(DBAdapter.COL_ID_DURATION);
                        // The duration field is the cleaned number, a space and the unit label
                        // from Utility, written without quotes.
                        duration = Utility.getCleanDuration(floatDuration) + " "
                                + Utility.getTimeLabel(floatDuration, context);
                        fileWriter.append(duration);
                        fileWriter.append(',');
                        
                        // Get records severity
                        severity = mainCursor.getString(DBAdapter.COL_ID_SEVERITY);
                        fileWriter.append(severity);

                        // Relief defaults to off here, as in the header, so a row gets this field
                        // only when the header has the relief column.
                        if (prefs.getBoolean(context.getString(R.string.pref_key_track_relief), false)) {
                            // Get records relief
                            fileWriter.append(',');
                            relief = mainCursor.getString(DBAdapter.COL_ID_RELIEF);
                            fileWriter.append(relief);
                        }

                        // Get logs record id for finding associated tags
                        int logsId;
                        // This id links the main row to the per-type tag tables queried below
                        // through the same open dbAdapter.
                        logsId = mainCursor.getInt(DBAdapter.COL_ID_HEADACHE_ID);

                        String tags = "";

                        // Each optional column writes its comma before looking up tags, so a null
                        // tag string still leaves an empty field and later columns stay aligned.
                        if (prefs.getBoolean(context.getString(R.string.pref_key_track_category), true)) {
                            fileWriter.append(',');
                            tags = RecordsListFragment.getTagsForRecord("categoryLogs", "categoryTypes", dbAdapter, logsId);
                            if (tags != null) {
                                tags = Utility.cleanStringForCSV(tags);
                                fileWriter.append(tags);
                            }
                        }
                        if (prefs.getBoolean(context.getString(R.string.pref_key_track_pain), true)) {
                            fileWriter.append(',');
                            // Pain and medication use getTagsWithAmountForRecord, while
                            // categories, locations and triggers use getTagsForRecord; every
                            // result goes through cleanStringForCSV before it is written.
                            tags = RecordsListFragment.getTagsWithAmountForRecord("painLogs", "painTypes", dbAdapter, logsId);
                            if (tags != null) {
                                tags = Utility.cleanStringForCSV(tags);
                                fileWriter.append(tags);
                            }
                        }
                        if (prefs.getBoolean(context.getString(R.string.pref_key_track_location), true)) {
                            fileWriter.append(',');
                            tags = RecordsListFragment.getTagsForRecord("locationLogs", "locationTypes", dbAdapter, logsId);
                            if (tags != null) {
                                tags = Utility.cleanStringForCSV(tags);
                                fileWriter.append(tags);
                            }
                        }
                        if (prefs.getBoolean(context.getString(R.string.pref_key_track_trigger), true)) {
                            fileWriter.append(',');
                            tags = RecordsListFragment.getTagsForRecord("triggerLogs", "triggerTypes", dbAdapter, logsId);
                            if (tags != null) {
                                tags = Utility.cleanStringForCSV(tags);
                                fileWriter.append(tags);
                            }
                        }
                        if (prefs.getBoolean(context.getString(R.string.pref_key_track_medication), true)) {
                            fileWriter.append(',');
                            tags = RecordsListFragment.getTagsWithAmountForRecord("medicationLogs", "medicationTypes", dbAdapter, logsId);
                            if (tags != null) {
                                tags = Utility.cleanStringForCSV(tags);
                                fileWriter.append(tags);
                            }
                        }

                        // Get records notes and surround with quotes
                        fileWriter.append(',');
                        // Double quotes inside the note are removed, not escaped, before wrapping,
                        // so the note He said "hi", later is written as "He said hi, later" and
                        // its comma stays inside the field.
                        notes = "\"" + mainCursor.getString(DBAdapter.COL_ID_NOTES).replace("\"", "") + "\"";
                        fileWriter.append(notes);

                    } while (mainCursor.moveToNext()); // Continue writing lines when there are more rows
                }

                // The writer and cursor are closed only when no IOException occurs; either way the
                // adapter is closed and exportFile is returned.
                fileWriter.flush();
                fileWriter.close();
                mainCursor.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Close database connection
            dbAdapter.close();
            // The File is returned whether or not the IOException branch ran, and onPostExecute
            // shares it either way.
            return exportFile;
        }

        @Override
        protected void onPostExecute(File file) {
            super.onPostExecute(file);

            // Remove progress dialog
            if (pd != null) {
                // pd is null only if onPreExecute never assigned it.
                pd.dismiss();
            }

            // Start sharing dialogue for csv file
            DateFormat dateForm = Utility.dateForm;
            Calendar cal = Calendar.getInstance();

            // The default subject covers all records and carries today's date; it is replaced
            // below when a range was chosen.
            String subject = weakContext.get().getResources().getString(R.string.all_records)
                    + " " +  dateForm.format(cal.getTime());

            // A start of 0 means no range was selected; otherwise both ends are formatted with
            // Utility.dateForm and joined as the records_from text, then start - end.
            if (rangeStart != 0) {
                // Get range start and end dates
                Calendar selectedStart;
                Calendar selectedEnd;
                selectedStart = Calendar.getInstance();
                selectedStart.setTimeInMillis(rangeStart);
                selectedEnd = Calendar.getInstance();
                selectedEnd.setTimeInMillis(rangeEnd);

                // Format range start and end dates
                dateForm = Utility.dateForm;
                String startText = dateForm.format(selectedStart.getTime());
                String endText = dateForm.format(selectedEnd.getTime());

                subject = weakContext.get().getResources().getString(R.string.records_from)
                        + " " + startText + " - " + endText;
            }

            // Start sharing dialog
            Intent intentSend = new Intent(Intent.ACTION_SEND);
            intentSend.setType("text/csv");
            intentSend.putExtra(Intent.EXTRA_SUBJECT, subject);

            // Same provider authority as exportDB; the CSV must lie inside the paths that provider
            // exposes.
            Uri uri = FileProvider.getUriForFile(weakContext.get(), weakContext.get().getApplicationContext().getPackageName() + ".provider", file);
            intentSend.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intentSend.putExtra(Intent.EXTRA_STREAM, uri);

            // Started from the task's Context, so that Context must still be alive when the task
            // finishes.
            weakContext.get().startActivity(Intent.createChooser(intentSend,
                    weakContext.get().getResources().getString(R.string.filehelper_export_title)));
        }
    }
}
