package dev.syvovio.gui;

import dev.syvovio.SyvoVio;
import dev.syvovio.account.Account;
import dev.syvovio.account.LoginMethod;

import org.bukkit.entity.Player;

/**
 * Entry point for the auth GUIs — decides which window a player sees and opens the
 * first one of the flow.
 *
 * <p>Players without a usable account see the method selector ({@link LoginMethodMenu});
 * returning players go straight to the login window of the method they registered
 * with. Everything here touches the Inventory API, so it runs on the main thread.
 */
public final class AuthPrompt {

    private AuthPrompt() {
    }

    /**
     * Opens the right auth window for {@code player} given their loaded
     * {@code account} (or {@code null} when no account exists yet).
     */
    public static void present(SyvoVio plugin, Player player, Account account) {
        // A null account, or one still needing setup, has no login method yet, so the player picks
        // one first.
        if (account == null || account.needsSetup()) {
            new LoginMethodMenu(plugin, player).open(player);
            return;
        }
        // Any login method other than ANVIL or PIN falls through to the chat prompt.
        if (account.loginMethod() == LoginMethod.ANVIL) {
            AnvilFlows.openLogin(plugin, player);
        } else if (account.loginMethod() == LoginMethod.PIN) {
            PinFlows.openLogin(plugin, player);
        } else {
            // Chat login: just prompt in chat, no GUI.
            plugin.messageService().send(player, "auth.login.chat");
        }
    }
}
