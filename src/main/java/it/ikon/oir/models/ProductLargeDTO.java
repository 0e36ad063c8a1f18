package it.ikon.oir.models;

/**
 * The details of a stock row that the in-stock-large call returns. Written onto the stored
 * product with the same id.
 */
public class ProductLargeDTO {

    private long id;
    private String sku;
    private String ean;
    private String brandName;
    private String thumbnail;
    private String syncId;

    public long getId() {
        return id;
    }

    public String getSku() {
        return sku;
    }

    public String getEan() {
        return ean;
    }

    public String getBrandName() {
        return brandName;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public String getSyncId() {
        return syncId;
    }

    public void setSyncId(String syncId) {
        this.syncId = syncId;
    }
}
