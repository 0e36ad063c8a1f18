/*
 * Wraps the generated ProductDao in a Room database whose only table holds ProductDTO rows. The
 * three read methods return Room LiveData, which queries again whenever the table changes. Each
 * write method passes one DAO call to write, which runs it on the io scheduler and reports
 * completion or error to the caller's observer on the main thread. The syncId column lets a caller
 * drop either the rows of one sync or the rows of all the others.
 */
package it.ikon.oir.utils;

import androidx.lifecycle.LiveData;
import androidx.room.Database;
import androidx.room.RoomDatabase;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.functions.Action;
import io.reactivex.rxjava3.observers.DisposableCompletableObserver;
import io.reactivex.rxjava3.schedulers.Schedulers;

import it.ikon.oir.models.ProductDTO;
import it.ikon.oir.models.ProductLargeDTO;

import java.util.List;

/**
 * The local product database. Reads are LiveData; writes run off the main thread and report to
 * their observer on the main thread.
 */
@Database(entities = {ProductDTO.class}, version = 1, exportSchema = false)
public abstract class DatabaseManager extends RoomDatabase {

    protected abstract ProductDao productDao();

    public LiveData<Integer> getCount() {
        return productDao().getCount();
    }

    public LiveData<List<ProductDTO>> getProductsLiveData() {
        return productDao().getProducts();
    }

    // The code must equal ean or sku exactly; no partial match happens at this level.
    public LiveData<List<ProductDTO>> findProductsByCode(String code) {
        return productDao().findProductsByCode(code);
    }

    public void insertProducts(List<ProductDTO> products, DisposableCompletableObserver observer) {
        // Because the insert uses REPLACE, a row whose id is already stored is overwritten whole,
        // price and syncId included.
        write(() -> productDao().insertProducts(products), observer);
    }

    // Only the descriptive columns and syncId change. Price stays as stored, and an id that has no
    // row updates nothing and raises no error.
    public void updateProduct(ProductLargeDTO product, DisposableCompletableObserver observer) {
        write(() -> productDao().updateProduct(product.getId(), product.getSku(), product.getEan(),
                product.getBrandName(), product.getThumbnail(), product.getSyncId()), observer);
    }

    /**
     * Deletes the rows written under the given sync id.
     */
    public void cancelOperation(String syncId, DisposableCompletableObserver observer) {
        write(() -> productDao().deleteSync(syncId), observer);
    }

    /**
     * Deletes the rows of every sync but the given one.
     */
    public void clearOldProducts(String syncId, DisposableCompletableObserver observer) {
        // Rows whose syncId is null are deleted as well, through the DAO's IS NULL branch.
        write(() -> productDao().deleteOtherSyncs(syncId), observer);
    }

    public void deleteAllProducts() {
        // The observer's callbacks do nothing, so the caller gets no signal when the delete ends
        // or fails.
        write(() -> productDao().deleteAllProducts(), new DisposableCompletableObserver() {
            @Override
            public void onComplete() {
            }

            @Override
            public void onError(Throwable e) {
            }
        });
    }

    private void write(Action action, DisposableCompletableObserver observer) {
        // fromAction defers the DAO call until subscribe. Any exception the action throws reaches
        // observer.onError instead of being thrown to the caller.
        Completable.fromAction(action)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }
}
