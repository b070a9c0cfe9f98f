package dev.syvovio.limbo;

import dev.syvovio.SyvoVio;
import dev.syvovio.config.Settings;

import java.io.File;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Difficulty;
import org.bukkit.GameRule;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.WeatherType;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.WorldType;
import org.bukkit.entity.Player;

/**
 * The "Login Limbo" engine. Builds a calm, empty void world at startup and isolates the player
 * before login, remembering their pre-login return positions.
 */
public final class LimboService {

    /**
     * The platform spans offsets -3..3 on x and z around (0,0), trimmed to a circle where dx² +
     * dz² ≤ 9.
     */
    private static final int PLATFORM_RADIUS = 3;
    private final SyvoVio plugin;
    private final Settings settings;

    private final LimboReturnStore store;
    private final String worldName;

    private boolean enabled;
    private World world;

    private Location spawn;

    public LimboService(SyvoVio plugin, Settings settings) {
        this.plugin = plugin;
        this.settings = settings;
        this.enabled = settings.limboEnabled();
        this.worldName = settings.limboWorldName();
        // LimboReturnStore reads and writes Java properties format, whatever the file extension
        // says.
        this.store = new LimboReturnStore(new File(plugin.getDataFolder(), "limbo-returns.yml"), plugin.getLogger());
    }

    public void initialise() {
        // Returns are loaded even while the limbo is disabled, so players recorded in an earlier
        // run can still be sent back by restore() and shutdown().
        store.load();
        if (!enabled) {
            return;
        }
        // The world is built on a later main-thread tick. Until then spawn is null, and redirects
        // pass players through unchanged.
        plugin.getServer().getScheduler().runTask(plugin, this::setupWorld);
    }

    private void setupWorld() {
        try {
            world = createOrLoadWorld();
            if (world == null) {
                disable("the world could not be created");
                return;
            }
            int platformY = settings.limboHeight();
            buildPlatform(world, platformY);
            // The 0.5 offsets put the player in the centre of block (0,0). The platform itself
            // sits one block lower, at y - 1.
            spawn = new Location(world, 0.5, platformY, 0.5, 0f, 0f);
            world.setSpawnLocation(0, platformY, 0);
            plugin.getLogger().info("Login Limbo ready — unauthenticated players are isolated in '" + worldName + "'.");
        } catch (Throwable t) {
            // Any setup failure switches the limbo off rather than aborting startup.
            disable("of an error during setup: " + t.getMessage());
        }
    }

    /**
     * Whether the limbo is running.
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Whether this player currently holds a remembered return (used by the join handler to detect the unauthenticated set, including on reconnect).
     */
    public boolean holds(UUID id) {
        return store.has(id);
    }

    /**
     * Spawn hook: called on {@link org.spigotmc.event.player.PlayerSpawnLocationEvent} (main thread). Records the player's intended spawn as their return point and returns the Limbo location to redirect them to.
     */
    public Location resolveRedirect(UUID id, Location intendedSpawn) {
        // spawn is still null before setupWorld has run, and stays null if it failed.
        if (!enabled || spawn == null) {
            return intendedSpawn;
        }
        // Only the first capture is kept, so a reconnect while still held does not overwrite the
        // real return point.
        if (!store.has(id)) {
            store.put(id, capture(intendedSpawn));
            // Saved at once so the return point survives a crash before login.
            store.save();
        }

        return spawn.clone();
    }

    public boolean sendToLimbo(Player player) {
        if (!enabled || spawn == null) {
            return false;
        }
        UUID id = player.getUniqueId();
        if (!store.has(id)) {
            store.put(id, capture(player.getLocation()));
            store.save();
        }
        player.teleport(spawn.clone());
        applyCinematic(player);
        return true;
    }

