// Stand-in for the Bukkit API: inventories: chest-like ones with a holder, the anvil with its rename text, a player's own.
package org.bukkit.standin;

import java.util.HashMap;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.AnvilInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;

class StandinInventory implements Inventory {
    private final InventoryType type;
    private final ItemStack[] items;
    private final String title;
    private final InventoryHolder holder;

    StandinInventory(InventoryType type, int size, String title, InventoryHolder holder) {
        this.type = type;
        this.items = new ItemStack[size];
        this.title = title == null ? type.getDefaultTitle() : title;
        this.holder = holder;
    }

    static StandinInventory create(InventoryHolder holder, InventoryType type, String title) {
        return type == InventoryType.ANVIL ? new Anvil(holder, title)
                : new StandinInventory(type, type.getDefaultSize(), title, holder);
    }

    String getTitle() { return title; }
    int storageSize() { return items.length; }

    @Override public int getSize() { return items.length; }
    @Override public ItemStack getItem(int index) { return items[index]; }

    @Override
    public void setItem(int index, ItemStack item) {
        items[index] = item == null || item.getType().isAir() ? null : item.clone();
    }

    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... stacks) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < stacks.length; i++) {
            ItemStack stack = stacks[i];
            int left = stack.getAmount();
            for (int slot = 0; slot < storageSize() && left > 0; slot++) {
                if (items[slot] != null && items[slot].isSimilar(stack)) {
                    // Every stack is capped at 64 whatever the material; Bukkit uses the item's
                    // own maximum stack size, so tools, ender pearls or signs stack higher here
                    // than on a server.
                    int moved = Math.min(left, 64 - items[slot].getAmount());
                    items[slot].setAmount(items[slot].getAmount() + Math.max(moved, 0));
                    left -= Math.max(moved, 0);
                }
            }
            for (int slot = 0; slot < storageSize() && left > 0; slot++) {
                if (items[slot] == null) {
                    ItemStack placed = stack.clone();
                    placed.setAmount(Math.min(left, 64));
                    items[slot] = placed;
                    left -= placed.getAmount();
                }
            }
            if (left > 0) {
                ItemStack rest = stack.clone();
                rest.setAmount(left);
                leftover.put(i, rest);
            }
        }
        return leftover;
    }

    @Override public InventoryType getType() { return type; }
    @Override public InventoryHolder getHolder() { return holder; }

    /** Slot 0 and 1 are the inputs, 2 the result: the left item renamed to the typed text. */
    static final class Anvil extends StandinInventory implements AnvilInventory {
        private volatile String renameText;

        Anvil(InventoryHolder holder, String title) {
            super(InventoryType.ANVIL, 3, title, holder);
        }

        @Override public String getRenameText() { return renameText; }

        /** As a client does on opening: the text field starts as the left item's plain name. */
        void resetText() {
            ItemStack left = getItem(0);
            renameText = left == null ? null : StandinServer.strip(left.getItemMeta().getDisplayName());
        }

        void rename(String text) {
            renameText = text;
            ItemStack left = getItem(0);
            if (left != null) {
                ItemStack result = left.clone();
                ItemMeta meta = result.getItemMeta();
                meta.setDisplayName(text);
                result.setItemMeta(meta);
                // The result is only the renamed left item; a real anvil also combines the right
                // item and charges experience, and neither is done here.
                setItem(2, result);
            }
        }
    }

    /** 0-8 hotbar, 9-35 storage, 36-39 armour, 40 off hand. */
    static final class PlayerInv extends StandinInventory implements PlayerInventory {
        PlayerInv(HumanEntity owner) {
            super(InventoryType.PLAYER, 41, "Player", owner);
        }

        @Override int storageSize() { return 36; }
        @Override public HumanEntity getHolder() { return (HumanEntity) super.getHolder(); }
    }
}
