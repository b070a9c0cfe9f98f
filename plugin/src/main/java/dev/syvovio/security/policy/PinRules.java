package dev.syvovio.security.policy;

/**
 * Validates a PIN: it must be within the configured length bounds, numeric, and not a trivially guessable sequence
 * (all the same digit, ascending, or descending). Returns a message key, or {@code null} when valid. Pure logic
 * with no I/O.
 */
public final class PinRules {

  /**
   * Null signals a valid PIN, so callers test the result against null.
   */
  public static final String OK = null;
  public static final String KEY_LENGTH = "pin.bad-length";
  public static final String KEY_NOT_DIGITS = "pin.not-digits";
  public static final String KEY_TOO_SIMPLE = "pin.too-simple";

  private PinRules() {}

  /** Returns {@link #OK} or the message key explaining why the PIN is rejected. */
  public static String validate(String pin, int minDigits, int maxDigits) {
    // A null PIN reports a length error rather than throwing.
    if (pin == null || pin.length() < minDigits || pin.length() > maxDigits) {
      return KEY_LENGTH;
    }
    if (!pin.chars().allMatch(Character::isDigit)) {
      return KEY_NOT_DIGITS;
    }
    if (isTrivial(pin)) {
      return KEY_TOO_SIMPLE;
    }
    return OK;
  }

  /**
   * True when every step between adjacent digits is 0, +1 or -1 throughout, as in "1111", "3456"
   * or "9876". A PIN with fewer than two digits has no steps and always counts as trivial.
   */
  private static boolean isTrivial(String pin) {
    boolean allSame = true;
    boolean ascending = true;
    boolean descending = true;
    for (int i = 1; i < pin.length(); i++) {
      // For '0' to '9' the char difference equals the digit difference. A wrap such as "8901" is
      // not trivial, because 9 to 0 is a step of -9.
      int delta = pin.charAt(i) - pin.charAt(i - 1);
      if (delta != 0) {
        allSame = false;
      }
      if (delta != 1) {
        ascending = false;
      }
      if (delta != -1) {
        descending = false;
      }
    }
    return allSame || ascending || descending;
  }
}
