/*
 * Callback interface reporting a product being tapped or swiped, with the swipe's list position.
 */
package it.ikon.oir.utils;

import it.ikon.oir.models.ProductDTO;

public interface OnItemActionListener {

    void onItemPressed(ProductDTO dto);

    void onItemSwiped(ProductDTO dto, int position);
}
