// Stand-in for the Bukkit API: creates plug-ins from their plugin.yml and enables and disables them.
package org.bukkit.plugin.java;

import java.io.File;
import java.net.URL;
import java.util.logging.Level;

import org.bukkit.Server;
import org.bukkit.event.HandlerList;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public final class JavaPluginLoader {
    record Pending(Server server, PluginDescriptionFile description, File dataFolder, URL resourceBase) {
    }

    static final ThreadLocal<Pending> PENDING = new ThreadLocal<>();
    private final Server server;

    public JavaPluginLoader(Server server) {
        this.server = server;
    }

    /** Instantiates the main class; resources are read relative to {@code resourceBase} (where plugin.yml is). */
    public JavaPlugin loadPlugin(PluginDescriptionFile description, URL resourceBase, ClassLoader loader,
                                 File pluginsFolder) throws ReflectiveOperationException {
        PENDING.set(new Pending(server, description, new File(pluginsFolder, description.getName()), resourceBase));
        try {
            return Class.forName(description.getMain(), true, loader).asSubclass(JavaPlugin.class)
                    .getDeclaredConstructor().newInstance();
        } finally {
            PENDING.remove();
        }
    }

    public void enablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) {
            return;
        }
        // No PluginEnableEvent is fired here, while Bukkit's loader calls one once the plug-in is
        // enabled.
        plugin.getLogger().info("Enabling " + plugin.getDescription().getFullName());
        try {
            ((JavaPlugin) plugin).setEnabled(true);
        } catch (Throwable ex) {
            server.getLogger().log(Level.SEVERE, "Error occurred while enabling "
                    + plugin.getDescription().getFullName() + " (Is it up to date?)", ex);
        }
    }

    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) {
            return;
        }
        plugin.getLogger().info("Disabling " + plugin.getDescription().getFullName());
        try {
            ((JavaPlugin) plugin).setEnabled(false);
        } catch (Throwable ex) {
            server.getLogger().log(Level.SEVERE, "Error occurred while disabling "
                    + plugin.getDescription().getFullName() + " (Is it up to date?)", ex);
        }
        // No PluginDisableEvent is fired here, while Bukkit's loader calls one when it disables a
        // plug-in.
        server.getScheduler().cancelTasks(plugin);
        HandlerList.unregisterAll(plugin);
    }
}
