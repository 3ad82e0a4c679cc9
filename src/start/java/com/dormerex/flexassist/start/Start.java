/*
 * Runs the app once as a program under Robolectric and saves what its screen shows. The key store
 * provider and the server are set up first, then the launcher activity is started and its loopers
 * run for a quarter of the run time. A "connect" screenshot is saved, then the controller is
 * attached through a new intent and the app runs for the full time. Finally a "main" screenshot is
 * saved, the support log is printed and the host is shut down. Both pauses go through run, and
 * both screenshots through save, which draws the window into a fixed-size bitmap.
 */
package com.dormerex.flexassist.start;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.dormerex.flexassist.common.helpers.SupportLog;
import com.dormerex.stubs.controller.FlexController;
import com.dormerex.stubs.host.AndroidHost;
import com.dormerex.stubs.keystore.AndroidKeyStoreProvider;
import com.dormerex.stubs.server.StubServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: plays the Android host's part under Robolectric. It runs the stand-in server on this machine, launches
 * the manifest's launcher activity as the launcher does (with the services it starts), attaches the controller stand-in as a USB device, lets the
 * app's loopers run for a few seconds, saves a PNG of the screen under target/screens/ and prints the support log.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    /**
     * Total run time in milliseconds, taken from the start.seconds system property with 8 seconds
     * as the default: 8 * 1000 = 8000 ms, so the pause before the attach is 8000 / 4 = 2000 ms.
     */
    private static final long RUN_MS = Long.getLong("start.seconds", 8) * 1000;

    /**
     * Runs the test method below as a plain program: each failure's stack trace goes to standard
     * error, and the exit status is 0 only when the run had no failures.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        // The key store provider and the server are set up before the launch, so both are in place
        // from the app's first step.
        AndroidKeyStoreProvider.install();
        StubServer.start();
        Context context = RuntimeEnvironment.getApplication();
        ActivityController<? extends Activity> launched = AndroidHost.launch(null);
        Activity activity = launched.get();
        run(RUN_MS / 4);
        save(activity, "connect");
        // The attach intent is handed to the already running activity through its new-intent path
        // rather than starting a second activity.
        launched.newIntent(FlexController.attach(context).getAttachedIntent());
        run(RUN_MS);
        save(activity, "main");
        StringBuilder log = new StringBuilder();
        // getLines appends the log's lines into the builder, which is then printed in one piece.
        SupportLog.getLines(log);
        System.out.println("Support log:" + log);
        AndroidHost.shutdown();
    }

    private static void run(long ms) throws InterruptedException {
        // Loops on wall-clock time: each pass moves the main looper's clock 50 ms ahead and runs
        // the tasks due by then, then sleeps 50 ms of real time so background threads can make
        // progress meanwhile.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    private static void save(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView().getRootView();
        // The tree is measured and laid out at exactly 1080 x 1920 so that it is sized to the
        // bitmap it is drawn into.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        // The directory is relative to the working directory, and mkdirs does nothing when it
        // already exists.
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            // PNG is lossless, so the quality argument of 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + new File(dir, name + ".png").getPath());
    }
}
