/*
 * Deletes one Dropbox path in the background, then shows a toast on the UI thread with either a
 * fixed success message or the exception text.
 */
package andrew.arproductions.healthlog.Dropbox;

import andrew.arproductions.healthlog.R;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;

public class DropboxDelete extends AsyncTask<Void, Long, Boolean> {

    private String mPath;
    private Context mContext;
    private DbxClientV2 dbxClientV2;
    private String mErrorMsg = "";

    public DropboxDelete(Context context, DbxClientV2 client, String path) {
        mContext = context.getApplicationContext();
        dbxClientV2 = client;
        mPath = path;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // A leading slash is added here, so callers pass the path without one.
        String path = "/" + mPath;

        try {
            dbxClientV2.files().delete(path);
            return true;
        } catch (DbxException e) {
            e.printStackTrace();
            // Kept in a field because the toast can only be shown later, in onPostExecute.
            mErrorMsg = e.toString();
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (result) {
            showToast(mContext.getString(R.string.backup_deleted));
        } else {
            showToast(mErrorMsg);
        }

        // Cleared after the toast, which is why showToast must not be called after this point.
        mContext = null;
    }

    private void showToast(String msg) {
        Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
    }
}