    /**
     * Sets up the cinematic: perpetual night and clear skies (if configured), flight, and, if configured, an ambient sound.
     */
    public void applyCinematic(Player player) {
        if (!enabled) {
            return;
        }

        if (settings.limboStarryNight()) {
            // 18000 ticks is midnight. false fixes the time rather than offsetting it from the
            // world clock.
            player.setPlayerTime(18000L, false);
            player.setPlayerWeather(WeatherType.CLEAR);
        }

        // Flight must be allowed before setFlying(true), which Bukkit rejects otherwise.
        player.setAllowFlight(true);
        player.setFlying(true);

        String sound = settings.limboAmbientSound();
        if (sound != null && !sound.isBlank()) {
            try {
                player.playSound(player.getLocation(), sound, 0.5f, 1.0f);
            } catch (Throwable ignored) {
                // Unknown/renamed key across versions — the sky still looks great.
            }
        }

    }

    /**
     * Return the player to where they stood pre-login, undo the cinematic attributes, and forget them.
     */
    public void restore(Player player) {
        // restore does not check enabled, so held players are still returned after the limbo has
        // been disabled.
        UUID id = player.getUniqueId();

        if (!store.has(id)) {

            return;
        }

        Location back = toBukkit(store.get(id));

        // The stored world may no longer be loaded; in that case fall back to the main world's
        // spawn.
        if (back == null) {
            back = mainSpawn();
        }

        player.resetPlayerTime();
        player.resetPlayerWeather();
        player.setFlying(false);
        player.setAllowFlight(false);

        // With nowhere to go the player stays put, but the entry is still removed below.
        if (back != null) {
            player.teleport(back);
        }
        store.remove(id);
        store.save();
    }

