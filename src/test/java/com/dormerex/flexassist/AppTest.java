package com.dormerex.flexassist;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.dormerex.flexassist.common.data.room.AppDatabase;
import com.dormerex.stubs.controller.FlexController;
import com.dormerex.stubs.host.AndroidHost;
import com.dormerex.stubs.keystore.AndroidKeyStoreProvider;
import com.dormerex.stubs.server.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Runs the app as the start does: the keystore, the server stand-in, the launcher activity, the controller on demand. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {
    protected Application app;
    protected StubServer server;
    protected FlexController controller;
    protected ActivityController<? extends Activity> launched;

    @Before
    public void startHost() {
        AndroidKeyStoreProvider.install();
        server = StubServer.start();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopHost() {
        if (controller != null) {
            controller.detach();
            // the app handles the unplugging while its service still runs
            shadowOf(Looper.getMainLooper()).idle();
        }
        AndroidHost.shutdown();
        AppDatabase.destroyInstance();
        server.stop();
    }

    /** Launches the app's launcher activity. */
    protected MainActivity launch() throws Exception {
        launched = AndroidHost.launch(null);
        runFor(600);
        return (MainActivity) launched.get();
    }

    /** Plugs the controller in, as the system does when the user allows the app to use it, and waits for the System page. */
    protected void connect() throws Exception {
        controller = FlexController.attach(app);
        launched.newIntent(controller.getAttachedIntent());
        MainActivity main = (MainActivity) launched.get();
        waitFor(() -> main.getSupportActionBar().getTitle().toString().contains(controller.getSerial()), 20000);
    }

    /** Lets the app's loopers run for the given time. */
    protected static void runFor(long ms) {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; )
            step();
    }

    /** Lets the app's loopers run until the condition holds, failing after the timeout. */
    protected static void waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            step();
        }
    }

    private static void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Saves what the window shows as target/screens/<name>.png. */
    protected static void saveScreen(View window, String name) throws IOException {
        View root = window.getRootView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
