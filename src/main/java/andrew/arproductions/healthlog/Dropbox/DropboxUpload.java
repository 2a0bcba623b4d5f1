/*
 * Uploads a local file to a Dropbox folder under its own file name, overwriting any remote copy.
 * On success, the revision Dropbox returns is stored in the default shared preferences under two
 * keys. On failure, the exception message is kept for onPostExecute. The context is released once
 * the task finishes.
 */
package andrew.arproductions.healthlog.Dropbox;

import andrew.arproductions.healthlog.R;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.WriteMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class DropboxUpload extends AsyncTask<Void, Long, Boolean> {

    private String mPath;
    private File mFile;
    private String mErrorMsg;

    private Context mContext;
    private DbxClientV2 dbxClientV2;

    public DropboxUpload(Context context, DbxClientV2 client, String path, File file) {
        mContext = context.getApplicationContext();
        dbxClientV2 = client;
        mPath = path;
        mFile = file;
    }

    @Override
    protected Boolean doInBackground(Void... params) {

        try {
            // Save to Dropbox
            // The local file name is kept, so each upload replaces the same remote file.
            String path = mPath + mFile.getName();

            FileMetadata metaData;
            try (FileInputStream inStream = new FileInputStream(mFile)) {
                metaData = dbxClientV2.files().uploadBuilder(path).withMode(WriteMode.OVERWRITE).uploadAndFinish(inStream);
            }

            if (metaData != null) {
                // Both keys get the same revision string, so right after a successful upload the
                // current version and the last known revision agree.
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                String rev = metaData.getRev();

                // apply() writes asynchronously, and each edit commits its own key.
                prefs.edit().putString(mContext.getResources().getString(R.string.pref_key_current_dropbox_db_version), rev).apply();

                prefs.edit().putString(mContext.getResources().getString(R.string.pref_key_last_known_dropbox_rev), rev).apply();

                return true;
            }
        } catch (DbxException | IOException e) {
            e.printStackTrace();
            mErrorMsg = e.getMessage();
        }

        // Reached on a caught exception or a null metadata result; in the null case mErrorMsg
        // stays null.
        return false;
    }

    @Override
    protected void onProgressUpdate(Long... values) {

    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (result) {
            showToast("Successful Upload");
        } else {
            showToast(mErrorMsg);
        }

        // Cleared only after the result has been handled, since the preference writes above need
        // the context.
        mContext = null;
    }

    // Messages are not shown to the user.
    private void showToast(String msg) {
    }
}
