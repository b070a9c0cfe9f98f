package dev.syvovio.security.premium;

import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Records which player names have been verified as premium, compared case-insensitively.
 */
public final class PremiumService {

  /** Names marked as verified, stored lower-cased. */
  private final Set<String> verified = ConcurrentHashMap.newKeySet();

  /**
   * Not consulted by markVerified, isVerified or clear, which work regardless of this flag.
   */
  private final boolean enabled;

  /** @param enabled whether premium handling is active at all. */
  public PremiumService(boolean enabled) {
    this.enabled = enabled;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public void markVerified(String name) {
    verified.add(key(name));
  }

  public boolean isVerified(String name) {
    return verified.contains(key(name));
  }

  /** Forgets the verification for the given name. */
  public void clear(String name) {
    verified.remove(key(name));
  }

  private static String key(String name) {
    // Locale.ROOT keeps case folding independent of the server's default locale, for example the
    // Turkish dotless i. A null name throws NullPointerException.
    return name.toLowerCase(Locale.ROOT);
  }
}
