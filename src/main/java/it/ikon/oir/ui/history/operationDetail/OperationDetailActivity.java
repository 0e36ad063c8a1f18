/*
 * Shows one stored unload operation. It reads the operation id from the launching intent and looks
 * it up in the application's stored operations. It then fills a header with the id and timestamp,
 * and a vertical list of the operation's products through OperationDetailListAdapter. If the extra
 * is missing or no stored operation has that id, the activity finishes itself without showing
 * anything.
 */
package it.ikon.oir.ui.history.operationDetail;

import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.ikon.oir.OirApplication;
import it.ikon.oir.R;
import it.ikon.oir.models.UnloadOperation;
import it.ikon.oir.ui.BaseActivity;

public class OperationDetailActivity extends BaseActivity {

    /**
     * Key for the int operation id extra. Callers must put an int, because the value is read back
     * with getIntExtra.
     */
    public static final String OPERATION_ID = "OPERATION_INDEX_KEY";

    private OperationDetailListAdapter listAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_operation_detail);

        ImageView back = findViewById(R.id.topbar_button);
        back.setImageResource(R.drawable.icon_back);
        back.setOnClickListener(v -> {
            finish();
        });

        // -1 is the default when the extra is absent, so an operation whose id really is -1 is
        // also treated as missing.
        int operationId = getIntent().getIntExtra(OPERATION_ID, -1);
        if (operationId == -1) {
            finish();
            return;
        }

        // The operation is matched by id alone. If several stored operations share an id, findAny
        // picks one of them.
        UnloadOperation operation = OirApplication.getStorageData().getOperations()
                .stream()
                .filter(unloadOperation -> unloadOperation.getId() == operationId)
                .findAny()
                .orElse(null);

        if (operation == null) {
            finish();
            return;
        }

        ((TextView)findViewById(R.id.history_id)).setText("#" + operation.getId());
        ((TextView)findViewById(R.id.history_dateTime)).setText(
                DateFormat.format("dd.MM.yyyy - HH:mm:ss", operation.getTimestamp()));

        // Fill recycler with products list
        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        listAdapter = new OperationDetailListAdapter(operation.getProducts(), this);

        recyclerView.setAdapter(listAdapter);
    }
}
