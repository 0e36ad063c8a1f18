/*
 * Edits one product from the shared selection list, which the caller points to with a position
 * extra. The screen shows the product's image, SKU, EAN and brand, and lets the user change its
 * price, remove it, or leave without changes. Edits go straight into the ProductDTO held by
 * SelectedProductsListManager, so the caller sees them once this screen finishes.
 */
package it.ikon.oir.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.squareup.picasso.Picasso;

import it.ikon.oir.R;
import it.ikon.oir.SelectedProductsListManager;
import it.ikon.oir.models.ProductDTO;

public class DetailActivity extends BaseActivity {

    /**
     * Intent key for the index into the selected products list.
     */
    public static final String EXTRA_PRODUCT_POSITION_KEY = "EXTRA_PRODUCT_POSITION_KEY";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);

        ImageView topbarButton = findViewById(R.id.topbar_button);
        topbarButton.setImageResource(R.drawable.icon_back);
        topbarButton.setOnClickListener(v -> finish());

        // -1 is the default when the extra is absent, and in that case the screen closes before
        // touching the list; any other value is used as an index as is.
        int position = getIntent().getIntExtra(EXTRA_PRODUCT_POSITION_KEY, -1);
        if (position == -1) {
            finish();
            return;
        }

        final ProductDTO product = SelectedProductsListManager.getInstance().getSelectedProducts().get(position);
        ImageView productImage = findViewById(R.id.product_image);

        Picasso.get().load(product.getThumbnail())
                .placeholder(R.drawable.placeholder)
                .into(productImage);

        // A null field leaves the layout's own text in its view.
        if (product.getSku() != null) {
            TextView sku = findViewById(R.id.sku_text);
            sku.setText(getString(R.string.sku, product.getSku()));
        }

        if (product.getEan() != null) {
            TextView ean = findViewById(R.id.ean_text);
            ean.setText(getResources().getString(R.string.ean, product.getEan()));
        }

        if (product.getBrandName() != null) {
            TextView brandName = findViewById(R.id.brand_text);
            brandName.setText(getResources().getString(R.string.brand_text, product.getBrandName()));
        }

        final EditText priceInput = ((TextInputLayout) findViewById(R.id.priceText)).getEditText();
        priceInput.setText("" + product.getPrice());

        findViewById(R.id.delete_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes by object rather than by position, then closes.
                SelectedProductsListManager.getInstance().removeProduct(product);
                finish();
            }
        });

        findViewById(R.id.save_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unparsable and negative input both keep the old price: "-2" changes nothing,
                // while "4.5" sets 4.5. The screen closes in every case.
                try {
                    double price = Double.parseDouble(priceInput.getText().toString());
                    if (price >= 0)
                        product.setPrice(price);
                } catch (NumberFormatException e) {
                    // Unparsable price: keep the current one
                }
                finish();
            }
        });

        findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves without touching the product, so text typed into the price field is
                // dropped.
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
