/*
 * Main screen where the user builds a list of selected products and queues it as an unload
 * operation. On start it syncs through SyncManager behind a loading overlay. After a successful
 * sync it observes the database product count, warns if storage is empty, and builds the
 * selected-products list and the autocomplete search. Products are added from autocomplete taps or
 * the barcode scanner. Saving prepends a new UnloadOperation to stored data, clears the selection
 * and starts the foreground service if needed. The selection lives in the
 * SelectedProductsListManager singleton, which ProductsListAdapter shares, so each change there is
 * followed by notifyDataSetChanged on listAdapter.
 */
package it.ikon.oir.ui.main;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.ikon.oir.OirApplication;
import it.ikon.oir.R;
import it.ikon.oir.SelectedProductsListManager;
import it.ikon.oir.foreground_service.ServiceHelper;
import it.ikon.oir.models.ProductDTO;
import it.ikon.oir.models.UnloadOperation;
import it.ikon.oir.ui.BaseActivity;
import it.ikon.oir.ui.DetailActivity;
import it.ikon.oir.ui.LoginActivity;
import it.ikon.oir.ui.SettingsActivity;
import it.ikon.oir.ui.barcode.BarcodeScannerActivity;
import it.ikon.oir.ui.history.HistoryActivity;
import it.ikon.oir.utils.OnItemActionListener;
import it.ikon.oir.utils.StorageData;
import it.ikon.oir.utils.SyncManager;

import java.util.List;

import javax.annotation.Nullable;

public class MainActivity extends BaseActivity {

    /**
     * Created only in loadProductsList, which first runs after a successful sync. Code that calls
     * notifyDataSetChanged on it depends on that having happened.
     */
    private ProductsListAdapter listAdapter;
    protected DrawerLayout drawerLayout;

    AutoCompleteTextView autoCompleteTextView;

    /**
     * Holds the empty-storage alert while it is shown. Being non-null stops repeated count updates
     * from stacking more alerts, and the Continue button resets it to null.
     */
    AlertDialog dialog;

