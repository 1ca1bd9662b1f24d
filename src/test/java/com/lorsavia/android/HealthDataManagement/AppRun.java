/*
 * Starts the app through the launcher activity the manifest declares, after serving the sample
 * data and binding the app's service, then lets about six seconds of wall time pass on the main
 * looper. The screen reached is reported by walking the decor view tree, and the latest dialog's
 * tree if it is showing. The same views are then drawn into one bitmap and saved as a PNG. The
 * server and the service are set up before the activity is built, so both exist when its lifecycle
 * runs; the base class's @After stops the server.
 */
package com.lorsavia.android.HealthDataManagement;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorsavia.android.HealthDataManagement.widgets.WSImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app as its users do (README: mvn -B test -Dtest=AppRun): the content server stand-in
 * with the sample data, the launcher activity the manifest declares, the host's part only (the
 * app's service bound, the main looper driven, its clock moving with the time that passes). Prints
 * the screen reached, its visible texts and shown images and open dialog, and writes
 * target/app-start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRun extends AppTestSupport {

    @Test
    public void run() throws Exception {
        startServer(sampleData());
        bindService();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The launch intent names the launcher only by class name, so the class is loaded and
        // narrowed to Activity for Robolectric to build it with that same intent.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start, resume and making it visible, so its
        // views are laid out before anything is read.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Delayed posts such as timers only fire once the looper clock moves, so roughly 6 s of
        // real time is fed to it.
        live(6000);

        StringBuilder out = new StringBuilder("Screen: " + activity.getClass().getSimpleName() + "\n");
        texts(activity.getWindow().getDecorView(), out);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // getLatestDialog may return null or a dismissed dialog, and only a showing one is
        // reported and drawn.
        View dialogView = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null;
        if (dialogView != null) {
            out.append("Open dialog:\n");
            texts(dialogView, out);
        }
        System.out.println(out);

        View screen = activity.getWindow().getDecorView();
        // createBitmap rejects a zero size, so a decor view that was never laid out (0x0) still
        // yields a 1x1 bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        if (dialogView != null) {
            // Centres the dialog over the screen. For example, a 480x800 screen with a 400x200
            // dialog translates by (40, 300).
            canvas.translate((bitmap.getWidth() - dialogView.getWidth()) / 2f, (bitmap.getHeight() - dialogView.getHeight()) / 2f);
            dialogView.draw(canvas);
        }
        File png = new File("target/app-start.png");
        // Creates the target directory when it does not exist yet, so the stream can open.
        png.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Wrote " + png.getAbsolutePath());
    }

    /** Waits as a device does: the main looper's clock moves on with the time that passes. */
    private static void live(long millis) throws InterruptedException {
        long start = System.currentTimeMillis();
        long last = start;
        while (last - start < millis) {
            Thread.sleep(20);
            long now = System.currentTimeMillis();
            // Advances the clock by the measured gap rather than a fixed 20 ms, so sleep overshoot
            // is included and the looper's time tracks wall time. The loop stops once the total
            // reaches millis, after about 300 steps for 6000.
            ShadowLooper.idleMainLooper(now - last, TimeUnit.MILLISECONDS);
            last = now;
        }
    }

    /**
     * Walks the tree depth-first, appending one indented line for each shown image and each
     * non-empty text. A view that is not VISIBLE is skipped together with its whole subtree.
     */
    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A WSImageView counts as showing its image when its displayed child is index 1, and its
        // URL is then listed.
        if (view instanceof WSImageView && ((WSImageView) view).getDisplayedChild() == 1) {
            out.append("  image ").append(((WSImageView) view).getImageUrl()).append('\n');
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