    public void shutdown() {
        // Only online held players are restored. Entries for offline players stay in the file for
        // their next join.
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            if (store.has(player.getUniqueId())) {
                try {
                    restore(player);
                } catch (Throwable ignored) {
                    // Best-effort on disable.
                }
            }
        }
        store.save();
    }

    /**
     * Snapshot the pre-login location as the return point. If it's somehow the Limbo itself (a reconnect edge case), fall back to the main world's spawn so the player is never stranded in the void.
     */

    private LimboLocation capture(Location intendedSpawn) {
        // A location inside the limbo world is never recorded as a return point.
        if (intendedSpawn != null && intendedSpawn.getWorld() != null
                && !intendedSpawn.getWorld().getName().equals(worldName)) {
            return new LimboLocation(intendedSpawn.getWorld().getName(), intendedSpawn.getX(), intendedSpawn.getY(),
                    intendedSpawn.getZ(), intendedSpawn.getYaw(), intendedSpawn.getPitch());
        }
        Location main = mainSpawn();
        if (main != null && main.getWorld() != null) {
            return new LimboLocation(main.getWorld().getName(), main.getX(), main.getY(), main.getZ(), main.getYaw(), main.getPitch());
        }
        // Last resort: the Limbo spawn itself.
        return new LimboLocation(worldName, 0.5, settings.limboHeight(), 0.5, 0f, 0f);
    }

    private Location toBukkit(LimboLocation loc) {
        if (loc == null) {
            return null;
        }

        World w = Bukkit.getWorld(loc.world());

        if (w == null) {
            return null;
        }

        return new Location(w, loc.x(), loc.y(), loc.z(), loc.yaw(), loc.pitch());
    }

    /**
     * Returns the first world's spawn if only the limbo is loaded, and null only when no world is
     * loaded.
     */
    private Location mainSpawn() {
        // Prefer the first loaded world that is not the Limbo.
        List<World> worlds = plugin.getServer().getWorlds();
        for (World w : worlds) {
            if (!w.getName().equals(worldName)) {
                return w.getSpawnLocation();
            }
        }
        return worlds.isEmpty() ? null : worlds.get(0).getSpawnLocation();
    }

    /**
     * Create an empty flat void world without structures, or load it if it already exists.
     */
    private World createOrLoadWorld() {
        World existing = Bukkit.getWorld(worldName);
        if (existing != null) {
            return existing;
        }

        // No layers plus the void biome gives a world with no terrain; the platform is the only
        // ground.
        World created = new WorldCreator(worldName)
            .type(WorldType.FLAT)
            .generatorSettings("{\"layers\":[],\"biome\":\"minecraft:the_void\"}")
            .generateStructures(false)
            .createWorld();
        // Difficulty and game rules are set only on creation. An already loaded world returned
        // above keeps its own.
        if (created != null) {
            // Quiet, self-contained rules — this world exists to be empty and calm.
            created.setDifficulty(Difficulty.PEACEFUL);
            created.setGameRule(GameRule.DO_DAYLIGHT_CYCLE, false);
            created.setGameRule(GameRule.DO_WEATHER_CYCLE, false);
            created.setGameRule(GameRule.DO_MOB_SPAWNING, false);
            created.setGameRule(GameRule.DO_FIRE_TICK, false);
            created.setGameRule(GameRule.FALL_DAMAGE, false);
            created.setGameRule(GameRule.ANNOUNCE_ADVANCEMENTS, false);
            try {
                created.setKeepSpawnInMemory(true);
            } catch (Throwable ignored) {
            }
        }
        return created;
    }

    /**
     * Build a round platform of radius 3 with an accent rim and end rods at its four edges.
     */

    private void buildPlatform(World limbo, int y) {
        // Pin chunk (0,0) in memory so the platform and spawn never unload.
        try {
            // A failure to force-load is ignored; the explicit load below still generates and
            // loads the chunk.
            limbo.setChunkForceLoaded(0, 0, true);
        } catch (Throwable ignored) {
        }

        limbo.getChunkAt(0, 0).load(true);

        Material base = material(settings.limboPlatformMaterial(), Material.QUARTZ_BLOCK);

        Material rim = material(settings.limboAccentMaterial(), Material.SEA_LANTERN);
        for (int dx = -PLATFORM_RADIUS; dx <= PLATFORM_RADIUS; dx++) {
            for (int dz = -PLATFORM_RADIUS; dz <= PLATFORM_RADIUS; dz++) {
                int d2 = dx * dx + dz * dz;

                if (d2 <= PLATFORM_RADIUS * PLATFORM_RADIUS) {
                    // A block is rim when d2 is 4 to 9. Example: (2,0) gives 4 and (3,0) gives 9,
                    // both rim; (1,1) gives 2, base; (3,1) gives 10, outside.
                    boolean isRim = d2 >= (PLATFORM_RADIUS - 1) * (PLATFORM_RADIUS - 1);

                    // false skips physics, so placing these blocks triggers no neighbour updates.
                    limbo.getBlockAt(dx, y - 1, dz)
                        .setType(isRim
                            ? rim
                            : base,
                            false);
                }
            }
        }
        // Accent block under the spawn point, and end-rod markers.
        limbo.getBlockAt(0, y - 1, 0).setType(rim, false);
        // Each rod stands on a rim block at distance 3, e.g. (3, y - 1, 0) with d2 = 9.
        limbo.getBlockAt(PLATFORM_RADIUS, y, 0).setType(Material.END_ROD, false);
        limbo.getBlockAt(-PLATFORM_RADIUS, y, 0).setType(Material.END_ROD, false);
        limbo.getBlockAt(0, y, PLATFORM_RADIUS).setType(Material.END_ROD, false);
        limbo.getBlockAt(0, y, -PLATFORM_RADIUS).setType(Material.END_ROD, false);
    }

    /**
     * Only the flag changes. Stored returns remain and restore() still honours them.
     */
    private void disable(String why) {
        enabled = false;
        plugin.getLogger().warning("Login Limbo is disabled because " + why + ". Players will log in normally.");
    }

    /**
     * A null or unrecognised name yields the fallback, so bad config still produces a platform.
     */
    private static Material material(String name, Material fallback) {
        if (name == null) {
            return fallback;
        }

        Material matched = Material.matchMaterial(name);
        return matched == null
            ? fallback
            : matched;
    }
}
