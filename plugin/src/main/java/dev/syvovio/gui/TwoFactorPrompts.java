package dev.syvovio.gui;

import dev.syvovio.SyvoVio;
import dev.syvovio.message.MessageService;

import org.bukkit.entity.Player;

/**
 * TOTP prompts: the login code, the two-phase enrollment and disabling,
 * with the code entered through anvil prompts ({@link AnvilFlows}).
 * If the enrollment's confirmation prompt cannot be opened, the pending
 * enrollment is abandoned.
 */
public final class TwoFactorPrompts {

    private TwoFactorPrompts() {}

    /** Login code: prompt in an anvil, or a chat prompt if the anvil cannot be opened. */
    public static void openLoginCode(SyvoVio plugin, Player player) {
        var messages = plugin.messageService();
        boolean opened = AnvilFlows.build(plugin, player, true,
            messages.legacy("gui.anvil.twofa.verify-title"),
            messages.legacy("gui.anvil.twofa.verify-prompt"),
            code -> plugin.authManager().completeTwoFactor(player, code));
        // Only the login code has a chat fallback; enrollment confirmation and disabling need the
        // anvil.
        if (!opened) {
            messages.send(player, "auth.2fa.prompt-chat");
        }
    }

    /** Phase 1: generate a secret and show it in a chat panel with a copyable secret line. */
    public static void beginEnrollment(SyvoVio plugin, Player player) {
        var twoFactor = plugin.twoFactorService();
        // Phase 1 only creates the pending secret under the player's UUID. Confirmation happens
        // separately through openEnrollConfirm.
        var pending = twoFactor.beginEnrollment(player.getUniqueId());
        String rawSecret = twoFactor.engine().toBase32(pending.secret());

        var messages = plugin.messageService();
        messages.lines(player, "auth.2fa.enroll-panel-top",
            MessageService.placeholder("player", player.getName()));
        // The raw secret is passed as the copy value; the grouped form goes only into the
        // displayed placeholder.
        messages.sendCopyable(player, "auth.2fa.secret-line", rawSecret,
            MessageService.placeholder("secret", grouped(rawSecret)));
        messages.lines(player, "auth.2fa.enroll-panel-bottom");
    }

    /** Phase 2: the confirmation prompt — if it cannot be opened, abandon the enrollment. */
    public static void openEnrollConfirm(SyvoVio plugin, Player player) {
        var messages = plugin.messageService();
        boolean opened = AnvilFlows.build(plugin, player, false,
            messages.legacy("gui.anvil.twofa.confirm-title"),
            messages.legacy("gui.anvil.twofa.confirm-prompt"),
            code -> plugin.authManager().completeEnrollment(player, code));
        if (!opened) {
            // Without the confirmation there is no completion — don't leave
            // a pending secret behind.
            plugin.twoFactorService().abandonEnrollment(player.getUniqueId());
            messages.send(player, "auth.2fa.need-anvil");
        }
    }

    /** Disable via anvil: the code prompt. */
    public static void openDisable(SyvoVio plugin, Player player) {
        var messages = plugin.messageService();
        boolean opened = AnvilFlows.build(plugin, player, false,
            messages.legacy("gui.anvil.twofa.disable-title"),
            messages.legacy("gui.anvil.twofa.disable-prompt"),
            code -> plugin.authManager().disableTwoFactor(player, code));
        if (!opened) {
            messages.send(player, "auth.2fa.need-anvil");
        }
    }

    /** Base32 in space-separated groups of 4 — easier to copy by hand. */
    private static String grouped(String secret) {
        // The capacity covers the spaces. A 32-character secret has 8 groups and 7 spaces, giving
        // 39 characters within the 40 reserved.
        var out = new StringBuilder(secret.length() + secret.length() / 4);
        for (int i = 0; i < secret.length(); i += 4) {
            if (i > 0) {
                out.append(' ');
            }
            // The last group may be shorter: 10 characters give groups of 4, 4 and 2.
            out.append(secret, i, Math.min(i + 4, secret.length()));
        }
        return out.toString();
    }
}
