/*
 * Runs a camera barcode scanner and lets the user collect products into the shared
 * selected-products list. Each decoded code is looked up through the database manager, and the
 * observed result drives showResult. With no match it shows an error panel, with one match it
 * shows details for Save, and with several it opens a pick list whose row tap adds that item.
 * Save, Cancel and a pick all bring back the conclude bar and call startScan, which registers this
 * activity as result handler, starts the camera and resumes the preview. Scanning starts in
 * onResume and stops in onPause and on Conclude, which finishes the activity.
 */
package it.ikon.oir.ui.barcode;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.Result;
import com.squareup.picasso.Picasso;

import it.ikon.oir.OirApplication;
import it.ikon.oir.R;
import it.ikon.oir.SelectedProductsListManager;
import it.ikon.oir.models.ProductDTO;
import it.ikon.oir.ui.BaseActivity;
import it.ikon.oir.utils.OnItemActionListener;

import java.util.List;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class BarcodeScannerActivity extends BaseActivity implements ZXingScannerView.ResultHandler {
    /**
     * Assigned only by a single-match lookup in showResult; Save adds this product to the shared
     * list.
     */
    private ProductDTO lastScannedProduct;

    /**
     * Null until onCreate builds it, and startScan and rescan do nothing while it is null.
     */
    private ZXingScannerView mScannerView;

    private TextView productNameTV;
    private TextView productCodeTV;
    private ImageView productThumbnail;
    private ImageView readingCheck;

    private Button cancelButton;
    private Button cancelSelectButton;
    private Button saveButton;
    private Button concludeButton;

    private LinearLayout selectListLayout;
    private LinearLayout productDetailView;
    private LinearLayout concludeLayout;
    private LinearLayout saveCancelLayout;

    /**
     * Replaced by a new adapter on each lookup that returns more than one product.
     */
    private SelectListAdapter listAdapter;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_barcode_scanner);

        bindSubViews();

        ViewGroup contentFrame = findViewById(R.id.content_frame);
        // The scanner view is built in code and added to content_frame, with the laser line and
        // border hidden.
        mScannerView = new ZXingScannerView(this);
        mScannerView.setLaserEnabled(false);
        mScannerView.setBorderColor(Color.TRANSPARENT);
        // The flash follows the setting kept in the application's storage data.
        mScannerView.setFlash(OirApplication.getStorageData().isFlashOn());

        contentFrame.addView(mScannerView);
    }

    private void bindSubViews() {
        productNameTV = findViewById(R.id.product_name);
        productCodeTV = findViewById(R.id.product_code);
        productThumbnail = findViewById(R.id.thumbnail);
        readingCheck = findViewById(R.id.image_check);
        cancelButton = findViewById(R.id.cancel_button);
        cancelSelectButton = findViewById(R.id.cancel_button_select);
        saveButton = findViewById(R.id.save_button);
        concludeButton = findViewById(R.id.conclude_button);
        productDetailView = findViewById(R.id.product_description);
        concludeLayout = findViewById(R.id.conclude_layout);
        selectListLayout = findViewById(R.id.selectList);
        saveCancelLayout = findViewById(R.id.save_cancel_layout);

        concludeButton.setOnClickListener(view -> concludeButtonPressed());
        cancelButton.setOnClickListener(view -> cancelButtonPressed());
        cancelSelectButton.setOnClickListener(view -> cancelSelectButtonPressed());
        saveButton.setOnClickListener(view -> saveButtonPressed());

        // The screen starts in scanning mode, with only the conclude bar shown.
        saveCancelLayout.setVisibility(View.GONE);
        concludeLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The camera is started here and released in onPause, so it runs only while the activity
        // is in the foreground.
        startScan();
    }

    @Override
    public void onPause() {
        super.onPause();
        stopScan();
    }

    @Override
    public void handleResult(Result rawResult) {
        Log.d("BARCODE_RESULT", rawResult.getText());
        String code = rawResult.getText();

        // The lookup is observed with this activity as lifecycle owner, so showResult runs on the
        // main thread, and runs again if the data changes while the activity is active. Scanning
        // stays paused until an action calls startScan.
        OirApplication.getDatabaseManager().findProductsByCode(code).observe(this, products -> showResult(products));
    }

    private void showResult(List<ProductDTO> products) {
        // In every case the save/cancel bar replaces the conclude bar. The save button is shown
        // here and hidden again for an empty result or a pick list, which saves by its rows.
        saveCancelLayout.setVisibility(View.VISIBLE);
        concludeLayout.setVisibility(View.GONE);
        saveButton.setVisibility(View.VISIBLE);

        // A null or empty list shows the error panel with no thumbnail and no Save button, so only
        // Cancel returns to scanning.
        if (products == null || products.size() == 0) {
            saveButton.setVisibility(View.GONE);
            readingCheck.setImageResource(R.drawable.icon_error);
            productNameTV.setText(getString(R.string.error));
            productCodeTV.setText(getString(R.string.error_description));
            productThumbnail.setVisibility(View.GONE);
            productDetailView.setVisibility(View.VISIBLE);
        } else if (products.size() == 1) {
            // Kept for saveButtonPressed.
            lastScannedProduct = products.get(0);
            readingCheck.setImageResource(R.drawable.icon_check);
            // A missing SKU or EAN leaves its line empty instead of formatting null into the
            // string.
            String skuText = products.get(0).getSku() != null ? getString(R.string.sku, products.get(0).getSku()) : "";
            productNameTV.setText(skuText);
            String eanText = products.get(0).getEan() != null ? getString(R.string.ean, products.get(0).getEan()) : "";
            productCodeTV.setText(eanText);
            // Picasso loads the thumbnail in the background and shows the placeholder until it
            // arrives.
            Picasso.get()
                    .load(products.get(0).getThumbnail())
                    .placeholder(R.drawable.placeholder)
                    .into(productThumbnail);
            productThumbnail.setVisibility(View.VISIBLE);
            productDetailView.setVisibility(View.VISIBLE);
        } else if (products.size() > 1) {
            saveButton.setVisibility(View.GONE);
            loadProductsList(products);
        }
    }

    private void loadProductsList(List<ProductDTO> products) {
        // The RecyclerView gets a new layout manager and adapter over this result on every
        // multi-match lookup.
        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        listAdapter = new SelectListAdapter(products, this);
        listAdapter.setOnItemActionListener(new OnItemActionListener() {
            @Override
            public void onItemPressed(ProductDTO item) {
                // A tap works like Save for the chosen row: the product goes to the shared list,
                // the pick list, detail panel and save/cancel bar are hidden, the conclude bar
                // returns and scanning resumes.
                SelectedProductsListManager.getInstance().addProduct(item);
                selectListLayout.setVisibility(View.GONE);
                saveCancelLayout.setVisibility(View.GONE);
                concludeLayout.setVisibility(View.VISIBLE);
                productDetailView.setVisibility(View.GONE);
                startScan();
            }

            @Override
            public void onItemSwiped(ProductDTO item, int position) {

            }
        });
        recyclerView.setAdapter(listAdapter);

        selectListLayout.setVisibility(View.VISIBLE);
    }

    private void concludeButtonPressed() {
        // The camera is stopped before the activity closes; the selections stay in the shared
        // list.
        stopScan();
        finish();
    }

    private void cancelButtonPressed() {
        // Drops the shown result without adding it. lastScannedProduct keeps its value, but Save
        // stays hidden until the next single match replaces it.
        saveCancelLayout.setVisibility(View.GONE);
        concludeLayout.setVisibility(View.VISIBLE);
        productDetailView.setVisibility(View.GONE);
        startScan();
    }

    private void cancelSelectButtonPressed() {
        // Only the pick list is hidden. Scanning is not restarted here; Cancel in the save/cancel
        // bar, which is still shown, does that.
        selectListLayout.setVisibility(View.GONE);
    }

    /**
     * The save button is hidden after an empty lookup or a pick list, so this is reachable only
     * after a lookup of a single product.
     */
    private void saveButtonPressed() {
        SelectedProductsListManager.getInstance().addProduct(lastScannedProduct);
        saveCancelLayout.setVisibility(View.GONE);
        concludeLayout.setVisibility(View.VISIBLE);
        productDetailView.setVisibility(View.GONE);

        startScan();
    }

    public void startScan() { // Ricordarsi di richiamarlo da onResume()
        // Each call registers the handler again, restarts the camera and resumes the preview so
        // the next code can be read.
        if (mScannerView != null) {
            mScannerView.setResultHandler(this);
            mScannerView.startCamera();
            rescan();
        }
    }

    public void stopScan() {
        // The preview is stopped before the camera is released.
        mScannerView.stopCameraPreview();
        mScannerView.stopCamera();
    }

    public void rescan() {
        if (mScannerView != null) {
            // Resumes decoding, with this activity receiving the next result.
            mScannerView.resumeCameraPreview(this);
        }
    }
}
