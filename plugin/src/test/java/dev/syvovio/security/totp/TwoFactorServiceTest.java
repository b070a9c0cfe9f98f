/*
 * Tests TwoFactorService over a SQLite account store. It first checks TotpEngine against RFC 6238
 * values and Base32. It then checks enrollment, which hands out a secret and recovery codes and
 * stores them only once a matching code is entered. Later logins accept TOTP codes or one-time
 * recovery codes. The stored secret and recovery codes depend on the pepper, and the clock offset
 * found at enrollment is kept, so later codes are checked around it.
 */
package dev.syvovio.security.totp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.syvovio.account.Account;
import dev.syvovio.account.SqlAccountRepository;
import dev.syvovio.security.pepper.Pepper;
import dev.syvovio.security.totp.TwoFactorService.CodeResult;
import dev.syvovio.security.totp.TwoFactorService.PendingEnrollment;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Locale;
import java.util.UUID;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.sqlite.SQLiteDataSource;

class TwoFactorServiceTest {

    private static final Pepper PEPPER = Pepper.of("pepper-one".getBytes(StandardCharsets.UTF_8));

    @TempDir Path folder;
    private SqlAccountRepository accounts;
    private TwoFactorService twoFactor;
    private Account steve;

    @BeforeEach
    void setUp() {
        SQLiteDataSource source = new SQLiteDataSource();
        source.setUrl("jdbc:sqlite:" + folder.resolve("accounts.db"));
        accounts = new SqlAccountRepository(source);
        accounts.createTables();
        steve = new Account(UUID.randomUUID(), "Steve", "steve", "$argon2id$x", null, null, 1L, 1L, false);
        accounts.create(steve);
        // The service reads and writes two-factor state through this repository, so stored() sees
        // what it saved.
        twoFactor = new TwoFactorService(PEPPER, accounts);
    }

    private String codeAt(byte[] secret, long stepsFromNow) {
        // The current TOTP step from wall-clock milliseconds; stepsFromNow shifts it the way a
        // phone with a skewed clock would.
        long step = System.currentTimeMillis() / 1000 / TotpEngine.STEP_SECONDS;
        return twoFactor.engine().codeAt(secret, step + stepsFromNow);
    }

    /** A well-formed code that matches no step within the hour the enrollment searches. */
    private String wrongCode(byte[] secret) {
        // Tries 000000, 000001 and so on, and returns the first code findStepOffset matches at no
        // step in the searched range.
        for (int i = 0; ; i++) {
            String code = String.format("%06d", i);
            if (twoFactor.engine().findStepOffset(secret, code, System.currentTimeMillis(), 0, 130) == null) {
                return code;
            }
        }
    }

    private Account stored() {
        // Reloaded from the database, so assertions see the stored state rather than the in-memory
        // account.
        return accounts.findByUuid(steve.uuid()).orElseThrow();
    }

    @Test
    void codesFollowRfc6238AndTheBase32AnAppReads() {
        TotpEngine engine = twoFactor.engine();
        // The RFC 6238 SHA-1 test secret.
        byte[] secret = "12345678901234567890".getBytes(StandardCharsets.US_ASCII);
        assertEquals("GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ", engine.toBase32(secret));
        // Decoding ignores case and spaces.
        assertArrayEquals(secret, engine.fromBase32("gezd gnbv gy3t qojq gezd gnbv gy3t qojq"));
        // Padding is accepted too: eight characters ending in one "=" give four bytes.
        assertArrayEquals("foob".getBytes(StandardCharsets.US_ASCII), engine.fromBase32("MZXW6YQ="));
        // 59 / 30 = 1, so this is the RFC value for step 1, cut to six digits.
        assertEquals("287082", engine.codeAt(secret, 59 / 30));
        // 1111111109 / 30 = 37037036, the step of the RFC's second time value.
        assertEquals("081804", engine.codeAt(secret, 1111111109L / 30));
        // Checked one step later, and with a space inside, the code is still accepted.
        assertTrue(engine.verify(secret, "081 804", 1111111109_000L + 30_000));
        // Two steps later, the same code is refused.
        assertFalse(engine.verify(secret, "081804", 1111111109_000L + 60_000));
        Locale server = Locale.getDefault();
        try {
            // The app shows ASCII digits whatever the server's locale.
            Locale.setDefault(Locale.forLanguageTag("fa-IR"));
            assertEquals("287082", engine.codeAt(secret, 59 / 30));
        } finally {
            // Restored in finally so that other tests keep the original default locale.
            Locale.setDefault(server);
        }
    }

