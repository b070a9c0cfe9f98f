package dev.syvovio.security.totp;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * RFC 6238 TOTP engine, implemented with {@code javax.crypto} only. Uses
 * HMAC-SHA1 with 6-digit codes and a 30-second step, which are the default
 * parameters of common authenticator apps.
 */
public final class TotpEngine {

    public static final int DIGITS = 6;
    public static final int STEP_SECONDS = 30;

    static final int SECRET_BYTES = 20; // 160-bit, per RFC 4226 recommendation
    private static final int DRIFT_STEPS = 1;   // ±1 step = ±30s tolerance

    private final SecureRandom random = new SecureRandom();

    /** Fresh random secret. Caller owns it; do not log or persist in plaintext. */
    public byte[] generateSecret() {
        final byte[] secret = new byte[SECRET_BYTES];
        this.random.nextBytes(secret);
        return secret;
    }

    /** Base32 form of the secret — what gets typed into an authenticator app. */
    public String toBase32(final byte[] secret) {
        return Base32.encode(secret);
    }

    public byte[] fromBase32(final String encoded) {
        return Base32.decode(encoded);
    }

    /**
     * RFC 6238 — generate the TOTP code for a single 30-second time step.
     *
     * @param secret     raw shared secret bytes
     * @param stepIndex  {@code floor(epochSeconds / 30)}
     * @return the 6-digit code, zero-padded
     */
    public String codeAt(final byte[] secret, final long stepIndex) {
        try {
            final Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret, "HmacSHA1"));
            // The counter is the step index as an 8-byte big-endian value, which is ByteBuffer's
            // default order.
            final byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(stepIndex).array());

            // RFC 4226 §5.4 dynamic truncation: low nibble of the last byte is the offset.
            final int offset = hash[hash.length - 1] & 0x0f;
            // HMAC-SHA1 yields 20 bytes and the offset is at most 15, so offset + 3 stays inside
            // the array. Masking the first byte with 0x7f keeps the value non-negative, so the
            // remainder below is 0 to 999999.
            final int binary = ((hash[offset] & 0x7f) << 24)
                    | ((hash[offset + 1] & 0xff) << 16)
                    | ((hash[offset + 2] & 0xff) << 8)
                    | (hash[offset + 3] & 0xff);
            // The modulus and the %06d width both encode DIGITS = 6 and must change with it. For
            // example, 4321 is returned as "004321".
            final int code = binary % 1_000_000;
            return String.format(Locale.ROOT, "%06d", code);
        } catch (final Exception exception) {
            // Any failure, whether a missing algorithm or a rejected key, surfaces as
            // IllegalStateException.
            throw new IllegalStateException("TOTP generation unavailable", exception);
        }
    }

    /**
     * Verify a user-entered code against the current time step, allowing
     * ±{@value #DRIFT_STEPS} step of clock drift to tolerate slightly
     * unsynced clocks on either end. Compared in constant time.
     *
     * @param secret    the player's TOTP secret
     * @param candidate the 6-digit code as typed
     * @param nowMillis current epoch millis
     * @return {@code true} if any code in the drift window matches
     */
    public boolean verify(final byte[] secret, final String candidate, final long nowMillis) {
        // This ignores any stored drift and searches only steps -1, 0 and +1 around now.
        return this.findStepOffset(secret, candidate, nowMillis, 0L, DRIFT_STEPS) != null;
    }

    /**
     * Find which time step (expressed as an offset from the current step) the
     * candidate code matched, searching {@code ±searchSteps} around
     * {@code baseOffset}, nearest first. Returns {@code null} if nothing matched.
     *
     * @param baseOffset step offset to search around (0 = now; negative = past)
     * @param searchSteps +/- radius around {@code baseOffset} to try
     * @return the matched offset relative to the current step, or
     *         {@code null} if nothing matched
     */
    public Long findStepOffset(final byte[] secret, final String candidate, final long nowMillis,
                               final long baseOffset, final int searchSteps) {
        if (candidate == null) return null;
        // Spaces anywhere are dropped, so "123 456" is checked as "123456".
        final String cleaned = candidate.trim().replace(" ", "");
        if (cleaned.length() != DIGITS || !cleaned.chars().allMatch(Character::isDigit)) return null;

        // Integer division floors the time to its 30-second step; for example, 90000 ms gives step
        // 3.
        final long now = nowMillis / 1000 / STEP_SECONDS;
        // The order is base, base+1, base-1, base+2, base-2 and so on, and the first match wins.
        // With base 3 and radius 1 it tries 3, 4, 2. The cost is 2 × searchSteps + 1 HMACs.
        for (int offset = 0; offset <= searchSteps; offset++) {
            final long[] candidates = offset == 0
                    ? new long[]{baseOffset}
                    : new long[]{baseOffset + offset, baseOffset - offset};
            for (final long target : candidates) {
                final String expected = this.codeAt(secret, now + target);
                if (MessageDigest.isEqual(expected.getBytes(), cleaned.getBytes())) {
                    // The result is relative to the current step, not to baseOffset.
                    return target;
                }
            }
        }
        return null;
    }
}
