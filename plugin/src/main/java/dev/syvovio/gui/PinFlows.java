package dev.syvovio.gui;

import dev.syvovio.SyvoVio;
import dev.syvovio.account.LoginMethod;

import org.bukkit.entity.Player;

/**
 * PIN login, registration and change through the in-GUI pinpad
 * ({@link PinPadMenu}). Registration asks for the PIN, then for a repeat,
 * and hands both to the auth manager, which does the actual validation.
 *
 * <p>All opens are deferred by one tick, so a new inventory is never opened
 * from inside the callback that produced it.
 */
public final class PinFlows {

    /**
     * Static entry points only; each flow carries its state in captured lambdas, not in fields.
     */
    private PinFlows() {}

    /** In-GUI PIN login; the pinpad is reopened when the login asks for a retry. */
    public static void openLogin(SyvoVio plugin, Player player) {
        // Both the retry callback and a close without confirming reopen the login pad, so closing
        // it brings it straight back.
        var menu = new PinPadMenu(plugin, "gui.pinpad.title-login",
            pin -> plugin.authManager().login(player, pin.toCharArray(),
                () -> openLogin(plugin, player)),
            () -> openLogin(plugin, player));
        open(plugin, player, menu);
    }

    /** In-GUI PIN registration: request + repeat with a match check; mismatch re-asks for both. */
    public static void openRegister(SyvoVio plugin, Player player) {
        var menu = new PinPadMenu(plugin, "gui.pinpad.title-register",
            pin -> openRegisterConfirm(plugin, player, pin),
            () -> openRegister(plugin, player)); // closed without confirming → start over
        open(plugin, player, menu);
    }

    /** Repeat step of registration: match check, then registration through the auth manager. */
    private static void openRegisterConfirm(SyvoVio plugin, Player player, String first) {
        var menu = new PinPadMenu(plugin, "gui.pinpad.title-confirm",
            pin -> {
                // A mismatch drops the first PIN and restarts from the first step. The 5-tick
                // delay leaves the mismatch message visible before the new pad appears, which
                // itself opens one more tick later.
                if (!pin.equals(first)) {
                    plugin.messageService().send(player, "auth.register.mismatch");
                    retry(plugin, () -> openRegister(plugin, player));
                    return;
                }
                // Both entries go on unchanged so the auth manager can validate them itself. Its
                // retry restarts registration from the first step.
                plugin.authManager().register(player, first.toCharArray(), pin.toCharArray(),
                    LoginMethod.PIN,
                    () -> openRegister(plugin, player));
            },
            () -> openRegister(plugin, player));
        open(plugin, player, menu);
    }

    /** PIN change: current secret → new secret → repeat. */
    public static void openChange(SyvoVio plugin, Player player) {
        // Closing at any step of the change flow passes null, so the flow ends silently and
        // nothing reaches the auth manager.
        var menu = new PinPadMenu(plugin, "gui.pinpad.title-current",
            current -> openChangeNew(plugin, player, current),
            null); // closed without confirming → just close
        open(plugin, player, menu);
    }

    /** Changing, second step: the new secret. */
    private static void openChangeNew(SyvoVio plugin, Player player, String current) {
        var menu = new PinPadMenu(plugin, "gui.pinpad.title-new",
            fresh -> openChangeConfirm(plugin, player, current, fresh),
            null);
        open(plugin, player, menu);
    }

    /** Changing, third step: the repeat, then the change through the auth manager. */
    private static void openChangeConfirm(SyvoVio plugin, Player player,
                                          String current, String fresh) {
        var menu = new PinPadMenu(plugin, "gui.pinpad.title-confirm",
            confirm -> {
                // Mismatch and invalid secrets are handled by the call itself.
                plugin.authManager().changePassword(player,
                    current.toCharArray(), fresh.toCharArray(), confirm.toCharArray(),
                    true,
                    () -> openChange(plugin, player));
            },
            null);
        open(plugin, player, menu);
    }

    /** Opens a menu deferred by a tick — see the class javadoc. */
    private static void open(SyvoVio plugin, Player player, PinPadMenu menu) {
        // The menu is built now but opened a tick later; the online check covers a player who
        // quits in between.
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            if (player.isOnline()) {
                menu.open(player);
            }
        }, 1L);
    }

    /** Runs {@code reopen} after a short delay, once the feedback message has been shown. */
    private static void retry(SyvoVio plugin, Runnable reopen) {
        plugin.getServer().getScheduler().runTaskLater(plugin, reopen, 5L);
    }
}
