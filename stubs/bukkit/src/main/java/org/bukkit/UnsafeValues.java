// Stand-in for the Bukkit API: version internals.
package org.bukkit;

public interface UnsafeValues {
    int getDataVersion();
}
