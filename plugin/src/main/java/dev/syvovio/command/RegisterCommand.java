package dev.syvovio.command;

import dev.syvovio.auth.AuthManager;
import dev.syvovio.config.Settings;
import dev.syvovio.message.MessageService;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * {@code /register <password> <confirm>} — chat registration. The password checks, the
 * per-IP cap and the storage all happen in {@link AuthManager#register(Player, char[], char[])}.
 */
public final class RegisterCommand implements CommandExecutor {

    private final AuthManager authManager;
    private final MessageService messages;

    /** The settings are taken for the wiring in SyvoVio; the policy lives in AuthManager. */
    public RegisterCommand(AuthManager authManager, MessageService messages, Settings settings) {
        this.authManager = authManager;
        this.messages = messages;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            messages.send(sender, "system.players-only");
            return true;
        }
        if (args.length != 2) {
            messages.send(player, "command.usage",
                    MessageService.placeholder("usage", "/" + label + " <password> <confirm>"));
            return true;
        }
        // AuthManager owns and wipes both buffers from here on.
        authManager.register(player, args[0].toCharArray(), args[1].toCharArray());
        return true;
    }
}
