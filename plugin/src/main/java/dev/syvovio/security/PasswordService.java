package dev.syvovio.security;

import dev.syvovio.security.hash.PasswordHasher;
import dev.syvovio.security.hash.PasswordVerifier;
import dev.syvovio.security.hash.VerificationResult;

import java.util.ArrayList;
import java.util.List;

/**
 * The single entry point other layers use for password work. Hashes new passwords with the
 * configured primary algorithm and verifies against stored hashes of <em>any</em> known format.
 *
 * <p>The first verifier that recognizes the stored hash decides whether the candidate matches.
 * A successful result tells the caller when to convert the stored hash to the primary format.
 */
public final class PasswordService {

    private final PasswordHasher primary;
    private final List<PasswordVerifier> verifiers;

    /**
     * The primary goes first, so its own format is always checked before legacy ones. Legacy order
     * is kept as given.
     */
    public PasswordService(PasswordHasher primary, List<? extends PasswordVerifier> legacy) {
        this.primary = primary;
        List<PasswordVerifier> ordered = new ArrayList<>();
        ordered.add(primary);
        ordered.addAll(legacy);
        this.verifiers = List.copyOf(ordered);
    }

    /** Hashes a new or changed password with the configured primary algorithm. */
    public String hash(char[] password) {
        return primary.hash(password);
    }

    /** Verifies a candidate password against a stored hash, in any known format. */
    public VerificationResult verify(char[] password, String stored) {
        // Only the first verifier that recognizes the hash is asked. A mismatch there returns
        // failed without trying later verifiers.
        for (PasswordVerifier verifier : verifiers) {
            if (!verifier.recognizes(stored)) {
                continue;
            }
            if (!verifier.verify(password, stored)) {
                return VerificationResult.failed();
            }
            // Matched: it needs a rehash unless it was already the primary format and current.
            boolean rehash = verifier != primary || primary.needsRehash(stored);
            return VerificationResult.success(rehash);
        }
        // This is distinct from failed: no verifier knows this format.
        return VerificationResult.unrecognized();
    }

    /** @return the id of the primary algorithm used for new passwords */
    public String algorithmId() {
        return primary.id();
    }
}
