/*
 * An immutable pair: both values are fixed by the constructor and have no setters.
 */
package net.dalrilin.notification.pojo;

/**
 * One emergency number and its name.
 */
public class UrgentItem {
    private String itemNumber, itemName;

    public UrgentItem(String itemNumber, String itemName) {
        this.itemNumber = itemNumber;
        this.itemName = itemName;
    }

    public String getItemNumber() {
        return itemNumber;
    }

    public String getItemName() {
        return itemName;
    }
}
