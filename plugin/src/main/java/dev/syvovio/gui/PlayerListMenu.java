package dev.syvovio.gui;

import dev.syvovio.SyvoVio;
import dev.syvovio.message.MessageService;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;

/**
 * All online players as heads in a 6×9 panel — selecting one opens its
 * action menu ({@link PlayerActionMenu}). A wave animation runs in the
 * border frame, like in the rest of the GUI.
 *
 * <p>The list is a snapshot taken at open time and holds at most as many
 * players as fit in the inner grid.
 */
public final class PlayerListMenu extends Menu {

    private static final int SIZE = 6 * 9;
    /**
     * Bottom row, centre. The content grid never reaches row 5, so heads can't land here.
     */
    private static final int SLOT_BACK = 49;

    private final SyvoVio plugin;
    private final MessageService messages;
    /** Slot → player name — only content cells are listed here. */
    private final Map<Integer, String> bySlot = new HashMap<>();

    public PlayerListMenu(SyvoVio plugin) {
        this.plugin = plugin;
        this.messages = plugin.messageService();
        this.inventory = Bukkit.createInventory(this, SIZE,
            messages.legacy("gui.players.title"));
        decorate();
    }

    private void decorate() {
        var fill = Borders.pane(Material.BLACK_STAINED_GLASS_PANE);
        for (int slot = 0; slot < SIZE; slot++) {
            inventory.setItem(slot, fill);
        }
        Borders.wave(inventory, 0, SLOT_BACK);

        int index = 0;
        // Heads follow the iteration order of the online set. Once the 28 inner cells are full,
        // the remaining players are left out.
        for (Player online : Bukkit.getOnlinePlayers()) {
            int slot = contentSlot(index++);
            if (slot < 0) {
                break; // panel is full
            }
            // Auth state is read once here; the lore doesn't change while the menu stays open.
            boolean authed = plugin.authService().isAuthenticated(online.getUniqueId());
            bySlot.put(slot, online.getName());
            inventory.setItem(slot, new ItemBuilder(Material.PLAYER_HEAD)
                .name(messages.legacy("gui.players.entry.name",
                    MessageService.placeholder("player", online.getName())))
                .lore(messages.legacyLore(authed
                    ? "gui.players.entry.lore-authed"
                    : "gui.players.entry.lore-pending"))
                .skullOwner(online)
                .clean().build());
        }

        inventory.setItem(SLOT_BACK, new ItemBuilder(Material.ARROW)
            .name(messages.legacy("gui.back")).clean().build());
    }

    /** The inner 4×7 grid: rows 1–4, columns 1–7. −1 once it's full. */
    private static int contentSlot(int index) {
        if (index >= 4 * 7) {
            return -1;
        }
        // Example: index 0 → slot 10, 6 → 16, 7 → 19 (next row), 27 → 43.
        int row = 1 + index / 7;
        int column = 1 + index % 7;
        return row * 9 + column;
    }

    @Override
    public void tick(int animationTick) {
        Borders.wave(inventory, animationTick, SLOT_BACK);
    }

    @Override
    public void onClick(InventoryClickEvent event, Player player) {
        int slot = event.getRawSlot();
        if (slot == SLOT_BACK) {
            AdminMenu.open(plugin, player);
            return;
        }
        // Border and empty cells have no entry, so clicks there do nothing.
        String target = bySlot.get(slot);
        if (target != null) {
            // The player may already be gone — the action menu handles that.
            new PlayerActionMenu(plugin, target).open(player);
        }
    }
}
