/*
 * Tests the protection applied before login and the limbo. A player who has not logged in is
 * frozen and blinded, may only step within their block, and has chat, other commands and world
 * actions cancelled. After logging in the player keeps the position they reached and gets back
 * normal speeds. With the limbo on, logging out moves the player to the limbo world, and logging
 * in later, even after a restart, puts them back at the saved spot.
 */
package dev.syvovio.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.syvovio.ServerHarness;

import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/** Job 12: the shield until login, and the limbo that gives the player back where they stood. */
class ProtectionJobsTest extends ServerHarness {

    /** Plays a step within the block, one onto the next block, a break, place and use, a drop and damage: what each printed. */
    private String act(String name) {
        // Keeps only the last word of each verb's first output line. Before login the result is
        // "done" for the step within the block and "cancelled" for the other six; after login all
        // seven say "done".
        return Stream.of("move %s 0.7 64 0.5", "move %s 2.5 64 0.5", "break %s", "place %s", "use %s", "drop %s", "hurt %s 2")
                .map(verb -> run(String.format(verb, name)).get(0).replaceAll(".* ", "")).collect(Collectors.joining(" "));
    }

    @Test
    void blocksAllButLoginAndRegisterUntilLoggedIn() throws Exception {
        // The limbo is off so the player stays in the normal world, where the moves and the final
        // position can be checked.
        start("limbo.enabled", false);
        run("join Alex 10.0.0.5");
        await("Alex", "opened: ");
        String look = run("look Alex").get(0);
        assertTrue(look.contains("walk 0.00, fly 0.00") && look.contains("BLINDNESS"), look);
        assertEquals("done cancelled cancelled cancelled cancelled cancelled cancelled", act("Alex"));
        // Slot 22 picks chat login. Plain chat and a command other than /login or /register are
        // then refused, and the chat line never reaches the log.
        run("click Alex 22", "say Alex hello", "say Alex /syvovio tour");
        await("Alex", "You need to log in first.");
        await("Alex", "only /login and /register work now");
        assertTrue(server.log().stream().noneMatch(l -> l.contains("<Alex> hello")));
        run("say Alex /reg Secret-Pass-91 Secret-Pass-91");
        await("Alex", "title: Registered!");
        assertEquals("done done done done done done done", act("Alex"));
        look = run("look Alex").get(0);
        // Only the second move counted, so the player stands at 2.50. Walk and fly speeds are back
        // to 0.20 and 0.10, and the blindness is gone.
        assertTrue(look.contains("at world 2.50 64.00 0.50, SURVIVAL, walk 0.20, fly 0.10") && look.contains("effects: none"), look);
    }

    @Test
    void holdsInLimboAndPutsBackAfterLoginAcrossARestart() throws Exception {
        start("sessions.enabled", false);
        run("wait 2");
        registerByChat("Alex", "10.0.0.5", "Secret-Pass-91");
        // Moves to a distinctive spot first, so that the return there after login proves the spot
        // was saved. Slot 16 of the account panel logs out.
        run("move Alex 12.5 70 -3.5", "say Alex /syvovio civiliangui");
        await("Alex", "opened: Account");
        run("click Alex 16");
        await("Alex", "You logged out.");
        String look = run("look Alex").get(0);
        // Logging out moves the player to the limbo at 0.50 100.00 0.50, flying.
        assertTrue(look.contains("at syvovio_limbo 0.50 100.00 0.50") && look.contains("flying true"), look);
        run("quit Alex");
        restart();
        run("wait 2", "join Alex 10.0.0.5");
        look = run("look Alex").get(0);
        // After the restart the rejoin also lands in the limbo, frozen, before any login.
        assertTrue(look.contains("at syvovio_limbo") && look.contains("walk 0.00"), look);
        run("say Alex /syvovio:login Secret-Pass-91");
        await("Alex", "Logged in as Alex");
        look = run("look Alex").get(0);
        // The saved spot outlived the restart, and flying is turned off again.
        assertTrue(look.contains("at world 12.50 70.00 -3.50") && look.contains("flying false"), look);
    }
}
