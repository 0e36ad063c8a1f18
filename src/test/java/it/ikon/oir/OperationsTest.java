/*
 * Robolectric tests for queuing unload operations from MainActivity, their processing by
 * UnloadService, the result notifications and the history screens. setUp logs in against a fresh
 * StubServer and selects warehouse 1. It then empties the shared selection, resets ServiceHelper's
 * unloadService and isServiceBound fields by reflection, and makes Robolectric answer a bind to
 * UnloadService with the binder of a real service instance. The tests change statuses on the
 * UnloadOperation objects held by StorageData and read notifications from the shadow
 * NotificationManager.
 */
package it.ikon.oir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.squareup.picasso.PicassoProvider;

import it.ikon.oir.foreground_service.ServiceHelper;
import it.ikon.oir.foreground_service.UnloadService;
import it.ikon.oir.models.ProductDTO;
import it.ikon.oir.models.UnloadOperation;
import it.ikon.oir.models.UnloadOperation.OperationStatus;
import it.ikon.oir.ui.history.HistoryActivity;
import it.ikon.oir.ui.history.operationDetail.OperationDetailActivity;
import it.ikon.oir.ui.main.MainActivity;
import it.ikon.oir.utils.StorageData;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Queue an unload through the foreground service and see the history. */
@RunWith(RobolectricTestRunner.class)
public class OperationsTest {

