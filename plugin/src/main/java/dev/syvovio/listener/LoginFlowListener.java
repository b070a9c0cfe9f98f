package dev.syvovio.listener;

import dev.syvovio.SyvoVio;
import dev.syvovio.account.Account;
import dev.syvovio.account.AccountRepository;
import dev.syvovio.account.LoginMethod;
import dev.syvovio.auth.AuthService;
import dev.syvovio.config.Settings;
import dev.syvovio.gui.AuthPrompt;
import dev.syvovio.lib.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import dev.syvovio.message.MessageService;

import java.util.Locale;
import java.util.Optional;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * The join choreography: the account is looked up off the main thread, then the player
 * is greeted and, unless they use CHAT login, the login GUI is opened.
 */
public final class LoginFlowListener implements Listener {

    private final SyvoVio plugin;
    private final AccountRepository accounts;
    private final AuthService authState;
    private final MessageService messages;
    private final Settings settings;

    public LoginFlowListener(SyvoVio plugin, AccountRepository accounts, AuthService authState,
                            MessageService messages, Settings settings) {
        this.plugin = plugin;
        this.accounts = accounts;
        this.authState = authState;
        this.messages = messages;
        this.settings = settings;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        // Accounts are matched case-insensitively; the key is computed once and carried through.
        final Player player = event.getPlayer();
        // Every account lookup goes through this lowercased key, so names that differ only in case
        // share one account.
        final String key = player.getName().toLowerCase(Locale.ROOT);

        // The lookup runs off the main thread. Its result is handed back with runTask because
        // greet messages the player and schedules tasks, which belong on the server thread.
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            Optional<Account> account = accounts.findByNameKey(key);
            // An empty result arrives as null, and greet treats null as a player with no account.
            plugin.getServer().getScheduler().runTask(plugin, () -> greet(player, account.orElse(null)));
        });

        // The timeout is armed right away, before the greeting appears.
        plugin.authManager().armTimeout(player);
    }

    /**
     * Greets on the server thread. A null account means the player still has to register.
     */
    private void greet(Player player, Account account) {
        // In between, the player may have disconnected or already been authenticated.
        if (!player.isOnline() || authState.isAuthenticated(player.getUniqueId())) {
            // No titles, sounds or GUI go to a player who left or who already authenticated while
            // the lookup ran.
            return;
        }

        // A missing account counts as needing setup, so an unknown player sees the register title
        // rather than the login title.
        boolean needsSetup = account == null || account.needsSetup();
        // This is false when there is no account, so an unregistered player always falls through
        // to the GUI.
        boolean chat = account != null && account.loginMethod() == LoginMethod.CHAT;

        // The name is inserted unparsed, so MiniMessage tags in it show as plain text.
        TagResolver name = MessageService.placeholder("player", player.getName());

        if (settings.titlesEnabled()) {
            messages.title(player,
                needsSetup ? "auth.register.title" : "auth.login.title",
                needsSetup ? "auth.register.subtitle" : "auth.login.subtitle",
                name);
        }

        if (chat) {
            // Framed panel if enabled, otherwise a single chat prompt.
            if (settings.framedChatEnabled()) {
                messages.lines(player, "auth.welcome-panel.login", name);
            } else {
                messages.send(player, "auth.login.chat");
            }
        }
        if (settings.soundsEnabled()) {
            player.playSound(player.getLocation(), "block.note_block.pling", 0.7f, 1.4f);
        }

        // CHAT players log in through chat; everyone else gets the login GUI.
        if (chat) {
            return;
        }

        // The delay is in server ticks. For example, 20 ticks is one second.
        int delay = settings.guiOpenDelayTicks();
        Runnable open = () -> {
            // Re-check: the player may have left or been authenticated during the delay.
            if (player.isOnline() && !authState.isAuthenticated(player.getUniqueId())) {
                AuthPrompt.present(plugin, player, account);
            }
        };
        // Zero or a negative delay opens the GUI in this same tick, without scheduling.
        if (delay > 0) {
            plugin.getServer().getScheduler().runTaskLater(plugin, open, delay);
        } else {
            open.run();
        }
    }

}
