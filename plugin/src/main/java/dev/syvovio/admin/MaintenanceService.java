package dev.syvovio.admin;

import dev.syvovio.SyvoVio;
import dev.syvovio.message.MessageService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.bukkit.entity.Player;

/**
 * The offline / maintenance toggle: when ON, every online player without
 * {@code syvovio.admin} or op is kicked. State persists in a flag file, and a
 * loud boot warning makes an active lock visible at startup.
 */
public final class MaintenanceService {

    private final SyvoVio plugin;
    private final MessageService messages;
    private final File flagFile;

    /**
     * toggle writes this and isActive reads it; volatile makes the latest value visible to any
     * thread.
     */
    private volatile boolean active;

    public MaintenanceService(final SyvoVio plugin, final MessageService messages) {
        this.plugin = plugin;
        this.messages = messages;
        this.flagFile = new File(plugin.getDataFolder(), "maintenance.flag");
        // Only the file's presence matters; its contents are never read.
        this.active = flagFile.exists();
        if (active) {
            plugin.getLogger().warning("Maintenance mode is ACTIVE (maintenance.flag present) "
                    + "— only staff can join. Toggle it in /syvovio admingui.");
        }
    }

    /** Whether maintenance mode is on. */
    public boolean isActive() {
        return active;
    }

    /** Whether {@code player} is exempt from the maintenance lock. */
    public static boolean isStaff(final Player player) {
        return player.isOp() || player.hasPermission("syvovio.admin");
    }

    /** Flips maintenance mode, persists the flag, and kicks every non-staff when turned ON. */
    public void toggle() {
        active = !active;
        // A failed write only logs, so the in-memory state stays flipped even when the flag on
        // disk does not match.
        persist();
        if (active) {
            // Iterates over a copy because each kick removes that player from the live online
            // collection.
            for (final Player online : new ArrayList<>(plugin.getServer().getOnlinePlayers())) {
                if (!isStaff(online)) {
                    online.kickPlayer(messages.legacy("kick.maintenance"));
                }
            }
        }
        plugin.getLogger().warning("Maintenance mode is now " + (active ? "ON" : "OFF") + ".");
    }

    private void persist() {
        try {
            if (active) {
                // Creates the data folder if it is missing. createNewFile just returns false when
                // the flag already exists.
                flagFile.getParentFile().mkdirs();
                flagFile.createNewFile();
            } else if (flagFile.exists() && !flagFile.delete()) {
                // A surviving flag would re-arm maintenance on the next restart.
                plugin.getLogger().warning("Could not delete maintenance.flag — maintenance "
                        + "will wrongly re-arm on restart.");
            }
        } catch (final IOException failure) {
            plugin.getLogger().warning("Could not persist the maintenance flag: "
                    + failure.getMessage());
        }
    }
}
