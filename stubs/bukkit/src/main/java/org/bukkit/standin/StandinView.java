// Stand-in for the Bukkit API: an open view: the top inventory over the player's own (raw slots: top first, then storage, then hotbar).
package org.bukkit.standin;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

final class StandinView implements InventoryView {
    private final StandinPlayer player;
    private final StandinInventory top;

    StandinView(StandinPlayer player, StandinInventory top) {
        this.player = player;
        this.top = top;
    }

    @Override public StandinInventory getTopInventory() { return top; }
    @Override public Inventory getBottomInventory() { return player.getInventory(); }
    @Override public HumanEntity getPlayer() { return player; }
    @Override public InventoryType getType() { return top.getType(); }
    @Override public String getTitle() { return top.getTitle(); }
    @Override public int countSlots() { return top.getSize() + 36; }

    Inventory getInventory(int rawSlot) {
        if (rawSlot == OUTSIDE || rawSlot < 0 || rawSlot >= countSlots()) {
            return null;
        }
        return rawSlot < top.getSize() ? top : getBottomInventory();
    }

    @Override
    public int convertSlot(int rawSlot) {
        if (rawSlot < top.getSize()) {
            return rawSlot;
        }
        int slot = rawSlot - top.getSize();
        // Unlike Bukkit, which first maps four armor slots in CRAFTING views, this always maps
        // bottom slots 0-26 to storage 9-35 and 27-35 to hotbar 0-8.
        return slot < 27 ? slot + 9 : slot - 27;
    }

    @Override
    public ItemStack getItem(int slot) {
        Inventory inventory = getInventory(slot);
        return inventory == null ? null : inventory.getItem(convertSlot(slot));
    }

    @Override
    public void setItem(int slot, ItemStack item) {
        Inventory inventory = getInventory(slot);
        if (inventory != null) {
            inventory.setItem(convertSlot(slot), item);
        }
    }
}
