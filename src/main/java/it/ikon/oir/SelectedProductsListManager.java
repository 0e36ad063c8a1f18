/*
 * Keeps one mutable list of selected ProductDTO objects behind an eagerly created singleton.
 * getSelectedProducts returns the field itself, so a change made through this class is seen by
 * every holder of that list, and clear empties it in place.
 */
package it.ikon.oir;

import it.ikon.oir.models.ProductDTO;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the products chosen for the next unload. Adapters keep the list itself by reference.
 */
public class SelectedProductsListManager {

    private static final SelectedProductsListManager INSTANCE = new SelectedProductsListManager();

    private final List<ProductDTO> selectedProducts = new ArrayList<>();

    public static SelectedProductsListManager getInstance() {
        return INSTANCE;
    }

    public List<ProductDTO> getSelectedProducts() {
        return selectedProducts;
    }

    public void addProduct(ProductDTO product) {
        selectedProducts.add(product);
    }

    public void removeProduct(ProductDTO product) {
        // ProductDTO does not override equals, so remove drops the first entry that is this same
        // object.
        selectedProducts.remove(product);
    }

    public void clearSelectedProducts() {
        selectedProducts.clear();
    }
}
