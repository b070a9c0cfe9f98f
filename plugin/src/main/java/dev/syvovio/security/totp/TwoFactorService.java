package dev.syvovio.security.totp;

import dev.syvovio.account.Account;
import dev.syvovio.account.AccountRepository;
import dev.syvovio.security.pepper.Pepper;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Two-factor auth service — TOTP with hashed recovery codes.
 *
 * <p>Recovery codes are stored as hex-encoded HMAC-SHA256 hashes keyed with
 * the server pepper, or plain SHA-256 hashes when no pepper is present. They
 * are consumed individually.</p>
 */
public final class TwoFactorService {

    public static final int RECOVERY_CODES = 8;

    /**
     * 10 × 60 × 1000 = 600000 ms, shared by pending enrollments and both awaiting marks.
     */
    private static final long PENDING_TTL_MS = 10 * 60 * 1000L;

    /** Fresh enrollment not yet confirmed with a correct code. */
    public record PendingEnrollment(byte[] secret, List<String> plainRecoveryCodes, long expiresAt) {
    }

    private final TotpEngine engine = new TotpEngine();
    private final SecretVault vault;
    private final Pepper pepper;
    private final AccountRepository accounts;
    private final Logger logger;
    private final SecureRandom random = new SecureRandom();
    private final HexFormat hex = HexFormat.of();

    /**
     * These entries live only in memory and are lost on restart.
     */
    private final Map<UUID, PendingEnrollment> enrolling = new ConcurrentHashMap<>();
    private final Map<UUID, Long> awaitingCode = new ConcurrentHashMap<>();
    private final Map<UUID, Long> awaitingEnrollment = new ConcurrentHashMap<>();

    // How many 30s steps to search around "now" when confirming enrollment:
    // ±120 steps (±1 hour), so the clock offset between server and device can
    // be discovered and stored with the secret.
    private static final int ENROLL_SEARCH_STEPS = 4 * 30;

    /**
     * @param pepper   server pepper, possibly not present
     * @param accounts account repository used to persist secret + recovery hashes
     */
    public TwoFactorService(final Pepper pepper, final AccountRepository accounts) {
        this(pepper, accounts, null);
    }

    public TwoFactorService(final Pepper pepper, final AccountRepository accounts, final Logger logger) {
        this.vault = new SecretVault(pepper);
        this.pepper = pepper;
        this.accounts = accounts;
        this.logger = logger;
    }

    public TotpEngine engine() {
        return this.engine;
    }

    /**
     * Begin enrollment: generate a fresh secret and recovery codes, held in
     * memory until confirmed by a correct code (so an abandoned enrollment
     * leaves no trace).
     */
    public PendingEnrollment beginEnrollment(final UUID playerId) {
        final byte[] secret = this.engine.generateSecret();
        final List<String> codes = new ArrayList<>(RECOVERY_CODES);
        for (int i = 0; i < RECOVERY_CODES; i++) {
            codes.add(this.generateRecoveryCode());
        }
        // The deadline is 10 minutes from now, and List.copyOf makes the code list unmodifiable.
        final PendingEnrollment pending =
                new PendingEnrollment(secret, List.copyOf(codes), System.currentTimeMillis() + PENDING_TTL_MS);
        // This replaces any earlier pending enrollment for the player, whose secret and codes can
        // then no longer be confirmed.
        this.enrolling.put(playerId, pending);
        return pending;
    }

    public PendingEnrollment pendingEnrollment(final UUID playerId) {
        final PendingEnrollment pending = this.enrolling.get(playerId);
        if (pending == null) return null;
        // Expiry is checked lazily on read. At exactly expiresAt the entry is still valid.
        if (pending.expiresAt() < System.currentTimeMillis()) {
            this.enrolling.remove(playerId);
            return null;
        }
        return pending;
    }