    @Test
    void enrollmentNeedsACodeFromTheShownSecretThenCodesAndRecoveryCodesLogIn() {
        PendingEnrollment pending = twoFactor.beginEnrollment(steve.uuid());
        assertEquals(TwoFactorService.RECOVERY_CODES, pending.plainRecoveryCodes().size());
        // The app gets the secret as Base32 text.
        String shown = twoFactor.engine().toBase32(pending.secret()).toLowerCase(Locale.ROOT);
        // Decoding the lower-cased text still yields the original secret.
        byte[] appSecret = twoFactor.engine().fromBase32(shown);

        // A wrong code leaves nothing stored.
        assertFalse(twoFactor.confirmEnrollment(steve.uuid(), steve, wrongCode(appSecret)));
        assertFalse(stored().hasTwoFactor());
        assertTrue(twoFactor.confirmEnrollment(steve.uuid(), steve, codeAt(appSecret, 0)));
        // Confirming clears the pending enrollment.
        assertNull(twoFactor.pendingEnrollment(steve.uuid()));

        Account account = stored();
        assertTrue(account.hasTwoFactor());
        String recovery = pending.plainRecoveryCodes().get(0);
        // Recovery codes are not stored in their plain form.
        assertFalse(account.recoveryCodes().contains(recovery));
        assertEquals(CodeResult.VALID, twoFactor.verifyCode(account, codeAt(appSecret, 0)));
        assertEquals(CodeResult.INVALID, twoFactor.verifyCode(account, wrongCode(appSecret)));

        // A recovery code works once, typed in any case.
        assertEquals(CodeResult.VALID_RECOVERY, twoFactor.verifyCode(account, " " + recovery.toLowerCase(Locale.ROOT)));
        // After reloading, the used code has been removed from storage and no longer works.
        assertEquals(CodeResult.INVALID, twoFactor.verifyCode(stored(), recovery));
        assertEquals(TwoFactorService.RECOVERY_CODES - 1, stored().recoveryCodes().size());

        // Under another pepper the stored secret and recovery codes open nothing.
        TwoFactorService otherServer = new TwoFactorService(Pepper.of(new byte[] {1, 2, 3}), accounts);
        // Under another pepper the stored secret no longer produces the app's codes.
        assertEquals(CodeResult.INVALID, otherServer.verifyCode(stored(), codeAt(appSecret, 0)));
        // An unused recovery code is refused under the other pepper as well.
        assertEquals(CodeResult.INVALID, otherServer.verifyCode(stored(), pending.plainRecoveryCodes().get(1)));

        // Disabling clears the stored two-factor data, so even a correct code is then invalid.
        twoFactor.disable(account);
        assertFalse(stored().hasTwoFactor());
        assertEquals(CodeResult.INVALID, twoFactor.verifyCode(stored(), codeAt(appSecret, 0)));
    }

    @Test
    void aDeviceClockOffsetFoundAtEnrollmentIsKept() {
        TwoFactorService plain = new TwoFactorService(Pepper.absent(), accounts);
        byte[] secret = plain.beginEnrollment(steve.uuid()).secret();
        // The phone runs four steps (two minutes) ahead of the server.
        assertTrue(plain.confirmEnrollment(steve.uuid(), steve, codeAt(secret, 4)));
        // The bare engine, checking around the server's own time, rejects a code four steps ahead.
        assertFalse(plain.engine().verify(secret, codeAt(secret, 4), System.currentTimeMillis()));
        assertEquals(CodeResult.VALID, plain.verifyCode(stored(), codeAt(secret, 4)));
        // The check now centres on the stored offset, so a code for the server's own step fails.
        assertEquals(CodeResult.INVALID, plain.verifyCode(stored(), codeAt(secret, 0)));
    }
}
