/*
 * Uploads a local backup to Dropbox under a new name built from the current time. A progress
 * dialog is shown from construction until onPostExecute dismisses it, and a success or error toast
 * follows. Because the dialog is created and shown in the constructor, the task has to be built on
 * the UI thread with a context that can host a dialog. The file length is read at construction so
 * that progress values can be scaled to a percentage.
 */
package andrew.arproductions.healthlog.Dropbox;

import andrew.arproductions.healthlog.R;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.WriteMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Calendar;

public class DropboxNewBackup extends AsyncTask<Void, Long, Boolean> {

    private String mPath;
    private File mFile;
    private long mFileLen;

    private Context mContext;
    private DbxClientV2 dbxClientV2;
    private final ProgressDialog mDialog;

    public DropboxNewBackup(Context context, DbxClientV2 client, String path, File file) {
        mContext = context.getApplicationContext();
        mFileLen = file.length();
        dbxClientV2 = client;
        mPath = path;
        mFile = file;

        // Uses the caller's context rather than the application context, because a dialog needs a
        // context that owns a window.
        mDialog = new ProgressDialog(context);
        mDialog.setMessage(context.getString(R.string.uploading_backup));
        mDialog.show();
    }

    @Override
    protected Boolean doInBackground(Void... params) {

        try {
            // Seconds since the epoch, so 1234567890 ms gives "1234567.hdb"; two backups in the
            // same second get the same name, and the later one overwrites the earlier.
            String fileName = (Calendar.getInstance().getTimeInMillis()/1000) + ".hdb";
            String path = mPath + fileName;

            FileMetadata fileMetadata;
            try (FileInputStream inStream = new FileInputStream(mFile)) {
                fileMetadata = dbxClientV2.files().uploadBuilder(path).withMode(WriteMode.OVERWRITE).uploadAndFinish(inStream);
            }

            if (fileMetadata != null) {
                return true;
            } else {
                return false;
            }

        } catch (DbxException | IOException e) {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    protected void onProgressUpdate(Long... values) {
        // Turns bytes sent into a rounded percentage: 512 of 2048 bytes gives 25.0 + 0.5, which
        // truncates to 25.
        double x = values[0];
        double y = mFileLen;
        mDialog.setProgress((int) ((x * 100 / y) + 0.5));
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // Dismissed before the toast so the dialog is not left open on either outcome.
        mDialog.dismiss();

        if (result) {
            showToast(mContext.getString(R.string.successful_backup));
        } else {
            showToast(mContext.getString(R.string.error_backing_up));
        }

        mContext = null;
    }

    private void showToast(String msg) {
        Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
    }
}
