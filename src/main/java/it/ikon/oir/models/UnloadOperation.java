/*
 * Models one queued unload: an id, a copied product list, a creation timestamp, and a status that
 * starts as WAITING. Each status change saves all operations through the application's storage and
 * then tells an optional listener, which is transient and so stays out of the serialized form.
 */
package it.ikon.oir.models;

import it.ikon.oir.OirApplication;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class UnloadOperation {

    /**
     * As used by the unload service: WAITING, then RUNNING, then COMPLETED or FAILED, or back to
     * WAITING for a retry.
     */
    public enum OperationStatus implements Serializable {
        COMPLETED,
        RUNNING,
        WAITING,
        FAILED,
    }

    private int id;
    private transient StatusChangedListener statusChangedListener;
    private List<ProductDTO> products;
    private OperationStatus status;
    private Date timestamp;

    public UnloadOperation(int id, List<ProductDTO> products) {
        // Copies the list so later changes to the caller's list leave the operation alone;
        // setProducts, by contrast, stores its argument as given.
        this.products = new ArrayList<>(products);
        this.status = OperationStatus.WAITING;
        this.timestamp = Calendar.getInstance().getTime();
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public List<ProductDTO> getProducts() {
        return products;
    }

    public void setProducts(List<ProductDTO> products) {
        this.products = products;
    }

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
        // Saves the whole operation list before the listener runs, so a listener reading storage
        // sees the new status.
        OirApplication.getStorageData().applyOperations();

        if (statusChangedListener != null)
            statusChangedListener.onStatusChanged();
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public void setStatusChangedListener(StatusChangedListener statusChangedListener) {
        this.statusChangedListener = statusChangedListener;
    }

    public interface StatusChangedListener {
        public void onStatusChanged();
    }
}
