// Stand-in for the Bukkit API: a sender acting for another.
package org.bukkit.command;

public interface ProxiedCommandSender extends CommandSender {
    CommandSender getCallee();
}
