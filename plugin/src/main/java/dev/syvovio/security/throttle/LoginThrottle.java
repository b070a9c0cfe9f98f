package dev.syvovio.security.throttle;

import java.time.Duration;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Failure-based login throttle: tracks failed login attempts per
 * <em>key</em> (an IP, a username, or both — the caller decides what the key
 * means). Once {@code maxAttempts} failures are reached the key is locked out
 * for {@code baseLockout}, multiplied by {@code multiplier} for each further
 * failure, capped at {@code maxLockout}.
 *
 * <p>Distinct from {@link ConnectionThrottle}, which caps raw connection
 * <em>rate</em> regardless of success.</p>
 *
 * <p>Per-attempt mutation is {@code synchronized} on the {@link Attempt}
 * instead of a compare-and-swap loop — the fields can't be co-atomically
 * CAS-ed anyway.</p>
 */
public final class LoginThrottle {

    private final ConcurrentHashMap<String, Attempt> attempts = new ConcurrentHashMap<>();

    private volatile int maxAttempts;
    private volatile long baseLockoutMillis;
    private volatile double multiplier;
    private volatile long maxLockoutMillis;

    /**
     * @param maxAttempts   failures allowed before lockout kicks in
     * @param baseLockout   first lockout duration
     * @param multiplier    lockout growth factor for each extra failure
     * @param maxLockout    upper bound on any single lockout
     */
    public LoginThrottle(final int maxAttempts, final Duration baseLockout,
                         final double multiplier, final Duration maxLockout) {
        this.reconfigure(maxAttempts, baseLockout, multiplier, maxLockout);
    }

    /** Apply fresh tuning; takes effect on the next failure / check. */
    public void reconfigure(final int maxAttempts, final Duration baseLockout,
                            final double multiplier, final Duration maxLockout) {
        // New values apply to keys already tracked. A lowered maxAttempts can make a key's next
        // failure lock it immediately.
        this.maxAttempts = maxAttempts;
        this.baseLockoutMillis = baseLockout.toMillis();
        this.multiplier = multiplier;
        this.maxLockoutMillis = maxLockout.toMillis();
    }

    /**
     * Whether this key is currently within an active lockout window.
     *
     * @param key the lockout key (IP, username, or a composite)
     * @return {@code true} if a further attempt should be refused up-front
     */
    public boolean isLockedOut(final String key) {
        final Attempt attempt = this.attempts.get(key);
        // An entry whose lockout has passed still holds its failure count, so the next failure
        // locks the key again at once.
        return attempt != null && attempt.lockedUntil > System.currentTimeMillis();
    }

    /**
     * @param key the lockout key
     * @return how long this key remains locked, or {@link Duration#ZERO} if not locked
     */
    public Duration remainingLockout(final String key) {
        final Attempt attempt = this.attempts.get(key);
        if (attempt == null) return Duration.ZERO;
        final long remaining = attempt.lockedUntil - System.currentTimeMillis();
        return remaining > 0 ? Duration.ofMillis(remaining) : Duration.ZERO;
    }

    /**
     * Record one failed attempt; arms a lockout once the threshold is reached.
     *
     * @param key the lockout key
     * @return the running failure count for this key
     */
    public int recordFailure(final String key) {
        // Failures are never decremented here. Only reset() clears the count, so it keeps growing
        // across lockouts.
        final Attempt attempt = this.attempts.computeIfAbsent(key, k -> new Attempt());
        synchronized (attempt) {
            attempt.failures++;
            // A maxAttempts of zero or less turns lockouts off, but failures are still counted.
            // Every failure at or above the threshold re-arms lockedUntil from now with a longer
            // duration.
            if (this.maxAttempts > 0 && attempt.failures >= this.maxAttempts) {
                attempt.lockedUntil = System.currentTimeMillis() + this.lockoutFor(attempt.failures);
            }
            return attempt.failures;
        }
    }

    /** Clear all state for a key. */
    public void reset(final String key) {
        this.attempts.remove(key);
    }

    /**
     * Lockout duration for the Nth failure: {@code base * multiplier^extra}
     * where {@code extra} counts failures past {@code maxAttempts}, capped at
     * {@code maxLockout}.
     */
    private long lockoutFor(final int failures) {
        final int extra = failures - this.maxAttempts;
        // Example: maxAttempts 5, base 60000 ms, multiplier 2, cap 900000 ms. Failure 5 gives
        // extra 0, so 60 s. Failure 6 gives 120 s, failure 7 240 s, failure 8 480 s, and from
        // failure 9 (960 s) the 900 s cap applies.
        final double scaled = this.baseLockoutMillis * Math.pow(this.multiplier, extra);
        // Math.min compares as doubles, so a pow result of Infinity is still clamped to the cap
        // before the cast.
        return (long) Math.min(scaled, this.maxLockoutMillis);
    }

    /** Per-key failure state. Mutates occur only while holding this instance's lock. */
    private static final class Attempt {
        int failures;
        long lockedUntil;
    }
}
