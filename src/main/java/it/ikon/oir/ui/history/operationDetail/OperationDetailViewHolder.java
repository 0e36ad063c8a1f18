/*
 * Plain RecyclerView holder that keeps the row view and adds no fields or binding.
 */
package it.ikon.oir.ui.history.operationDetail;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class OperationDetailViewHolder extends RecyclerView.ViewHolder {

    public OperationDetailViewHolder(View itemView) {
        super(itemView);
    }

}
