// Stand-in for the Bukkit API: the console sender; what it is sent goes to the log.
package org.bukkit.standin;

import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;

final class StandinConsole implements ConsoleCommandSender {
    private final StandinServer server;
    private final CommandSender.Spigot spigot = new CommandSender.Spigot() {
        @Override public void sendMessage(BaseComponent component) { StandinConsole.this.sendMessage(BaseComponent.toPlainText(component)); }
        @Override public void sendMessage(BaseComponent... components) { StandinConsole.this.sendMessage(BaseComponent.toPlainText(components)); }
    };

    StandinConsole(StandinServer server) {
        this.server = server;
    }

    @Override public void sendMessage(String message) { StandinServer.LOG.info(StandinServer.strip(message)); }

    @Override public Server getServer() { return server; }
    @Override public String getName() { return "CONSOLE"; }
    @Override public Spigot spigot() { return spigot; }
    @Override public boolean isOp() { return true; }
    @Override public void setOp(boolean value) { throw new UnsupportedOperationException("Cannot change operator status of server console"); }
    /**
     * Every name counts as set and granted here; in Bukkit the console is still denied permissions
     * whose default is FALSE or NOT_OP.
     */
    @Override public boolean isPermissionSet(String name) { return true; }
    @Override public boolean hasPermission(String name) { return true; }
}
