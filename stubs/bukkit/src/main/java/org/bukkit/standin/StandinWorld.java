// Stand-in for the Bukkit API: a world kept in memory (every chunk loaded): blocks in a map, game rules, spawn.
package org.bukkit.standin;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Chunk;
import org.bukkit.Difficulty;
import org.bukkit.GameRule;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;

final class StandinWorld implements World {
    private record Pos(int x, int y, int z) {
    }

    private final StandinServer server;
    private final String name;
    private final Map<Pos, Material> blocks = new ConcurrentHashMap<>();
    private final Map<GameRule<?>, Object> rules = new ConcurrentHashMap<>();
    private volatile Location spawn;
    private volatile Difficulty difficulty = Difficulty.NORMAL;

    StandinWorld(StandinServer server, WorldCreator creator) {
        this.server = server;
        this.name = creator.name();
        this.spawn = new Location(this, 0.5, 64, 0.5);
    }

    @Override public String getName() { return name; }
    @Override public Location getSpawnLocation() { return spawn.clone(); }

    /** Block coordinates; players spawn at the block's centre. */
    @Override
    public boolean setSpawnLocation(int x, int y, int z) {
        spawn = new Location(this, x + 0.5, y, z + 0.5);
        return true;
    }

    @Override
    public Block getBlockAt(int x, int y, int z) {
        Pos pos = new Pos(x, y, z);
        return new Block() {
            @Override public Material getType() { return blocks.getOrDefault(pos, Material.AIR); }

            @Override
            public void setType(Material type, boolean applyPhysics) {
                if (type == null || type.isAir()) {
                    blocks.remove(pos);
                } else {
                    blocks.put(pos, type);
                }
            }

            @Override public String toString() { return "Block{" + name + " " + pos + " " + getType() + "}"; }
        };
    }

    @Override public Chunk getChunkAt(int x, int z) { return generate -> true; }
    @Override public void setChunkForceLoaded(int x, int z, boolean forced) { }
    @Override public void setKeepSpawnInMemory(boolean keepLoaded) { }
    @Override public void setDifficulty(Difficulty difficulty) { this.difficulty = difficulty; }

    /** Every rule named in GameRule is a boolean that defaults to true. */
    @Override
    public <T> T getGameRuleValue(GameRule<T> rule) {
        // Any rule not yet set reads as true here, so keepInventory starts true, unlike Bukkit,
        // which returns each rule's vanilla default; an unset rule whose type is not Boolean makes
        // the cast throw ClassCastException.
        return rule.getType().cast(rules.getOrDefault(rule, Boolean.TRUE));
    }

    @Override
    public <T> boolean setGameRule(GameRule<T> rule, T newValue) {
        if (newValue == null) {
            return false;
        }
        rules.put(rule, newValue);
        return true;
    }

    @Override
    public List<Player> getPlayers() {
        return server.getOnlinePlayers().stream().filter(p -> p.getWorld() == this).map(p -> (Player) p).toList();
    }

    @Override
    public String toString() {
        return "StandinWorld{name=" + name + ", difficulty=" + difficulty + "}";
    }
}
