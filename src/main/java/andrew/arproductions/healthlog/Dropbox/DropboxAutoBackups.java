/*
 * Uploads a local file to Dropbox under a rolling weekly or monthly name, choosing which by
 * searching Dropbox for the existing copy and checking its age. The weekly slot is checked first,
 * and the monthly slot only when no weekly upload is due, so a run uploads at most one file. The
 * chosen remote file is overwritten, and the task returns true only when Dropbox returns metadata
 * for the upload. The context is held only until the task finishes.
 */
package andrew.arproductions.healthlog.Dropbox;

import android.content.Context;
import android.os.AsyncTask;
import android.text.format.DateUtils;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.SearchMatch;
import com.dropbox.core.v2.files.SearchMatchV2;
import com.dropbox.core.v2.files.SearchResult;
import com.dropbox.core.v2.files.SearchV2Result;
import com.dropbox.core.v2.files.WriteMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Calendar;

public class DropboxAutoBackups extends AsyncTask<Void, Long, Boolean> {

    public static String KEY_WEEKLY_FILE_NAME = "weekly.hdb";
    public static String KEY_MONTHLY_FILE_NAME = "monthly.hdb";

    private String mPath;
    private File mFile;

    private Context mContext;
    private DbxClientV2 dbxClientV2;

    public DropboxAutoBackups(Context context, DbxClientV2 client, String path, File file) {
        mContext = context.getApplicationContext();
        dbxClientV2 = client;
        mPath = path;
        mFile = file;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            SearchV2Result result;
            String savePath = null;

            // An empty match list means no weekly copy exists yet, so one is written straight
            // away.
            result = dbxClientV2.files().searchV2(KEY_WEEKLY_FILE_NAME);

            if (result.getMatches().isEmpty()) {
                savePath = mPath + KEY_WEEKLY_FILE_NAME;
            } else {
                Calendar weeklyDate = Calendar.getInstance();

                FileMetadata metaData = null;
                // Only the first match is used, and its server-modified time is taken as the age
                // of the weekly backup.
                metaData = (FileMetadata) result.getMatches().get(0).getMetadata().getMetadataValue();
                weeklyDate.setTimeInMillis(metaData.getServerModified().getTime());

                Calendar now = Calendar.getInstance();
                long millis = now.getTimeInMillis();

                // Whole days since that time, by integer division: 8 days 23 hours gives 8, which
                // exceeds 7 and triggers an upload, while 7 days 23 hours gives 7 and does not.
                Long diff = (millis - weeklyDate.getTimeInMillis()) / DateUtils.DAY_IN_MILLIS;

                if (diff > 7) {
                    savePath = mPath + KEY_WEEKLY_FILE_NAME;
                }
            }

            // The monthly slot is checked only when the weekly one was not due.
            if (savePath == null) {

                SearchResult monthlyResult = dbxClientV2.files().search("", KEY_MONTHLY_FILE_NAME);

                if (monthlyResult.getMatches().isEmpty()) {
                    savePath = mPath + KEY_MONTHLY_FILE_NAME;
                } else {
                    Calendar monthlyDate = Calendar.getInstance();

                    FileMetadata metaData = null;
                    metaData = (FileMetadata) monthlyResult.getMatches().get(0).getMetadata();
                    monthlyDate.setTimeInMillis(metaData.getServerModified().getTime());

                    Calendar now = Calendar.getInstance();
                    long millis = now.getTimeInMillis();

                    // Same day count as for the weekly file, but the threshold is 30, so 31 full
                    // days are needed.
                    Long diff = (millis - monthlyDate.getTimeInMillis()) / DateUtils.DAY_IN_MILLIS;

                    if (diff > 30) {
                        savePath = mPath + KEY_MONTHLY_FILE_NAME;
                    }
                }
            }

            // A null path means neither backup is due, and the task returns false, the same value
            // a failed upload gives.
            if (savePath != null) {
                // Save to Dropbox
                FileMetadata metaD;
                // try-with-resources closes the stream even if the upload throws.
                try (FileInputStream inStream = new FileInputStream(mFile)) {
                    metaD = dbxClientV2.files().uploadBuilder(savePath).withMode(WriteMode.OVERWRITE).uploadAndFinish(inStream);
                }

                if (metaD != null) {

                    return true;
                } else {
                    return false;
                }

            } else {
                return false;
            }
        } catch (DbxException | IOException e) {
            // Errors are only logged, and control falls through to return false.
            e.printStackTrace();
        }

        return false;
    }

    @Override
    protected void onProgressUpdate(Long... values) {

    }

    @Override
    protected void onPostExecute(Boolean result) {
        // Drops the context reference once the task is done.
        mContext = null;
    }
}
