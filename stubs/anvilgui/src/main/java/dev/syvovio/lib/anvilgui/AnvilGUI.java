// Replacement for the AnvilGUI library, built on the Bukkit API: only what SyvoVio calls.
package dev.syvovio.lib.anvilgui;

import java.util.List;
import java.util.Objects;
import java.util.function.BiFunction;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.AnvilInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;

/**
 * An anvil window asking a player for one line of text: a click on the output slot hands the rename
 * text to the click handler, whose actions are then applied.
 */
public final class AnvilGUI implements InventoryHolder, Listener {

    private static final int SLOT_OUTPUT = 2;

    private final Plugin plugin;
    private final Player player;
    private final BiFunction<Integer, StateSnapshot, List<ResponseAction>> clickHandler;
    private final boolean preventClose;
    private final Inventory inventory;
    private boolean closed;

    private AnvilGUI(Builder builder, Player player) {
        this.plugin = Objects.requireNonNull(builder.plugin, "plugin");
        this.player = player;
        this.clickHandler = Objects.requireNonNull(builder.clickHandler, "onClick");
        this.preventClose = builder.preventClose;
        this.inventory = Bukkit.createInventory(this, InventoryType.ANVIL, builder.title);
        ItemStack item = Objects.requireNonNull(builder.itemLeft, "itemLeft").clone();
        if (builder.text != null) {
            ItemMeta meta = item.getItemMeta();
            meta.setDisplayName(builder.text);
            item.setItemMeta(meta);
        }
        inventory.setItem(0, item);
        inventory.setItem(SLOT_OUTPUT, item.clone());
    }

    private void open() {
        Bukkit.getPluginManager().registerEvents(this, plugin);
        player.openInventory(inventory);
    }

    /** Ends this window: no more clicks, no re-opening; closes it when the player still looks at it. */
    public void closeInventory() {
        if (closed) {
            return;
        }
        end();
        if (player.getOpenInventory().getTopInventory().getHolder() == this) {
            player.closeInventory();
        }
    }

    private void end() {
        closed = true;
        HandlerList.unregisterAll(this);
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        if (closed || event.getInventory().getHolder() != this) {
            return;
        }
        event.setCancelled(true);
        int slot = event.getRawSlot();
        if (slot < 0 || slot > SLOT_OUTPUT) {
            return;
        }
        String text = inventory instanceof AnvilInventory anvil ? anvil.getRenameText() : null;
        for (ResponseAction action : clickHandler.apply(slot, new StateSnapshot(text))) {
            action.accept(this, player);
        }
    }

    @EventHandler
    public void onClose(InventoryCloseEvent event) {
        if (closed || event.getInventory().getHolder() != this) {
            return;
        }
        if (!preventClose) {
            end();
            return;
        }
        // Re-opened a tick later, unless the window was ended, the player left or another window took its place.
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (closed) {
                return;
            }
            InventoryType top = player.getOpenInventory().getTopInventory().getType();
            if (!player.isOnline() || (top != InventoryType.CRAFTING && top != InventoryType.PLAYER)) {
                end();
                return;
            }
            player.openInventory(inventory);
        });
    }

    /** What the anvil showed when it was clicked. */
    public static final class StateSnapshot {

        private final String text;

        StateSnapshot(String text) {
            this.text = text;
        }

        /** The rename text, or {@code null} when nothing was typed. */
        public String getText() {
            return text;
        }
    }

    /** Something to do after a click. */
    @FunctionalInterface
    public interface ResponseAction {

        void accept(AnvilGUI gui, Player player);

        /** Closes the window for good. */
        static ResponseAction close() {
            return (gui, player) -> gui.closeInventory();
        }
    }

    /** Collects the window's settings; {@link #open(Player)} shows it. */
    public static final class Builder {

        private Plugin plugin;
        private String title = "";
        private String text;
        private ItemStack itemLeft;
        private BiFunction<Integer, StateSnapshot, List<ResponseAction>> clickHandler;
        private boolean preventClose;

        public Builder plugin(Plugin plugin) {
            this.plugin = plugin;
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder text(String text) {
            this.text = text;
            return this;
        }

        public Builder itemLeft(ItemStack itemLeft) {
            this.itemLeft = itemLeft;
            return this;
        }

        public Builder onClick(BiFunction<Integer, StateSnapshot, List<ResponseAction>> clickHandler) {
            this.clickHandler = clickHandler;
            return this;
        }

        public Builder preventClose() {
            this.preventClose = true;
            return this;
        }

        public AnvilGUI open(Player player) {
            AnvilGUI gui = new AnvilGUI(this, player);
            gui.open();
            return gui;
        }
    }
}
