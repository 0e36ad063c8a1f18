/*
 * Tests the settings screen, the navigation drawer and the logout dialog on Robolectric, each
 * starting from a MainActivity whose first sync against a StubServer has finished. setUp starts
 * the server, logs in, stores warehouse 1 and starts MainActivity through TestSupport.startMain,
 * which returns once the loading overlay is gone. Activities write to the app-wide StorageData, so
 * the tests read their effects straight from it. Clicks go through press, which lets the drawer
 * finish its slide before any assertion. tearDown stops the server so that the next test can bind
 * the same port again.
 */
package it.ikon.oir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.lifecycle.LiveData;

import com.google.android.material.switchmaterial.SwitchMaterial;

import it.ikon.oir.ui.LoginActivity;
import it.ikon.oir.ui.SettingsActivity;
import it.ikon.oir.ui.WarehouseActivity;
import it.ikon.oir.ui.main.MainActivity;
import it.ikon.oir.utils.StorageData;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/** Settings, the drawer and logout, from a synced MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class SettingsAndDrawerTest {

    private StubServer server;
    private StorageData storage;
    private MainActivity main;
    private DrawerLayout drawer;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        storage = OirApplication.getStorageData();
        AccountAndSyncTest.login();
        // Set before MainActivity starts: the settings test expects this name on screen, and the
        // logout test expects id 1 to survive a cancelled logout and become -1 after a confirmed
        // one.
        storage.setLastWarehouse(1);
        storage.setLastWarehouseName("Milano Centrale");
        main = TestSupport.startMain().get();
        // Kept for settle, which must scroll it, and for the open or closed checks.
        drawer = main.findViewById(R.id.drawer_layout);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void press(int id) {
        main.findViewById(id).performClick();
        settle();
    }

    /** Lets the drawer's slide run to its end, as the frames that draw it on a device would. */
    private void settle() {
        // Two rounds, each moving the main looper's clock on by one second and calling
        // computeScroll so that the drawer's settling advances; without this, isDrawerOpen could
        // still report the state from before the slide.
        for (int frame = 0; frame < 2; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            drawer.computeScroll();
        }
    }

    @Test
    public void settingsShowSavedStateAndForceSync() throws Exception {
        press(R.id.topbar_button);
        press(R.id.settings);
        // The Intent is kept because receiveResult further down needs it to match the result to
        // this request.
        Intent intent = shadowOf(main).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // The expected text is built from the stored sync time with the same pattern the screen
        // uses, so the assertion does not depend on when the sync ran.
        String time = android.text.format.DateFormat.format("dd.MM.yyyy - HH:mm:ss", storage.getLastSyncTime(0)).toString();
        assertEquals("Last sync: " + time, ((TextView) settings.findViewById(R.id.last_sync)).getText().toString());
        assertEquals("Last warehouse: Milano Centrale", ((TextView) settings.findViewById(R.id.last_warehouse)).getText().toString());

        ((SwitchMaterial) settings.findViewById(R.id.flash_switch)).toggle();
        // The toggle writes straight to storage, and this holds only because the flash setting
        // starts off in this setup.
        assertTrue(storage.isFlashOn());
        settings.findViewById(R.id.warehouse_button).performClick();
        assertEquals(WarehouseActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        // Settings does not sync by itself: it finishes with SYNC_REQUESTED_RESULT, and the test
        // hands that result to MainActivity by hand.
        settings.findViewById(R.id.sync_button).performClick();
        assertEquals(SettingsActivity.SYNC_REQUESTED_RESULT, shadowOf(settings).getResultCode());
        assertTrue(settings.isFinishing());
        // Remembered so that a changed id afterwards proves a new sync really ran.
        String syncId = storage.getLastSyncId();
        shadowOf(main).receiveResult(intent, SettingsActivity.SYNC_REQUESTED_RESULT, null);
        // The overlay must show at once, before the looper has run the background sync.
        assertEquals(View.VISIBLE, main.findViewById(R.id.loading).getVisibility());
        TestSupport.waitFor(() -> main.findViewById(R.id.loading).getVisibility() == View.GONE);
        assertNotEquals(syncId, storage.getLastSyncId());
    }

    @Test
    public void drawerOpensClosesAndBackClosesItFirst() {
        assertEquals("Version 1.0.0", ((TextView) main.findViewById(R.id.version_number)).getText().toString());
        press(R.id.topbar_button);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        press(R.id.close_drawer_button);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));

        // With the drawer open, the first back press must only close it and leave the activity
        // running; only the second one finishes it.
        press(R.id.topbar_button);
        main.onBackPressed();
        settle();
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    /**
     * Opens the drawer, taps logout, checks the confirmation text, then presses the given dialog
     * button and idles the looper so that the click handler runs.
     */
    private void answerLogout(int button) {
        press(R.id.topbar_button);
        press(R.id.logout);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Log out and delete the stored data?", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void logoutAsksThenClearsEverything() throws Exception {
        // Cancelling must leave everything in place: the activity keeps running and the stored
        // warehouse stays 1.
        answerLogout(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(main.isFinishing());
        assertEquals(1, storage.getLastWarehouse());

        answerLogout(DialogInterface.BUTTON_POSITIVE);
        assertNull(storage.getToken());
        assertEquals(-1, storage.getLastWarehouse());
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
        // The count LiveData is observed forever so that it produces a value at all; it is then
        // polled until it reads 0, because the rows are deleted in the background.
        LiveData<Integer> count = OirApplication.getDatabaseManager().getCount();
        count.observeForever(value -> { });
        TestSupport.waitFor(() -> Integer.valueOf(0).equals(count.getValue()));
    }
}