    /**
     * Registered as a field so registration happens before the activity starts, as the Activity
     * Result API requires. Only the settings screen's sync result code forces a sync.
     */
    ActivityResultLauncher<Intent> activityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == SettingsActivity.SYNC_REQUESTED_RESULT) {
                    sync(true);
                }

            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        initDrawer();

        findViewById(R.id.scanButton).setOnClickListener((v) -> {
            startScanButtonPressed();
        });

        ImageView hamburger = findViewById(R.id.topbar_button);
        hamburger.setImageResource(R.drawable.icon_hamburger);
        hamburger.setOnClickListener(v -> {
            switchDrawer();
        });

        findViewById(R.id.save_button).setOnClickListener(v -> {
            saveButtonPressed();
        });

        findViewById(R.id.cancel_sync_button).setOnClickListener(v -> {
            SyncManager.getInstance().stopSync();
            hideLoading();
        });

        // Runs once per creation, before any sync, so work left over from an earlier run resumes
        // even when the sync fails.
        checkWaitingOperations();

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, including returns from other screens. The false flag leaves it to
        // SyncManager whether a sync is due.
        sync(false);
    }

    @Override
    protected void onResume() {
        super.onResume();


    }

    //region private methods
    private void sync(boolean force) {
        // The overlay stays up until the product count is observed after a successful sync, the
        // sync fails, or the user cancels.
        showLoading();

        // The listener is set on the shared SyncManager before each sync call, so results go to
        // this activity instance.
        SyncManager.getInstance().setOnSyncListener(new SyncManager.OnSyncListener() {
            @Override
            public void onSyncSuccess() {

                // Each successful sync adds another observer tied to this activity's lifecycle.
                // Each observer reruns its block on every count change until the activity is
                // destroyed.
                OirApplication.getDatabaseManager().getCount().observe(MainActivity.this, new Observer<Integer>() {
                    @Override
                    public void onChanged(@Nullable Integer value) {
                        // A count of 0 means the synced storage holds no products. The alert
                        // appears only if none is already showing.
                        if(value == 0) {
                            if(dialog == null) {
                                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(MainActivity.this);
                                dialogBuilder.setMessage(R.string.storage_no_product)
                                        .setPositiveButton(R.string.continue_, (dialogInterface, which) -> {
                                            dialogInterface.dismiss();
                                            dialog = null;
                                        });

                                dialog = dialogBuilder.create();
                                dialog.show();
                            }
                        }

                        // Both adapters are rebuilt from current data before the overlay is
                        // hidden.
                        loadProductsList();
                        loadAutocomplete();
                        hideLoading();

                    }
                });

            }

            @Override
            public void onSyncFailed() {
                // The overlay is hidden and the failure shown. The next start of the screen syncs
                // again, as no sync time was stored.
                hideLoading();
                Toast.makeText(MainActivity.this, R.string.sync_failed, Toast.LENGTH_SHORT).show();
            }
        }).sync(force);

    }

    /**
     * At launch, any operation still marked RUNNING is set back to WAITING. If any WAITING
     * operation exists and the service is not running, the foreground service is started.
     */
    private void checkWaitingOperations() {
        List<UnloadOperation> operations = OirApplication.getStorageData().getOperations();
        for (UnloadOperation operation : operations) {
            if (operation.getStatus() == UnloadOperation.OperationStatus.RUNNING) {
                operation.setStatus(UnloadOperation.OperationStatus.WAITING);
            }
        }

        // The break means at most one service start, however many operations are waiting.
        for (UnloadOperation operation : operations) {
            if (operation.getStatus() == UnloadOperation.OperationStatus.WAITING && !isServiceRunning()) {
                startForegroundService();
                break;
            }
        }
    }

    private void loadProductsList() {
        RecyclerView recyclerView = findViewById(R.id.recycler_view);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // The adapter shares the manager's list, so additions and removals made through the
        // manager appear after a notify call.
        listAdapter = new ProductsListAdapter(SelectedProductsListManager.getInstance().getSelectedProducts(), this);

        recyclerView.setAdapter(listAdapter);

        listAdapter.setOnItemActionListener(new OnItemActionListener() {
            @Override
            public void onItemPressed(ProductDTO product) {
                // WARNING: This intent passes to the next activity only the product position in the list, not the object
                Intent intent = new Intent(MainActivity.this, DetailActivity.class);
                // Only an index is passed, found by indexOf in the shared list. A product not in
                // the list gives -1.
                intent.putExtra(DetailActivity.EXTRA_PRODUCT_POSITION_KEY,
                        SelectedProductsListManager.getInstance().getSelectedProducts().indexOf(product));
                startActivity(intent);
            }

            @Override
            public void onItemSwiped(ProductDTO product, int position) {
                runOnUiThread(() -> {
                    // The product is removed from the shared list, then the whole list is redrawn.
                    SelectedProductsListManager.getInstance().removeProduct(product);
                    listAdapter.notifyDataSetChanged();
                });
            }
        });
    }

    private void loadAutocomplete() {

        autoCompleteTextView = findViewById(R.id.autoComplete);

        // Each emission of the products LiveData builds a fresh suggestion adapter over the
        // current products.
        OirApplication.getDatabaseManager().getProductsLiveData().observe(this, products -> {
            AutoCompleteProductAdapter autocompleteAdapter = new AutoCompleteProductAdapter(this, products);

            autocompleteAdapter.setOnItemActionListener(new OnItemActionListener() {
                @Override
                public void onItemPressed(ProductDTO product) {
                    autoCompleteTextView.setText("");
                    addProductToList(product);

                    hideKeyboard(MainActivity.this);
                }

                @Override
                public void onItemSwiped(ProductDTO product, int position) {}
            });

            // The text already typed is filtered before the adapter is attached, so suggestions
            // match the new data right away.
            autocompleteAdapter.getFilter().filter(autoCompleteTextView.getText().toString());

            autoCompleteTextView.setAdapter(autocompleteAdapter);
        });
    }
    //endregion

    public void addProductToList(ProductDTO product) {
        // Adds the product to the shared selection and redraws the list. This needs listAdapter to
        // exist, so it works only after loadProductsList has run.
        SelectedProductsListManager.getInstance().addProduct(product);
        listAdapter.notifyDataSetChanged();
    }

    public void onBackPressed() {
        // Back closes an open drawer first and leaves the screen only when the drawer is shut.
        if (drawerLayout.isDrawerOpen(GravityCompat.START))
            switchDrawer();
        else
            super.onBackPressed();
    }

    private void startScanButtonPressed() {
        // Request code 1 is the value onRequestPermissionsResult checks before opening the
        // scanner.
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 1);
        } else {
            startScanActivity();
        }
    }

    private void startScanActivity() {
        startActivity(new Intent(this, BarcodeScannerActivity.class));
    }

    private void saveButtonPressed() {
        // An empty selection does nothing, so no empty operation is queued and no dialog is shown.
        if (SelectedProductsListManager.getInstance().getSelectedProducts().size() == 0) {
            return;
        }

        DialogInterface.OnClickListener continueListener = (dialog, which) -> {
            showLoading();

            StorageData storageData = OirApplication.getStorageData();
            List<UnloadOperation> operations = storageData.getOperations();

            // The new operation goes to index 0 so the list runs newest first. Its id is the count
            // before insertion plus one, so with 3 stored operations the new one gets id 4.
            operations.add(0,
                    new UnloadOperation(operations.size() + 1,
                            SelectedProductsListManager.getInstance().getSelectedProducts()));

            Toast.makeText(MainActivity.this, getString(R.string.operation_queued), Toast.LENGTH_SHORT).show();

            // The changed list is written back through setOperations before the selection is
            // cleared.
            storageData.setOperations(operations);
            runOnUiThread(() -> {
                SelectedProductsListManager.getInstance().clearSelectedProducts();
                listAdapter.notifyDataSetChanged();
            });

            // A running service is not restarted.
            if (!isServiceRunning()) {
                startForegroundService();
            }

            hideLoading();

        };

        DialogInterface.OnClickListener cancelListener = (dialog, which) -> dialog.dismiss();
        showConfirmationDialog(R.string.dialog_confirm_unload, continueListener, cancelListener);
    }

    private boolean isServiceRunning() {
        return ServiceHelper.getInstance().isServiceRunning();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 1 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startScanActivity();
        }
    }

    //region Loading
    private void showLoading() {
        // Clearing the animation first restarts the spinner from the beginning on each call.
        findViewById(R.id.loadingImage).clearAnimation();
        findViewById(R.id.loadingImage).startAnimation(AnimationUtils.loadAnimation(this, R.anim.rotation));
        // The cancel button appears only once a sync time has been stored. The first sync, with no
        // stored time, cannot be cancelled from here.
        findViewById(R.id.cancel_sync_button).setVisibility(
                OirApplication.getStorageData().getLastSyncTime(-1L) != -1L ? View.VISIBLE : View.GONE);
        findViewById(R.id.loading).setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        findViewById(R.id.loading).setVisibility(View.GONE);
    }
    //endregion

    protected void initDrawer() {
        drawerLayout = findViewById(R.id.drawer_layout);

        drawerLayout.findViewById(R.id.close_drawer_button).setOnClickListener(view -> switchDrawer());

        drawerLayout.findViewById(R.id.history).setOnClickListener(view -> {
            switchDrawer();
            startActivity(new Intent(this, HistoryActivity.class));
        });

        drawerLayout.findViewById(R.id.settings).setOnClickListener(view -> {
            switchDrawer();
            Intent intent = new Intent(this, SettingsActivity.class);

            // Settings opens through the launcher so its sync result code can force a sync when
            // the screen returns.
            activityResultLauncher.launch(intent);
        });

        drawerLayout.findViewById(R.id.logout).setOnClickListener(view -> {
            switchDrawer();
            showConfirmationDialog(R.string.logout_dialog_message, (dialog, which) -> {
                // Stored data and cached products are wiped before the login screen opens and this
                // screen finishes.
                OirApplication.getStorageData().clear();
                OirApplication.getDatabaseManager().deleteAllProducts();
                startActivity(new Intent(this, LoginActivity.class));
                dialog.dismiss();
                finish();
            }, (dialog, which) -> dialog.dismiss());
        });

        TextView version = drawerLayout.findViewById(R.id.version_number);

        // Set version number
        version.setText(getString(R.string.version, "1.0.0"));
    }

    public void switchDrawer() {
        if (drawerLayout != null) {
            if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                drawerLayout.closeDrawer(GravityCompat.START);
            } else {
                drawerLayout.openDrawer(GravityCompat.START);
            }
        }
    }

    private void startForegroundService() {
        Intent mainActivityIntent = new Intent(MainActivity.this, MainActivity.class);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(MainActivity.this, 0, mainActivityIntent, 0);

        // A tap on the notification opens HistoryActivity with its declared parent activities
        // below it, built by TaskStackBuilder.
        Intent resultIntent = new Intent(this, HistoryActivity.class);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addNextIntentWithParentStack(resultIntent);
        PendingIntent pendingIntent =
                stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "DEFAULT")
                .setSmallIcon(R.drawable.oir_logo_small)
                .setContentTitle(getString(R.string.unload_service_title))
                .setContentText(getString(R.string.unload_service_text))
                .setContentIntent(resultPendingIntent)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setOngoing(true)
                .setAutoCancel(false)
                .setContentIntent(pendingIntent);

        // For devices with API >= 26 create a notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id "DEFAULT" must match the id given to the builder. Notification
            // channels exist only from API 26 on, hence the version check.
            NotificationChannel channel = new NotificationChannel("DEFAULT", "UnloadService",
                    NotificationManager.IMPORTANCE_DEFAULT);

            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }

        // ServiceHelper receives the finished notification to run as the service's ongoing
        // notification.
        ServiceHelper.getInstance().startService(this, notificationBuilder.build());
    }

    public static void hideKeyboard(Activity activity) {
        InputMethodManager inputManager = (InputMethodManager) activity
                .getSystemService(Context.INPUT_METHOD_SERVICE);

        // check if no view has focus:
        View currentFocus = activity.getCurrentFocus();
        if (currentFocus == null)
            currentFocus = new View(activity);
        inputManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
    }

}
