package dev.syvovio.security.throttle;

import java.time.Duration;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Connection throttle: caps how many connection attempts a single IP can make
 * inside a rolling window. Independent of {@link LoginThrottle}, which counts
 * <em>failed logins</em>; this one limits raw connection rate.
 *
 * <p>One {@link Window} per IP; mutations are synchronized on the window so
 * window-roll and increment stay atomic without a global lock.</p>
 */
public final class ConnectionThrottle {

    private final ConcurrentHashMap<String, Window> windows = new ConcurrentHashMap<>();

    private volatile boolean enabled;
    private volatile int maxPerWindow;
    private volatile long windowMillis;

    /** @param enabled master switch — when false {@link #allow} is a no-op */
    public ConnectionThrottle(final boolean enabled, final int maxPerWindow, final Duration window) {
        this.reconfigure(enabled, maxPerWindow, window);
    }

    /** Apply fresh limits; takes effect on the next {@link #allow}. */
    public void reconfigure(final boolean enabled, final int maxPerWindow, final Duration window) {
        this.enabled = enabled;
        this.maxPerWindow = maxPerWindow;
        this.windowMillis = window.toMillis();
    }

    /**
     * @param ip the connecting IP
     * @return {@code true} if this connection is within the limit
     */
    public boolean allow(final String ip) {
        return this.allow(ip, System.currentTimeMillis());
    }

    /** Deterministic-clock variant. If disabled, allows everything (no accounting). */
    public boolean allow(final String ip, final long nowMillis) {
        // While disabled nothing is recorded. Existing windows stay and roll on the first call
        // after re-enabling.
        if (!this.enabled) return true;
        final Window window = this.windows.computeIfAbsent(ip, k -> new Window());
        synchronized (window) {
            // Strict greater-than means a window covers windowMillis + 1 ms. With max 3 and 1000
            // ms, attempts at 0, 10 and 20 pass, one at 30 is refused, and one at 1001 starts a
            // fresh window.
            if (nowMillis - window.start > this.windowMillis) {
                window.start = nowMillis;
                window.count = 0;
            }
            // Refused attempts are counted too, so the count keeps rising until the window rolls.
            // The roll depends on the window start, not on the last attempt.
            window.count++;
            return window.count <= this.maxPerWindow;
        }
    }

    /** Drop an IP's window. */
    public void clear(final String ip) {
        this.windows.remove(ip);
    }

    /** Per-IP rolling counter. Mutates occur only while holding the window lock. */
    private static final class Window {
        long start;
        int count;
    }
}
