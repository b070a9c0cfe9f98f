package dev.syvovio.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.syvovio.ServerHarness;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.junit.jupiter.api.Test;

/** Job 12: the shield until login, and the limbo that gives the player back where they stood. */
class ProtectionJobsTest extends ServerHarness {

    /** Fires a head turn, then a step, a block break, place and use, a drop and damage: which were cancelled. */
    private List<Boolean> cancelled(String name) {
        Player p = player(name);
        return server.onMain(() -> {
            Location at = p.getLocation();
            Block block = at.getWorld().getBlockAt(at.getBlockX(), at.getBlockY() - 1, at.getBlockZ());
            List<Event> events = List.of(
                    new PlayerMoveEvent(p, at, new Location(at.getWorld(), at.getX(), at.getY(), at.getZ(), 90f, 10f)),
                    new PlayerMoveEvent(p, at, new Location(at.getWorld(), at.getX() + 2, at.getY(), at.getZ())),
                    new BlockBreakEvent(block, p), new BlockPlaceEvent(block, p),
                    new PlayerInteractEvent(p, Action.RIGHT_CLICK_BLOCK, null, block, BlockFace.UP),
                    new PlayerDropItemEvent(p, null), new EntityDamageEvent(p, EntityDamageEvent.DamageCause.FALL, 2));
            events.forEach(Bukkit.getPluginManager()::callEvent);
            return events.stream().map(e -> ((Cancellable) e).isCancelled()).toList();
        });
    }

    @Test
    void blocksAllButLoginAndRegisterUntilLoggedIn() throws Exception {
        start("limbo.enabled", false);
        run("join Alex 10.0.0.5");
        await("Alex", "opened: ");
        String look = run("look Alex").get(0);
        assertTrue(look.contains("walk 0.00, fly 0.00") && look.contains("BLINDNESS"), look);
        assertEquals(List.of(false, true, true, true, true, true, true), cancelled("Alex"));
        run("click Alex 22", "say Alex hello", "say Alex /syvovio tour");
        await("Alex", "You need to log in first.");
        await("Alex", "only /login and /register work now");
        assertTrue(server.log().stream().noneMatch(l -> l.contains("<Alex> hello")));
        run("say Alex /reg Secret-Pass-91 Secret-Pass-91");
        await("Alex", "title: Registered!");
        assertEquals(List.of(false, false, false, false, false, false, false), cancelled("Alex"));
        look = run("look Alex").get(0);
        assertTrue(look.contains("walk 0.20, fly 0.10") && look.contains("effects: none"), look);
    }

    @Test
    void holdsInLimboAndPutsBackAfterLoginAcrossARestart() throws Exception {
        start("sessions.enabled", false);
        run("wait 2");
        registerByChat("Alex", "10.0.0.5", "Secret-Pass-91");
        server.onMain(() -> player("Alex").teleport(new Location(Bukkit.getWorld("world"), 12.5, 70, -3.5)));
        run("say Alex /syvovio civiliangui");
        await("Alex", "opened: Account");
        run("click Alex 16");
        await("Alex", "You logged out.");
        String look = run("look Alex").get(0);
        assertTrue(look.contains("at syvovio_limbo 0.50 100.00 0.50") && look.contains("flying true"), look);
        run("quit Alex");
        restart();
        run("wait 2", "join Alex 10.0.0.5");
        look = run("look Alex").get(0);
        assertTrue(look.contains("at syvovio_limbo") && look.contains("walk 0.00"), look);
        run("say Alex /syvovio:login Secret-Pass-91");
        await("Alex", "Logged in as Alex");
        look = run("look Alex").get(0);
        assertTrue(look.contains("at world 12.50 70.00 -3.50") && look.contains("flying false"), look);
    }
}
