/*
 * Wraps an array of stock ids in a single field, storing the array as given.
 */
package it.ikon.oir.models;

public class GetUnloadsLargeModel {

    Long[] StockIds;

    public GetUnloadsLargeModel(Long[] stockIds) {
        StockIds = stockIds;
    }
}
