package dev.syvovio.security.hash;

/**
 * Outcome of verifying a password against a stored hash.
 *
 * @param verified       whether the password matched
 * @param rehashRequired the stored hash uses outdated parameters and should be upgraded
 * @param recognized     whether any available hasher recognized the stored hash format
 */
public record VerificationResult(boolean verified, boolean rehashRequired, boolean recognized) {

    /**
     * Shared because the record is immutable. Only success allocates, since it carries the rehash
     * flag.
     */
    private static final VerificationResult UNRECOGNIZED = new VerificationResult(false, false, false);
    private static final VerificationResult FAILED = new VerificationResult(false, false, true);

    public static VerificationResult unrecognized() {
        return UNRECOGNIZED;
    }

    /**
     * A verifier recognized the format but the password did not match. Contrast unrecognized,
     * where no verifier claimed the hash.
     */
    public static VerificationResult failed() {
        return FAILED;
    }

    public static VerificationResult success(boolean rehashRequired) {
        return new VerificationResult(true, rehashRequired, true);
    }
}
