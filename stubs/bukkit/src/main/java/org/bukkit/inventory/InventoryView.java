// Stand-in for the Bukkit API: what a player has open: the top inventory over their own.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

public interface InventoryView {
    int OUTSIDE = -999;

    Inventory getTopInventory();
    Inventory getBottomInventory();
    HumanEntity getPlayer();
    InventoryType getType();
    String getTitle();
    void setItem(int slot, ItemStack item);
    ItemStack getItem(int slot);
    int convertSlot(int rawSlot);
    int countSlots();
}
