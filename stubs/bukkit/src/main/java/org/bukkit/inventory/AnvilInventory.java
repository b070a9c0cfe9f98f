// Stand-in for the Bukkit API: an anvil's inventory.
package org.bukkit.inventory;

public interface AnvilInventory extends Inventory {
    String getRenameText();
}
