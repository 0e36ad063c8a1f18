/*
 * Holds a row view for RecyclerView, with no state or bindings of its own.
 */
package it.ikon.oir.ui.barcode;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class SelectListViewHolder extends RecyclerView.ViewHolder{
    public SelectListViewHolder(View itemView) {
        super(itemView);
    }
}
