package dev.syvovio.security.hash;

import dev.syvovio.lib.bouncycastle.crypto.generators.OpenBSDBCrypt;

/** Legacy bcrypt ($2a$, $2b$, $2y$), as AuthMe and LoginSecurity store it; read-only. */
public final class LegacyBCryptVerifier implements PasswordVerifier {

    @Override public boolean recognizes(String stored) {
        return stored != null
                && (stored.startsWith("$2a$") || stored.startsWith("$2b$") || stored.startsWith("$2y$"));
    }

    /** A malformed hash counts as a non-match. */
    @Override public boolean verify(char[] password, String stored) {
        try {
            return OpenBSDBCrypt.checkPassword(stored, password);
        } catch (RuntimeException malformed) {
            return false;
        }
    }
}
