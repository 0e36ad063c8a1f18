/*
 * Shows the last sync time, the last chosen warehouse and a flash toggle tied to stored settings,
 * and links to warehouse selection. The sync button ends the screen with SYNC_REQUESTED_RESULT, so
 * a screen that started it for a result can run a sync.
 */
package it.ikon.oir.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.switchmaterial.SwitchMaterial;

import it.ikon.oir.OirApplication;
import it.ikon.oir.R;

public class SettingsActivity extends BaseActivity {

    /**
     * Result code returned to the caller when the user asks for a sync.
     */
    public static final int SYNC_REQUESTED_RESULT = 11;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        ImageView topbarButton = findViewById(R.id.topbar_button);
        topbarButton.setImageResource(R.drawable.icon_back);
        topbarButton.setOnClickListener(v -> finish());

        TextView lastSync = findViewById(R.id.last_sync);
        // Formats the stored time as day.month.year followed by 24-hour time, in the device's time
        // zone.
        lastSync.setText(getString(R.string.last_sync, DateFormat.format("dd.MM.yyyy - HH:mm:ss", OirApplication.getStorageData().getLastSyncTime(0L))));


        String lastWarehouseName = OirApplication.getStorageData().getLastWarehouseName();
        // With no stored warehouse name, the line is hidden rather than showing an empty name.
        if (lastWarehouseName != null) {
            TextView lastWarehouse = findViewById(R.id.last_warehouse);
            lastWarehouse.setText(getString(R.string.last_warehouse_name, lastWarehouseName));
        } else
            findViewById(R.id.last_warehouse).setVisibility(View.GONE);

        ((SwitchMaterial)findViewById(R.id.flash_switch)).setChecked(OirApplication.getStorageData().isFlashOn());
        ((SwitchMaterial)findViewById(R.id.flash_switch)).setOnCheckedChangeListener((v, checked) -> {
            // Saved on every toggle, so no save step is needed.
            OirApplication.getStorageData().setFlashOn(v.isChecked());
        });

        // Opens warehouse selection on top of this screen; its cancel button shows there because a
        // warehouse is already stored.
        findViewById(R.id.warehouse_button).setOnClickListener(v -> {
            Intent intent = new Intent(SettingsActivity.this, WarehouseActivity.class);
            startActivity(intent);
        });

        findViewById(R.id.sync_button).setOnClickListener(v -> {
            // The result is set before finish so that it reaches the caller.
            setResult(SYNC_REQUESTED_RESULT);
            finish();
        });
    }

}
