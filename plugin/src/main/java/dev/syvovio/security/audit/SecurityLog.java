/*
 * Security events are written to the given java.util.logging logger as info records with a
 * "[security]" prefix. The enabled flag is checked on every record call and can be switched at
 * runtime through reconfigure.
 */
package dev.syvovio.security.audit;

import java.util.logging.Logger;

/** Security event logger; records are written only while enabled. */
public final class SecurityLog {
    /**
     * Volatile, so a change made by reconfigure on one thread is seen by record on any other
     * thread.
     */
    private volatile boolean enabled;
    private final Logger logger;

    public SecurityLog(Logger logger, boolean enabled) {
        this.logger = logger;
        this.enabled = enabled;
    }

    public void reconfigure(boolean enabled) {
        this.enabled = enabled;
    }

    public void record(String category, String detail) {
        if (!enabled) return;
        logger.info("[security] " + category + " — " + detail);
    }

    public boolean isEnabled() {
        return enabled;
    }
}
