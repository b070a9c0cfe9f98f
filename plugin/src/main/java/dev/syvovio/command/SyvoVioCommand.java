package dev.syvovio.command;

import dev.syvovio.SyvoVio;
import dev.syvovio.gui.AccountMenu;
import dev.syvovio.gui.AdminMenu;
import dev.syvovio.gui.TwoFactorPrompts;
import dev.syvovio.message.MessageService;
import dev.syvovio.migrate.Importer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.sqlite.SQLiteDataSource;

/**
 * {@code /syvovio} — info, reload, the admin and account panels, the guided tour, the
 * account import and the two-factor commands. Admin subcommands need {@code syvovio.admin}.
 */
public final class SyvoVioCommand implements CommandExecutor, TabCompleter {

    private static final String ADMIN_PERMISSION = "syvovio.admin";
    private static final List<String> SUBCOMMANDS = List.of("civiliangui", "tour", "2fa");
    private static final List<String> ADMIN_SUBCOMMANDS = List.of("reload", "admingui", "import");

    private final SyvoVio plugin;

    public SyvoVioCommand(SyvoVio plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        MessageService messages = plugin.messageService();
        if (args.length == 0) {
            messages.send(sender, "system.info",
                    MessageService.placeholder("version", plugin.getDescription().getVersion()));
            return true;
        }
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "reload" -> {
                if (admin(sender)) {
                    plugin.reloadEverything();
                    messages.send(sender, "system.reload");
                }
            }
            case "admingui" -> {
                Player player = admin(sender) ? player(sender) : null;
                if (player != null) {
                    AdminMenu.open(plugin, player);
                }
            }
            case "civiliangui" -> {
                Player player = player(sender);
                if (player != null) {
                    AccountMenu.open(plugin, player);
                }
            }
            case "tour" -> tour(sender, args);
            case "import" -> {
                if (admin(sender)) {
                    importAccounts(sender, args);
                }
            }
            case "2fa" -> twoFactor(sender, label, args);
            default -> messages.send(sender, "system.unknown-command");
        }
        return true;
    }

    private void tour(CommandSender sender, String[] args) {
        Player player = player(sender);
        if (player == null) {
            return;
        }
        if (args.length > 1 && args[1].equalsIgnoreCase("skip")) {
            if (plugin.tourService().isTouring(player.getUniqueId())) {
                plugin.tourService().stop(player.getUniqueId());
                // The tour parks the player in the limbo; a skipped tour never reaches its own restore.
                plugin.limboService().restore(player);
            }
            plugin.messageService().send(player, "tour.skipped");
            return;
        }
        plugin.tourService().start(player);
    }

    /** {@code import <authme|loginsecurity> <file>}: reads that SQLite file off the main thread. */
    private void importAccounts(CommandSender sender, String[] args) {
        MessageService messages = plugin.messageService();
        if (args.length != 3) {
            messages.send(sender, "import.usage");
            return;
        }
        String source = args[1].toLowerCase(Locale.ROOT);
        if (!source.equals("authme") && !source.equals("loginsecurity")) {
            messages.send(sender, "import.unknown-source", MessageService.placeholder("source", args[1]));
            return;
        }
        File file = new File(plugin.getDataFolder(), args[2]);
        if (!file.isFile()) {
            messages.send(sender, "import.missing-file", MessageService.placeholder("file", args[2]));
            return;
        }
        messages.send(sender, "import.started", MessageService.placeholder("source", source),
                MessageService.placeholder("file", args[2]));
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                SQLiteDataSource database = new SQLiteDataSource();
                database.setUrl("jdbc:sqlite:" + file.getAbsolutePath());
                database.setReadOnly(true);
                Importer.Result result = source.equals("authme")
                        ? Importer.importAuthMe(database, plugin.accountRepository())
                        : Importer.importLoginSecurity(database, plugin.accountRepository());
                plugin.securityService().securityLog().record("import", result.imported() + " accounts from "
                        + source + " (" + file.getName() + "), " + result.skipped() + " skipped, "
                        + result.unusable() + " unusable");
                plugin.getServer().getScheduler().runTask(plugin, () -> messages.send(sender, "import.done",
                        MessageService.placeholder("source", source),
                        MessageService.placeholder("imported", String.valueOf(result.imported())),
                        MessageService.placeholder("skipped", String.valueOf(result.skipped())),
                        MessageService.placeholder("unusable", String.valueOf(result.unusable()))));
            } catch (Exception failure) {
                plugin.getLogger().warning("Import from " + file.getName() + " failed: " + failure.getMessage());
                String error = String.valueOf(failure.getMessage());
                plugin.getServer().getScheduler().runTask(plugin, () -> messages.send(sender, "import.failed",
                        MessageService.placeholder("error", error)));
            }
        });
    }

    /** {@code 2fa confirm}, {@code 2fa disable <code>} and the admin's {@code 2fa reset <player>}. */
    private void twoFactor(CommandSender sender, String label, String[] args) {
        MessageService messages = plugin.messageService();
        String action = args.length > 1 ? args[1].toLowerCase(Locale.ROOT) : "";
        switch (action) {
            case "confirm" -> {
                Player player = player(sender);
                if (player == null) {
                    return;
                }
                // Phase 2 of the enrollment that the account panel or the staff gate began.
                if (plugin.twoFactorService().pendingEnrollment(player.getUniqueId()) == null) {
                    messages.send(player, "auth.2fa.no-pending");
                } else {
                    TwoFactorPrompts.openEnrollConfirm(plugin, player);
                }
            }
            case "disable" -> {
                Player player = player(sender);
                if (player == null) {
                    return;
                }
                if (args.length != 3) {
                    usage(sender, label, "2fa disable <code>");
                    return;
                }
                plugin.authManager().disableTwoFactor(player, args[2]);
            }
            case "reset" -> {
                if (!admin(sender)) {
                    return;
                }
                if (args.length != 3) {
                    usage(sender, label, "2fa reset <player>");
                    return;
                }
                plugin.authManager().adminResetTwoFactor(sender, args[2]);
            }
            default -> usage(sender, label, "2fa <confirm|disable <code>|reset <player>>");
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        boolean admin = sender.hasPermission(ADMIN_PERMISSION);
        List<String> options = new ArrayList<>();
        if (args.length == 1) {
            options.addAll(SUBCOMMANDS);
            if (admin) {
                options.addAll(ADMIN_SUBCOMMANDS);
            }
        } else if (args.length == 2) {
            switch (args[0].toLowerCase(Locale.ROOT)) {
                case "tour" -> options.add("skip");
                case "import" -> {
                    if (admin) {
                        options.addAll(List.of("authme", "loginsecurity"));
                    }
                }
                case "2fa" -> {
                    options.addAll(List.of("confirm", "disable"));
                    if (admin) {
                        options.add("reset");
                    }
                }
                default -> { }
            }
        }
        String typed = args.length == 0 ? "" : args[args.length - 1].toLowerCase(Locale.ROOT);
        options.removeIf(option -> !option.startsWith(typed));
        return options;
    }

    private boolean admin(CommandSender sender) {
        if (sender.hasPermission(ADMIN_PERMISSION)) {
            return true;
        }
        plugin.messageService().send(sender, "system.no-permission");
        return false;
    }

    /** The sender as a player, or {@code null} after telling the console the command is for players. */
    private Player player(CommandSender sender) {
        if (sender instanceof Player player) {
            return player;
        }
        plugin.messageService().send(sender, "system.players-only");
        return null;
    }

    private void usage(CommandSender sender, String label, String syntax) {
        plugin.messageService().send(sender, "command.usage",
                MessageService.placeholder("usage", "/" + label + " " + syntax));
    }
}
