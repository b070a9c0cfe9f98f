// Stand-in for the Bukkit API: a player logging in, not yet among the online players.
package org.bukkit.event.player;

import java.net.InetAddress;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class PlayerLoginEvent extends PlayerEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    private final InetAddress address;
    private Result result = Result.ALLOWED;
    private String message = "";

    /**
     * The hostname argument is dropped in this stub, while Bukkit keeps it and returns it from
     * getHostname.
     */
    public PlayerLoginEvent(Player player, String hostname, InetAddress address) {
        super(player);
        this.address = address;
    }

    public Result getResult() { return result; }
    public String getKickMessage() { return message; }
    public InetAddress getAddress() { return address; }

    public void disallow(Result result, String message) {
        this.result = result;
        this.message = message;
    }

    public enum Result {
        ALLOWED, KICK_FULL, KICK_BANNED, KICK_WHITELIST, KICK_OTHER
    }
}