    private final Application app = ApplicationProvider.getApplicationContext();
    private StubServer server;
    private StorageData storage;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        Robolectric.setupContentProvider(PicassoProvider.class);
        storage = OirApplication.getStorageData();
        AccountAndSyncTest.login();
        storage.setLastWarehouse(1);
        // The selection is a singleton list, so it is emptied before each test.
        SelectedProductsListManager.getInstance().clearSelectedProducts();
        // A new process holds no service yet; the host's part: bindService creates the real UnloadService.
        Field held = ServiceHelper.class.getDeclaredField("unloadService");
        held.setAccessible(true);
        held.set(ServiceHelper.getInstance(), null);
        Field bound = ServiceHelper.class.getDeclaredField("isServiceBound");
        bound.setAccessible(true);
        bound.setBoolean(ServiceHelper.getInstance(), false);
        // Robolectric then delivers this binder to any connection that binds with an intent for
        // UnloadService.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, UnloadService.class),
                new ComponentName(app, UnloadService.class), Robolectric.setupService(UnloadService.class).onBind(null));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Only id, SKU and price are set; ean, brand and syncId stay null.
     */
    private static ProductDTO product(long id, double price) {
        ProductDTO product = new ProductDTO();
        product.setId(id);
        product.setSku("SKU-" + id);
        product.setPrice(price);
        return product;
    }

    /**
     * Adds each product, clicks save and confirms with the dialog's positive button. It then runs
     * pending main-looper tasks so that the operation is stored before the caller checks it.
     */
    private static void queue(MainActivity main, ProductDTO... products) {
        for (ProductDTO product : products)
            main.addProductToList(product);
        main.findViewById(R.id.save_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The id of the operation that the result notification opens, with its parent stack. */
    private static int openedOperation(Notification notification) {
        // getSavedIntents returns the PendingIntent's intents in stack order. The last one is the
        // screen that opens, and the ones before it are its back stack.
        Intent[] stack = shadowOf(notification.contentIntent).getSavedIntents();
        Intent opens = stack[stack.length - 1];
        assertEquals(OperationDetailActivity.class.getName(), opens.getComponent().getClassName());
        return opens.getIntExtra(OperationDetailActivity.OPERATION_ID, -1);
    }

    /**
     * Keeps only notifications on the CHANNEL_STATUS_UPDATE channel and returns null until exactly
     * count of them exist.
     */
    private List<Notification> resultNotifications(int count) throws InterruptedException {
        return TestSupport.waitFor(() -> {
            List<Notification> results = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()
                    .stream().filter(n -> "CHANNEL_STATUS_UPDATE".equals(n.getChannelId())).collect(Collectors.toList());
            return results.size() == count ? results : null;
        });
    }

    @Test
    public void savedSelectionIsQueuedAndUnloaded() throws Exception {
        MainActivity main = TestSupport.startMain().get();
        // With nothing selected, save must not open the confirmation dialog.
        main.findViewById(R.id.save_button).performClick();
        assertNull(ShadowDialog.getLatestDialog());

        queue(main, product(1001, 7.5), product(1002, 8));

        assertEquals("Unload operation queued", ShadowToast.getTextOfLatestToast());
        assertTrue(SelectedProductsListManager.getInstance().getSelectedProducts().isEmpty());
        // get(0) is the operation just queued. As the first one in this test it has id 1 and holds
        // both products.
        UnloadOperation operation = storage.getOperations().get(0);
        assertEquals(1, operation.getId());
        assertEquals(2, operation.getProducts().size());
        // Polls the stored operation object until its status reaches COMPLETED.
        TestSupport.waitFor(() -> operation.getStatus() == OperationStatus.COMPLETED);
        assertEquals(1, openedOperation(resultNotifications(1).get(0)));
    }

    @Test
    public void unloadAfterTheServiceWasStoppedBindsItAgain() throws Exception {
        MainActivity main = TestSupport.startMain().get();
        queue(main, product(1001, 7.5));
        TestSupport.waitFor(() -> storage.getOperations().get(0).getStatus() == OperationStatus.COMPLETED);
        // Stopping the service must also unbind it. The next queue must then bind again, which the
        // connection count of one confirms.
        ServiceHelper.getInstance().stopService(main);
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());

        queue(main, product(1002, 8));
        TestSupport.waitFor(() -> storage.getOperations().get(0).getStatus() == OperationStatus.COMPLETED);
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
    }

    @Test
    public void runningOperationIsPickedUpAgainAndRefusedOneFails() throws Exception {
        // The test expects the server to refuse an unload of product id 999999 and so mark this
        // operation FAILED.
        UnloadOperation running = new UnloadOperation(1, Arrays.asList(product(1003, 9)));
        UnloadOperation refused = new UnloadOperation(2, Arrays.asList(product(999999, 1)));
        storage.setOperations(new ArrayList<>(Arrays.asList(refused, running)));
        // The status is set on the stored instance, so MainActivity starts with an operation
        // already marked RUNNING, which must still be completed.
        running.setStatus(OperationStatus.RUNNING);

        TestSupport.startMain();
        TestSupport.waitFor(() -> running.getStatus() == OperationStatus.COMPLETED && refused.getStatus() == OperationStatus.FAILED);
        // A new StorageData reads what was persisted, which shows that FAILED was written out and
        // not only held in memory.
        assertEquals(OperationStatus.FAILED, new StorageData(app).getOperations().get(0).getStatus());
        // Each notification is matched to its operation by title: the one titled Unload completed
        // must open operation 1, and the other one operation 2.
        for (Notification notification : resultNotifications(2))
            assertEquals("Unload completed".equals(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE))) ? 1 : 2,
                    openedOperation(notification));
    }

    @Test
    public void recycledHistoryRowTakesNoColourFromItsEarlierOperation() {
        UnloadOperation first = new UnloadOperation(1, Arrays.asList(product(1003, 9)));
        storage.setOperations(new ArrayList<>(Arrays.asList(first, new UnloadOperation(2, Arrays.asList(product(1004, 4.5))))));
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        RecyclerView.Adapter adapter = ((RecyclerView) history.findViewById(R.id.recycler_view)).getAdapter();
        // One view holder is bound first to operation 1 and then to operation 2. A later status
        // change on operation 1 must not recolour it, so it keeps operation 2's orange.
        RecyclerView.ViewHolder row = adapter.createViewHolder(new FrameLayout(history), 0);
        adapter.bindViewHolder(row, 0);
        adapter.bindViewHolder(row, 1);
        first.setStatus(OperationStatus.FAILED);
        // Runs queued main-thread work so that any listener left over from the first binding would
        // have fired.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(history.getColor(R.color.orange),
                ((ImageView) row.itemView.findViewById(R.id.history_status)).getImageTintList().getDefaultColor());
    }

    @Test
    public void historyShowsStatusAndOpensDetail() throws Exception {
        UnloadOperation failed = new UnloadOperation(1, Arrays.asList(product(1003, 9)));
        UnloadOperation completed = new UnloadOperation(2, Arrays.asList(product(1004, 4.5), product(1005, 6)));
        // Operations are stored with the newest first, so the history lists #2 above #1. The
        // statuses are set after storing, and the reload below must still see them.
        storage.setOperations(new ArrayList<>(Arrays.asList(completed, failed)));
        completed.setStatus(OperationStatus.COMPLETED);
        failed.setStatus(OperationStatus.FAILED);
        // read back as after a restart of the app
        storage.setOperations(new StorageData(app).getOperations());

        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        // laidOut gives the list a fixed size so that its rows exist as child views.
        RecyclerView rows = ProductsTest.laidOut(history.findViewById(R.id.recycler_view));
        assertEquals("#2", ((TextView) rows.getChildAt(0).findViewById(R.id.history_id)).getText().toString());
        assertEquals(history.getColor(R.color.green), tint(rows, 0));
        assertEquals(history.getColor(R.color.red), tint(rows, 1));
        // Changing the reloaded instance's status must recolour the shown row, so the history
        // follows changes on that object.
        storage.getOperations().get(1).setStatus(OperationStatus.RUNNING);
        TestSupport.waitFor(() -> tint(rows, 1) == history.getColor(R.color.orange));

        rows.getChildAt(0).performClick();
        Intent intent = shadowOf(history).getNextStartedActivity();
        OperationDetailActivity detail = Robolectric.buildActivity(OperationDetailActivity.class, intent).setup().get();
        assertEquals("#2", ((TextView) detail.findViewById(R.id.history_id)).getText().toString());
        RecyclerView products = ProductsTest.laidOut(detail.findViewById(R.id.recycler_view));
        // The second product of operation 2 costs 6, shown with two decimals and a euro sign.
        assertEquals("Price: 6.00 €", ((TextView) products.getChildAt(1).findViewById(R.id.product_price)).getText().toString());
    }

    private static int tint(RecyclerView rows, int row) {
        return ((ImageView) rows.getChildAt(row).findViewById(R.id.history_status)).getImageTintList().getDefaultColor();
    }

    @Test
    public void detailOfUnknownOperationCloses() {
        // The test expects no operation with id 7 to be stored, so the detail screen must finish
        // itself.
        Intent intent = new Intent(app, OperationDetailActivity.class).putExtra(OperationDetailActivity.OPERATION_ID, 7);
        assertTrue(Robolectric.buildActivity(OperationDetailActivity.class, intent).setup().get().isFinishing());
    }
}
