package dev.syvovio.command;

import dev.syvovio.auth.AuthManager;
import dev.syvovio.message.MessageService;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * {@code /login <password> [code]} — chat login. The optional second argument is the
 * two-factor code; without it an account with 2FA gets the separate code prompt.
 */
public final class LoginCommand implements CommandExecutor {

    private final AuthManager authManager;
    private final MessageService messages;

    public LoginCommand(AuthManager authManager, MessageService messages) {
        this.authManager = authManager;
        this.messages = messages;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            messages.send(sender, "system.players-only");
            return true;
        }
        if (args.length < 1 || args.length > 2) {
            messages.send(player, "command.usage",
                    MessageService.placeholder("usage", "/" + label + " <password> [code]"));
            return true;
        }
        // A chat login has no GUI to reopen, so there is no failure callback.
        authManager.login(player, args[0].toCharArray(), args.length == 2 ? args[1] : null, null);
        return true;
    }
}
