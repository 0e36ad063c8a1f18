/*
 * Holds a history row view, and the adapter looks up its child views on each bind.
 */
package it.ikon.oir.ui.history;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class HistoryViewHolder extends RecyclerView.ViewHolder {
    public HistoryViewHolder(View itemView) {
        super(itemView);
    }
}
