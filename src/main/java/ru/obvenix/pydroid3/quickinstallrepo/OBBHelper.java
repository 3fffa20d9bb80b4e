/*
 * Finds, checks and, when needed, downloads an expansion zip file, then hands its path to a
 * listener. getOBBFile first checks the file named from getOBBVersion; if it opens as a zip, the
 * listener is called at once. Otherwise it may show a progress dialog, registers the broadcast
 * client and starts the downloader service. The inner client then updates the dialog and, once the
 * download ends, dismisses it and calls the listener. Subclasses supply the relaunch activity,
 * salt and version, and onDestroy must follow to unregister the client.
 */
package ru.obvenix.pydroid3.quickinstallrepo;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.impl.BroadcastDownloaderClient;
import com.google.android.vending.expansion.downloader.impl.DownloaderService;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipFile;

public abstract class OBBHelper {
    /**
     * Used both when creating the channel and when starting the service, so the service's
     * notifications go to the channel created here.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "obb_download_notification_channel";

    public interface OBBFileReadyListener {
        void onFileReady(String filePath);
    }

    /**
     * Set only when progress is requested; the client checks it for null before each use.
     */
    private MyProgressDialog dialog;
    private final Activity activity;
    private final DownloaderClient mClient;
    /**
     * Replaced on every getOBBFile call, so download callbacks reach the most recent listener.
     */
    private OBBFileReadyListener listener;

    public OBBHelper(Activity activity) {
        this.activity = activity;
        mClient = new DownloaderClient();
    }

    /**
     * True only when the file at the generated save path exists and opens as a zip; an existing
     * file that fails to open is deleted when deleteFileOnMismatch is set.
     */
    public static boolean fileExistAndValid(Context context, String file, boolean deleteFileOnMismatch) {
        File dest = new File(Helpers.generateSaveFileName(context, file));
        if (dest.exists()) {
            if (zipFileIsValid(dest)) {
                return true;
            } else {
                if (deleteFileOnMismatch) {
                    //noinspection ResultOfMethodCallIgnored
                    dest.delete();
                }
            }
        }
        return false;
    }

    /**
     * Validity here means only that ZipFile can open the file; no entry is read. Close errors are
     * ignored and do not change the result.
     */
    public static boolean zipFileIsValid(final File f) {
        ZipFile zipfile = null;
        try {
            zipfile = new ZipFile(f);
        } catch (IOException e) {
            return false;
        } finally {
            try {
                if (zipfile != null) {
                    zipfile.close();
                }
            } catch (IOException ignored) {
            }
        }
        return true;
    }

    /**
     * True means the listener was already called on this thread. False means it is called later,
     * when the download completes, pauses or fails.
     */
    public boolean getOBBFile(OBBFileReadyListener listener, int obbVersion, boolean showProgress) {
        // Stored before the check so that later download callbacks can reach it.
        this.listener = listener;
        if (OBBAvailable()) {
            listener.onFileReady(filePath());
            return true;
        } else {
            if (showProgress) {
                dialog = new MyProgressDialog(activity);
                // Starts at "0%", in the same format as the progress updates.
                dialog.setMessage(activity.getString(R.string.obb_loading_message) + "0%");
                dialog.show();
            }
            // Registered before the download starts so that the service's state broadcasts are
            // received.
            mClient.register(activity);
            download(obbVersion);
        }
        return false;
    }

    private void download(int obbVersion) {
        try {
            // A tap on the download notification reopens activityClass() with the version in an
            // extra; CLEAR_TOP reuses an existing instance.
            Intent launchIntent = new Intent(activity, activityClass());
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            launchIntent.putExtra("obb_version_code", obbVersion);
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    activity, 0, launchIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
            // Notification channels exist only from Android O onward.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                registerNotificationChannel();
            }
            DownloaderService.startDownloadServiceIfRequired(
                    activity,
                    NOTIFICATION_CHANNEL_ID,
                    pendingIntent,
                    getSalt(),
                    activity.getString(R.string.license_key_gp)
            );
        } catch (PackageManager.NameNotFoundException e) {
            // The exception is only printed; getOBBFile still returns false and the listener is
            // not called from here.
            e.printStackTrace();
        }
    }

    private void registerNotificationChannel() {
        NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "Terminal", NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("Notifications from OBB download service");
        NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(channel);
        }
    }

    protected abstract Class<? extends Activity> activityClass();

    protected abstract byte[] getSalt();

    protected abstract int getOBBVersion();

    public String fileName() {
        // The name comes from the library helper for a main expansion file, using the subclass's
        // version.
        return Helpers.getExpansionAPKFileName(activity, true, getOBBVersion());
    }

    public String filePath() {
        return Helpers.generateSaveFileName(activity, fileName());
    }

    public boolean OBBAvailable() {
        // Passing true means a corrupt file is deleted as a side effect of this check.
        return fileExistAndValid(activity, fileName(), true);
    }

    public void onDestroy() {
        // Pairs with the register call in getOBBFile.
        mClient.unregister(activity);
    }

    class DownloaderClient extends BroadcastDownloaderClient {
        @Override
        public void onDownloadStateChanged(int newState) {
            // Pauses and failures follow completion; they pass null
            if (newState >= IDownloaderClient.STATE_COMPLETED) {
                if (dialog != null) {
                    // The dialog is a view, so it is touched only on the UI thread.
                    activity.runOnUiThread(dialog::dismiss);
                }
                if (listener != null) {
                    // Only an exact STATE_COMPLETED yields the path; every later state passes
                    // null.
                    listener.onFileReady(newState == IDownloaderClient.STATE_COMPLETED ? filePath() : null);
                }
            }
        }

        @Override
        public void onDownloadProgress(DownloadProgressInfo progress) {
            if (dialog != null) {
                // Multiplying before dividing keeps integer precision: 1500 of 4000 bytes gives
                // 150000 / 4000 = 37.
                final int percentage = (int) (progress.mOverallProgress * 100 / progress.mOverallTotal);
                activity.runOnUiThread(() -> dialog.setMessage(activity.getString(R.string.obb_loading_message) + percentage + "%"));
            }
        }
    }
}
