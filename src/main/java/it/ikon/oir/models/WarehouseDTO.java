/*
 * Read-only warehouse id and name, shown in the warehouse picker and saved as the chosen
 * warehouse.
 */
package it.ikon.oir.models;

public class WarehouseDTO {

    private int id;
    private String name;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
