/*
 * Tests registration by chat, in the anvil and on the PIN pad, with the refusals each path can
 * give. Each path ends with an account under the lowercase name key, and the anvil and PIN tests
 * also check the stored login method. Chat registration runs through its refusals one at a time,
 * ending with the cap on accounts per address.
 */
package dev.syvovio.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.syvovio.ServerHarness;
import dev.syvovio.account.LoginMethod;

import org.junit.jupiter.api.Test;

/** Jobs 6-8: registering by chat, in the anvil and on the PIN pad, with the refusals on the way. */
class RegisterJobsTest extends ServerHarness {

    @Test
    void registersByChatFreesAndOffersTheTour() throws Exception {
        start();
        registerByChat("Alex", "10.0.0.5", "Secret-Pass-91");
        assertTrue(plugin().accountRepository().findByNameKey("alex").isPresent());
        assertTrue(plugin().authService().isAuthenticated(player("Alex").getUniqueId()));
        // Registering offers the guided tour.
        await("Alex", "tour");
    }

    @Test
    void chatRegistrationRefusesMismatchPolicyAndTheIpCap() throws Exception {
        start("login.max-accounts-per-ip", 1);
        registerByChat("Alex", "10.0.0.5", "Secret-Pass-91");
        run("join Robin_Hood 10.0.0.5");
        await("Robin_Hood", "opened: ");
        // Slot 22 picks chat registration.
        run("click Robin_Hood 22");
        String tooLong = "x".repeat(65);
        // Each pair is a command and a part of the reply it must get. The last case is the only
        // one that passes every password rule, so only the address cap can refuse it. ROBIN_hood
        // matches the player name despite the case. The 65-character password is one over the 64
        // limit.
        String[][] cases = {
            {"/register Secret-Pass-92", "Usage: /register <password> <confirm>"},
            {"/login Secret-Pass-92", "You have no account yet"},
            {"/register Secret-Pass-92 Secret-Pass-93", "don't match"},
            {"/register Ab1-x Ab1-x", "at least 8 characters"},
            {"/register " + tooLong + " " + tooLong, "at most 64 characters"},
            {"/register ROBIN_hood ROBIN_hood", "can't be your name"},
            {"/register password password", "too common"},
            {"/register Secret-Pass-92 Secret-Pass-92", "Too many accounts were registered"}};
        for (String[] c : cases) {
            run("say Robin_Hood " + c[0]);
            await("Robin_Hood", c[1]);
        }
        // A player who is already logged in cannot register again.
        run("say Alex /register Secret-Pass-92 Secret-Pass-92");
        await("Alex", "You are already logged in.");
        assertTrue(plugin().accountRepository().findByNameKey("robin_hood").isEmpty());
        assertFalse(plugin().authService().isAuthenticated(player("Robin_Hood").getUniqueId()));
    }

    @Test
    void registersInTheAnvilAfterARefusal() throws Exception {
        start();
        run("join Alex 10.0.0.5");
        await("Alex", "opened: ");
        run("click Alex 24");
        await("Alex", "opened: Choose a password");
        // The short password is refused and the anvil reopens, so the title is seen a second time
        // before the good password.
        run("type Alex short", "click Alex 2");
        await("Alex", "at least 8 characters");
        awaitCount("Alex", "opened: Choose a password", 2);
        run("type Alex Anvil-Pass-77", "click Alex 2");
        await("Alex", "title: Registered!");
        assertEquals(LoginMethod.ANVIL, plugin().accountRepository().findByNameKey("alex").orElseThrow().loginMethod());
    }

    @Test
    void registersOnThePinPadByThePinRules() throws Exception {
        start();
        run("join Alex 10.0.0.5");
        await("Alex", "opened: ");
        run("click Alex 20");
        await("Alex", "opened: Choose a PIN");
        // Three digits give the refusal sound. The pad keeps them, so the extra "4" makes 1234 and
        // moves on to the repeat step.
        pin("Alex", "123");
        await("Alex", "sound: entity.villager.no");
        pin("Alex", "4");
        await("Alex", "opened: Repeat your PIN");
        // 1234 is refused as too easy only at the repeat step, which sends the player back to
        // choose a new PIN.
        pin("Alex", "1234");
        await("Alex", "too easy to guess");
        awaitCount("Alex", "opened: Choose a PIN", 2);
        pin("Alex", "2580");
        awaitCount("Alex", "opened: Repeat your PIN", 2);
        // 2580 then 2581 do not match, so the pad returns to choosing once more, the third time
        // that screen opens.
        pin("Alex", "2581");
        await("Alex", "don't match");
        awaitCount("Alex", "opened: Choose a PIN", 3);
        pin("Alex", "2580");
        awaitCount("Alex", "opened: Repeat your PIN", 3);
        pin("Alex", "2580");
        await("Alex", "title: Registered!");
        assertEquals(LoginMethod.PIN, plugin().accountRepository().findByNameKey("alex").orElseThrow().loginMethod());
    }
}
