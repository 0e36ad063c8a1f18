/*
 * Binds a fixed list of matching products to RecyclerView rows using the product cell layout and
 * ProductViewHolder. Each row shows thumbnail, SKU, EAN and brand text, and a tap hands that row's
 * product to the listener given to setOnItemActionListener.
 */
package it.ikon.oir.ui.barcode;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import it.ikon.oir.R;
import it.ikon.oir.models.ProductDTO;
import it.ikon.oir.ui.main.ProductViewHolder;
import it.ikon.oir.utils.OnItemActionListener;

import java.util.List;

public class SelectListAdapter extends RecyclerView.Adapter<ProductViewHolder> {
    /**
     * Held by reference; getItemCount and onBindViewHolder read it directly.
     */
    private List<ProductDTO> products;
    /**
     * Used to read string resources when formatting the row text.
     */
    private Activity context;
    /**
     * Called by every row tap, so it has to be set before the rows can be tapped.
     */
    private OnItemActionListener onItemActionListener;

    public SelectListAdapter(List<ProductDTO> products, Activity context) {
        this.products = products;
        this.context = context;
    }

    public void setOnItemActionListener(OnItemActionListener onItemActionListener) {
        this.onItemActionListener = onItemActionListener;
    }

    @Override
    public ProductViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.product_cell_layout, parent, false);

        return new ProductViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ProductViewHolder holder, int position) {
        ProductDTO product = products.get(position);
        // The click handler captures this position's product and replaces any handler left from
        // the holder's previous binding.
        holder.itemView.setOnClickListener(view -> {
            onItemActionListener.onItemPressed(product);
        });
        ImageView imageView = holder.itemView.findViewById(R.id.product_image);
        Picasso.get()
                .load(product.getThumbnail())
                .placeholder(R.drawable.placeholder)
                .into(imageView);
        // Fields whose value is null are shown empty.
        if (product.getSku() != null) {
            // Each field is set in both branches so a recycled row never keeps text from another
            // product.
            TextView sku = holder.itemView.findViewById(R.id.sku_text);
            String skuText = context.getResources().getString(R.string.sku, product.getSku());
            sku.setText(skuText);
        } else
            ((TextView) holder.itemView.findViewById(R.id.sku_text)).setText("");
        if (product.getEan() != null) {
            TextView ean = holder.itemView.findViewById(R.id.ean_text);
            String eanText = context.getResources().getString(R.string.ean, product.getEan());
            ean.setText(eanText);
        } else
            ((TextView) holder.itemView.findViewById(R.id.ean_text)).setText("");
        if (product.getBrandName() != null) {
            // The brand text is written into the view with id product_price.
            TextView brand = holder.itemView.findViewById(R.id.product_price);
            String brandText = context.getResources().getString(R.string.brand_text, product.getBrandName());
            brand.setText(brandText);
        } else
            ((TextView) holder.itemView.findViewById(R.id.product_price)).setText("");
    }

    @Override
    public int getItemCount() {
        return products.size();
    }
}
