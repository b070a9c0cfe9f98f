/*
 * Tests PasswordService and also serves as the fixture other tests import. service() builds the
 * service the way the plugin does, and authMeSha256, BCRYPT and BCRYPT_PASSWORD supply legacy
 * hashes with known passwords. New hashes are Argon2id with a per-hash salt and an optional
 * pepper. The legacy bcrypt and AuthMe SHA256 hashes tested here verify but ask to be rehashed,
 * and a format nothing claims comes back unrecognized.
 */
package dev.syvovio.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.syvovio.security.hash.Argon2idPasswordHasher;
import dev.syvovio.security.hash.LegacyAuthMeSha256Verifier;
import dev.syvovio.security.hash.LegacyBCryptVerifier;
import dev.syvovio.security.hash.VerificationResult;
import dev.syvovio.security.pepper.Pepper;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import org.junit.jupiter.api.Test;

public class PasswordServiceTest {

    /** A bcrypt test vector for "abcdefghijklmnopqrstuvwxyz". */
    public static final String BCRYPT = "$2a$06$.rCVZVOThsIa97pEDOxvGuRRgzG64bvtJ0938xuqzv18d3ZpQhstC";
    public static final String BCRYPT_PASSWORD = "abcdefghijklmnopqrstuvwxyz";

    /** AuthMe's SHA256 format: $SHA$salt$sha256(sha256(password) + salt), in hex. */
    public static String authMeSha256(String password, String salt) throws Exception {
        // For example, salt s and password p give "$SHA$s$" followed by the hex SHA-256 of
        // hex(SHA-256(p)) concatenated with s.
        return "$SHA$" + salt + "$" + sha256(sha256(password) + salt);
    }

    /**
     * Lower-case hex of the SHA-256 of the UTF-8 bytes; authMeSha256 hashes this hex text again
     * with the salt appended.
     */
    private static String sha256(String text) throws Exception {
        return HexFormat.of().formatHex(
                MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Argon2id with the given memory, one iteration and one lane, matching the m=...,t=1,p=1
     * prefix checked below.
     */
    public static PasswordService service(Pepper pepper, int memoryKib) {
        // The legacy verifiers in the order SecurityService gives them.
        return new PasswordService(new Argon2idPasswordHasher(memoryKib, 1, 1, 32, pepper),
                List.of(new LegacyBCryptVerifier(), new LegacyAuthMeSha256Verifier()));
    }

    private static VerificationResult verify(PasswordService service, String password, String stored) {
        return service.verify(password.toCharArray(), stored);
    }

    @Test
    void argon2idHashesAreSaltedPepperedAndRehashedWhenTheCostChanges() {
        Pepper pepper = Pepper.of(new byte[] {7, 7, 7});
        PasswordService passwords = service(pepper, 1024);
        String hash = passwords.hash("correct horse".toCharArray());
        // The encoded string records the version and the costs, here m=1024,t=1,p=1.
        assertTrue(hash.startsWith("$argon2id$v=19$m=1024,t=1,p=1$"));
        // The same password gives a different string, so each hash gets a fresh salt.
        assertNotEquals(hash, passwords.hash("correct horse".toCharArray()));

        assertEquals(VerificationResult.success(false), verify(passwords, "correct horse", hash));
        assertEquals(VerificationResult.failed(), verify(passwords, "correct horsf", hash));
        // Without the pepper the right password fails, so the pepper is part of what gets hashed.
        assertEquals(VerificationResult.failed(), verify(service(Pepper.absent(), 1024), "correct horse", hash));
        // Stronger settings verify the old hash and ask for an upgrade.
        assertEquals(VerificationResult.success(true), verify(service(pepper, 2048), "correct horse", hash));
        // A format no hasher or verifier claims is reported as unrecognized rather than failed.
        assertEquals(VerificationResult.unrecognized(), verify(passwords, "correct horse", "md5:abc"));
    }

    @Test
    void legacyAuthMeAndBcryptHashesVerifyAndAskForARehash() throws Exception {
        PasswordService passwords = service(Pepper.absent(), 1024);
        String sha = authMeSha256("hunter22", "a1b2c3d4e5f60718");
        assertEquals(VerificationResult.success(true), verify(passwords, "hunter22", sha));
        // Passwords are compared case-sensitively.
        assertEquals(VerificationResult.failed(), verify(passwords, "Hunter22", sha));

        for (String prefix : new String[] {"$2a$", "$2b$", "$2y$"}) {
            // substring(4) drops the four characters "$2a$", so the same body is tried under each
            // bcrypt version prefix.
            String bcrypt = prefix + BCRYPT.substring(4);
            assertEquals(VerificationResult.success(true), verify(passwords, BCRYPT_PASSWORD, bcrypt), prefix);
            assertEquals(VerificationResult.failed(), verify(passwords, "abc", bcrypt), prefix);
        }
        // A bcrypt prefix with a malformed body fails rather than coming back unrecognized.
        assertEquals(VerificationResult.failed(), verify(passwords, BCRYPT_PASSWORD, "$2a$06$broken"));
    }
}
