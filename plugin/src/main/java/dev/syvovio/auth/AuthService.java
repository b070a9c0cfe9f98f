package dev.syvovio.auth;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * In-memory tracking of which online players are authenticated, keyed by UUID.
 * Nothing here is persisted, so all state is lost on a restart.
 *
 * Thread-safe via a concurrent set.
 */
public final class AuthService {

    private final Set<UUID> authenticated = ConcurrentHashMap.newKeySet();

    public boolean isAuthenticated(final UUID playerId) {
        return authenticated.contains(playerId);
    }

    public void markAuthenticated(final UUID playerId) {
        // Adding an already present UUID changes nothing, so authenticatedCount counts distinct
        // players.
        authenticated.add(playerId);
    }

    public void markUnauthenticated(final UUID playerId) {
        authenticated.remove(playerId);
    }

    /** Removes any session state for a player who has left the server. */
    public void clear(final UUID playerId) {
        // Same effect as markUnauthenticated; removing an absent UUID is a no-op.
        authenticated.remove(playerId);
    }

    /** How many players are currently authenticated. */
    public int authenticatedCount() {
        return authenticated.size();
    }
}