    /**
     * Confirm enrollment with the first code the user reads off their app.
     * Only on a correct code is anything persisted.
     *
     * @return {@code true} if the code matched and 2FA is now on
     */
    public boolean confirmEnrollment(final UUID playerId, final Account account, final String code) {
        final PendingEnrollment pending = this.pendingEnrollment(playerId);
        if (pending == null) return false;

        // With 120 steps each way this can take up to 241 HMAC computations per confirmation
        // attempt.
        final Long drift = this.engine.findStepOffset(
                pending.secret(), code, System.currentTimeMillis(), 0L, ENROLL_SEARCH_STEPS);
        if (drift == null) return false;

        // A drift of more than two steps points at a badly set server clock; warn about it.
        if (Math.abs(drift) > 2L && this.logger != null) {
            // The logged figure is drift × 30, so a drift of -4 is reported as -120s.
            this.logger.warning("2FA setup succeeded, but this server's clock appears to be about "
                    + (drift * TotpEngine.STEP_SECONDS) + "s away from real time. SyvoVio compensates "
                    + "automatically, but enabling NTP time sync on the host is recommended.");
        }

        // Only hashes of the recovery codes are persisted.
        final List<String> hashed = pending.plainRecoveryCodes().stream()
                .map(this::hashRecoveryCode)
                .toList();
        // Persist the secret together with its drift offset so later verifies
        // keep compensating the clock offset (see verifyCode).
        account.totpSecret(this.vault.seal(pack(pending.secret(), drift)));
        account.setRecoveryCodes(hashed);
        // Persistence happens before the pending entry is removed. If this update throws, the
        // enrollment stays available for another try until it expires.
        this.accounts.updateTwoFactor(account.uuid(), account.totpSecret(), account.recoveryCodesSerialized());
        this.enrolling.remove(playerId);
        return true;
    }

    public void abandonEnrollment(final UUID playerId) {
        this.enrolling.remove(playerId);
    }

    public enum CodeResult { VALID, VALID_RECOVERY, INVALID }

    /**
     * Verify a code against an account — first trying it as a TOTP code
     * within ±1 step around the stored drift offset (see
     * {@link TotpEngine#findStepOffset}), then as a recovery code, which is
     * consumed on use.
     *
     * <p>When the matched step differs from the stored drift offset, the new
     * offset is persisted.</p>
     */
    public CodeResult verifyCode(final Account account, final String code) {
        if (!account.hasTwoFactor() || code == null || code.isBlank()) return CodeResult.INVALID;

        // A null from open skips the TOTP check and falls through to the recovery-code path.
        final byte[] opened = this.vault.open(account.totpSecret());
        if (opened != null) {
            final byte[] secret = unpackSecret(opened);
            final long drift = unpackDrift(opened);
            // The search is ±1 step around the stored drift; a stored drift of 2 tries steps 2, 3
            // and 1 from now.
            final Long at = this.engine.findStepOffset(
                    secret, code, System.currentTimeMillis(), drift, 1);
            if (at != null) {
                // This compares numerically after unboxing. Re-persisting lets the stored offset
                // follow a clock that moves one step at a time across logins.
                if (at != drift) {
                    account.totpSecret(this.vault.seal(pack(secret, at)));
                    this.accounts.updateTwoFactor(account.uuid(), account.totpSecret(),
                            account.recoveryCodesSerialized());
                }
                return CodeResult.VALID;
            }
        }

        // Recovery path: compare by hash and consume the matching code.
        final String hashed = this.hashRecoveryCode(normalizeRecovery(code));
        // A code that fails the TOTP check, even a six-digit one, is still tried here as a
        // recovery code.
        if (account.consumeRecoveryCode(hashed)) {
            this.accounts.updateTwoFactor(account.uuid(), account.totpSecret(), account.recoveryCodesSerialized());
            return CodeResult.VALID_RECOVERY;
        }
        return CodeResult.INVALID;
    }

    /**
     * Pack the raw TOTP secret and its matched drift offset into one vaulted
     * blob (secret bytes first, drift as a trailing big-endian {@code long}).
     * Blobs holding only the secret are still read — see {@link #unpackSecret}.
     */
    private static byte[] pack(final byte[] secret, final long drift) {
        // A 20-byte secret plus 8 bytes gives a 28-byte blob.
        final ByteBuffer buffer = ByteBuffer.allocate(secret.length + Long.BYTES);
        buffer.put(secret).putLong(drift);
        return buffer.array();
    }

    private static byte[] unpackSecret(final byte[] stored) {
        // A blob of 8 bytes or fewer is returned whole as the secret.
        if (stored.length <= Long.BYTES) return stored; // secret only, no offset
        final int secretLength = stored.length - Long.BYTES;
        // Only a 20-byte secret followed by the 8-byte offset is split; any
        // other length is taken as a secret without offset.
        return Arrays.copyOfRange(stored, 0,
                secretLength == TotpEngine.SECRET_BYTES ? TotpEngine.SECRET_BYTES : stored.length);
    }

