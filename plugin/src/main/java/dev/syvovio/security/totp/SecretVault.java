package dev.syvovio.security.totp;

import dev.syvovio.security.pepper.Pepper;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Seals TOTP secrets for storage. With a pepper they are encrypted with AES-256-GCM under a key
 * derived from it (a random IV stored in front of the ciphertext); without one they are only
 * Base64-encoded.
 */
public final class SecretVault {

    private static final String SEALED = "gcm:";
    private static final String PLAIN = "b64:";
    private static final int IV_BYTES = 12;
    private static final int TAG_BITS = 128;

    /** Null without a pepper. */
    private final SecretKeySpec key;
    private final SecureRandom random = new SecureRandom();

    public SecretVault(final Pepper pepper) {
        this.key = pepper.isPresent() ? deriveKey(pepper.value()) : null;
    }

    public String seal(final byte[] secret) {
        if (this.key == null) {
            return PLAIN + Base64.getEncoder().encodeToString(secret);
        }
        try {
            final byte[] iv = new byte[IV_BYTES];
            this.random.nextBytes(iv);
            final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, this.key, new GCMParameterSpec(TAG_BITS, iv));
            final byte[] sealed = cipher.doFinal(secret);
            return SEALED + Base64.getEncoder().encodeToString(
                    ByteBuffer.allocate(IV_BYTES + sealed.length).put(iv).put(sealed).array());
        } catch (final Exception exception) {
            throw new IllegalStateException("TOTP secret encryption unavailable", exception);
        }
    }

    /** The secret, or null when the value is missing, malformed, or sealed under another pepper. */
    public byte[] open(final String stored) {
        try {
            if (stored == null) return null;
            if (this.key == null) {
                return stored.startsWith(PLAIN) ? Base64.getDecoder().decode(stored.substring(PLAIN.length())) : null;
            }
            if (!stored.startsWith(SEALED)) return null;
            final byte[] blob = Base64.getDecoder().decode(stored.substring(SEALED.length()));
            final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, this.key, new GCMParameterSpec(TAG_BITS, blob, 0, IV_BYTES));
            return cipher.doFinal(blob, IV_BYTES, blob.length - IV_BYTES);
        } catch (final Exception unreadable) {
            return null;
        }
    }

    /** A 256-bit AES key: HMAC-SHA256 of a fixed label, keyed with the pepper. */
    private static SecretKeySpec deriveKey(final byte[] pepper) {
        try {
            final Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(pepper, "HmacSHA256"));
            return new SecretKeySpec(mac.doFinal("syvovio-totp-vault".getBytes(StandardCharsets.UTF_8)), "AES");
        } catch (final Exception exception) {
            throw new IllegalStateException("TOTP secret encryption unavailable", exception);
        }
    }
}
