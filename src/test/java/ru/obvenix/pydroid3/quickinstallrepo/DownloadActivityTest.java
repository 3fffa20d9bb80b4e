/*
 * Robolectric tests for DownloadActivity's three outcomes. A missing or out-of-range version code
 * shows an alert whose button opens settings or the store. A valid expansion file is copied to the
 * other OBB volume. An invalid one is deleted and a download is started, which the stub refuses.
 * Each test gets fresh volumes from StartApp.mount, and report stands in for the download service
 * to push state or progress.
 */
package ru.obvenix.pydroid3.quickinstallrepo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.impl.DownloaderService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class DownloadActivityTest {
    /**
     * Compared with the started intent's action and data joined by a space, so appending a package
     * id gives the expected store link.
     */
    private static final String STORE = "android.intent.action.VIEW https://play.google.com/store/apps/details?id=";
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void mountTwoVolumes() {
        StartApp.mount();
    }

    /** Plays the download service: its broadcast reaches the registered clients on the main thread. */
    private void report(String extra, Serializable value) {
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(DownloaderService.ACTION_STATUS).putExtra(extra, value));
        // LocalBroadcastManager hands delivery to the main looper, so without idling no receiver
        // would have run before the next assertion.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Each code gets a new activity; the alert must show the given message, and its positive
     * button must start exactly the intent in started and finish the activity.
     */
    private void assertButtonStarts(String started, int message, Integer... codes) {
        for (Integer code : codes) {
            DownloadActivity activity = StartApp.build(code).setup().get();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(app.getString(message), StartApp.message(dialog));
            dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(started, intent.getAction() + " " + intent.getDataString());
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void codeBelow1000AsksToReinstallTheMainApp() {
        // 999 is the highest code that lands here; 0 checks the low end.
        assertButtonStarts("android.settings.APPLICATION_DETAILS_SETTINGS package:" + DownloadActivity.PYDROID_3_PACKAGE_ID,
                R.string.need_reinstall_pydroid_message, 999, 0);
    }

    @Test
    public void codeFrom1000To1013AsksToUpdateTheMainApp() {
        // Both ends of the range; 1014, just above it, is the code the file tests use.
        assertButtonStarts(STORE + DownloadActivity.PYDROID_3_PACKAGE_ID, R.string.need_update_message_pydroid, 1000, 1013);
    }

    @Test
    public void codeAbove1014OrNoneAsksToUpdateThisApp() {
        // 1015 is just past 1014, and null sends no extra at all; both lead to this app's store
        // page.
        assertButtonStarts(STORE + BuildConfig.APPLICATION_ID, R.string.need_update_message, 1015, null);
    }

    @Test
    public void validObbIsCopiedIntoEachObbDirThatLacksIt() throws Exception {
        ActivityController<DownloadActivity> controller = StartApp.build(1014);
        File obb = new File(new PipOBBHelper(controller.get()).filePath());
        // An empty ZipOutputStream still writes a well-formed empty archive, which passes as
        // valid; it is written before setup because the activity checks for the file when created.
        new ZipOutputStream(new FileOutputStream(obb)).close();
        DownloadActivity activity = controller.setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.obb_moving), StartApp.message(dialog));
        // The copy runs off the main thread and posts back, so the looper is pumped until the
        // activity finishes.
        StartApp.settle(activity);
        assertFalse(dialog.isShowing());
        // The source's dir, which has the file, is skipped, or the copy would fail
        assertTrue(activity.isFinishing());
        assertArrayEquals(Files.readAllBytes(obb.toPath()), Files.readAllBytes(new File(app.getObbDirs()[1], obb.getName()).toPath()));
    }

    @Test
    public void invalidObbIsDeletedAndDownloadedWithProgress() throws Exception {
        ActivityController<DownloadActivity> controller = StartApp.build(1014);
        File obb = new File(new PipOBBHelper(controller.get()).filePath());
        Files.write(obb.toPath(), "no zip".getBytes());
        DownloadActivity activity = controller.setup().get();
        // Delivers the refusal broadcast the stub queued when the download was started.
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        String loading = app.getString(R.string.obb_loading_message);
        assertFalse(obb.exists());
        assertEquals(loading + "0%", StartApp.message(dialog));
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("obb_download_notification_channel"));
        // The licence is refused: the dialog closes
        assertFalse(dialog.isShowing());
        assertTrue(activity.isFinishing());
        // 25000 of 100000 gives 25 percent; the activity is finishing but not destroyed, and the
        // dismissed dialog's message still updates.
        report(DownloaderService.EXTRA_PROGRESS, new DownloadProgressInfo(100000, 25000));
        assertEquals(loading + "25%", StartApp.message(dialog));
    }

    @Test
    public void helperKeepsAnInvalidFileUnlessAskedGivesAValidOneAtOnceAndStopsReportsOnDestroy() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        PipOBBHelper helper = new PipOBBHelper(activity);
        File obb = new File(helper.filePath());
        Files.write(obb.toPath(), "no zip".getBytes());
        assertFalse(OBBHelper.fileExistAndValid(activity, helper.fileName(), false));
        assertTrue(obb.exists());
        new ZipOutputStream(new FileOutputStream(obb)).close();
        List<String> ready = new ArrayList<>();
        // A valid file gives true and hands its path to the callback before the call returns.
        assertTrue(helper.getOBBFile(ready::add, BuildConfig.OBB_VERSION_CODE, true));
        assertEquals(List.of(obb.getPath()), ready);

        obb.delete();
        // A missing file gives false and starts the download, whose results reach the callback
        // later.
        assertFalse(helper.getOBBFile(ready::add, BuildConfig.OBB_VERSION_CODE, true));
        // Idling here delivers the stub's queued refusal first, then this completion, in the order
        // they were sent.
        report(DownloaderService.EXTRA_STATE, IDownloaderClient.STATE_COMPLETED);
        helper.onDestroy();
        report(DownloaderService.EXTRA_STATE, IDownloaderClient.STATE_COMPLETED);
        // Refused, completed, then nothing
        assertEquals(Arrays.asList(obb.getPath(), null, obb.getPath()), ready);
    }
}
