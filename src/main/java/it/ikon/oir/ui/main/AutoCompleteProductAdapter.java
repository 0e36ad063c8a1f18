/*
 * Supplies suggestions for an AutoCompleteTextView from a private copy of the full product list.
 * Its Filter matches the typed text against SKU and EAN once at least three characters are
 * entered, and keeps at most five hits. publishResults replaces the adapter's displayed items with
 * those hits. getView shows each hit's SKU and EAN and passes taps to the listener from
 * setOnItemActionListener, which must be set before any row is tapped.
 */
package it.ikon.oir.ui.main;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import it.ikon.oir.R;
import it.ikon.oir.models.ProductDTO;
import it.ikon.oir.utils.OnItemActionListener;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

public class AutoCompleteProductAdapter extends ArrayAdapter<ProductDTO> {

    /**
     * The constructor copies the list here because the list given to the ArrayAdapter constructor
     * backs its displayed items. clear() and addAll in publishResults would otherwise overwrite
     * the full list that later filter runs search.
     */
    private final List<ProductDTO> products;
    private List<ProductDTO> filteredProducts;
    /**
     * The cap on suggestions returned by one filter run.
     */
    private final int elementsLimit = 5;

    private OnItemActionListener onItemActionListener;


    public AutoCompleteProductAdapter(@NonNull Context context, List<ProductDTO> products) {
        super(context, 0, products);
        this.products = new ArrayList<>(products);
    }

    public void setOnItemActionListener(OnItemActionListener onItemActionListener) {
        this.onItemActionListener = onItemActionListener;
    }

    @NonNull
    @Override
    public Filter getFilter() {
        return productFilter;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // A recycled row is reused, so both labels are set or blanked on every call rather than
        // left with an earlier product's text.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.autocomplete_cell_layout, parent, false);
        }

        TextView sku = convertView.findViewById(R.id.sku_text);
        TextView ean = convertView.findViewById(R.id.ean_text);

        ProductDTO product = getItem(position);

        if (product != null) {

            if (product.getSku() != null)
                sku.setText(convertView.getContext().getString(R.string.sku, product.getSku()));
            else
                sku.setText("");

            if(product.getEan() != null)
                ean.setText(convertView.getContext().getString(R.string.ean, product.getEan()));
            else
                ean.setText("");

        }

        // The click handler is replaced on every getView, so a recycled row reports the product it
        // currently shows.
        convertView.setOnClickListener(view -> {
            onItemActionListener.onItemPressed(product);
        });

        return convertView;
    }

    private Filter productFilter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults = new FilterResults();
            filteredProducts = new ArrayList<>();

            // A null constraint or one shorter than 3 characters returns an empty result, which
            // clears the suggestions. For example, "12" gives 0 hits and "123" starts matching.
            // The length is checked before trimming, so "  1" passes with the pattern "1".
            if (constraint != null && constraint.length() >= 3) {
                String filterPattern = constraint.toString().toLowerCase().trim();

                for (ProductDTO product : products) {
                    // A product matches if its lowercased SKU or EAN contains the pattern
                    // anywhere. Null codes are skipped rather than dereferenced.
                    if ((product.getSku() != null && product.getSku().toLowerCase().contains(filterPattern)) || (product.getEan() != null && product.getEan().toLowerCase().contains(filterPattern))) {
                        filteredProducts.add(product);
                    }

                    // The check comes after each add, so the loop stops at the fifth match. With
                    // 12 matching products, only the first 5 in list order are kept.
                    if(filteredProducts.size() >= elementsLimit)
                        break;
                }
            }

            filterResults.values = filteredProducts;
            filterResults.count = filteredProducts.size();
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // The visible items are swapped for the filter result, then observers are told the
            // data changed.
            clear();
            addAll((List) results.values);
            notifyDataSetChanged();
        }
    };
}
