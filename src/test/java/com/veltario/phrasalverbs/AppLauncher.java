/*
 * The data files kept from the last run are copied in first, then AsyncTasks are moved onto one
 * real thread. After that the launch chain is followed, the taps named in app.tap are made, and
 * the screen reached is printed and drawn. Last, the activity is paused and stopped, and the files
 * are copied back. settle is called after every step that can post work, so each screen is read
 * only after its main-thread and background tasks have run.
 */
package com.veltario.phrasalverbs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The start command (README, "Start the app"), not a test of a job: runs the app under
 * Robolectric as Android starts it. Robolectric creates the manifest's application class; then the
 * launcher activity the manifest declares is started, and every activity it starts in turn, until
 * a screen starts no other. That screen's visible texts are printed and its picture is saved.
 * app.tap names texts to tap on the screens reached, comma-separated (e.g. -Dapp.tap=SKIP). The
 * app's files are kept between runs in app.data (default target/app-data), as a device keeps them,
 * so the intro shows until it has been gone through, and then the main screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppLauncher {

    /**
     * With one thread, queued AsyncTasks run in order, and an empty task submitted after them
     * finishes only when they have.
     */
    private final ExecutorService background = Executors.newSingleThreadExecutor();

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The parent of files/, which holds the files/ and databases/ folders that keep copies.
        File dataDir = app.getFilesDir().getParentFile();
        File kept = new File(System.getProperty("app.data", "target/app-data"));
        // On the first run the kept folder does not exist, so copy finds neither a folder nor a
        // file and copies nothing.
        keep(kept, dataDir);
        // AsyncTasks run one after another on a real background thread, which settle() waits for.
        ShadowPausedAsyncTask.overrideExecutor(background);

        ActivityController<? extends Activity> current =
                follow(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), null);
        String taps = System.getProperty("app.tap", "");
        // An empty property gives no taps, since "".split(",") would give one empty name.
        for (String tap : taps.isEmpty() ? new String[0] : taps.split(",")) {
            View target = withText(current.get().getWindow().getDecorView(), tap);
            if (target == null) {
                System.out.println("nothing to tap named " + tap);
                // The first unknown name ends the taps; the screen reached so far is still printed
                // and saved.
                break;
            }
            System.out.println("tap " + tap);
            target.performClick();
            settle();
            // follow returns current unchanged when the tap started no activity.
            current = follow(shadowOf(app).getNextStartedActivity(), current);
        }

        Activity shown = current.get();
        System.out.println("screen " + shown.getClass().getSimpleName() + ":");
        printTexts(shown.getWindow().getDecorView());
        // Only the latest dialog is looked at, and only while it is still showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog:");
            printTexts(dialog.getWindow().getDecorView());
        }
        File png = new File(System.getProperty("app.screen", "target/app-screen.png"));
        savePicture(shown.getWindow().getDecorView(), png);
        System.out.println("picture " + png.getAbsolutePath());

        // Pause and stop run first, and settle lets the work they post finish before the files are
        // copied back.
        current.pause().stop();
        settle();
        keep(dataDir, kept);
        background.shutdown();
    }

    /** Starts the intent's activity, and each activity it starts in turn; returns the last one. */
    private ActivityController<? extends Activity> follow(Intent intent, ActivityController<? extends Activity> current)
            throws Exception {
        while (intent != null) {
            // The intent must name a component, and the class it names must be an Activity.
            Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            System.out.println("start " + screen.getSimpleName());
            if (current != null) {
                // The old screen is paused, the new one is created, and then the old one is
                // stopped, in the order Android uses.
                current.pause();
            }
            ActivityController<? extends Activity> next = Robolectric.buildActivity(screen, intent).setup();
            if (current != null) {
                // A screen that finished itself is destroyed; a screen left behind the new one is
                // only stopped.
                if (current.get().isFinishing()) {
                    current.stop().destroy();
                } else {
                    current.stop();
                }
            }
            current = next;
            settle();
            // Null when nothing was started, which ends the chain.
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        return current;
    }

    /** Lets 5 s pass on the main thread, then waits until the background tasks queued so far are done. */
    private void settle() throws Exception {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // get() blocks until this empty task runs, which comes after every task queued before
            // it; idle then runs what those tasks posted back.
            background.submit(new Runnable() {
                @Override
                public void run() {
                }
            }).get();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static View withText(View view, String text) {
        // Matches the whole text of a shown view; the first match in depth-first order wins.
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void printTexts(View view) {
        // Skips hidden, fully transparent or off-screen views, together with all their children.
        if (!view.isShown() || view.getAlpha() == 0 || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** A list's layout animation starts at its first drawing and would stay there: it is ended. */
    private static void endAnimations(View view) {
        view.clearAnimation();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                endAnimations(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static void savePicture(View root, File png) throws IOException {
        // The first drawing starts the layout animations. After endAnimations the bitmap is
        // cleared to transparent and drawn again, so the picture shows the finished layout.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        endAnimations(root);
        bitmap.eraseColor(0);
        root.draw(new Canvas(bitmap));
        // Creates any missing parent folders of the output path.
        png.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The app's own files and databases; the libraries' preferences change on their own threads. */
    private static void keep(File from, File to) throws IOException {
        copy(new File(from, "files"), new File(to, "files"));
        copy(new File(from, "databases"), new File(to, "databases"));
    }

    private static void copy(File from, File to) throws IOException {
        if (from.isDirectory()) {
            to.mkdirs();
            for (File child : from.listFiles()) {
                copy(child, new File(to, child.getName()));
            }
        } else if (from.isFile()) {
            // Existing files are overwritten, and files found only in the target are left, so
            // neither side ever loses a file.
            Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
