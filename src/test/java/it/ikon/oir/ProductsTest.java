/*
 * Robolectric tests for finding products by typed code or by camera scan, for the selection list
 * on MainActivity and for the price edit screen. setUp starts a StubServer, logs in, selects
 * warehouse 1, empties the selection and starts MainActivity through TestSupport. Its sync fills
 * the local database that selectTwoProducts reads. Scanning goes through the camera permission
 * request, which each test grants by hand before it builds BarcodeScannerActivity from the started
 * intent.
 */
package it.ikon.oir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.squareup.picasso.PicassoProvider;

import it.ikon.oir.models.ProductDTO;
import it.ikon.oir.ui.DetailActivity;
import it.ikon.oir.ui.barcode.BarcodeScannerActivity;
import it.ikon.oir.ui.history.operationDetail.OperationDetailListAdapter;
import it.ikon.oir.ui.main.AutoCompleteProductAdapter;
import it.ikon.oir.ui.main.MainActivity;
import it.ikon.oir.ui.main.ProductsListAdapter;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;

/** Find, scan and edit products, from MainActivity after a sync of warehouse 1. */
@RunWith(RobolectricTestRunner.class)
public class ProductsTest {

    private StubServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    /**
     * This is the singleton's own list, so it reflects every change the activities make to the
     * selection.
     */
    private final List<ProductDTO> selected = SelectedProductsListManager.getInstance().getSelectedProducts();

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        // The host's part: Android creates the manifest's providers before the app starts.
        Robolectric.setupContentProvider(PicassoProvider.class);
        AccountAndSyncTest.login();
        OirApplication.getStorageData().setLastWarehouse(1);
        // Emptied before MainActivity starts, so its list begins with no rows.
        selected.clear();
        controller = TestSupport.startMain();
        main = controller.get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void typedCodeSuggestsProductsAndTapAddsOne() throws Exception {
        AutoCompleteTextView search = main.findViewById(R.id.autoComplete);
        // Waits until the search field has an adapter.
        TestSupport.waitFor(() -> search.getAdapter());
        // Lower-case a007 is expected to match only SKU-A007, so suggestion matching ignores case
        // and is not limited to the start of the SKU.
        search.setText("a007");
        TestSupport.waitFor(() -> search.getAdapter().getCount() == 1);
        View cell = search.getAdapter().getView(0, null, new FrameLayout(main));
        assertEquals("SKU: SKU-A007", ((TextView) cell.findViewById(R.id.sku_text)).getText().toString());
        // Tapping the suggestion must add the product to the selection and empty the search text.
        cell.performClick();

        assertEquals("", search.getText().toString());
        assertEquals("SKU-A007", selected.get(0).getSku());
        assertEquals(1, ((RecyclerView) main.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
    }

    @Test
    public void suggestionsNeedThreeCharactersAndStopAtFive() throws Exception {
        AutoCompleteTextView search = main.findViewById(R.id.autoComplete);
        TestSupport.waitFor(() -> search.getAdapter());
        // SKU matches many products but caps at five suggestions. Two characters give none, and
        // the 13-digit code matches the two products that share it.
        search.setText("SKU");
        TestSupport.waitFor(() -> search.getAdapter().getCount() == 5);
        search.setText("A0");
        TestSupport.waitFor(() -> search.getAdapter().getCount() == 0);
        search.setText("8001234599001");
        TestSupport.waitFor(() -> search.getAdapter().getCount() == 2);
    }

    private BarcodeScannerActivity openScanner() {
        main.findViewById(R.id.scanButton).performClick();
        // Clicking scan first requests CAMERA; Robolectric records both the request and the system
        // permission activity it starts.
        assertEquals(Manifest.permission.CAMERA, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(main).getNextStartedActivity().getAction());
        // Grants the permission, then delivers the result by hand with request code 1, to which
        // MainActivity answers by starting the scanner.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        main.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(BarcodeScannerActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(BarcodeScannerActivity.class, intent).setup().get();
    }

    private void scan(BarcodeScannerActivity scanner, String code) throws InterruptedException {
        // Hands the decoded text straight to the scanner as an EAN-13 read, then waits for the
        // save/cancel bar that follows a lookup.
        scanner.handleResult(new Result(code, null, null, BarcodeFormat.EAN_13));
        TestSupport.waitFor(() -> scanner.findViewById(R.id.save_cancel_layout).getVisibility() == View.VISIBLE);
    }

    @Test
    public void scannedProductsJoinTheSelection() throws Exception {
        BarcodeScannerActivity scanner = openScanner();
        // One stored product has this EAN, so it is shown with save enabled.
        scan(scanner, "8001234500005");
        assertEquals("SKU: SKU-A005", ((TextView) scanner.findViewById(R.id.product_name)).getText().toString());
        scanner.findViewById(R.id.save_button).performClick();
        scanner.findViewById(R.id.conclude_button).performClick();
        assertTrue(scanner.isFinishing());

        // Takes MainActivity through stop and restart so that it shows the selection changed while
        // the scanner was in front.
        controller.pause().stop().restart().start().resume();
        TestSupport.waitFor(() -> ((RecyclerView) main.findViewById(R.id.recycler_view)).getAdapter().getItemCount() == 1);
        assertEquals("SKU-A005", selected.get(0).getSku());
    }

    @Test
    public void scanOutcomes() throws Exception {
        BarcodeScannerActivity scanner = openScanner();
        // A code with no stored product shows Error and hides save. Cancelling brings back the
        // conclude bar.
        scan(scanner, "0000000000000");
        assertEquals(View.GONE, scanner.findViewById(R.id.save_button).getVisibility());
        assertEquals("Error", ((TextView) scanner.findViewById(R.id.product_name)).getText().toString());
        scanner.findViewById(R.id.cancel_button).performClick();
        assertEquals(View.VISIBLE, scanner.findViewById(R.id.conclude_layout).getVisibility());

        // This EAN belongs to two products, so a pick list appears. Choosing the second row
        // selects SKU-A012 and hides the list.
        scan(scanner, "8001234599001");
        assertEquals(View.VISIBLE, scanner.findViewById(R.id.selectList).getVisibility());
        RecyclerView list = laidOut(scanner.findViewById(R.id.recycler_view));
        assertEquals(2, list.getChildCount());
        list.getChildAt(1).performClick();
        assertEquals(View.GONE, scanner.findViewById(R.id.selectList).getVisibility());
        assertEquals("SKU-A012", selected.get(0).getSku());

        // Cancelling the pick list for the same code leaves save hidden.
        scan(scanner, "8001234599001");
        scanner.findViewById(R.id.cancel_button_select).performClick();
        assertEquals(View.GONE, scanner.findViewById(R.id.save_button).getVisibility());
    }

    @Test
    public void reboundRowsDropTheCodesOfTheEarlierProduct() {
        ProductDTO coded = new ProductDTO();
        coded.setSku("SKU-X");
        coded.setEan("8001234599009");
        // The second product has no codes at all. A row first bound to the coded product and then
        // to this one must show empty SKU and EAN text in both list adapters.
        List<ProductDTO> products = Arrays.asList(coded, new ProductDTO());
        FrameLayout parent = new FrameLayout(main);
        for (RecyclerView.Adapter adapter : new RecyclerView.Adapter[]{new ProductsListAdapter(products, main), new OperationDetailListAdapter(products, main)}) {
            RecyclerView.ViewHolder row = adapter.createViewHolder(parent, 0);
            adapter.bindViewHolder(row, 0);
            adapter.bindViewHolder(row, 1);
            assertEquals("", codes(row.itemView));
        }
        AutoCompleteProductAdapter suggestions = new AutoCompleteProductAdapter(main, products);
        // The view built for position 0 is passed back as convertView for position 1, so the
        // suggestion cell must also clear its codes.
        assertEquals("", codes(suggestions.getView(1, suggestions.getView(0, null, parent), parent)));
    }

    private static String codes(View row) {
        // Joins both texts; an empty string means neither field kept a value.
        return ((TextView) row.findViewById(R.id.sku_text)).getText() + "" + ((TextView) row.findViewById(R.id.ean_text)).getText();
    }

    @Test
    public void flashFollowsTheSetting() throws Exception {
        OirApplication.getStorageData().setFlashOn(true);
        BarcodeScannerActivity scanner = openScanner();
        me.dm7.barcodescanner.zxing.ZXingScannerView view = (me.dm7.barcodescanner.zxing.ZXingScannerView)
                ((FrameLayout) scanner.findViewById(R.id.content_frame)).getChildAt(0);
        // Reads the mFlashState field declared on BarcodeScannerView by reflection, on the scanner
        // view inside content_frame.
        java.lang.reflect.Field flash = me.dm7.barcodescanner.core.BarcodeScannerView.class.getDeclaredField("mFlashState");
        flash.setAccessible(true);
        assertEquals(Boolean.TRUE, flash.get(view));
    }

    /**
     * Measures and lays out the list at 480 by 800 pixels so that RecyclerView creates the child
     * views getChildAt returns; before a layout pass it has none.
     */
    static RecyclerView laidOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    /**
     * Adds the first two synced products from the database through MainActivity, then lays out the
     * list.
     */
    private RecyclerView selectTwoProducts() throws Exception {
        List<ProductDTO> products = TestSupport.valueOf(OirApplication.getDatabaseManager().getProductsLiveData());
        main.addProductToList(products.get(0));
        main.addProductToList(products.get(1));
        return laidOut(main.findViewById(R.id.recycler_view));
    }

    /**
     * Clicks the row's edit button, builds DetailActivity from the intent MainActivity started and
     * types the price. The caller then chooses save, cancel or delete.
     */
    private DetailActivity editRow(RecyclerView list, int row, String price) {
        list.getChildAt(row).findViewById(R.id.edit_button).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
        EditText input = ((TextInputLayout) detail.findViewById(R.id.priceText)).getEditText();
        input.setText(price);
        return detail;
    }

    @Test
    public void editSavesPriceAndDeleteRemoves() throws Exception {
        RecyclerView list = selectTwoProducts();
        View row = list.getChildAt(0);
        assertEquals("SKU: " + selected.get(0).getSku(), ((TextView) row.findViewById(R.id.sku_text)).getText().toString());
        assertEquals("EAN: " + selected.get(0).getEan(), ((TextView) row.findViewById(R.id.ean_text)).getText().toString());

        DetailActivity detail = editRow(list, 0, "12.5");
        detail.findViewById(R.id.save_button).performClick();
        assertTrue(detail.isFinishing());
        // After the restart the first row must show the saved 12.5 as 12.50.
        controller.pause().stop().restart().start().resume();
        TestSupport.waitFor(() -> "Price: 12.50 €".equals(((TextView) laidOut(main.findViewById(R.id.recycler_view))
                .getChildAt(0).findViewById(R.id.product_price)).getText().toString()));

        ProductDTO second = selected.get(1);
        // Typing a price and then deleting still removes the row: the selection shrinks to one,
        // without the second product.
        editRow(laidOut(main.findViewById(R.id.recycler_view)), 1, "1").findViewById(R.id.delete_button).performClick();
        assertEquals(1, selected.size());
        assertTrue(!selected.contains(second));
    }

    @Test
    public void priceKeptWhenNegativeUnparsableOrCancelled() throws Exception {
        RecyclerView list = selectTwoProducts();
        double price = selected.get(0).getPrice();
        // A negative price, text that is not a number and a cancelled edit must each leave the
        // price and the selection unchanged.
        editRow(list, 0, "-3").findViewById(R.id.save_button).performClick();
        editRow(list, 0, "abc").findViewById(R.id.save_button).performClick();
        editRow(list, 0, "99").findViewById(R.id.cancel_button).performClick();
        assertEquals(price, selected.get(0).getPrice(), 0);
        assertEquals(2, selected.size());
    }

    @Test
    public void swipeRemovesTheRow() throws Exception {
        View row = selectTwoProducts().getChildAt(0).findViewById(R.id.swipe_layout);
        ProductDTO first = selected.get(0);
        long time = SystemClock.uptimeMillis();
        // The vertical centre of the row, which has a height because selectTwoProducts laid out
        // the list.
        int y = row.getHeight() / 2;
        // A leftward drag at one height from x 400 to 60: down, two moves, then up, all with the
        // same timestamp. A drag this long must swipe the row away.
        for (int[] event : new int[][]{{MotionEvent.ACTION_DOWN, 400}, {MotionEvent.ACTION_MOVE, 300},
                {MotionEvent.ACTION_MOVE, 100}, {MotionEvent.ACTION_UP, 60}})
            row.dispatchTouchEvent(MotionEvent.obtain(time, time, event[0], event[1], y, 0));
        // The removal may be posted after the gesture, so the test polls for the smaller
        // selection.
        TestSupport.waitFor(() -> selected.size() == 1);
        assertTrue(!selected.contains(first));
    }
}
