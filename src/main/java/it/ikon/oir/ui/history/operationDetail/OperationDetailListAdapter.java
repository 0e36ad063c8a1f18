/*
 * Binds each product of a past operation to a history cell. The thumbnail loads through Picasso
 * behind a placeholder image, and the EAN, SKU and price are formatted through string resources.
 * Rows reuse ProductViewHolder from the main screen, and each bind looks up its views by id on the
 * cell. The product list is kept by reference, so its size decides getItemCount.
 */
package it.ikon.oir.ui.history.operationDetail;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import it.ikon.oir.R;
import it.ikon.oir.models.ProductDTO;
import it.ikon.oir.ui.main.ProductViewHolder;
import it.ikon.oir.utils.OnItemActionListener;

import java.util.List;

public class OperationDetailListAdapter extends RecyclerView.Adapter<ProductViewHolder> {

    /**
     * This is the caller's list itself, not a copy. Changing it outside the adapter needs a notify
     * call before the rows reflect the change.
     */
    private List<ProductDTO> products;
    private Activity context;

    private OnItemActionListener onItemActionListener;

    public OperationDetailListAdapter(List<ProductDTO> products, Activity context) {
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
                .inflate(R.layout.history_product_cell_layout, parent, false);
        return new ProductViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ProductViewHolder holder, int position) {

        ProductDTO product = products.get(position);

        // Picasso loads the image asynchronously. The placeholder stays visible until the
        // thumbnail arrives or if it cannot be loaded.
        Picasso.get().load(product.getThumbnail()).placeholder(R.drawable.placeholder).into((ImageView)holder.itemView.findViewById(R.id.product_image));


        // The else branch blanks the text because cells are recycled. Without it, a product with
        // no EAN would show the EAN of whatever product the cell last held. The SKU below works
        // the same way.
        if (product.getEan() != null) {
            TextView ean = holder.itemView.findViewById(R.id.ean_text);

            ean.setText(context.getResources().getString(
                    R.string.ean, product.getEan()));
        } else
            ((TextView) holder.itemView.findViewById(R.id.ean_text)).setText("");

        if (product.getSku() != null) {
            TextView sku = holder.itemView.findViewById(R.id.sku_text);
            sku.setText(context.getResources().getString(R.string.sku, product.getSku()));
        } else
            ((TextView) holder.itemView.findViewById(R.id.sku_text)).setText("");

        TextView price = holder.itemView.findViewById(R.id.product_price);
        // The price is passed as the format argument of price_text, so the resource decides how it
        // is rendered.
        price.setText(context.getResources().getString(R.string.price_text, product.getPrice()));

    }

    @Override
    public int getItemCount() {
        return products.size();
    }
}
