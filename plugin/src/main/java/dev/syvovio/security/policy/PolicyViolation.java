package dev.syvovio.security.policy;

/**
 * A password policy rule a password can fail. Each value carries the message key used to tell the player why.
 */
public enum PolicyViolation {

  /**
   * Declared in the same order PasswordPolicy.validate checks the rules.
   */
  TOO_SHORT("password.too-short"),
  TOO_LONG("password.too-long"),
  SAME_AS_USERNAME("password.same-as-username"),
  TOO_COMMON("password.too-common");

  private final String messageKey;

  PolicyViolation(String messageKey) {
    this.messageKey = messageKey;
  }

  /** The language key describing this violation, e.g. {@code password.too-short}. */
  public String messageKey() {
    return messageKey;
  }
}
