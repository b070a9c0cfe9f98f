package dev.syvovio.security.hash;

/** Hashing is only the current algorithm; verification stays lenient. */
public interface PasswordHasher extends PasswordVerifier {
    /**
     * The Argon2id implementation also uses this identifier as its stored-hash prefix.
     */
    String id();

    /** New hash in the active algorithm with a fresh salt. */
    String hash(char[] password);

    /** True when the stored hash does not match the active parameters or cannot be parsed. */
    boolean needsRehash(String storedHash);
}
