// Stand-in for the Bukkit API: kinds of inventories.
package org.bukkit.event.inventory;

/**
 * Only four of Bukkit's inventory and slot types exist.
 */
public enum InventoryType {
    CHEST(27, "Chest"), ANVIL(3, "Repairing"), CRAFTING(5, "Crafting"), PLAYER(41, "Player");

    private final int size;
    private final String title;

    InventoryType(int defaultSize, String defaultTitle) {
        this.size = defaultSize;
        this.title = defaultTitle;
    }

    public int getDefaultSize() { return size; }
    public String getDefaultTitle() { return title; }

    public enum SlotType {
        RESULT, CONTAINER, QUICKBAR, OUTSIDE
    }
}
