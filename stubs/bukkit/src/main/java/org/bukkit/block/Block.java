// Stand-in for the Bukkit API: a block.
package org.bukkit.block;

import org.bukkit.Material;

public interface Block {
    Material getType();
    void setType(Material type, boolean applyPhysics);
}
