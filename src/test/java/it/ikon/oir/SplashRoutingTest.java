/*
 * Tests SplashActivity's routing and its timer, without a server. routeFromSplash builds a new
 * splash, checks that idling the looper alone starts nothing, then waits up to ten seconds for the
 * started activity. Robolectric's getNextStartedActivity removes the intent it returns, so each
 * call sees only later starts.
 */
package it.ikon.oir;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import it.ikon.oir.ui.LoginActivity;
import it.ikon.oir.ui.SplashActivity;
import it.ikon.oir.ui.WarehouseActivity;
import it.ikon.oir.ui.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The splash waits out its timer, then routes by the stored token and warehouse. */
@RunWith(RobolectricTestRunner.class)
public class SplashRoutingTest {

    @Test
    public void routesByStoredTokenAndWarehouse() throws Exception {
        // No token stored gives login, a token without a warehouse gives warehouse selection, and
        // both give the main screen; each step adds to the storage state of the previous one.
        assertEquals(LoginActivity.class.getName(), routeFromSplash());

        OirApplication.getStorageData().setToken("Bearer abc");
        assertEquals(WarehouseActivity.class.getName(), routeFromSplash());

        OirApplication.getStorageData().setLastWarehouse(2);
        assertEquals(MainActivity.class.getName(), routeFromSplash());
    }

    @Test
    public void returningWithinTheTimerOpensTheNextScreenOnce() throws Exception {
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        controller.pause().resume();
        // A pause and resume while the timer runs must still open exactly one screen: after the
        // first start, half a second more of real time and an idle looper must leave no second
        // intent.
        TestSupport.waitFor(() -> shadowOf(controller.get()).getNextStartedActivity());
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, shadowOf(controller.get()).getNextStartedActivity());
    }

    private String routeFromSplash() throws InterruptedException {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The route comes only when the timer runs out, so an immediate idle must find nothing
        // started.
        assertEquals(null, shadowOf(splash).getNextStartedActivity());
        Intent next = TestSupport.waitFor(() -> shadowOf(splash).getNextStartedActivity());
        return next.getComponent().getClassName();
    }
}
