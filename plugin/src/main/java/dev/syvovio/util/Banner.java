package dev.syvovio.util;

import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;

/** The start-up banner in the server log. */
public final class Banner {

    private Banner() {
    }

    /** Logs the plugin's name and version in a small frame. */
    public static void print(Plugin plugin) {
        Logger log = plugin.getLogger();
        String title = plugin.getDescription().getName() + " v" + plugin.getDescription().getVersion();
        String rule = "=".repeat(title.length() + 4);
        log.info(rule);
        log.info("  " + title);
        log.info("  secure-by-default authentication");
        log.info(rule);
    }
}
