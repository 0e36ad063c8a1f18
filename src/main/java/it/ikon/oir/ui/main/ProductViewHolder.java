/*
 * Bare RecyclerView holder for product rows; adapters find child views on itemView each bind.
 */
package it.ikon.oir.ui.main;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class ProductViewHolder extends RecyclerView.ViewHolder {

    public ProductViewHolder(View itemView) {
        super(itemView);
    }

}
