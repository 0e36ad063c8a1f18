/*
 * Binds the main screen's selected products to swipeable cells. Each cell shows a Picasso
 * thumbnail, SKU, EAN and price, plus an edit button that reports onItemPressed. A SwipeLayout
 * opened in direction 1 reports onItemSwiped. The caller's list is kept by reference, so the
 * caller changes it and then calls notifyDataSetChanged. The listener must be set before a cell is
 * tapped or swiped, since both handlers call it.
 */
package it.ikon.oir.ui.main;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.zerobranch.layout.SwipeLayout;

import it.ikon.oir.R;
import it.ikon.oir.models.ProductDTO;
import it.ikon.oir.utils.OnItemActionListener;

import java.util.List;

public class ProductsListAdapter extends RecyclerView.Adapter<ProductViewHolder> {

    /**
     * Shared with the caller, not copied, so changes to it are seen here once notified.
     */
    private List<ProductDTO> products;
    private Activity context;

    private OnItemActionListener onItemActionListener;

    public ProductsListAdapter(List<ProductDTO> products, Activity context) {
        this.products = products;
        this.context = context;
    }

    public void setOnItemActionListener(OnItemActionListener onItemActionListener) {
        this.onItemActionListener = onItemActionListener;
    }

    @NonNull
    @Override
    public ProductViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.product_cell_layout, parent, false);
        return new ProductViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ProductViewHolder holder, int position) {

        ProductDTO product = products.get(position);

        Picasso.get().load(product.getThumbnail()).placeholder(R.drawable.placeholder).into((ImageView)holder.itemView.findViewById(R.id.product_image));


        // The label is blanked when the code is null because cells are recycled. Otherwise a
        // previous product's SKU would remain. The EAN below works the same way.
        if (product.getSku() != null) {
            TextView sku = holder.itemView.findViewById(R.id.sku_text);
            sku.setText(context.getResources().getString(R.string.sku, product.getSku()));
        } else
            ((TextView) holder.itemView.findViewById(R.id.sku_text)).setText("");

        if (product.getEan() != null) {
            TextView ean = holder.itemView.findViewById(R.id.ean_text);

            ean.setText(context.getResources().getString(
                    R.string.ean, product.getEan()));
        } else
            ((TextView) holder.itemView.findViewById(R.id.ean_text)).setText("");

        TextView price = holder.itemView.findViewById(R.id.product_price);
        price.setText(context.getResources().getString(R.string.price_text, product.getPrice()));

        holder.itemView.findViewById(R.id.edit_button).setClickable(true);
        // The click handler is rebound on every bind so a recycled cell edits the product it now
        // shows.
        holder.itemView.findViewById(R.id.edit_button).setOnClickListener(view -> {
            onItemActionListener.onItemPressed(product);
        });

        SwipeLayout swipeLayout =  holder.itemView.findViewById(R.id.swipe_layout);
        // The swipe listener is also replaced on each bind, capturing this bind's product and
        // position.
        swipeLayout.setOnActionsListener(new SwipeLayout.SwipeActionsListener() {
            @Override
            public void onOpen(int direction, boolean isContinuous) {

                // Only direction 1 acts, and other directions are ignored. The position passed on
                // is the index at bind time, which stays correct only while the list is redrawn
                // after every change.
                switch(direction) {
                    case 1:
                        onItemActionListener.onItemSwiped(product, position);
                        break;
                }

            }

            @Override
            public void onClose() {

            }
        });

    }

    @Override
    public int getItemCount() {
        return products.size();
    }
}
