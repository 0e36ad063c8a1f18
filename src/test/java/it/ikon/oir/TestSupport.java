package it.ikon.oir;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.Supplier;

/** Runs the main looper while background work (timers, HTTP, database) finishes. */
public final class TestSupport {

    private TestSupport() {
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
