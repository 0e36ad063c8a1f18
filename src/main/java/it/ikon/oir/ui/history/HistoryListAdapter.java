/*
 * Binds unload operations to history rows that show the id, the timestamp and a status icon tinted
 * by status. Each bind also registers a status-changed callback on the operation, which asks
 * RecyclerView to rebind that row on the UI thread and so reruns updateStatusColor. Taps go to the
 * OperationClickListener given to setOnItemActionListener.
 */
package it.ikon.oir.ui.history;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import it.ikon.oir.R;
import it.ikon.oir.models.UnloadOperation;

import java.util.List;

public class HistoryListAdapter extends RecyclerView.Adapter<HistoryViewHolder> {
    private List<UnloadOperation> operations;
    private Activity context;
    private OperationClickListener onItemActionListener;

    public HistoryListAdapter(List<UnloadOperation> operations, Activity context) {
        this.operations = operations;
        this.context = context;
    }

    public void setOnItemActionListener(OperationClickListener onItemActionListener) {
        this.onItemActionListener = onItemActionListener;
    }

    @Override
    public HistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.history_cell_layout, parent, false);

        return new HistoryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(HistoryViewHolder holder, int position) {
        UnloadOperation operation = operations.get(position);

        TextView textView = holder.itemView.findViewById(R.id.history_id);
        // The id is shown after a hash sign, so id 42 reads #42.
        textView.setText("#" + operation.getId());

        textView = holder.itemView.findViewById(R.id.history_dateTime);
        // Two-digit day and month, four-digit year, then 24-hour time with seconds.
        textView.setText(DateFormat.format("dd.MM.yyyy - HH:mm:ss", operation.getTimestamp()));

        updateStatusColor(operation, holder);

        holder.itemView.setClickable(true);
        holder.itemView.setOnClickListener(view -> {
            onItemActionListener.onOperationClickListener(operation);
        });

        // The status callback may arrive off the main thread, so the update is posted to the UI
        // thread. It rebinds the operation's row, wherever a recycled holder now shows it.
        operation.setStatusChangedListener(() -> context.runOnUiThread(() -> notifyItemChanged(operations.indexOf(operation))));
    }

    /**
     * Orange covers every status other than FAILED, which is red, and COMPLETED, which is green.
     */
    private void updateStatusColor(UnloadOperation operation, HistoryViewHolder holder) {
        int colorRes = R.color.orange;
        if (operation.getStatus() == UnloadOperation.OperationStatus.FAILED) {
            colorRes = R.color.red;
        }
        if (operation.getStatus() == UnloadOperation.OperationStatus.COMPLETED) {
            colorRes = R.color.green;
        }
        ImageView imageView = holder.itemView.findViewById(R.id.history_status);
        // The icon is tinted, not swapped, so one drawable serves all statuses.
        imageView.setImageTintList(ColorStateList.valueOf(context.getColor(colorRes)));
    }

    @Override
    public int getItemCount() {
        return operations.size();
    }

    /**
     * HistoryActivity supplies this as a lambda that opens the operation's detail screen.
     */
    interface OperationClickListener {
        void onOperationClickListener(UnloadOperation operation);
    }
}
