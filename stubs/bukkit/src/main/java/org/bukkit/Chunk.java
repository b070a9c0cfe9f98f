// Stand-in for the Bukkit API: a chunk.
package org.bukkit;

public interface Chunk {
    boolean load(boolean generate);
}
