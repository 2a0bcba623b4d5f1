package andrew.arproductions.healthlog;

import android.Manifest.permission;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Resources;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Class to manage permissions management
 */
class PermissionHelper {
    /**
     * This equals Activity.RESULT_CANCELED, so callers see the cancel as a cancelled result.
     */
    private static final int PERMISSIONS_DENIED = 0;

    //Initialize Firebase object
    private static FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Displays permission information dialog and requests write access once user accepts
     *  @param activity      Parent activity
     * @param requestCode Int to differentiate between different WRITE_EXTERNAL_STORAGE requests
     */
    static void showPermissionsDialog(final Activity activity, final int requestCode) {
        // This must run before any sendAnalytics call, because sendAnalytics reads this static
        // field.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity.getApplicationContext());

        //Check if permissions have ever been requested
        boolean permissionsRequested = SettingsHelper.hasPermissionBeenRequested(activity.getApplicationContext());

        //Initialize dialog
        Resources resources = activity.getResources();
        String dialogTitle = resources.getString(R.string.permissions);
        //Dropbox request codes use the Dropbox title
        if (requestCode == 3 || requestCode == 8) {
            // Only the permanently-denied dialog uses this title; the other dialog always shows
            // the permissions title.
            dialogTitle = resources.getString(R.string.dropbox);
        }


        //Check if permission is always denied (this is the case once just after the user has
        //denied permissions
        if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permission.WRITE_EXTERNAL_STORAGE) && permissionsRequested) {
            // Reached when the system gives no rationale although a request was made before. That
            // is the state left after the user refuses further prompts.
            Utility.log("PERMZ", "permission always denied");

            //Update Analytics information
            sendAnalytics(activity.getApplicationContext(), "permission permanently denied message");

            //Show dialog notifying user that permission was denied
            AlertDialog.Builder alert = new AlertDialog.Builder(activity);
            alert.setTitle(dialogTitle);
            alert.setMessage(resources.getString(R.string.permissions_denied_dialog_message));
            alert.setPositiveButton(resources.getString(R.string.okay), new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                    // The request is still made; its result reaches the activity's
                    // onRequestPermissionsResult with the same requestCode.
                    requestPermission(activity, requestCode);
                }
            });
            alert.create().show();
        }
        //permission has not been requested or was denied
        else {
            //Set permissionsRequested to true
            SettingsHelper.setPermissionRequested(activity.getApplicationContext(), true);

            //Initialize dialog
            AlertDialog.Builder alert = new AlertDialog.Builder(activity);
            // The requested flag is already stored at this point, even if the user cancels, so
            // later calls can reach the permanently-denied branch.
            alert.setTitle(resources.getString(R.string.permissions));
            alert.setMessage(resources.getString(R.string.permissions_dialog_message));

            //Launch dialog requesting permissions
            alert.setPositiveButton(resources.getString(R.string.continue_msg), new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                    sendAnalytics(activity.getApplicationContext(), "permission granted");
                    requestPermission(activity, requestCode);
                }
            });
            alert.setNegativeButton(resources.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                    sendAnalytics(activity.getApplicationContext(), "permission denied");
                    // No request is made on cancel; the caller only gets this result code.
                    activity.setResult(PERMISSIONS_DENIED);
                    dialog.dismiss();
                }
            });
            alert.create().show();
        }
    }

    /**
     * Helper function used to request permission.
     *  @param activity      The activity requesting the permission
     * @param requestCode The code representing the request used in requestPermissions
     */
    private static void requestPermission(Activity activity, int requestCode) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission.WRITE_EXTERNAL_STORAGE)) {
            // The requestCode comes back unchanged in the permission result, letting callers tell
            // their requests apart.
            ActivityCompat.requestPermissions(activity, new String[]{permission.WRITE_EXTERNAL_STORAGE}, requestCode);
        } else {
            ActivityCompat.requestPermissions(activity, new String[]{permission.WRITE_EXTERNAL_STORAGE}, requestCode);
        }
    }

    /**
     * Checks if permission is granted
     *
     * @param context The context
     * @return Boolean
     */
    static boolean isPermissionGranted(Context context) {
        // Only write access to external storage is checked.
        return ActivityCompat.checkSelfPermission(context, permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Send analytic information to AnalyticsHelper.logAnalytic()
     *  @param context The context associated with the activity sending the analytic
     * @param message Message associated with the analytic
     */
    private static void sendAnalytics(Context context, String message) {
        // This uses the instance stored by the last showPermissionsDialog call.
        AnalyticsHelper.logAnalytic(context, mFirebaseAnalytics, "permissions", message);
    }
}
