// Stand-in for the Bukkit API: world types.
package org.bukkit;

public enum WorldType {
    NORMAL, FLAT
}
