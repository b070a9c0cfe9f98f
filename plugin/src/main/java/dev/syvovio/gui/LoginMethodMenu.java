package dev.syvovio.gui;

import dev.syvovio.SyvoVio;
import dev.syvovio.message.MessageService;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;

/**
 * The login-method selector GUI.
 *
 * <p>A 45-slot (5-row) frame with the player's head at the top, the three method
 * items (PIN, Chat, Anvil) on the third row and an info panel centred on the bottom
 * row. The player must pick a method before the selector can be closed.
 */
public final class LoginMethodMenu extends Menu {

    /**
     * Five rows of nine, so slots 36–44 form the bottom row.
     */
    private static final int SIZE = 45;

    /** Player skull, centred on the top row (slot 4). */
    private static final int SLOT_HEADER = 4;
    /** PIN method — keypad icon on the left (slot 20). */
    private static final int SLOT_PIN = 20;
    /** Chat method — writable book centred on row three (slot 22). */
    private static final int SLOT_CHAT = 22;
    /** Anvil method — anvil on the right (slot 24). */
    private static final int SLOT_ANVIL = 24;
    /** Info panel — centred on the bottom row (slot 40). */
    private static final int SLOT_INFO = 40;

    /** UI sound keys. */
    private static final String SOUND_CLICK = "ui.button.click";
    private static final String SOUND_DENY = "entity.villager.no";

    private final SyvoVio plugin;
    private final MessageService messages;
    private final Player viewer;

    /** Whether the player picked a method; until then closing re-opens the selector. */
    private boolean chosen = false;

    public LoginMethodMenu(SyvoVio plugin, Player viewer) {
        this.plugin = plugin;
        this.messages = plugin.messageService();
        this.viewer = viewer;
        // Every viewer of this selector gets the registration title.
        String title = messages.legacy("gui.selector.title-register",
                MessageService.placeholder("player", viewer.getName()));
        this.inventory = Bukkit.createInventory(this, SIZE, title);
        decorate(viewer);
    }

    @Override
    public Runnable closeGuard() {
        // A player must pick how they log in before leaving the selector; after a
        // choice, a close is a deliberate cancel.
        if (chosen) {
            // Once a method is chosen, the close caused by onClick must not bring the selector
            // back.
            return null;
        }
        // Builds a new menu rather than reopening this one, so its chosen flag starts false and
        // the guard keeps applying.
        return () -> new LoginMethodMenu(plugin, viewer).open(viewer);
    }

    private void decorate(Player viewer) {
        // Cyan panes on the border, black panes inside.
        ItemStack fill = new ItemBuilder(Material.BLACK_STAINED_GLASS_PANE).name(" ").clean().build();
        ItemStack frame = new ItemBuilder(Material.CYAN_STAINED_GLASS_PANE).name(" ").clean().build();
        for (int slot = 0; slot < SIZE; slot++) {
            // This static frame shows until the first tick, when the wave repaints the ring except
            // the header and info slots.
            inventory.setItem(slot, isBorder(slot) ? frame : fill);
        }

        // Header: the player's own head, named for them.
        inventory.setItem(SLOT_HEADER, new ItemBuilder(Material.PLAYER_HEAD)
                .name(messages.legacy("gui.header.name", MessageService.placeholder("player", viewer.getName())))
                .lore(messages.legacyLore("gui.header.lore", MessageService.placeholder("player", viewer.getName())))
                .skullOwner(viewer)
                .clean()
                .build());

        // All three methods are passed as available, so every option glows.
        inventory.setItem(SLOT_CHAT, method(Material.WRITABLE_BOOK, "gui.method.chat", true));
        inventory.setItem(SLOT_PIN, method(Material.POLISHED_BLACKSTONE_BUTTON, "gui.method.pin", true));
        inventory.setItem(SLOT_ANVIL, method(Material.ANVIL, "gui.method.anvil", true));

        // Info panel explaining how the flow continues once a method is picked.
        inventory.setItem(SLOT_INFO, new ItemBuilder(Material.PAPER)
                .name(messages.legacy("gui.info.name"))
                .lore(messages.legacyLore("gui.info.lore"))
                .clean()
                .build());
    }

    /**
     * Whether {@code slot} sits on the frame: the top and bottom rows plus the outer
     * columns of the middle rows.
     */
    private static boolean isBorder(int slot) {
        // For 45 slots, 36 and above is the bottom row, and columns 0 and 8 form the sides.
        return slot < 9 || slot >= 36 || slot % 9 == 0 || slot % 9 == 8;
    }

    @Override
    public void tick(int animationTick) {
        // Wave the border, leaving the header skull and the info panel in place.
        Borders.wave(inventory, animationTick, SLOT_HEADER, SLOT_INFO);
    }

    /** A method option; glows when {@code available}. */
    private ItemStack method(Material material, String key, boolean available) {
        return new ItemBuilder(material)
                .name(messages.legacy(key + ".name"))
                .lore(messages.legacyLore(key + ".lore"))
                .glow(available)
                .clean()
                .build();
    }

    @Override
    public void onClick(InventoryClickEvent event, Player player) {
        switch (event.getRawSlot()) {
            case SLOT_PIN -> {
                // Set before closeInventory so closeGuard already sees the choice when the close
                // happens.
                chosen = true;
                player.closeInventory();
                player.playSound(player.getLocation(), SOUND_CLICK, 1.0f, 1.4f);
                PinFlows.openRegister(plugin, player);
            }
            case SLOT_CHAT -> {
                chosen = true;
                player.closeInventory();
                // Chat needs no further window; only the instruction message is sent.
                messages.send(player, "auth.register.chat");
                player.playSound(player.getLocation(), SOUND_CLICK, 1.0f, 1.4f);
            }
            case SLOT_ANVIL -> {
                chosen = true;
                player.closeInventory();
                player.playSound(player.getLocation(), SOUND_CLICK, 1.0f, 1.4f);
                AnvilFlows.openRegister(plugin, player);
            }
            // Frame, filler, header and info slots do nothing when clicked.
            default -> { /* chrome slots are inert */ }
        }
    }
}
