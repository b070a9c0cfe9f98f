package dev.syvovio.gui;

import dev.syvovio.SyvoVio;
import dev.syvovio.account.LoginMethod;
import dev.syvovio.lib.anvilgui.AnvilGUI;
import dev.syvovio.message.MessageService;

import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * The anvil-GUI steps of the auth flow.
 *
 * <p>One {@code AnvilGUI} instance is built per step. The player types in the input
 * box and clicks the result item; the trimmed text is then handed to the step's
 * callback and the window closes.
 */
public final class AnvilFlows {

    /**
     * Flipped to {@code false} the first time an anvil GUI fails to open on this
     * server. Once that happens every future anvil attempt is skipped, so the failure
     * can't spam the console. When false, callers fall back to chat input.
     */
    private static volatile boolean anvilSupported = true;

    private AnvilFlows() {
    }

    /** Opens the login anvil window for a registered player re-authenticating. */
    public static void openLogin(SyvoVio plugin, Player player) {
        MessageService messages = plugin.messageService();
        // Mandatory, so the player cannot dismiss the login window. A rejected attempt runs the
        // retry callback, which opens a fresh login anvil.
        boolean opened = build(plugin, player, true, messages.legacy("gui.anvil.login.title"),
                messages.legacy("gui.anvil.login.prompt"),
                text -> plugin.authManager().login(player, text.toCharArray(),
                        () -> openLogin(plugin, player)));
        if (!opened) {
            // Anvil isn't supported here — tell the player how to proceed over chat.
            messages.send(player, "auth.login.chat");
        }
    }

    /**
     * Opens the registration anvil window. Anvil input is a single text box, so the
     * password is captured once and used for both the password and its confirmation.
     */
    public static void openRegister(SyvoVio plugin, Player player) {
        MessageService messages = plugin.messageService();
        // Each toCharArray call returns a new array, so the password and its confirmation are
        // separate arrays with equal content.
        boolean opened = build(plugin, player, true, messages.legacy("gui.anvil.register.title"),
                messages.legacy("gui.anvil.register.prompt"),
                text -> plugin.authManager().register(player, text.toCharArray(), text.toCharArray(), LoginMethod.ANVIL,
                        () -> openRegister(plugin, player)));
        if (!opened) {
            messages.send(player, "auth.register.chat");
        }
    }

    /**
     * Opens the first step of an anvil password change (current password, then the
     * new one, then its confirmation). If anvils are unsupported the player gets a
     * "coming soon" message instead.
     */
    public static void openChangePassword(SyvoVio plugin, Player player) {
        MessageService messages = plugin.messageService();
        // A failure at the final step runs the retry callback in openConfirmForChange, which
        // restarts from this first step.
        boolean opened = build(
                plugin,
                player,
                false, // The player may close this window.
                messages.legacy("gui.anvil.change.title"),
                messages.legacy("gui.anvil.change.current-prompt"),
                current -> openNewForChange(plugin, player, current));
        if (!opened) {
            messages.send(player, "feature.coming-soon");
        }
    }

    /** Anvil step two: capture the new password (same title, fresh prompt). */
    private static void openNewForChange(SyvoVio plugin, Player player, String current) {
        MessageService messages = plugin.messageService();
        build(plugin, player, false, messages.legacy("gui.anvil.change.title"),
                messages.legacy("gui.anvil.change.new-prompt"),
                fresh -> openConfirmForChange(plugin, player, current, fresh));
    }

    /** Anvil step three: capture the confirmation and submit the change. */
    private static void openConfirmForChange(SyvoVio plugin, Player player,
                                             String current, String fresh) {
        MessageService messages = plugin.messageService();
        // The current password, the new one and the confirmation travel between steps as strings
        // and become char arrays only on submission.
        build(plugin, player, false, messages.legacy("gui.anvil.change.title"),
                messages.legacy("gui.anvil.change.confirm-prompt"),
                confirm -> plugin.authManager().changePassword(player, current.toCharArray(),
                        fresh.toCharArray(), confirm.toCharArray(),
                        () -> openChangePassword(plugin, player)));
    }

    /**
     * Builds one {@link AnvilGUI} carrying a {@code title} and a {@code seed} text in
     * its input box, on a paper item. When the player clicks the result with non-blank
     * text, the trimmed text is handed to {@code onText}.
     *
     * @param mandatory whether the player is prevented from closing the window
     * @return {@code true} when the anvil was built and opened; {@code false} when
     *     anvils are unsupported on this server
     */
    static boolean build(SyvoVio plugin, Player player, boolean mandatory,
                         String title, String seed, Consumer<String> onText) {
        // After one failed open, every later call returns false straight away and callers fall
        // back to chat input.
        if (!anvilSupported) {
            return false;
        }
        try {
            AnvilGUI.Builder builder = new AnvilGUI.Builder()
                    .plugin(plugin)
                    .title(title)
                    .text(seed)
                    .itemLeft(new ItemStack(Material.PAPER))
                    .onClick((slot, state) -> {
                        // Only the output slot (2) submits.
                        if (slot != 2) {
                            // Clicks on the input slots do nothing, and the window stays open.
                            return Collections.emptyList();
                        }
                        // Null text counts as empty, so it is ignored like blank input.
                        String text = state.getText() == null ? "" : state.getText().trim();
                        if (text.isEmpty()) {
                            return Collections.emptyList();
                        }
                        // The callback runs inside the click handler, before the close action is
                        // applied.
                        onText.accept(text);
                        return List.of(AnvilGUI.ResponseAction.close());
                    });
            if (mandatory) {
                // Without this, the player could dismiss the window and skip the step.
                builder.preventClose();
            }
            builder.open(player);
            return true;
        } catch (Throwable unsupported) {
            // Because the flag is volatile, the change is seen by every later call on any thread.
            anvilSupported = false;
            // Logged as a single warning line, without the stack trace.
            plugin.getLogger().warning("Anvil GUI isn't supported on this server version yet "
                    + "— falling back to chat login. (Anvil works on Minecraft 1.21.x / "
                    + "supported builds.) Reason: " + unsupported.getMessage());
            return false;
        }
    }
}
