package dev.syvovio.gui;

import dev.syvovio.SyvoVio;
import dev.syvovio.message.MessageService;

import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;

/**
 * PIN entry as a 6×9 GUI pinpad: a masked display over digits 0–9,
 * backspace and confirm, a wave frame animation and click sounds that rise
 * in pitch per entered digit. The secret never sits in an item: the display
 * shows only mask symbols.
 *
 * <p>Used through {@link PinFlows} for login, registration and the change
 * flow. Apart from the configured length limits it does not validate the
 * secret itself; it hands it to the callback.
 */
public final class PinPadMenu extends Menu {

    private static final int SIZE = 6 * 9;

    private static final int SLOT_DISPLAY = 4;
    /**
     * Digits: 1–9 in a block, 0 underneath between backspace and confirm.
     * <pre>
     *  12 13 14
     *  21 22 23
     *  30 31 32
     *  39 40(0) 41
     * </pre>
     */
    private static final int[] DIGIT_SLOTS = {40, 12, 13, 14, 21, 22, 23, 30, 31, 32};
    private static final int SLOT_BACKSPACE = 39;
    private static final int SLOT_CONFIRM = 41;

    private static final String SOUND_KEY = "ui.button.click";
    private static final String SOUND_DENY = "entity.villager.no";

    private final SyvoVio plugin;
    private final MessageService messages;
    private final int maxLength;
    private final Consumer<String> onComplete;
    private final Runnable reopenOnClose;

    private final StringBuilder entered = new StringBuilder();
    private boolean submitted = false;

    /**
     * @param titleKey      menu title (language key)
     * @param onComplete    called with the entered PIN when it is confirmed
     * @param reopenOnClose called when the inventory was closed without confirming
     *                      (e.g. the "Esc" key); {@code null} = just close
     */
    public PinPadMenu(SyvoVio plugin, String titleKey,
                      Consumer<String> onComplete, Runnable reopenOnClose) {
        this.plugin = plugin;
        this.messages = plugin.messageService();
        // The maximum is fixed for the lifetime of this pad, while the minimum is re-read from the
        // config on every display refresh and every confirm.
        this.maxLength = plugin.configManager().settings().pinMaxLength();
        this.onComplete = onComplete;
        this.reopenOnClose = reopenOnClose;
        this.inventory = Bukkit.createInventory(this, SIZE, messages.legacy(titleKey));
        decorate();
    }

    @Override
    public Runnable closeGuard() { return submitted ? null : reopenOnClose; }

    private void decorate() {
        var fill = Borders.pane(Material.BLACK_STAINED_GLASS_PANE);
        for (int slot = 0; slot < SIZE; slot++) {
            inventory.setItem(slot, fill);
        }
        Borders.wave(inventory, 0, SLOT_DISPLAY);

        // DIGIT_SLOTS is indexed by digit value, so its first entry must stay the slot of 0;
        // onClick relies on the same order.
        for (int digit = 0; digit <= 9; digit++) {
            inventory.setItem(DIGIT_SLOTS[digit], new ItemBuilder(Material.POLISHED_BLACKSTONE_BUTTON)
                // White, bold digit as the button name.
                .name("§f§l" + digit)
                .amount(Math.max(1, digit))   // stack size shows the digit; 0 shows as 1
                .clean()
                .build());
        }

        inventory.setItem(SLOT_BACKSPACE, new ItemBuilder(Material.RED_DYE)
            .name(messages.legacy("gui.pinpad.backspace")).clean().build());
        inventory.setItem(SLOT_CONFIRM, new ItemBuilder(Material.LIME_DYE)
            .name(messages.legacy("gui.pinpad.confirm")).glow(true).clean().build());

        refreshDisplay();
    }

    /** Refreshes the masked display: "✦" = entered, "▢" = still to enter. */
    private void refreshDisplay() {
        // Width is max(entered, min). With min 4 and two digits this shows "✦ ✦ ▢ ▢"; past the
        // minimum only ✦ are shown, with no hint of the maximum.
        int min = plugin.configManager().settings().pinMinLength();
        var shown = new StringBuilder();
        for (int i = 0; i < Math.max(entered.length(), min); i++) {
            if (shown.length() > 0) {
                shown.append(' ');
            }
            shown.append(i < entered.length() ? '✦' : '▢');
        }
        inventory.setItem(SLOT_DISPLAY, new ItemBuilder(Material.PAPER)
            .name(messages.legacy("gui.pinpad.display",
                MessageService.placeholder("pin", shown.toString())))
            .lore(messages.legacyLore("gui.pinpad.display-lore"))
            .clean()
            .build());
    }

    @Override
    public void tick(int animationTick) {
        Borders.wave(inventory, animationTick, SLOT_DISPLAY);
    }

    @Override
    public void onClick(InventoryClickEvent event, Player player) {
        // Raw slots number the top inventory first, so clicks in the player's own inventory (54
        // and up) match no button and are ignored.
        int slot = event.getRawSlot();

        for (int digit = 0; digit <= 9; digit++) {
            if (slot == DIGIT_SLOTS[digit]) {
                if (entered.length() >= maxLength) {
                    player.playSound(player.getLocation(), SOUND_DENY, 0.7f, 1.0f);
                    return;
                }
                // Pitch rises 0.08 per digit: the first digit plays at 1.08, the sixth at 1.48.
                entered.append(digit);
                refreshDisplay();
                // A higher note per entered digit.
                player.playSound(player.getLocation(), SOUND_KEY, 0.8f,
                    1.0f + 0.08f * entered.length());
                return;
            }
        }

        if (slot == SLOT_BACKSPACE) {
            if (entered.length() > 0) {
                entered.deleteCharAt(entered.length() - 1);
                refreshDisplay();
            }
            player.playSound(player.getLocation(), SOUND_KEY, 0.8f, 0.7f);
            return;
        }

        if (slot == SLOT_CONFIRM) {
            int min = plugin.configManager().settings().pinMinLength();
            // Too short to submit.
            if (entered.length() < min) {
                player.playSound(player.getLocation(), SOUND_DENY, 1.0f, 1.0f);
                return;
            }
            // Order matters here. submitted is set before closeInventory, so the close this
            // triggers doesn't fire reopenOnClose. The buffer is also copied and cleared before
            // the callback runs.
            submitted = true;
            String pin = entered.toString();
            entered.setLength(0); // the secret must not linger in the GUI state
            player.closeInventory();
            player.playSound(player.getLocation(), SOUND_KEY, 1.0f, 1.6f);
            onComplete.accept(pin);
        }
    }
}
