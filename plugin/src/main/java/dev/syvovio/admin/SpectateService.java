package dev.syvovio.admin;

import dev.syvovio.SyvoVio;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * Spectate / vanish / freeze: an admin becomes an invisible spectator that can
 * follow and teleport to any player, and players can be flagged as frozen.
 *
 * Spectators are hidden from every other online player; on {@link #exit} their
 * previous gamemode, location and flight state are restored.
 */
public final class SpectateService {

    private final SyvoVio plugin;

    /** admin UUID to saved state, for the restore on {@link #exit}. */
    private final Map<UUID, Session> sessions = new ConcurrentHashMap<>();

    /** frozen player UUIDs. */
    private final Set<UUID> frozen = ConcurrentHashMap.newKeySet();

    /** Creates the service. */
    public SpectateService(final SyvoVio plugin) {
        this.plugin = plugin;
    }

    /** Whether the admin is currently a spectator. */
    public boolean isSpectating(final UUID admin) {
        return sessions.containsKey(admin);
    }

    /** The name of {@code admin}'s current spectate target, if any. */
    public String targetName(final UUID admin) {
        final Session session = sessions.get(admin);
        return session == null ? null : session.targetName;
    }

    /** Starts spectating {@code target}, entering the vanished spectator state if needed. */
    public void enter(final Player admin, final Player target) {
        // State is saved only on the first entry, so retargeting never overwrites the admin's
        // original gamemode and location with spectator ones.
        Session session = sessions.get(admin.getUniqueId());
        if (session == null) {
            session = new Session(admin.getGameMode(), admin.getLocation(),
                    admin.getAllowFlight(), admin.isFlying());
            sessions.put(admin.getUniqueId(), session);
            // The saved state was captured above, before this switch, so exit restores the
            // pre-spectate gamemode.
            admin.setGameMode(GameMode.SPECTATOR);
            vanish(admin);
        }
        // An existing session is simply retargeted.
        session.target = target.getUniqueId();
        session.targetName = target.getName();
        admin.teleport(target);
    }

    /** Stops spectating and restores the admin's saved state. */
    public void exit(final Player admin) {
        // Removing the session first makes exit a no-op for anyone not spectating and for a second
        // call.
        final Session session = sessions.remove(admin.getUniqueId());
        if (session == null) {
            return;
        }
        // Shows the admin to every online player, including ones who were never hidden from them.
        unvanish(admin);
        admin.setGameMode(session.gameMode);
        admin.teleport(session.location);
        // Flight is restored after the gamemode, because a gamemode change resets the flight
        // flags.
        admin.setAllowFlight(session.allowFlight);
        // Bukkit rejects flying when flight is not allowed, so flying is only requested together
        // with allowFlight.
        admin.setFlying(session.allowFlight && session.flying);
    }

    /** Teleports the spectator to the current target, if still online. */
    public void teleportToTarget(final Player admin) {
        final Session session = sessions.get(admin.getUniqueId());
        if (session == null || session.target == null) {
            return;
        }
        // If the target has logged off, the session and its target are kept, and nothing moves.
        final Player target = plugin.getServer().getPlayer(session.target);
        if (target != null) {
            admin.teleport(target);
        }
    }

    /** Toggles freeze on {@code target}. Returns whether they are frozen. */
    public boolean toggleFreeze(final UUID target) {
        // Set.remove returns true only when the UUID was present, which makes this one call the
        // "was frozen" test.
        if (frozen.remove(target)) {
            return false;
        }
        frozen.add(target);
        return true;
    }

    /** Whether the player is frozen by an admin. */
    public boolean isFrozen(final UUID playerId) {
        return frozen.contains(playerId);
    }

    /** Clears the freeze flag. */
    public void unfreeze(final UUID playerId) {
        frozen.remove(playerId);
    }

    /** Hides every spectating admin from a freshly joined player. */
    public void hideVanishedFrom(final Player joiner) {
        // A session can belong to an admin who is now offline; getPlayer returns null for them,
        // and they are skipped.
        for (final UUID adminId : sessions.keySet()) {
            final Player admin = plugin.getServer().getPlayer(adminId);
            // Skips the joiner's own session so a rejoining spectator is not hidden from
            // themselves.
            if (admin != null && !admin.equals(joiner)) {
                joiner.hidePlayer(plugin, admin);
            }
        }
    }

    /** Exits every online spectator and clears all freezes. */
    public void shutdown() {
        // Iterates over a copy of the keys because exit removes entries. Sessions of offline
        // admins are left in place.
        for (final UUID adminId : new ArrayList<>(sessions.keySet())) {
            final Player admin = plugin.getServer().getPlayer(adminId);
            if (admin != null) {
                exit(admin);
            }
        }
        frozen.clear();
    }

    private void vanish(final Player admin) {
        for (final Player other : plugin.getServer().getOnlinePlayers()) {
            if (!other.equals(admin)) {
                other.hidePlayer(plugin, admin);
            }
        }
    }

    private void unvanish(final Player admin) {
        for (final Player other : plugin.getServer().getOnlinePlayers()) {
            other.showPlayer(plugin, admin);
        }
    }

    private static final class Session {

        final GameMode gameMode;
        final Location location;
        final boolean allowFlight;
        final boolean flying;
        /**
         * Set again on every enter, so these fields always hold the most recent target.
         */
        UUID target;
        String targetName;

        Session(final GameMode gameMode, final Location location,
                final boolean allowFlight, final boolean flying) {
            this.gameMode = gameMode;
            this.location = location;
            this.allowFlight = allowFlight;
            this.flying = flying;
        }
    }
}
