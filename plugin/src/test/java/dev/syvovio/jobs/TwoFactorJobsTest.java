/*
 * Tests two-factor authentication end to end. It covers enrolling from the account panel and
 * confirming with a code, chat login with a code, the code screen with a recovery code, turning it
 * off, and forcing staff to enroll before they count as logged in. The test reads the shared
 * secret from the chat lines the enrollment shows. It computes codes with the same TOTP engine at
 * chosen time steps, so a far-off step gives a code that must be refused. Logging out is done
 * directly on the server thread to skip the panel.
 */
package dev.syvovio.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.syvovio.ServerHarness;
import dev.syvovio.security.totp.TotpEngine;

import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** Job 14: two-factor enrollment, login with a code or a recovery code, disabling, the staff gate. */
class TwoFactorJobsTest extends ServerHarness {

    private static final TotpEngine TOTP = new TotpEngine();
    /**
     * Matches a chat line of eight groups of four base32 characters split by spaces; group 1 holds
     * them, 32 characters once the spaces go.
     */
    private static final Pattern SECRET = Pattern.compile("chat: +((?:[A-Z2-7]{4} ){7}[A-Z2-7]{4})");
    /**
     * A recovery code is two groups of four from A-Z and 2-9 joined by a hyphen.
     */
    private static final Pattern RECOVERY = Pattern.compile("[A-Z2-9]{4}-[A-Z2-9]{4}");

    /**
     * Step = milliseconds / 30000. stepsAhead moves the code into the future: 100 steps is 3000
     * seconds ahead and 500 is 15000, both giving codes that must fail now.
     */
    private static String code(String secret, long stepsAhead) {
        return TOTP.codeAt(TOTP.fromBase32(secret), System.currentTimeMillis() / 30_000 + stepsAhead);
    }

    /** Runs the verbs and returns the secret the enrollment panel then shows. */
    private String secret(String name, String... verbs) {
        // Waits for the confirm hint, then takes the last secret line received, so a later
        // enrollment wins over an earlier one.
        after(name, "/syvovio 2fa confirm", verbs);
        return server.received(name).stream().map(SECRET::matcher).filter(m -> m.matches())
                .reduce((a, b) -> b).orElseThrow().group(1).replace(" ", "");
    }

    private void logout(String name) {
        // Runs the logout on the server's main thread; the callable returns null because onMain
        // expects a value.
        server.onMain(() -> {
            plugin().authManager().logout(player(name));
            return null;
        });
    }

    private boolean twoFactor(String key) {
        return plugin().accountRepository().findByNameKey(key).orElseThrow().hasTwoFactor();
    }

    @Test
    void enrollsLogsInWithACodeOrARecoveryCodeAndTurnsItOff() throws Exception {
        start();
        registerByChat("Tess", "10.0.0.9", "Secret-Pass-91");
        // Confirming before any enrollment has started is refused.
        after("Tess", "Nothing to confirm.", "say Tess /syvovio 2fa confirm");
        after("Tess", "opened: Account: Tess", "say Tess /syvovio civiliangui");
        // Slot 14 of the account panel starts enrollment.
        String secret = secret("Tess", "click Tess 14");
        after("Tess", "opened: Confirm two-factor", "say Tess /syvovio 2fa confirm");
        after("Tess", "That code is not valid.", "type Tess " + code(secret, 500), "click Tess 2");
        awaitCount("Tess", "opened: Confirm two-factor", 2);
        // A code for the current step is accepted after the refused one, and the confirm screen
        // reopened between them.
        after("Tess", "now on", "type Tess " + code(secret, 0), "click Tess 2");
        // All recovery codes are shown on one line, the first received line that contains one, and
        // there must be eight.
        String line = server.received("Tess").stream().filter(l -> RECOVERY.matcher(l).find()).findFirst().orElseThrow();
        List<String> recovery = RECOVERY.matcher(line).results().map(r -> r.group()).toList();
        assertEquals(8, recovery.size());
        assertTrue(twoFactor("tess"));

        logout("Tess");
        // Chat login takes the code as an extra argument after the password.
        after("Tess", "That code is not valid.", "say Tess /login Secret-Pass-91 " + code(secret, 100));
        after("Tess", "title: Welcome back!", "say Tess /login Secret-Pass-91 " + code(secret, 0));

        logout("Tess");
        // Without a code, the chat login opens the code screen.
        after("Tess", "opened: Two-factor code", "say Tess /login Secret-Pass-91");
        after("Tess", "That code is not valid.", "type Tess " + code(secret, 100), "click Tess 2");
        awaitCount("Tess", "opened: Two-factor code", 2);
        // A recovery code is accepted in lower case and used up, leaving 7.
        after("Tess", "Recovery code used. 7 left.", "type Tess " + recovery.get(0).toLowerCase(Locale.ROOT),
                "click Tess 2");
        awaitCount("Tess", "title: Welcome back!", 2);

        after("Tess", "opened: Account: Tess", "say Tess /syvovio civiliangui");
        // With two-factor on, slot 14 shows an emerald labelled as on, and clicking it opens the
        // turn-off screen, which needs a valid code.
        assertTrue(run("inv Tess").stream().anyMatch(l -> l.startsWith("slot 14: EMERALD x1 \"Two-factor: on\"")));
        after("Tess", "opened: Turn off two-factor", "click Tess 14");
        after("Tess", "Two-factor authentication is now off.", "type Tess " + code(secret, 0), "click Tess 2");
        assertFalse(twoFactor("tess"));
    }

    @Test
    void staffWithoutTwoFactorMustEnrollBeforePlaying() throws Exception {
        // Sam is made an op only after registering, so the requirement first applies at the next
        // login, where Sam is shown enrollment instead.
        start("two-factor.require-for-admins", true);
        registerByChat("Sam", "10.0.0.10", "Secret-Pass-91");
        run("op Sam");
        logout("Sam");
        String secret = secret("Sam", "say Sam /login Secret-Pass-91");
        await("Sam", "Staff accounts need two-factor");
        // The password alone does not log staff in; they stay logged out until enrollment is
        // confirmed.
        assertFalse(plugin().authService().isAuthenticated(player("Sam").getUniqueId()));
        after("Sam", "opened: Confirm two-factor", "say Sam /syvovio 2fa confirm");
        after("Sam", "title: Welcome back!", "type Sam " + code(secret, 0), "click Sam 2");
        assertTrue(plugin().authService().isAuthenticated(player("Sam").getUniqueId()));
        assertTrue(twoFactor("sam"));
    }
}
