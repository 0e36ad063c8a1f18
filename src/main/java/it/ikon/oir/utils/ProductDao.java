/*
 * Room generates the SQL access for the ProductDTO table from these annotated methods. The queries
 * that return LiveData run off the main thread and emit again when the table changes. The void
 * methods run synchronously on the calling thread, which is why DatabaseManager calls them inside
 * its io-scheduled writes.
 */
package it.ikon.oir.utils;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import it.ikon.oir.models.ProductDTO;

import java.util.List;

@Dao
public interface ProductDao {

    @Query("SELECT COUNT(*) FROM ProductDTO")
    LiveData<Integer> getCount();

    @Query("SELECT * FROM ProductDTO")
    LiveData<List<ProductDTO>> getProducts();

    /**
     * The one parameter fills both comparisons, so either a barcode or a SKU matches. In SQLite, =
     * on text is case-sensitive by default.
     */
    @Query("SELECT * FROM ProductDTO WHERE ean = :code OR sku = :code")
    LiveData<List<ProductDTO>> findProductsByCode(String code);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertProducts(List<ProductDTO> products);

    @Query("UPDATE ProductDTO SET sku = :sku, ean = :ean, brandName = :brandName, thumbnail = :thumbnail, syncId = :syncId WHERE id = :id")
    void updateProduct(long id, String sku, String ean, String brandName, String thumbnail, String syncId);

    @Query("DELETE FROM ProductDTO WHERE syncId = :syncId")
    void deleteSync(String syncId);

    /**
     * Without IS NULL, rows with a null syncId would be kept, because syncId != :syncId gives NULL
     * for them, not true.
     */
    @Query("DELETE FROM ProductDTO WHERE syncId IS NULL OR syncId != :syncId")
    void deleteOtherSyncs(String syncId);

    @Query("DELETE FROM ProductDTO")
    void deleteAllProducts();
}
