package dev.syvovio.security.policy;

/**
 * Validates a password against the configured policy: bounded length, not equal to the username, and not on a
 * common-passwords list. Pure logic with no I/O.
 */
public final class PasswordPolicy {

  private final int minLength;
  private final int maxLength;
  private final boolean blockUsernameAsPassword;
  private final boolean blockCommonPasswords;
  /**
   * Only consulted when blockCommonPasswords is true.
   */
  private final CommonPasswordList commonPasswords;

  public PasswordPolicy(int minLength, int maxLength, boolean blockUsernameAsPassword,
      boolean blockCommonPasswords, CommonPasswordList commonPasswords) {
    this.minLength = minLength;
    this.maxLength = maxLength;
    this.blockUsernameAsPassword = blockUsernameAsPassword;
    this.blockCommonPasswords = blockCommonPasswords;
    this.commonPasswords = commonPasswords;
  }

  /**
   * Checks {@code password} for the given {@code username}. The first matching rule wins, with length checked
   * before the username and common-password checks.
   */
  public PolicyResult validate(String username, char[] password) {
    // Length counts UTF-16 chars, so a character outside the BMP counts as two.
    if (password.length < minLength) {
      return PolicyResult.rejected(PolicyViolation.TOO_SHORT);
    }
    if (password.length > maxLength) {
      return PolicyResult.rejected(PolicyViolation.TOO_LONG);
    }
    // Rule order decides which single violation is reported. A 3-char password equal to the
    // username reports TOO_SHORT.
    if (blockUsernameAsPassword && equalsIgnoreCase(password, username)) {
      return PolicyResult.rejected(PolicyViolation.SAME_AS_USERNAME);
    }
    if (blockCommonPasswords && commonPasswords.contains(password)) {
      return PolicyResult.rejected(PolicyViolation.TOO_COMMON);
    }
    return PolicyResult.allowed();
  }

  public int minLength() {
    return minLength;
  }

  public int maxLength() {
    return maxLength;
  }

  private static boolean equalsIgnoreCase(char[] password, String username) {
    // A null username never matches. Unequal lengths exit before the per-char loop.
    if (username == null || password.length != username.length()) {
      return false;
    }
    for (int i = 0; i < password.length; i++) {
      // Case is folded per char, so "Steve" matches "sTEVE".
      if (Character.toLowerCase(password[i]) != Character.toLowerCase(username.charAt(i))) {
        return false;
      }
    }
    return true;
  }
}
