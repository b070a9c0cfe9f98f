package dev.syvovio.security.identity;

import java.util.Locale;
import java.util.UUID;

/** Who a session belongs to: the player's UUID and name. */
public record PlayerIdentity(UUID uuid, String name) {

    /** The name lower-cased with Locale.ROOT, the key sessions are stored under. */
    public String key() {
        return name.toLowerCase(Locale.ROOT);
    }
}
