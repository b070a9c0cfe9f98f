package dev.syvovio.security.hash;

/** Recognizes and verifies stored password hashes. */
public interface PasswordVerifier {
    /**
     * Only a format check; a recognized hash can still fail verification.
     */
    boolean recognizes(String storedHash);

    boolean verify(char[] password, String storedHash);
}
