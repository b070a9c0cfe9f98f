/*
 * Checks passwords against legacy "$SHA$salt$hash" strings, where the hash is sha256 hex of the
 * sha256 hex of the password followed by the salt. This class only verifies and never produces new
 * hashes.
 */
package dev.syvovio.security.hash;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Locale;

/** AuthMeReloaded legacy: sha256(sha256(password) + salt), read-only. */
public final class LegacyAuthMeSha256Verifier implements PasswordVerifier {
    private static final String PREFIX = "$SHA$";

    @Override public boolean recognizes(String stored) {
        // "$SHA$abc$def" splits into "", "SHA", "abc" and "def", which is why exactly 4 fields are
        // required.
        return stored != null && stored.startsWith(PREFIX) && stored.split("\\$").length == 4;
    }

    @Override public boolean verify(char[] password, String stored) {
        try {
            String[] f = stored.split("\\$");
            String salt = f[2];
            String expected = f[3];
            // HexFormat.of() gives lowercase hex, so the stored value is lowercased before the
            // constant-time comparison. Any exception, such as missing fields, returns false.
            String inner = sha256Hex(new String(password));
            String computed = sha256Hex(inner + salt);
            return MessageDigest.isEqual(
                    computed.getBytes(StandardCharsets.UTF_8),
                    expected.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8));
        } catch (Exception malformed) {
            return false;
        }
    }

    private static String sha256Hex(String input) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(input.getBytes(StandardCharsets.UTF_8));
        return HexFormat.of().formatHex(digest);
    }
}
