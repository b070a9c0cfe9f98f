package dev.syvovio.jobs;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.syvovio.ServerHarness;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Job 13: the account panel. */
class AccountJobsTest extends ServerHarness {

    @Test
    void panelShowsInfoChangesPasswordInTheAnvilAndLogsOut() throws Exception {
        start();
        registerByChat("Alex", "10.0.0.5", "Secret-Pass-91");
        after("Alex", "opened: Account: Alex (27)", "say Alex /syvovio civiliangui");
        // Read after a few animation frames: the border wave leaves the Close button in place.
        List<String> inv = run("wait 8", "inv Alex");
        assertTrue(inv.contains("slot 22: BARRIER x1 \"Close\""), inv::toString);
        assertTrue(inv.stream().anyMatch(l -> l.startsWith("slot 10: BOOK") && l.contains("Registered: 20")
                && l.contains("Premium: no")), inv::toString);
        assertTrue(inv.stream().anyMatch(l -> l.startsWith("slot 14: IRON_INGOT x1 \"Two-factor: off\"")), inv::toString);

        // A wrong current password is refused and the change starts over.
        after("Alex", "opened: Change password", "click Alex 12");
        after("Alex", "Your current password is wrong.", "type Alex Wrong-Pass-00", "click Alex 2",
                "type Alex Other-Pass-42", "click Alex 2", "type Alex Other-Pass-42", "click Alex 2");
        awaitCount("Alex", "opened: Change password", 4);
        after("Alex", "Password changed.", "type Alex Secret-Pass-91", "click Alex 2",
                "type Alex Other-Pass-42", "click Alex 2", "type Alex Other-Pass-42", "click Alex 2");

        after("Alex", "opened: Account: Alex", "say Alex /syvovio civiliangui");
        after("Alex", "You logged out.", "click Alex 16");
        assertFalse(plugin().authService().isAuthenticated(player("Alex").getUniqueId()));
        after("Alex", "Attempts left", "say Alex /login Secret-Pass-91");
        after("Alex", "title: Welcome back!", "say Alex /login Other-Pass-42");
    }

    @Test
    void pinAccountChangesItsPinOnThePad() throws Exception {
        start();
        run("join Pia 10.0.0.8");
        await("Pia", "opened: ");
        after("Pia", "opened: Choose a PIN", "click Pia 20");
        pin("Pia", "2580");
        await("Pia", "opened: Repeat your PIN");
        pin("Pia", "2580");
        await("Pia", "title: Registered!");

        after("Pia", "opened: Account: Pia", "say Pia /syvovio civiliangui");
        after("Pia", "opened: Current PIN", "click Pia 12");
        pin("Pia", "2580");
        await("Pia", "opened: New PIN");
        pin("Pia", "7391");
        awaitCount("Pia", "opened: Repeat your PIN", 2);
        pin("Pia", "7391");
        await("Pia", "Password changed.");
        String hash = plugin().accountRepository().findByNameKey("pia").orElseThrow().passwordHash();
        assertTrue(plugin().securityService().passwords().verify("7391".toCharArray(), hash).verified());
    }
}
