package dev.syvovio.security.session;

import dev.syvovio.security.identity.PlayerIdentity;

import java.security.SecureRandom;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.HexFormat;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Thread-safe, in-memory registry of {@link Session}s keyed by identity key. Pure logic with an injectable
 * {@link Clock}. Configuration is mutable via {@link #reconfigure} so a reload applies without restarting.
 */
public final class SessionManager {

  /**
   * Keyed by identity key, so each identity holds at most one session.
   */
  private final ConcurrentHashMap<String, Session> sessions = new ConcurrentHashMap<>();
  private final SecureRandom random = new SecureRandom();
  private final HexFormat hex = HexFormat.of();

  private volatile boolean enabled;
  /**
   * Read only when a session is opened or renewed; reconfigure() leaves expiries that are already
   * set unchanged.
   */
  private volatile Duration ttl;
  private volatile boolean bindToIp;
  private volatile boolean invalidateOnIpChange;
  private final Clock clock;

  public SessionManager(boolean enabled, Duration ttl, boolean bindToIp, boolean invalidateOnIpChange) {
    this(enabled, ttl, bindToIp, invalidateOnIpChange, Clock.systemUTC());
  }

  public SessionManager(
      boolean enabled, Duration ttl, boolean bindToIp, boolean invalidateOnIpChange, Clock clock) {
    this.clock = clock;
    reconfigure(enabled, ttl, bindToIp, invalidateOnIpChange);
  }

  /** Applies new feature flags and the session lifetime; safe to call at runtime. */
  public void reconfigure(boolean enabled, Duration ttl, boolean bindToIp, boolean invalidateOnIpChange) {
    this.enabled = enabled;
    this.ttl = ttl;
    this.bindToIp = bindToIp;
    this.invalidateOnIpChange = invalidateOnIpChange;
  }

  public boolean isEnabled() {
    return enabled;
  }

  /**
   * Opens (or replaces) a session for {@code identity} from {@code ip}, valid for the configured {@code ttl}. A new
   * token is issued every time, replacing any earlier session for the same identity.
   */
  public Session open(PlayerIdentity identity, String ip) {
    Instant now = clock.instant();
    // 32 random bytes, hex-encoded into a 64-character token.
    byte[] raw = new byte[32]; // 256-bit opaque token
    random.nextBytes(raw);
    Session session = new Session(identity.uuid(), identity.key(), ip, hex.formatHex(raw), now, now.plus(ttl));
    // Overwrites any earlier session for the identity, which makes its token stop resuming.
    sessions.put(identity.key(), session);
    return session;
  }

  /**
   * Decides whether {@code identity} can skip login from {@code ip}. Removes expired sessions and, when IP binding
   * and {@code invalidateOnIpChange} are on, sessions from a different IP.
   */
  public SessionResolution resume(PlayerIdentity identity, String ip) {
    // Stored sessions are kept while disabled and can resume again if re-enabled before they
    // expire.
    if (!enabled) {
      return SessionResolution.requireLogin(SessionResolution.Reason.DISABLED);
    }
    Session session = sessions.get(identity.key());
    if (session == null) {
      return SessionResolution.requireLogin(SessionResolution.Reason.NO_SESSION);
    }
    Instant now = clock.instant();
    if (session.isExpired(now)) {
      // The two-argument remove drops only this exact session, so a newer one stored by a
      // concurrent open() survives.
      sessions.remove(identity.key(), session);
      return SessionResolution.requireLogin(SessionResolution.Reason.EXPIRED);
    }
    if (bindToIp && !session.ip().equals(ip)) {
      // Without invalidateOnIpChange the session stays and can still resume from its original IP.
      if (invalidateOnIpChange) {
        sessions.remove(identity.key(), session);
      }
      return SessionResolution.requireLogin(SessionResolution.Reason.IP_MISMATCH);
    }
    // Sliding window: each successful resume pushes the expiry a full TTL from now.
    session.renew(now.plus(ttl));
    // Returns the same mutable instance that was just renewed.
    return SessionResolution.resume(session);
  }

  /**
   * Read-only check: could {@code identity} resume a still-active, still-bound (and still-enabled) session from
   * {@code ip}? Unlike {@link #resume} this has no side effects — it neither removes expired/mismatched sessions nor
   * slides the expiry.
   */
  public boolean canResume(PlayerIdentity identity, String ip) {
    if (!enabled) {
      return false;
    }
    Session session = sessions.get(identity.key());
    // Uses the same expiry and IP rules as resume(), but a failed check removes nothing.
    if (session == null || session.isExpired(clock.instant())) {
      return false;
    }
    return !bindToIp || session.ip().equals(ip);
  }

  /** Drops any session for the given identity. */
  public void invalidate(PlayerIdentity identity) {
    // Unconditional remove, unlike the conditional removes in resume().
    sessions.remove(identity.key());
  }

  /** Drops any session stored under the given identity key. */
  public void invalidate(String identityKey) {
    sessions.remove(identityKey);
  }

  /** Whether the identity currently has a non-expired session. */
  public boolean hasActiveSession(PlayerIdentity identity) {
    Session session = sessions.get(identity.key());
    // Ignores the enabled flag and IP binding; only expiry counts here.
    return session != null && !session.isExpired(clock.instant());
  }

  /** Number of currently tracked sessions (including not-yet-removed expired ones). */
  public int activeSessions() {
    // Expired sessions stay counted until resume() or invalidate() removes them.
    return sessions.size();
  }
}
