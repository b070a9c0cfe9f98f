package dev.syvovio.security.policy;

/**
 * The outcome of validating a password against a {@link PasswordPolicy}: either allowed, or rejected with the
 * first violation found. Immutable and thread-safe.
 */
public final class PolicyResult {

  /**
   * One shared instance serves every allowed result; each rejected result is a new object.
   */
  private static final PolicyResult ALLOWED = new PolicyResult(null);

  private final PolicyViolation violation;

  private PolicyResult(PolicyViolation violation) {
    this.violation = violation;
  }

  /** A result that permits the password. */
  public static PolicyResult allowed() {
    return ALLOWED;
  }

  /** A result that rejects the password with the given {@code violation}. */
  public static PolicyResult rejected(PolicyViolation violation) {
    return new PolicyResult(violation);
  }

  public boolean isAllowed() {
    // Allowed is defined solely by a null violation.
    return violation == null;
  }

  /** The rule the password violated, or {@code null} when {@link #isAllowed()} is {@code true}. */
  public PolicyViolation violation() {
    return violation;
  }
}
