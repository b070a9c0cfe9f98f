package dev.syvovio.config;

import dev.syvovio.SyvoVio;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Owns config.yml and messages.yml in the data folder: copies the defaults from the jar when a
 * file is missing, and re-reads both on reload.
 */
public final class ConfigManager {

    private static final String CONFIG = "config.yml";
    private static final String MESSAGES = "messages.yml";

    private final SyvoVio plugin;
    private final Map<String, FileConfiguration> files = new ConcurrentHashMap<>();
    private volatile Settings settings;

    public ConfigManager(SyvoVio plugin) {
        this.plugin = plugin;
    }

    public void load() {
        reload();
    }

    /** Re-reads both files; a fresh {@link Settings} replaces the old one. */
    public void reload() {
        for (String name : new String[]{CONFIG, MESSAGES}) {
            File file = new File(plugin.getDataFolder(), name);
            if (!file.exists()) {
                plugin.saveResource(name, false);
            }
            files.put(name, YamlConfiguration.loadConfiguration(file));
        }
        settings = new Settings(files.get(CONFIG));
    }

    public Settings settings() {
        return settings;
    }

    /** The loaded configuration of the named file (config.yml or messages.yml). */
    public FileConfiguration get(String name) {
        return files.get(name);
    }
}
