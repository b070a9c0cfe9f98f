package dev.syvovio.gui;

import dev.syvovio.SyvoVio;
import dev.syvovio.auth.AuthService;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;

/**
 * Routes clicks in a {@link Menu}'s inventory to that menu, and re-opens a menu whose
 * {@link Menu#closeGuard()} asks for it when a not yet logged-in player closes it.
 */
public final class MenuListener implements Listener {

    private final SyvoVio plugin;
    private final AuthService authService;

    public MenuListener(SyvoVio plugin, AuthService authService) {
        this.plugin = plugin;
        this.authService = authService;
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        // getInventory() is the top inventory, so clicks in the player's own half are cancelled too.
        if (!(event.getInventory().getHolder() instanceof Menu menu)
                || !(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        // Menu items are buttons, never loot.
        event.setCancelled(true);
        menu.onClick(event, player);
    }

    @EventHandler
    public void onClose(InventoryCloseEvent event) {
        if (!(event.getInventory().getHolder() instanceof Menu menu)
                || !(event.getPlayer() instanceof Player player)) {
            return;
        }
        // Read now: the menu's state at the moment of closing decides whether it comes back.
        Runnable guard = menu.closeGuard();
        if (guard == null) {
            return;
        }
        // A tick later, so the close has finished before the menu opens again.
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            if (player.isOnline() && !authService.isAuthenticated(player.getUniqueId())) {
                guard.run();
            }
        });
    }
}
