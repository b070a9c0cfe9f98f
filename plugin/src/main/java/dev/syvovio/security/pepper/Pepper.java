package dev.syvovio.security.pepper;

/**
 * A server-wide secret value. An absent pepper holds no bytes; the file it is loaded from should be guarded like a
 * password.
 */
public final class Pepper {

  /**
   * Shared by every null or empty input, so all absent peppers are this one instance.
   */
  private static final Pepper ABSENT = new Pepper(new byte[0]);

  private final byte[] value;

  private Pepper(byte[] value) {
    this.value = value;
  }

  /** Wraps the given secret bytes (defensive copy). A {@code null} or empty value yields {@link #absent()}. */
  public static Pepper of(byte[] value) {
    if (value == null || value.length == 0) {
      return ABSENT;
    }
    return new Pepper(value.clone());
  }

  /** A pepper with no secret bytes. */
  public static Pepper absent() {
    return ABSENT;
  }

  public boolean isPresent() {
    // Presence is judged by length alone; of() only ever wraps a non-empty array.
    return value.length > 0;
  }

  /** The secret bytes. Never {@code null}; empty when {@link #isPresent()} is {@code false}. */
  public byte[] value() {
    return value;
  }
}
