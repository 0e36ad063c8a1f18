/*
 * Runs a product sync as a singleton. sync(boolean) decides whether a run is due. startSync then
 * fetches the in-stock list for the last warehouse and inserts it, syncLarge fetches details in
 * batches and updates each product, and clearOldProducts finishes the run. Every row written in a
 * run carries newSyncID, which all the asynchronous callbacks share; any failure calls
 * cancelOperation with that id and reports onSyncFailed. A listener must be set before sync, since
 * each outcome is reported through it.
 */
package it.ikon.oir.utils;

import android.util.Log;

import com.google.common.collect.Lists;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.observers.DisposableCompletableObserver;

import it.ikon.oir.OirApplication;
import it.ikon.oir.api_service.ServiceLocator;
import it.ikon.oir.models.GetUnloadsLargeModel;
import it.ikon.oir.models.ProductDTO;
import it.ikon.oir.models.ProductLargeDTO;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SyncManager {

    private static final SyncManager INSTANCE = new SyncManager();

    /**
     * Id of the run in progress, created in startSync and read by each later callback of that run.
     */
    private String newSyncID;

    private OnSyncListener syncListener;

    /**
     * Held so stopSync can cancel the request or dispose the batch stream.
     */
    private Call<List<ProductDTO>> inStockCall;
    private Disposable syncLargeDisposable;

    public interface OnSyncListener {
        void onSyncSuccess();

        void onSyncFailed();
    }

    private SyncManager() {

    }

    public static SyncManager getInstance() {
        return INSTANCE;
    }

    /**
     * sync, startSync, syncLarge and stopSync lock the singleton, while the network and database
     * callbacks run outside that lock.
     */
    public synchronized void sync(boolean force) {
        long lastSyncTime = OirApplication.getStorageData().getLastSyncTime(-1);
        // Resync when forced, never synced, or the last sync is older than one day
        if (force || lastSyncTime == -1 || System.currentTimeMillis() - lastSyncTime > 86400000L) {
            startSync();
        } else {
            // When no sync is due, success is reported at once on the calling thread, with no
            // network or database work.
            syncListener.onSyncSuccess();
        }
    }

    /**
     * Returns the singleton so calls can chain, as in
     * getInstance().setOnSyncListener(l).sync(false).
     */
    public SyncManager setOnSyncListener(OnSyncListener listener) {
        this.syncListener = listener;
        return INSTANCE;
    }

    private synchronized void startSync() {
        newSyncID = UUID.randomUUID().toString();
        // The id is saved before any request and saved again when the run completes in
        // clearOldProducts.
        OirApplication.getStorageData().setLastSyncId(newSyncID);

        inStockCall = ServiceLocator
                .getService()
                .getInStock(OirApplication.getStorageData().getLastWarehouse(), OirApplication.getStorageData().getToken());
        inStockCall.enqueue(new Callback<List<ProductDTO>>() {
            @Override
            public void onResponse(Call<List<ProductDTO>> call, Response<List<ProductDTO>> response) {
                // A non-2xx status or a missing body is treated as a failure.
                if (response.isSuccessful() && response.body() != null) {
                    // Each product gets this run's id before insertion, and the same id is later
                    // passed to clearOldProducts and cancelOperation.
                    for (ProductDTO dto : response.body())
                        dto.setSyncId(newSyncID);
                    OirApplication
                            .getDatabaseManager()
                            .insertProducts(response.body(), new DisposableCompletableObserver() {
                                @Override
                                public void onComplete() {
                                    // Detail requests begin only after the insert completes, so
                                    // the updates follow the inserted rows.
                                    syncLarge(response.body());
                                }

                                @Override
                                public void onError(Throwable e) {
                                    Log.e("DATABASE", String.valueOf(e.getMessage()));
                                    SyncManager.this.onError();
                                }
                            });
                } else {
                    SyncManager.this.onError();
                }
            }

            @Override
            public void onFailure(Call<List<ProductDTO>> call, Throwable t) {
                // A call cancelled by stopSync is not reported here, since stopSync reverts on its
                // own.
                if (!call.isCanceled()) {
                    SyncManager.this.onError();
                }
            }
        });
    }

    private synchronized void syncLarge(List<ProductDTO> inStock) {

        List<Long> ids = inStock.stream().map(ProductDTO::getId).collect(Collectors.toList());
        // Batches hold up to 300 ids: 650 ids become lists of 300, 300 and 50, giving three
        // getInStockLarge requests.
        List<List<Long>> idsLists = Lists.partition(ids, 300);
        List<Observable<ArrayList<ProductLargeDTO>>> observables = new ArrayList<>();
        // With nothing in stock, no detail requests are made. Products from earlier syncs are
        // cleared at once, and the clearing reports the result.
        if (ids.size() == 0) {
            clearOldProducts();
            return;
        }

        for (List<Long> idList : idsLists) {
            observables.add(ServiceLocator
                    .getService()
                    .getInStockLarge(new GetUnloadsLargeModel(idList.toArray(new Long[0])), OirApplication.getStorageData().getToken()));
        }
        // Counts down pending product updates; old products are cleared once all are done
        completedCounter = ids.size();

        // zip waits for a response from every batch, then calls the combiner with the responses in
        // batch order. An error from any batch goes to the error handler below and reverts the
        // run.
        syncLargeDisposable = Observable.zip(
                observables,
                args -> {
                    for (Object arg : args) {
                        ArrayList<ProductLargeDTO> results = (ArrayList<ProductLargeDTO>) arg;
                        for (ProductLargeDTO dto : results) {
                            dto.setSyncId(newSyncID);
                            OirApplication
                                    .getDatabaseManager()
                                    .updateProduct(dto, new DisposableCompletableObserver() {
                                        @Override
                                        public void onComplete() {
                                            // With 650 ids the counter starts at 650, so the 650th
                                            // completed update triggers clearOldProducts.
                                            completedCounter--;
                                            if (completedCounter == 0) {
                                                clearOldProducts();
                                            }
                                        }

                                        @Override
                                        public void onError(Throwable throwable) {
                                            // Only the first failed update reverts. Below zero,
                                            // the later updates clear nothing.
                                            if (completedCounter > 0) {
                                                completedCounter = 0;
                                                SyncManager.this.onError();
                                            }
                                        }
                                    });
                        }
                    }
                    // The result is unused, but RxJava forbids a null value from the combiner, so
                    // a placeholder object is returned.
                    return new Object();
                }
        ).subscribe(
                o -> {
                },
                throwable -> {
                    onError();
                }
        );
    }

    /**
     * Shared by the update callbacks of one run, set in syncLarge and forced to zero by the first
     * failed update.
     */
    int completedCounter = 0;

    void onError() {
        revertSync(false);
    }

    /**
     * Both paths call cancelOperation with newSyncID. isCanceled only chooses which listener
     * method runs once that completes, and a failed cancelOperation reports onSyncFailed either
     * way.
     */
    private void revertSync(boolean isCanceled) {
        OirApplication
                .getDatabaseManager()
                .cancelOperation(newSyncID, new DisposableCompletableObserver() {
                    @Override
                    public void onComplete() {
                        if (isCanceled)
                            syncListener.onSyncSuccess();
                        else
                            syncListener.onSyncFailed();
                    }

                    @Override
                    public void onError(Throwable e) {
                        syncListener.onSyncFailed();
                    }
                });
    }

    void clearOldProducts() {
        OirApplication
                .getDatabaseManager()
                .clearOldProducts(newSyncID, new DisposableCompletableObserver() {
                    @Override
                    public void onComplete() {
                        // Storing the finish time lets sync(false) skip new runs for the next day.
                        OirApplication.getStorageData().setLastSyncTime(System.currentTimeMillis());
                        OirApplication.getStorageData().setLastSyncId(newSyncID);
                        syncListener.onSyncSuccess();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A failed cleanup is handled like any other failure: the run is reverted
                        // and onSyncFailed is reported.
                        SyncManager.this.onError();
                    }
                });
    }

    /**
     * Cancelling the call makes onFailure skip its error report, and disposing drops batch
     * responses not yet combined. revertSync(true) then reports onSyncSuccess once cancelOperation
     * completes, and it runs even when nothing is pending.
     */
    public synchronized void stopSync() {
        if (inStockCall != null) {
            inStockCall.cancel();
            inStockCall = null;
        }

        if (syncLargeDisposable != null) {
            syncLargeDisposable.dispose();
            syncLargeDisposable = null;
        }

        revertSync(true);
    }
}
