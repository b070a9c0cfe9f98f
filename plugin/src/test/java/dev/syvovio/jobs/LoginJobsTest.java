/*
 * Tests logging in to an existing account: chat login with its attempt counter and timed lockout,
 * login through the anvil screen or the PIN pad, session resume tied to the join address, and the
 * login timeout with its boss-bar and action-bar countdown. Each test registers first, then quits
 * and rejoins to reach the login step. It then checks both the messages received and whether the
 * auth service reports the player as authenticated.
 */
package dev.syvovio.jobs;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.syvovio.ServerHarness;

import org.junit.jupiter.api.Test;

/** Jobs 9-11: logging in by the registered method, the lockout, session resume and the login timeout. */
class LoginJobsTest extends ServerHarness {

    /**
     * Looks the player up by name each call, so it fails if the player is offline.
     */
    private boolean loggedIn(String name) {
        return plugin().authService().isAuthenticated(player(name).getUniqueId());
    }

    @Test
    void chatLoginShowsAttemptsLeftAndLocksOut() throws Exception {
        // Two allowed attempts and a one-second lockout: after two wrong passwords the counter
        // reaches 0, and even the right password is refused until the lockout passes.
        start("sessions.enabled", false, "security.throttle.max-attempts", 2, "security.throttle.lockout-seconds", 1);
        registerByChat("Alex", "10.0.0.5", "Secret-Pass-91");
        run("quit Alex", "join Alex 10.0.0.5");
        await("Alex", "Log in with /login");
        run("say Alex /login Wrong-Pass-1");
        await("Alex", "Attempts left: 1");
        run("say Alex /login Wrong-Pass-2");
        await("Alex", "Attempts left: 0");
        run("say Alex /login Secret-Pass-91");
        await("Alex", "Too many failed attempts. Try again in");
        assertFalse(loggedIn("Alex"));
        // 1100 ms is a little over the one-second lockout.
        Thread.sleep(1100);
        // The login succeeds even with a trailing extra argument, on an account that never
        // enrolled two-factor.
        run("say Alex /login Secret-Pass-91 123456");
        await("Alex", "title: Welcome back! | Logged in as Alex");
        assertTrue(loggedIn("Alex"));
    }

    @Test
    void logsInInTheAnvilOrOnThePinPadAsRegistered() throws Exception {
        start("sessions.enabled", false);
        run("join Alex 10.0.0.5", "join Pina 10.0.0.6");
        await("Alex", "opened: ");
        await("Pina", "opened: ");
        // On the method screen, slot 24 leads to the password anvil and slot 20 to the PIN pad, as
        // the screens that open next show.
        run("click Alex 24", "click Pina 20");
        await("Alex", "opened: Choose a password");
        run("type Alex Anvil-Pass-77", "click Alex 2");
        await("Pina", "opened: Choose a PIN");
        pin("Pina", "2580");
        await("Pina", "opened: Repeat your PIN");
        pin("Pina", "2580");
        await("Alex", "title: Registered!");
        await("Pina", "title: Registered!");
        run("quit Alex", "quit Pina", "join Alex 10.0.0.5", "join Pina 10.0.0.6");
        await("Alex", "opened: Log in");
        // One wrong anvil password leaves 4 attempts under the default throttle, so the default
        // allows five.
        run("type Alex Anvil-Pass-78", "click Alex 2");
        await("Alex", "Attempts left: 4");
        // After the refusal the anvil opens again, so "opened: Log in" is seen a second time
        // before the right password is typed.
        awaitCount("Alex", "opened: Log in", 2);
        run("type Alex Anvil-Pass-77", "click Alex 2");
        await("Pina", "opened: Enter your PIN");
        pin("Pina", "2580");
        await("Alex", "Logged in as Alex");
        await("Pina", "Logged in as Pina");
    }

    @Test
    void resumesTheSessionFromTheSameIpOnly() throws Exception {
        start();
        registerByChat("Alex", "10.0.0.5", "Secret-Pass-91");
        run("quit Alex", "join Alex 10.0.0.5");
        await("Alex", "Your session was resumed");
        // The resume skips the login screen and leaves the player where they stood in the world,
        // not in the limbo.
        assertTrue(loggedIn("Alex") && run("look Alex").get(0).contains("at world 0.50 64.00 0.50"));
        // A rejoin from another address does not resume and asks for /login again.
        run("quit Alex", "join Alex 10.0.0.9");
        await("Alex", "Log in with /login");
        assertFalse(loggedIn("Alex"));
    }

    @Test
    void countsDownAndKicksWhenTheTimeRunsOut() throws Exception {
        start("login.timeout-seconds", 3);
        run("join Alex");
        registerByChat("Bob", "127.0.0.1", "Secret-Pass-91");
        // Logging out re-arms the timeout: Bob is kicked 3s after it, not 3s after joining.
        after("Bob", "opened: Account", "wait 30", "say Bob /syvovio civiliangui");
        after("Bob", "You logged out.", "click Bob 16");
        await("Alex", "bossbar: Log in within 3s");
        await("Alex", "bossbar: Log in within 2s");
        awaitLine("Alex", l -> l.matches("actionbar: Please log in or register .*[0-9]s"), "the countdown");
        await("Alex", "kick: You took too long to log in.");
        assertNull(player("Alex"));
        // Alex is already gone, but Bob, whose timer started only at his logout, is still online
        // before his own kick.
        run("wait 20");
        assertNotNull(player("Bob"));
        await("Bob", "kick: You took too long to log in.");
        // A rejoin counts down afresh, as the boss bar and the kick do.
        after("Alex", "  3s", "join Alex");
    }
}
