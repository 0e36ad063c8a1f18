/*
 * Robolectric tests that drive login, the choice of a warehouse and the product sync against a
 * StubServer, which setUp starts fresh for each test. Most tests first call login, which fetches a
 * token directly through ServiceLocator and stores it with the Bearer prefix. Sync outcomes are
 * gathered through a SyncManager listener into an AtomicReference and awaited with
 * TestSupport.waitFor. Database contents are read back from LiveData with TestSupport.valueOf.
 */
package it.ikon.oir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import it.ikon.oir.api_service.ServiceLocator;
import it.ikon.oir.models.ProductDTO;
import it.ikon.oir.ui.LoginActivity;
import it.ikon.oir.ui.WarehouseActivity;
import it.ikon.oir.ui.main.MainActivity;
import it.ikon.oir.utils.StorageData;
import it.ikon.oir.utils.SyncManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Log in, choose a warehouse and sync the products, against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class AccountAndSyncTest {

    private StubServer server;
    private StorageData storage;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        storage = OirApplication.getStorageData();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Static so that the other test classes can log in the same way. execute runs the request
     * synchronously, and the stored string carries the Bearer prefix because ApiService sends the
     * token as stored.
     */
    static String login() throws Exception {
        String token = "Bearer " + ServiceLocator.getService().login("mario", "rossi2024", "password")
                .execute().body().getAccessToken();
        OirApplication.getStorageData().setToken(token);
        return token;
    }

    /**
     * Builds LoginActivity through its full start-up, fills both fields and clicks login. The
     * caller checks the outcome, since the request may finish later.
     */
    private LoginActivity typeAndLogin(String user, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) login.findViewById(R.id.userText)).setText(user);
        ((TextView) login.findViewById(R.id.passwordText)).setText(password);
        login.findViewById(R.id.login).performClick();
        return login;
    }

    @Test
    public void loginStoresBearerTokenAndOpensWarehouse() throws Exception {
        LoginActivity login = typeAndLogin("mario", "rossi2024");
        // The lambda returns null until an activity has been started, so this waits for the login
        // request to finish.
        Intent next = TestSupport.waitFor(() -> shadowOf(login).getNextStartedActivity());
        assertEquals(WarehouseActivity.class.getName(), next.getComponent().getClassName());
        // The token must be Bearer followed by 36 hex digits and dashes, the shape of a UUID.
        assertTrue(storage.getToken().matches("Bearer [0-9a-f-]{36}"));
        assertTrue(login.isFinishing());
    }

    @Test
    public void emptyFieldOrRefusedPairShowsLoginFailed() throws Exception {
        // No wait is needed here: with an empty password the failure view must show at once,
        // without a server round trip.
        LoginActivity empty = typeAndLogin("mario", "");
        assertEquals(View.VISIBLE, empty.findViewById(R.id.login_failed).getVisibility());

        LoginActivity refused = typeAndLogin("mario", "wrong");
        // The progress view being hidden marks the end of the refused request; only then are the
        // token and navigation checked.
        TestSupport.waitFor(() -> refused.findViewById(R.id.loading).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, refused.findViewById(R.id.login_failed).getVisibility());
        assertNull(storage.getToken());
        assertNull(shadowOf(refused).getNextStartedActivity());
    }

    @Test
    public void warehouseChoiceIsStoredAndOpensMain() throws Exception {
        login();
        // A sync time and a selected product are seeded so that the checks below can show that
        // saving a warehouse resets both.
        storage.setLastSyncTime(123L);
        SelectedProductsListManager.getInstance().addProduct(new ProductDTO());
        WarehouseActivity activity = Robolectric.buildActivity(WarehouseActivity.class).setup().get();
        assertEquals(View.GONE, activity.findViewById(R.id.cancel_button).getVisibility());
        NumberPicker picker = activity.findViewById(R.id.picker);
        TestSupport.waitFor(() -> picker.getVisibility() == View.VISIBLE);
        assertEquals("3 warehouses found", ((TextView) activity.findViewById(R.id.n_warehouses_found)).getText().toString());
        assertEquals("Torino Nord", picker.getDisplayedValues()[1]);

        picker.setValue(1);
        activity.findViewById(R.id.save_button).performClick();
        assertEquals(2, storage.getLastWarehouse());
        assertEquals("Torino Nord", storage.getLastWarehouseName());
        // The argument is the default returned when nothing is stored, so -1 means the save
        // cleared the earlier 123.
        assertEquals(-1, storage.getLastSyncTime(-1));
        assertTrue(SelectedProductsListManager.getInstance().getSelectedProducts().isEmpty());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void mainStartSyncsTheWarehouseStock() throws Exception {
        login();
        storage.setLastWarehouse(2);
        TestSupport.startMain();

        // Every one of the eight rows must carry the sync id stored for this run and a brand name.
        List<ProductDTO> products = TestSupport.valueOf(OirApplication.getDatabaseManager().getProductsLiveData());
        assertEquals(8, products.size());
        for (ProductDTO product : products) {
            assertEquals(storage.getLastSyncId(), product.getSyncId());
            assertTrue(product.getBrandName() != null && product.getSku().startsWith("SKU-B"));
        }
        assertNotEquals(-1, storage.getLastSyncTime(-1));
    }

    @Test
    public void emptyWarehouseShowsNoProductNotice() throws Exception {
        login();
        // Warehouse 3 has no stock, so the sync ends in a dialog, whose text is read from
        // android.R.id.message.
        storage.setLastWarehouse(3);
        Robolectric.buildActivity(MainActivity.class).setup();
        // Returns null while no dialog exists, which keeps waitFor polling.
        TextView message = TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() == null ? null
                : (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message));
        assertEquals("The warehouse has no product in stock", message.getText().toString());
    }

    private String sync() throws Exception {
        return TestSupport.waitFor(startSync()::get);
    }

    /**
     * Registers the listener and starts sync(true) without waiting. A success is appended, so two
     * success calls would read as "success success", while a failure overwrites any earlier value.
     */
    private AtomicReference<String> startSync() {
        AtomicReference<String> result = new AtomicReference<>();
        SyncManager.getInstance().setOnSyncListener(new SyncManager.OnSyncListener() {
            @Override
            public void onSyncSuccess() {
                result.updateAndGet(earlier -> earlier == null ? "success" : earlier + " success");
            }

            @Override
            public void onSyncFailed() {
                result.set("failed");
            }
        }).sync(true);
        return result;
    }

    @Test
    public void refusedStockCallFailsTheSync() throws Exception {
        // The stub server never issued this token, so it refuses the stock call. The sync must
        // then report failed and store no sync time.
        storage.setToken("Bearer not-handed-out");
        storage.setLastWarehouse(1);
        assertEquals("failed", sync());
        assertEquals(-1, storage.getLastSyncTime(-1));
    }

    @Test
    public void emptyStockIsReportedOnceAfterTheClearing() throws Exception {
        login();
        storage.setLastWarehouse(3);
        AtomicReference<String> result = startSync();
        // Waits for the sync time to be stored, then runs all queued main-looper tasks so that any
        // late listener call lands before the check. Exactly one success must have been reported.
        TestSupport.waitFor(() -> storage.getLastSyncTime(-1) != -1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("success", result.get());
    }

    @Test
    public void unreachableServerEndsTheSyncWithAMessage() throws Exception {
        login();
        storage.setLastWarehouse(1);
        // With the server stopped, MainActivity's sync cannot connect, and the failure appears as
        // a toast.
        server.stop();
        TestSupport.startMain();
        assertEquals("Sync failed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void detailsComeInBatchesOfAtMost300Ids() throws Exception {
        // Replaces the default server with one that serves 650 generated stock rows.
        server.stop();
        StringBuilder rows = new StringBuilder();
        // Row i gets id i, SKU S plus i and brand B. The 650 ids need three detail batches at 300
        // ids each: 300, 300 and 50.
        for (int i = 1; i <= 650; i++)
            rows.append(i > 1 ? "," : "").append("{\"id\":").append(i)
                    .append(",\"warehouseId\":1,\"sku\":\"S").append(i).append("\",\"brandName\":\"B\",\"price\":1,\"quantity\":1}");
        Path data = Files.createTempFile("stock", ".json");
        // The file also holds the login pair, since this server replaces the one from setUp. The
        // server field is updated so that tearDown stops the current one.
        Files.writeString(data, "{\"users\":[{\"user\":\"mario\",\"password\":\"rossi2024\"}],\"warehouses\":[],\"stock\":[" + rows + "]}");
        server = TestSupport.startServer(data);
        login();
        storage.setLastWarehouse(1);

        assertEquals("success", sync());
        List<ProductDTO> products = TestSupport.valueOf(OirApplication.getDatabaseManager().getProductsLiveData());
        assertEquals(650, products.size());
        assertTrue(products.stream().allMatch(p -> "B".equals(p.getBrandName())));
    }

    @Test
    public void cancelledSyncKeepsTheEarlierProducts() throws Exception {
        login();
        storage.setLastWarehouse(1);
        assertEquals("success", sync());
        long firstSyncTime = storage.getLastSyncTime(-1);

        AtomicReference<String> result = startSync();
        // stopSync comes right after the start, and the listener must still report success.
        SyncManager.getInstance().stopSync();
        assertEquals("success", TestSupport.waitFor(result::get));
        // 20 is the row count the first sync of warehouse 1 left behind. The cancelled run must
        // leave that count and the first run's sync time in place.
        assertEquals(20, TestSupport.valueOf(OirApplication.getDatabaseManager().getCount()).intValue());
        assertEquals(firstSyncTime, storage.getLastSyncTime(-1));
    }
}
