// Stand-in for the Bukkit API: the wither (looked up by adventure-platform-bukkit).
package org.bukkit.entity;

public interface Wither extends LivingEntity {
}
