// Stand-in for the Bukkit API: a world.
package org.bukkit;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;

public interface World {
    String getName();
    Location getSpawnLocation();
    boolean setSpawnLocation(int x, int y, int z);
    Block getBlockAt(int x, int y, int z);
    Chunk getChunkAt(int x, int z);
    void setChunkForceLoaded(int x, int z, boolean forced);
    void setKeepSpawnInMemory(boolean keepLoaded);
    void setDifficulty(Difficulty difficulty);
    <T> T getGameRuleValue(GameRule<T> rule);
    <T> boolean setGameRule(GameRule<T> rule, T newValue);
    List<Player> getPlayers();
}
