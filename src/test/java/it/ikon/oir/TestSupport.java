package it.ikon.oir;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.lifecycle.LiveData;

import it.ikon.oir.ui.main.MainActivity;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.Supplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;

/** Runs the main looper while background work (timers, HTTP, database) finishes. */
public final class TestSupport {

    private TestSupport() {
    }

    /** Starts the server replacement where the app's setting points, with the given data. */
    public static StubServer startServer(Path data) throws IOException {
        StubServer server = new StubServer(StubServer.settingPort(), data);
        server.start();
        return server;
    }

    public static StubServer startServer() throws IOException {
        return startServer(Paths.get("stubs/stubserver/data.json"));
    }

    /** Starts MainActivity and waits until its first sync hides the loading overlay. */
    public static ActivityController<MainActivity> startMain() throws InterruptedException {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> controller.get().findViewById(R.id.loading).getVisibility() == View.GONE);
        return controller;
    }

    /** The value that a LiveData of the app holds once it has one. */
    public static <T> T valueOf(LiveData<T> liveData) throws InterruptedException {
        liveData.observeForever(value -> { });
        return waitFor(liveData::getValue);
    }

    /** Returns the first non-null, non-false value that the supplier gives within ten seconds. */
    public static <T> T waitFor(Supplier<T> condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = condition.get();
            if (value != null && !Boolean.FALSE.equals(value))
                return value;
            Thread.sleep(20);
        }
        throw new AssertionError("condition not met in time");
    }
}
