/*
 * Tests the guards that act on a connection before or while it logs in: the cap on connections per
 * address, the username rule, refusing a second login under a name already online, the network
 * lock in alert and lock modes, and the shared-address setting that turns the cap and the lock
 * off. Each test starts the harness server with config overrides given as key/value pairs. It
 * drives players with scripted verbs and waits for the lines they received.
 */
package dev.syvovio.jobs;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.syvovio.ServerHarness;

import org.junit.jupiter.api.Test;

class ConnectionGuardsTest extends ServerHarness {

    private static final String PW = "Secret-Pass-91";

    @Test
    void floodsAndInvalidNamesAreRefusedBeforeLogin() throws Exception {
        // With a cap of 2, Bot3 is refused even though only Bot2 is online, so Bot1's connection
        // still counts after it quit. Bot2 stays in.
        start("antibot.max-per-ip", 2);
        run("join Bot1 10.0.0.9", "quit Bot1", "join Bot2 10.0.0.9", "join Bot3 10.0.0.9");
        await("Bot3", "kick: Too many connections from your address.");
        assertNotNull(player("Bot2"));
        // Each of these joins from its own address, so the cap cannot be why one is kicked. Only
        // the name decides: ab and bad-name are refused, while Other and Good_Name, with its
        // underscore, are let in.
        run("join Other 10.0.0.10", "join ab 10.0.0.11", "join bad-name 10.0.0.12", "join Good_Name 10.0.0.13");
        assertNotNull(player("Other"));
        await("ab", "kick: That username is not allowed.");
        await("bad-name", "kick: That username is not allowed.");
        assertNotNull(player("Good_Name"));
    }

    @Test
    void aSecondLoginUnderAnOnlineNameIsRefused() throws Exception {
        start();
        registerByChat("Alex", "10.0.0.5", PW);
        // The new name differs from the online Alex only in case and is still refused. The first
        // session stays logged in and gets no kick.
        run("join alex 10.0.0.6");
        await("alex", "kick: A player with this name is already online.");
        assertTrue(plugin().authService().isAuthenticated(player("Alex").getUniqueId()));
        assertFalse(server.received("Alex").stream().anyMatch(l -> l.startsWith("kick:")));
    }

    @Test
    void aForeignNetworkIsAlertedInAlertModeAndBlockedInLockMode() throws Exception {
        // Sessions are off so every rejoin has to pass the /login step, which is where the second
        // check of the lock runs.
        start("account-lock.mode", "alert", "sessions.enabled", false);
        run("op Admin");
        registerByChat("Admin", "10.0.0.2", PW);
        registerByChat("Alex", "10.0.0.5", PW);
        String alert = "[Alert] Alex connected from an untrusted network: 10.9.9.9";
        // Alert mode: let through at pre-login and at login, with a staff alert each time.
        after("Admin", alert, "quit Alex", "join Alex 10.9.9.9");
        after("Alex", "Logged in as Alex", "say Alex /login " + PW);
        // Two alerts are expected for one visit: one at pre-login and one at login.
        awaitCount("Admin", alert, 2);

        // Lock mode set while Alex waits at the login screen: the login itself is blocked.
        after("Admin", alert, "quit Alex", "join Alex 10.9.9.9");
        // The mode changes on disk while Alex is still connected, and the console reload applies
        // it without a restart.
        edit("config.yml", "account-lock.mode", "lock");
        run("console syvovio reload");
        after("Alex", "This account is locked to another network. Ask staff for help.", "say Alex /login " + PW);
        assertFalse(plugin().authService().isAuthenticated(player("Alex").getUniqueId()));
        // Lock mode still alerts staff, so this visit adds two alerts to the earlier two, making
        // four.
        awaitCount("Admin", alert, 4);

        // And the next connection from that network is refused at pre-login, its own network still let in.
        after("Alex", "kick: This account is locked to another network. Ask staff to reset it.", "quit Alex", "join Alex 10.9.9.9");
        assertNull(player("Alex"));
        after("Alex", "Logged in as Alex", "join Alex 10.0.0.77", "say Alex /login " + PW);
    }

    @Test
    void sharedIpModeTurnsOffTheFloodGuardAndTheNetworkLock() throws Exception {
        // A cap of 1 would refuse Bot2 on an address Alex already uses. With shared-ip on, Bot2
        // gets in, and Alex logs in from the foreign network.
        start("login.shared-ip", true, "antibot.max-per-ip", 1);
        registerByChat("Alex", "10.0.0.5", PW);
        run("join Bot1 10.0.0.5", "join Bot2 10.0.0.5");
        assertNotNull(player("Bot2"));
        after("Alex", "Logged in as Alex", "quit Alex", "join Alex 10.9.9.9", "say Alex /login " + PW);
    }
}
