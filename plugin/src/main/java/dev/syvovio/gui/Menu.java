package dev.syvovio.gui;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/**
 * Base type for every SyvoVio menu.
 *
 * <p>It is an {@link InventoryHolder} so a click can be routed to the menu that owns
 * the open inventory.
 */
public abstract class Menu implements InventoryHolder {

    /** The backing inventory; created by the concrete menu in its constructor. */
    protected Inventory inventory;

    /** Handles a click on this menu. */
    public abstract void onClick(InventoryClickEvent event, Player player);

    /**
     * Advances this menu's border animation by one frame and repaints it. The default
     * is a no-op for a menu with no animated frame.
     *
     * @param animationTick the running frame counter
     */
    public void tick(int animationTick) {
        // No animated frame by default.
    }

    /**
     * The action to re-open this menu when it is closed while the player still has to
     * use it, or {@code null} when closing is a deliberate cancel and nothing should
     * re-open.
     */
    public Runnable closeGuard() {
        // By default, closing never reopens the menu.
        return null;
    }

    /** Opens this menu for {@code player}. */
    public void open(Player player) {
        // The subclass constructor must already have created the inventory, or there is nothing to
        // open.
        player.openInventory(inventory);
    }

    @Override
    public Inventory getInventory() {
        // Returning this menu's inventory lets a holder lookup map an open inventory back to this
        // menu.
        return inventory;
    }
}
