/*
 * Runs DownloadActivity under Robolectric, driven by the code and obb system properties. It prints
 * the dialog the activity ends on, what pressing an alert's button starts, and each OBB dir's
 * files; DownloadActivityTest reuses its mount, build, settle and message helpers. Order matters:
 * volumes are mounted before the activity is built, and the file is copied in after build but
 * before setup, since the activity looks for it when created.
 */
package ru.obvenix.pydroid3.quickinstallrepo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.UUID;

/** Not a test: README's start command, which starts DownloadActivity and prints what it shows. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /** New volumes each time: Robolectric keeps the files of old ones. */
    static void mount() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Two dirs give the activity two OBB volumes, so a copy from one to the other can be
        // checked.
        ShadowEnvironment.addExternalDir("internal-" + UUID.randomUUID());
        ShadowEnvironment.addExternalDir("card-" + UUID.randomUUID());
    }

    /** Attached, not yet created; a null code gives no extra. */
    static ActivityController<DownloadActivity> build(Integer code) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DownloadActivity.class);
        if (code != null) {
            // DownloadActivity reads its version code from this extra.
            intent.putExtra("obb_version_code", code);
        }
        return Robolectric.buildActivity(DownloadActivity.class, intent);
    }

    /** Runs what the copy thread posts, until the activity finishes or three seconds have passed. */
    static void settle(DownloadActivity activity) throws InterruptedException {
        // 60 rounds of 50 ms make the three seconds; the looper is idled before each sleep so what
        // the copy thread posted runs, and the loop stops as soon as the activity is finishing.
        for (int i = 0; i < 60 && !activity.isFinishing(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
    }

    /** The progress dialog's message stands beside the spinner, not in the alert's view. */
    static String message(Dialog dialog) {
        if (dialog instanceof ProgressDialog) {
            return shadowOf((ProgressDialog) dialog).getMessage().toString();
        }
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void start() throws Exception {
        mount();
        // Set with -Dcode; a value that is not a number makes Integer.valueOf throw.
        String code = System.getProperty("code");
        ActivityController<DownloadActivity> controller = build(code == null ? null : Integer.valueOf(code));
        DownloadActivity activity = controller.get();
        if (System.getProperty("obb") != null) {
            // Copied to the path the helper gives; the fresh volumes from mount mean the target
            // does not exist yet, which Files.copy without options requires.
            Files.copy(Paths.get(System.getProperty("obb")), Paths.get(new PipOBBHelper(activity).filePath()));
        }
        controller.setup();
        settle(activity);
        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println("dialog " + (dialog.isShowing() ? "showing" : "dismissed") + ", message: " + message(dialog));
        if (dialog instanceof AlertDialog) {
            System.out.println("title: " + ((TextView) dialog.findViewById(R.id.alertTitle)).getText());
            ((AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            Intent started = shadowOf(activity).getNextStartedActivity();
            System.out.println("pressed the button: started " + started.getAction() + " " + started.getData());
        }
        System.out.println("activity finished: " + activity.isFinishing());
        // Lists every OBB volume, showing whether the file was copied or deleted.
        for (File dir : activity.getObbDirs()) {
            System.out.println(dir + ": " + Arrays.toString(dir.list()));
        }
    }
}
