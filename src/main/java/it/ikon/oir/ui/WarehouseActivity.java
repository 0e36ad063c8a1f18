/*
 * Lets the user pick the active warehouse from a list fetched from the server. The request repeats
 * after any failure, error code or empty list until a list arrives. The names then fill a number
 * picker whose value is the index into that list. Saving stores the chosen id and name, resets the
 * sync time and selected products, and restarts MainActivity in a fresh task. Cancel is offered
 * only when a warehouse is already stored.
 */
package it.ikon.oir.ui;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import it.ikon.oir.OirApplication;
import it.ikon.oir.R;
import it.ikon.oir.SelectedProductsListManager;
import it.ikon.oir.api_service.ServiceLocator;
import it.ikon.oir.models.WarehouseDTO;
import it.ikon.oir.ui.main.MainActivity;

import java.lang.reflect.Field;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class WarehouseActivity extends BaseActivity {


    /**
     * Index-based picker: its value maps directly to a position in warehouses.
     */
    private NumberPicker picker;
    /**
     * Null until the first successful load, and saving does nothing while it is null.
     */
    private List<WarehouseDTO> warehouses;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_warehouse);

        picker = findViewById(R.id.picker);
        setDividerColor(picker, R.color.orange);
        picker.setVisibility(View.INVISIBLE);

        findViewById(R.id.loadingImage).clearAnimation();
        findViewById(R.id.loadingImage).startAnimation(AnimationUtils.loadAnimation(this, R.anim.rotation));

        findViewById(R.id.topbar_button).setVisibility(View.GONE);
        // With no warehouse stored yet there is nothing to return to, so cancelling is not
        // offered.
        if (OirApplication.getStorageData().getLastWarehouse() == -1)
            findViewById(R.id.cancel_button).setVisibility(View.GONE);
        findViewById(R.id.cancel_button).setOnClickListener(v -> finish());

        findViewById(R.id.save_button).setOnClickListener(v -> saveButtonPressed());

        loadWarehouses();
    }

    private void loadWarehouses() {
        showLoading();
        ServiceLocator.getService().getWarehouses(OirApplication.getStorageData().getToken()).enqueue(new Callback<List<WarehouseDTO>>() {
            @Override
            public void onResponse(Call<List<WarehouseDTO>> call, Response<List<WarehouseDTO>> response) {
                // Retries at once with a new request; the loading overlay stays visible until a
                // list arrives.
                if (!response.isSuccessful() || response.body() == null || response.body().isEmpty()) {
                    loadWarehouses();
                    return;
                }

                warehouses = response.body();
                String warehousesNumber = String.format(getString(R.string.n_warehouses_found), warehouses.size());
                ((TextView) findViewById(R.id.n_warehouses_found)).setText(warehousesNumber);

                // Names are kept in list order, so picker value i names warehouses.get(i).
                String[] warehousesDisplayedValues = warehouses.stream()
                        .map(WarehouseDTO::getName)
                        .toArray(String[]::new);

                picker.setMinValue(0);
                // Three warehouses give the range 0..2. The maximum is set first because
                // setDisplayedValues throws if the array is shorter than the range, and the
                // empty-list check above keeps the maximum at 0 or more.
                picker.setMaxValue(warehousesDisplayedValues.length - 1);
                picker.setDisplayedValues(warehousesDisplayedValues);

                picker.setVisibility(View.VISIBLE);
                hideLoading();
            }

            @Override
            public void onFailure(Call<List<WarehouseDTO>> call, Throwable t) {
                loadWarehouses();
            }
        });
    }

    private void saveButtonPressed() {
        // Nothing to save while the warehouses are still loading
        if (warehouses == null)
            return;
        OirApplication.getStorageData().setLastWarehouse(warehouses.get(picker.getValue()).getId());
        OirApplication.getStorageData().setLastWarehouseName(warehouses.get(picker.getValue()).getName());
        // The sync time and the selected products are reset together with the warehouse change.
        OirApplication.getStorageData().setLastSyncTime(-1);
        SelectedProductsListManager.getInstance().clearSelectedProducts();

        Intent intent = new Intent(WarehouseActivity.this, MainActivity.class);
        // NEW_TASK with CLEAR_TASK removes every activity in the task, including any settings or
        // main screen below, so MainActivity starts alone.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    // Recolors the picker's selection divider through its private field
    private void setDividerColor(NumberPicker picker, int color) {

        // Finds the field by name among NumberPicker's declared fields; if no field has that name,
        // the divider is left as it is.
        Field[] pickerFields = NumberPicker.class.getDeclaredFields();
        for (Field pf : pickerFields) {
            if (pf.getName().equals("mSelectionDivider")) {
                pf.setAccessible(true);
                try {
                    // Sets a solid divider colour from the resource id; any exception is printed
                    // and the default divider stays.
                    pf.set(picker, new ColorDrawable(ContextCompat.getColor(this,color)));
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
                // Stops at the first match, since a field name is unique within one class.
                break;
            }
        }
    }

    private void showLoading() {
        findViewById(R.id.loading).setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        findViewById(R.id.loading).setVisibility(View.GONE);
    }

}