    private static long unpackDrift(final byte[] stored) {
        // This must agree with unpackSecret: only a 28-byte blob carries an offset, and a bare
        // 20-byte secret reads as drift 0.
        if (stored.length == TotpEngine.SECRET_BYTES + Long.BYTES) {
            return ByteBuffer.wrap(stored, TotpEngine.SECRET_BYTES, Long.BYTES).getLong();
        }
        return 0L; // no persisted offset
    }

    public void disable(final Account account) {
        account.clearTwoFactor();
        // This clears both the stored secret and the recovery codes in the repository.
        this.accounts.updateTwoFactor(account.uuid(), null, "");
    }

    // ---- auth gate: "awaiting second factor" state -------------------------

    public void markAwaitingCode(final UUID playerId) {
        // Each call restarts the 10-minute deadline.
        this.awaitingCode.put(playerId, System.currentTimeMillis() + PENDING_TTL_MS);
    }

    public boolean isAwaitingCode(final UUID playerId) {
        final Long deadline = this.awaitingCode.get(playerId);
        if (deadline == null) return false;
        // Strict less-than means the player is still awaiting at exactly the deadline. Expired
        // marks are removed only when queried.
        if (deadline < System.currentTimeMillis()) {
            this.awaitingCode.remove(playerId);
            return false;
        }
        return true;
    }

    public void clearAwaitingCode(final UUID playerId) {
        this.awaitingCode.remove(playerId);
    }

    /**
     * Awaiting an enrollment confirmation; the mark expires after the
     * pending-enrollment TTL.
     */
    public void markAwaitingEnrollment(final UUID playerId) {
        this.awaitingEnrollment.put(playerId, System.currentTimeMillis() + PENDING_TTL_MS);
    }

    public boolean isAwaitingEnrollment(final UUID playerId) {
        final Long deadline = this.awaitingEnrollment.get(playerId);
        if (deadline == null) return false;
        if (deadline < System.currentTimeMillis()) {
            this.awaitingEnrollment.remove(playerId);
            return false;
        }
        return true;
    }

    public void clearAwaitingEnrollment(final UUID playerId) {
        this.awaitingEnrollment.remove(playerId);
    }

    private String generateRecoveryCode() {
        final String alphabet = "23456789ABCDEFGHJKMNPQRSTUVWXYZ"; // no 0/O/1/I ambiguity
        final StringBuilder code = new StringBuilder(9);
        // 8 characters from a 31-symbol alphabet give about 8.5 × 10^11 combinations. The hyphen
        // goes before the fifth character, giving the form XXXX-XXXX.
        for (int i = 0; i < 8; i++) {
            if (i == 4) code.append('-');
            code.append(alphabet.charAt(this.random.nextInt(alphabet.length())));
        }
        return code.toString();
    }

    private static String normalizeRecovery(final String code) {
        // This only trims and upper-cases, so " abcd-efgh " becomes "ABCD-EFGH". A missing hyphen
        // is not restored, so "ABCDEFGH" never matches.
        return code.trim().toUpperCase(Locale.ROOT);
    }

    /**
     * Deterministic hash of a recovery code, hex-encoded.
     *
     * <p>Peppered HMAC-SHA256 when a pepper is present; falls back to plain
     * SHA-256 when it is not.</p>
     */
    public String hashRecoveryCode(final String plainCode) {
        try {
            // Normalising here as well means the same code yields the same hex string regardless
            // of case or surrounding whitespace.
            final byte[] data = normalizeRecovery(plainCode).getBytes(StandardCharsets.UTF_8);
            // Stored hashes are tied to the pepper. Changing it, or adding or removing one, makes
            // existing hashes stop matching.
            if (this.pepper.isPresent()) {
                final Mac mac = Mac.getInstance("HmacSHA256");
                mac.init(new SecretKeySpec(this.pepper.value(), "HmacSHA256"));
                return this.hex.formatHex(mac.doFinal(data));
            }
            return this.hex.formatHex(MessageDigest.getInstance("SHA-256").digest(data));
        } catch (final Exception exception) {
            throw new IllegalStateException("Recovery-code hashing unavailable", exception);
        }
    }
}
