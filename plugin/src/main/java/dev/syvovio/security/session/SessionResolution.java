package dev.syvovio.security.session;

/**
 * The outcome of {@link SessionManager#resume} — whether the player may skip login, plus the reason otherwise.
 */
public final class SessionResolution {

  /**
   * OK comes only with a resumable result; every other reason means login is required.
   */
  public enum Reason {
    OK,
    DISABLED,
    NO_SESSION,
    EXPIRED,
    IP_MISMATCH
  }

  private final boolean resume;
  private final Reason reason;
  private final Session session;

  private SessionResolution(boolean resume, Reason reason, Session session) {
    this.resume = resume;
    this.reason = reason;
    this.session = session;
  }

  /**
   * Package-private factories, so only this package produces resolutions.
   */
  static SessionResolution resume(Session session) {
    return new SessionResolution(true, Reason.OK, session);
  }

  static SessionResolution requireLogin(Reason reason) {
    // A login-required result never carries a session.
    return new SessionResolution(false, reason, null);
  }

  public boolean shouldResume() {
    return resume;
  }

  public Reason reason() {
    return reason;
  }

  /** The resumed session, or {@code null} when the player must log in. */
  public Session session() {
    return session;
  }
}
