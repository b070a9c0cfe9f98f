/*
 * Tests the guided tour and premium auto-login. The tour moves a logged-in player into the limbo
 * with a welcome title and the account panel. Skipping it puts the player back where they stood.
 * For premium, a list file naming the one premium player is written before start. With
 * auto-register on, that player is registered and logged in without a password; with it off, they
 * register by chat first and are then verified as premium on the next join.
 */
package dev.syvovio.jobs;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.syvovio.ServerHarness;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** Job 15 (guided tour) and job 16 (premium auto-login through the FastLogin stand-in). */
class TourAndPremiumJobsTest extends ServerHarness {

    @Test
    void tourIsOfferedPlaysAndSkipsBackOutOfTheLimbo() throws Exception {
        start();
        registerByChat("Alex", "10.0.0.5", "Secret-Pass-91");
        // Moves to a distinctive spot so the return after skipping can be checked against it.
        run("move Alex 30.5 64 -11.5");
        after("Alex", "title: Welcome, Alex! | A quick look around", "say Alex /syvovio tour");
        // Starting the tour moves the player into the limbo.
        assertTrue(run("look Alex").get(0).contains("at syvovio_limbo"));
        await("Alex", "opened: Account: Alex");
        await("Alex", "Want a quick tour?");
        after("Alex", "Tour stopped.", "say Alex /syvovio tour skip");
        assertFalse(plugin().tourService().isTouring(player("Alex").getUniqueId()));
        String look = run("look Alex").get(0);
        // Skipping the tour ends it and returns the player to the spot reached before it started.
        assertTrue(look.contains("at world 30.50 64.00 -11.50"), look);
    }

    /**
     * The premium list must exist before start, so it is written first. Its folder is created if
     * missing.
     */
    private void premiumNotch(Object... settings) throws Exception {
        Path premium = folder.resolve("plugins/FastLogin/premium.txt");
        Files.createDirectories(premium.getParent());
        Files.writeString(premium, "Notch\n");
        start(settings);
    }

    @Test
    void verifiedPremiumPlayerIsRegisteredThenLoggedInWithoutAPassword() throws Exception {
        premiumNotch("premium.enabled", true);
        // A second player not on the list stays logged out, so the auto-login is limited to the
        // listed name.
        run("join Notch 10.0.0.20", "join Alex 10.0.0.21");
        await("Notch", "Premium account verified. Welcome, Notch!");
        awaitLog("[FastLogin] Registered Notch");
        assertTrue(plugin().accountRepository().findByNameKey("notch").orElseThrow().premium());
        assertTrue(plugin().authService().isAuthenticated(player("Notch").getUniqueId()));
        assertFalse(plugin().authService().isAuthenticated(player("Alex").getUniqueId()));

        // After the restart the account already exists, so this join logs in instead of
        // registering.
        restart();
        run("join Notch 10.0.0.20");
        await("Notch", "Premium account verified. Welcome, Notch!");
        awaitLog("[FastLogin] Logged in Notch");
        assertTrue(plugin().authService().isAuthenticated(player("Notch").getUniqueId()));
    }

    @Test
    void withoutAutoRegisterAPremiumPlayerRegistersFirstThenLogsInByPremium() throws Exception {
        // With auto-register off, the premium player cannot be registered automatically and waits
        // in the limbo at the method screen.
        premiumNotch("premium.enabled", true, "premium.auto-register", false);
        run("wait 2", "join Notch 10.0.0.20");
        await("Notch", "opened: Choose how to log in");
        awaitLog("[FastLogin] Could not register Notch");
        assertTrue(run("look Notch").get(0).contains("at syvovio_limbo"));
        assertFalse(plugin().authService().isAuthenticated(player("Notch").getUniqueId()));
        run("click Notch 22", "say Notch /register Secret-Pass-91 Secret-Pass-91");
        await("Notch", "title: Registered!");
        // Once registered by chat, the next join is verified as premium with no password.
        run("quit Notch", "join Notch 10.0.0.20");
        await("Notch", "Premium account verified. Welcome, Notch!");
    }

    /**
     * Same polling as the log helper elsewhere, but a miss reports only the missing text.
     */
    private void awaitLog(String text) {
        for (int i = 0; i < 200 && server.log().stream().noneMatch(l -> l.contains(text)); i++) {
            run("wait 1");
        }
        assertTrue(server.log().stream().anyMatch(l -> l.contains(text)), text);
    }
}
