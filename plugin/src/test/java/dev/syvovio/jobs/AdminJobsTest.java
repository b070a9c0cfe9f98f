package dev.syvovio.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.syvovio.ServerHarness;
import dev.syvovio.account.Account;
import dev.syvovio.security.totp.TwoFactorService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Predicate;

import org.junit.jupiter.api.Test;

/** Job 21 (admin panel) and job 22 (player actions from the list). */
class AdminJobsTest extends ServerHarness {

    private boolean shows(String name, Predicate<String> line) {
        return run("inv " + name).stream().anyMatch(line);
    }

    private Account bob() {
        return plugin().accountRepository().findByNameKey("bob").orElseThrow();
    }

    private boolean authed(String name) {
        return plugin().authService().isAuthenticated(player(name).getUniqueId());
    }

    private String look(String name) {
        return run("look " + name).get(0);
    }

    /** Opens the admin panel, the player list and the actions of the list's second player (Bob), then clicks. */
    private void act(int slot) {
        after("Ada", "opened: SyvoVio admin", "say Ada /syvovio admingui");
        run("click Ada 31", "click Ada 11", "click Ada " + slot);
    }

    @Test
    void adminPanelShowsFiguresReloadsTogglesMaintenanceAndListsPlayers() throws Exception {
        start();
        registerByChat("Ada", "10.0.0.5", "Secret-Pass-91");
        run("op Ada");
        after("Ada", "opened: SyvoVio admin (54)", "say Ada /syvovio admingui");
        assertTrue(shows("Ada", l -> l.startsWith("slot 20: SHIELD") && l.contains("memory: 1024 KiB | Iterations: 1 | Pepper: on")));
        assertTrue(shows("Ada", l -> l.startsWith("slot 22: BOOK")
                && l.contains("Registered: 1 | Online: 1 | Logged in: 1 | Sessions: 1")));
        Path config = folder.resolve("plugins/SyvoVio/config.yml");
        Files.writeString(config, Files.readString(config).replace("memory-kib: 1024", "memory-kib: 2048"));
        after("Ada", "Config and messages reloaded.", "click Ada 24");

        after("Ada", "opened: SyvoVio admin", "say Ada /syvovio admingui");
        assertTrue(shows("Ada", l -> l.startsWith("slot 20: SHIELD") && l.contains("memory: 2048 KiB")));
        after("Ada", "Maintenance is ON", "click Ada 29");
        assertTrue(plugin().maintenanceService().isActive());
        after("Ada", "opened: SyvoVio admin", "wait 1");
        assertTrue(shows("Ada", l -> l.startsWith("slot 29: REDSTONE_TORCH x1 \"Maintenance: ON\"")));
        after("Ada", "Maintenance is OFF", "click Ada 29");
        assertFalse(plugin().maintenanceService().isActive());

        after("Ada", "opened: SyvoVio admin", "wait 1");
        after("Ada", "opened: Online players (54)", "click Ada 31");
        assertTrue(shows("Ada", l -> l.startsWith("slot 10: PLAYER_HEAD x1 \"Ada\" [Logged in")));
    }

    @Test
    void playerActionsFromTheList() throws Exception {
        start();
        registerByChat("Ada", "10.0.0.5", "Secret-Pass-91");
        registerByChat("Bob", "10.0.0.6", "Other-Pass-42");
        run("join Cyd 10.0.0.7", "op Ada");
        after("Bob", "You don't have permission", "say Bob /syvovio admingui");
        server.onMain(() -> {
            plugin().authManager().logout(player("Bob"));
            return null;
        });

        act(11);
        await("Bob", "A staff member logged you in.");
        await("Ada", "Logged in Bob.");
        assertTrue(authed("Bob") && look("Bob").contains("at world "));

        // Spectate: teleport, freeze, switch target, exit.
        run("move Bob 40.5 64 40.5");
        act(12);
        await("Ada", "opened: Spectate: Bob (27)");
        assertTrue(look("Ada").contains("at world 40.50 64.00 40.50, SPECTATOR"));
        run("move Bob 80.5 64 80.5");
        after("Ada", "Teleported to Bob.", "click Ada 10");
        assertTrue(look("Ada").contains("at world 80.50 64.00 80.50"));
        after("Bob", "You have been frozen by staff.", "click Ada 12");
        assertEquals("[Bob] move: cancelled", run("move Bob 85.5 64 80.5").get(0));
        // Back to the admin panel, which now leads back to the running spectate session.
        after("Ada", "opened: SyvoVio admin", "click Ada 22");
        after("Ada", "opened: Spectate: Bob", "click Ada 33");
        after("Ada", "opened: Online players", "click Ada 14");
        after("Ada", "Spectating Cyd.", "click Ada 12", "click Ada 12");
        assertEquals("Cyd", plugin().spectateService().targetName(player("Ada").getUniqueId()));
        after("Ada", "You stopped spectating.", "click Ada 16");
        assertTrue(look("Ada").contains("at world 0.50 64.00 0.50, SURVIVAL"), look("Ada"));

        act(13);
        await("Ada", "Last IP: 10.0.0.6");
        assertTrue(bob().hasTrustedNetworks());
        act(14);
        await("Ada", "Network lock of Bob reset.");
        assertFalse(bob().hasTrustedNetworks());

        TwoFactorService twoFactor = plugin().twoFactorService();
        byte[] secret = twoFactor.beginEnrollment(bob().uuid()).secret();
        assertTrue(twoFactor.confirmEnrollment(bob().uuid(), bob(),
                twoFactor.engine().codeAt(secret, System.currentTimeMillis() / 30_000)));
        act(10);
        await("Ada", "Two-factor of Bob turned off.");
        assertFalse(bob().hasTwoFactor());

        act(15);
        await("Ada", "Login method of Bob reset.");
        awaitCount("Bob", "opened: Choose how to log in", 2);
        assertTrue(bob().needsSetup());
        assertFalse(authed("Bob"));

        act(16);
        await("Ada", "Removed the account of Bob.");
        assertTrue(plugin().accountRepository().findByNameKey("bob").isEmpty());
        assertFalse(authed("Bob"));

        // Bob leaves while his actions are open: spectating needs him online, unregistering needs an account.
        after("Ada", "opened: SyvoVio admin", "say Ada /syvovio admingui");
        after("Ada", "opened: Player: Bob", "click Ada 31", "click Ada 11");
        after("Ada", "Bob is not online.", "quit Bob", "click Ada 12");
        after("Ada", "Bob has no account.", "click Ada 16");
    }
}
