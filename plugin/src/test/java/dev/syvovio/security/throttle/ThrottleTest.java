/*
 * Tests LoginThrottle, which counts failed logins per key and locks the key once a threshold is
 * reached, each further failure multiplying the lockout up to a cap. It also tests
 * ConnectionThrottle, which allows a fixed number of connections per address within a window that
 * starts at the first of them.
 */
package dev.syvovio.security.throttle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import org.junit.jupiter.api.Test;

class ThrottleTest {

    /**
     * Rounds the remaining lockout up to whole seconds; for example 59 998 ms left gives (59 998 +
     * 999) / 1000 = 60.
     */
    private static long remainingSeconds(LoginThrottle throttle, String key) {
        // Rounded up, so a few milliseconds spent in the test don't matter.
        return (throttle.remainingLockout(key).toMillis() + 999) / 1000;
    }

    @Test
    void loginThrottleLocksAtTheThresholdAndGrowsTheLockoutUpToItsCap() {
        // Threshold 3, first lockout 60 s, multiplied by 2 for each extra failure and capped at
        // 150 s.
        LoginThrottle throttle = new LoginThrottle(3, Duration.ofSeconds(60), 2.0, Duration.ofSeconds(150));
        // recordFailure returns the running count of failures for the key.
        assertEquals(1, throttle.recordFailure("steve"));
        assertEquals(2, throttle.recordFailure("steve"));
        assertFalse(throttle.isLockedOut("steve"));
        assertEquals(Duration.ZERO, throttle.remainingLockout("steve"));

        throttle.recordFailure("steve");
        assertTrue(throttle.isLockedOut("steve"));
        // The third failure locks the key for the base 60 s.
        assertEquals(60, remainingSeconds(throttle, "steve"));
        throttle.recordFailure("steve");
        // The fourth failure doubles the lockout to 120 s.
        assertEquals(120, remainingSeconds(throttle, "steve"));
        throttle.recordFailure("steve");
        // The fifth failure would give 240 s, which is over the cap, so the lockout is 150 s.
        assertEquals(150, remainingSeconds(throttle, "steve"));
        // Keys are independent, and a reset forgets the failures.
        assertFalse(throttle.isLockedOut("alex"));
        throttle.reset("steve");
        assertFalse(throttle.isLockedOut("steve"));
        assertEquals(1, throttle.recordFailure("steve"));

        // A threshold of 0 counts failures but never locks.
        throttle.reconfigure(0, Duration.ofSeconds(60), 2.0, Duration.ofSeconds(150));
        for (int i = 0; i < 10; i++) {
            throttle.recordFailure("alex");
        }
        assertFalse(throttle.isLockedOut("alex"));
    }

    @Test
    void connectionThrottleCapsEachAddressPerWindow() {
        ConnectionThrottle throttle = new ConnectionThrottle(true, 3, Duration.ofMillis(1000));
        // Timestamps are passed in as milliseconds, so no clock is needed; this window opens at 0
        // and allows three connections.
        assertTrue(throttle.allow("127.0.0.2", 0));
        assertTrue(throttle.allow("127.0.0.2", 10));
        assertTrue(throttle.allow("127.0.0.2", 20));
        assertFalse(throttle.allow("127.0.0.2", 30));
        assertTrue(throttle.allow("127.0.0.3", 30));
        // At 1000 the window that opened at 0 still holds, so the fourth connection stays refused.
        assertFalse(throttle.allow("127.0.0.2", 1000));
        // The window rolls a full window after its start.
        assertTrue(throttle.allow("127.0.0.2", 1001));

        // With the throttle disabled, every connection passes.
        throttle.reconfigure(false, 3, Duration.ofMillis(1000));
        for (int i = 0; i < 10; i++) {
            assertTrue(throttle.allow("127.0.0.2", 1002));
        }
    }
}
