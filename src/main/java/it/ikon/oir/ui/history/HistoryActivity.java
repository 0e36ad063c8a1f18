/*
 * Shows the stored unload operations as a list and opens the detail screen for the one tapped. The
 * adapter gets the operations list from storage data once in onCreate, and each tap starts
 * OperationDetailActivity with that operation's id in the intent.
 */
package it.ikon.oir.ui.history;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.ikon.oir.OirApplication;
import it.ikon.oir.R;
import it.ikon.oir.ui.BaseActivity;
import it.ikon.oir.ui.history.operationDetail.OperationDetailActivity;

public class HistoryActivity extends BaseActivity {
    private HistoryListAdapter listAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);

        ImageView backButton = findViewById(R.id.topbar_button);
        // The top bar button is set up as a back button that closes this screen.
        backButton.setImageResource(R.drawable.icon_back);
        backButton.setOnClickListener(view -> {
            finish();
        });

        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The list is read once here and not reloaded in onResume, so rows change only through the
        // adapter's own status notifications.
        listAdapter = new HistoryListAdapter(OirApplication.getStorageData().getOperations(), this);
        recyclerView.setAdapter(listAdapter);

        // The listener is set in onCreate, before any row can be tapped.
        listAdapter.setOnItemActionListener(operation -> {
            Intent detailIntent = new Intent(this, OperationDetailActivity.class);
            // The extra carries the operation id, not a list position.
            detailIntent.putExtra(OperationDetailActivity.OPERATION_ID, operation.getId());
            startActivity(detailIntent);
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
