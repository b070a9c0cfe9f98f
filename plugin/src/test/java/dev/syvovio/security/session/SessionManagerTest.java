/*
 * Tests SessionManager, which lets a player who has logged in resume without a password while the
 * session is alive. The clock is injected, so the test moves time by hand. Each successful resume
 * pushes the expiry a full lifetime further, and an expired session is removed. Sessions are keyed
 * by the lower-cased name and, when IP binding is on, resume only from the address that opened
 * them.
 */
package dev.syvovio.security.session;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.syvovio.security.identity.PlayerIdentity;
import dev.syvovio.security.session.SessionResolution.Reason;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.UUID;
import org.junit.jupiter.api.Test;

class SessionManagerTest {

  private static final String HOME = "127.0.0.1";
  private static final String AWAY = "127.0.0.9";

  /** A clock the test moves by hand. */
  private static final class TestClock extends Clock {
    /**
     * A fixed starting instant keeps runs repeatable; advance() moves it forward.
     */
    Instant now = Instant.parse("2025-01-01T00:00:00Z");

    @Override public ZoneId getZone() { return ZoneOffset.UTC; }
    /**
     * Returns the same clock, whose zone stays UTC, since zones play no part here.
     */
    @Override public Clock withZone(ZoneId zone) { return this; }
    @Override public Instant instant() { return now; }
    void advance(Duration by) { now = now.plus(by); }
  }

  private final TestClock clock = new TestClock();
  private final PlayerIdentity steve = new PlayerIdentity(UUID.randomUUID(), "Steve");

  private SessionManager manager(boolean invalidateOnIpChange) {
    // Enabled, with a ten-minute lifetime and bound to the opening address; the last flag says
    // whether a join from another address ends the session.
    return new SessionManager(true, Duration.ofMinutes(10), true, invalidateOnIpChange, clock);
  }

  private Reason resume(SessionManager sessions, PlayerIdentity who, String ip) {
    return sessions.resume(who, ip).reason();
  }

  @Test
  void aSessionResumesFromItsAddressWithinASlidingLifetime() {
    SessionManager sessions = manager(true);
    assertEquals(Reason.NO_SESSION, resume(sessions, steve, HOME));
    String first = sessions.open(steve, HOME).token();
    // The name's case does not matter.
    assertEquals(Reason.OK, resume(sessions, new PlayerIdentity(steve.uuid(), "STEVE"), HOME));
    clock.advance(Duration.ofMinutes(9));
    assertTrue(sessions.resume(steve, HOME).shouldResume());
    // The resume above slid the expiry to ten minutes from then.
    clock.advance(Duration.ofMinutes(9));
    // Opened at minute 0 with expiry at 10; the resume at 9 moved the expiry to 19, and this one
    // at 18 moves it to 28.
    assertEquals(Reason.OK, resume(sessions, steve, HOME));
    clock.advance(Duration.ofMinutes(10));
    // Now at exactly minute 28: a session is already over at its expiry instant.
    assertFalse(sessions.canResume(steve, HOME));
    assertEquals(Reason.EXPIRED, resume(sessions, steve, HOME));
    // The expired session was removed, not just refused.
    assertEquals(0, sessions.activeSessions());
    // A fresh session gets a new token.
    assertNotEquals(first, sessions.open(steve, HOME).token());

    // Dropped by the lower-cased name key, as an admin action does.
    sessions.invalidate("steve");
    assertEquals(Reason.NO_SESSION, resume(sessions, steve, HOME));

    sessions.open(steve, HOME);
    // Disabling sessions refuses even a live one.
    sessions.reconfigure(false, Duration.ofMinutes(10), true, true);
    assertEquals(Reason.DISABLED, resume(sessions, steve, HOME));
    assertFalse(sessions.canResume(steve, HOME));
  }

  @Test
  void aJoinFromAnotherAddressNeedsTheLoginAndMayEndTheSession() {
    SessionManager strict = manager(true);
    strict.open(steve, HOME);
    assertFalse(strict.canResume(steve, AWAY));
    assertEquals(Reason.IP_MISMATCH, resume(strict, steve, AWAY));
    // With invalidation on, the mismatch ended the session, so a join from home needs a login too.
    assertEquals(Reason.NO_SESSION, resume(strict, steve, HOME));

    SessionManager keeping = manager(false);
    keeping.open(steve, HOME);
    assertEquals(Reason.IP_MISMATCH, resume(keeping, steve, AWAY));
    // Without invalidation, the session survives for its own address.
    assertEquals(Reason.OK, resume(keeping, steve, HOME));

    // Third argument off: the joining address is not checked.
    SessionManager unbound = new SessionManager(true, Duration.ofMinutes(10), false, true, clock);
    unbound.open(steve, HOME);
    assertEquals(Reason.OK, resume(unbound, steve, AWAY));
  }
}
