package dev.syvovio.security.session;

import java.time.Instant;
import java.util.UUID;

/**
 * A server-side authentication session a player can resume after reconnecting, until it expires. It records the
 * identity the session belongs to, the IP it was opened from, and an opaque random token. Instances are created by
 * {@link SessionManager}; {@code expiresAt} is mutable so a session can be renewed.
 */
public final class Session {

  private final UUID playerId;
  private final String identityKey;
  private final String ip;
  private final String token;
  private final Instant createdAt;
  /**
   * The only field that changes after construction, through renew().
   */
  private Instant expiresAt;

  Session(UUID playerId, String identityKey, String ip, String token, Instant createdAt, Instant expiresAt) {
    this.playerId = playerId;
    this.identityKey = identityKey;
    this.ip = ip;
    this.token = token;
    this.createdAt = createdAt;
    this.expiresAt = expiresAt;
  }

  public UUID playerId() {
    return playerId;
  }

  public String identityKey() {
    return identityKey;
  }

  public String ip() {
    return ip;
  }

  public String token() {
    return token;
  }

  public Instant createdAt() {
    return createdAt;
  }

  public Instant expiresAt() {
    return expiresAt;
  }

  boolean isExpired(Instant now) {
    // The boundary is inclusive: a session counts as expired at exactly expiresAt.
    return !now.isBefore(expiresAt);
  }

  void renew(Instant newExpiry) {
    // Replaces the expiry outright rather than extending it.
    this.expiresAt = newExpiry;
  }
}
