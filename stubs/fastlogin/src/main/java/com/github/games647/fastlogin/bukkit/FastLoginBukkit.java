// Stand-in for the FastLogin plug-in: names in plugins/FastLogin/premium.txt count as verified premium.
package com.github.games647.fastlogin.bukkit;

import com.github.games647.fastlogin.core.FastLoginCore;
import com.github.games647.fastlogin.core.hooks.AuthPlugin;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Opens a verified session at pre-login for a listed name, then, a few ticks after the join, asks the
 * auth hook whether the account exists and force-logs it in or force-registers it.
 */
public final class FastLoginBukkit extends JavaPlugin implements Listener {

    private static final String PASSWORD_CHARS =
        "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789";

    private final FastLoginCore<Player> core = new FastLoginCore<>();
    private final Map<InetAddress, BukkitLoginSession> sessions = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    @Override
    public void onEnable() {
        Path premium = premiumFile();
        try {
            Files.createDirectories(premium.getParent());
            if (Files.notExists(premium)) {
                Files.writeString(premium, "# Verified premium names, one a line\n", StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            getLogger().log(Level.WARNING, "Could not create " + premium, e);
        }
        getServer().getPluginManager().registerEvents(this, this);
    }

    public FastLoginCore<Player> getCore() {
        return core;
    }

    public BukkitLoginSession getSession(InetSocketAddress address) {
        return address == null ? null : sessions.get(address.getAddress());
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onPreLogin(AsyncPlayerPreLoginEvent event) {
        if (isPremium(event.getName())) {
            sessions.put(event.getAddress(), new BukkitLoginSession(event.getName(), true));
            getLogger().info("Verified premium connection of " + event.getName());
        } else {
            sessions.remove(event.getAddress());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        BukkitLoginSession session = getSession(player.getAddress());
        if (session == null || !session.isVerifiedPremium()
            || !session.getUsername().equalsIgnoreCase(player.getName())) {
            return;
        }
        getServer().getScheduler().runTaskLater(this,
            () -> getServer().getScheduler().runTaskAsynchronously(this, () -> forceLogin(player)), 5L);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        InetSocketAddress address = event.getPlayer().getAddress();
        BukkitLoginSession session = getSession(address);
        if (session != null && session.getUsername().equalsIgnoreCase(event.getPlayer().getName())) {
            sessions.remove(address.getAddress());
        }
    }

    private void forceLogin(Player player) {
        AuthPlugin<Player> hook = core.getAuthPluginHook();
        if (hook == null || !player.isOnline()) {
            return;
        }
        try {
            String name = player.getName();
            if (hook.isRegistered(name)) {
                getLogger().info((hook.forceLogin(player) ? "Logged in " : "Could not log in ") + name);
            } else {
                getLogger().info((hook.forceRegister(player, randomPassword()) ? "Registered " : "Could not register ")
                    + name);
            }
        } catch (RuntimeException e) {
            getLogger().log(Level.WARNING, "Auth hook failed for " + player.getName(), e);
        }
    }

    /**
     * A name counts as verified premium here only because it is listed in premium.txt, compared
     * without regard to case; the real plug-in instead verifies the account with Mojang's session
     * servers during the login encryption handshake.
     */
    private boolean isPremium(String name) {
        try {
            return Files.readAllLines(premiumFile(), StandardCharsets.UTF_8).stream()
                .map(String::trim)
                .filter(line -> !line.isEmpty() && !line.startsWith("#"))
                .anyMatch(line -> line.toLowerCase(Locale.ROOT).equals(name.toLowerCase(Locale.ROOT)));
        } catch (IOException e) {
            return false;
        }
    }

    private Path premiumFile() {
        return getDataFolder().toPath().resolve("premium.txt");
    }

    private String randomPassword() {
        StringBuilder password = new StringBuilder(16);
        for (int i = 0; i < 16; i++) {
            password.append(PASSWORD_CHARS.charAt(random.nextInt(PASSWORD_CHARS.length())));
        }
        return password.toString();
    }
}
