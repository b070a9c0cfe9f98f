// Stand-in for the Bukkit API: a player; what reaches the client is printed and recorded as "kind: text".
package org.bukkit.standin;

import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.SoundCategory;
import org.bukkit.WeatherType;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

final class StandinPlayer implements Player {
    private final StandinServer server;
    private final String name;
    private final UUID uuid;
    private final InetSocketAddress address;
    private final int entityId;
    private final StandinInventory.PlayerInv inventory = new StandinInventory.PlayerInv(this);
    private final StandinView craftingView;
    private final Map<PotionEffectType, PotionEffect> effects = new ConcurrentHashMap<>();
    private final Set<UUID> hidden = ConcurrentHashMap.newKeySet();
    private final Map<String, String> shown = new ConcurrentHashMap<>();
    private final Player.Spigot spigot = new Player.Spigot() {
        @Override public void sendMessage(BaseComponent component) { receive("chat", BaseComponent.toPlainText(component)); }
        @Override public void sendMessage(BaseComponent... components) { receive("chat", BaseComponent.toPlainText(components)); }

        @Override
        public void sendMessage(ChatMessageType position, BaseComponent... components) {
            receive(position == ChatMessageType.ACTION_BAR ? "actionbar" : "chat", BaseComponent.toPlainText(components));
        }
    };
    private volatile Location location;
    private volatile StandinView view;
    private volatile ItemStack cursor;
    private volatile GameMode gameMode = GameMode.SURVIVAL;
    private volatile String customName;
    private volatile float walkSpeed = 0.2f;
    private volatile float flySpeed = 0.1f;
    private volatile boolean allowFlight;
    private volatile boolean flying;
    private volatile double health = 20;
    private volatile long playerTime;
    private volatile boolean playerTimeRelative = true;
    private volatile WeatherType playerWeather;

    StandinPlayer(StandinServer server, String name, UUID uuid, InetSocketAddress address, int entityId, Location at) {
        this.server = server;
        this.name = name;
        this.uuid = uuid;
        this.address = address;
        this.entityId = entityId;
        this.location = at.clone();
        this.craftingView = new StandinView(this, new StandinInventory(InventoryType.CRAFTING, 5, "Crafting", this));
    }

    /** Records and prints what this player's client shows; a boss bar or action bar repeating itself is shown once. */
    void receive(String kind, String text) {
        if (!isOnline() && !kind.equals("kick")) {
            return;
        }
        String plain = StandinServer.strip(text == null ? "" : text);
        if ((kind.equals("bossbar") || kind.equals("actionbar")) && plain.equals(shown.put(kind, plain))) {
            return;
        }
        for (String line : plain.split("\n", -1)) {
            server.record(name, kind, line);
        }
    }

    void hideBar() {
        shown.remove("bossbar");
    }

    // --- connection ---

    @Override
    public void kickPlayer(String message) {
        // Off the main thread the kick is queued onto it; Spigot instead throws
        // IllegalStateException for an asynchronous kick.
        if (!server.isPrimaryThread()) {
            server.onMainLater(() -> kickPlayer(message));
            return;
        }
        // No PlayerKickEvent fires here; CraftBukkit first fires that cancellable event, which can
        // also change the reason and leave message.
        if (isOnline()) {
            receive("kick", message);
            disconnect(message);
        }
    }

    /** Closes the open view, fires PlayerQuitEvent while still online, then leaves and tells the others. */
    void disconnect(String reason) {
        StandinServer.LOG.info(name + " lost connection: " + StandinServer.strip(reason == null ? "" : reason));
        closeInventory();
        PlayerQuitEvent quit = new PlayerQuitEvent(this, "§e" + name + " left the game");
        server.getPluginManager().callEvent(quit);
        server.removePlayer(this);
        if (quit.getQuitMessage() != null && !quit.getQuitMessage().isEmpty()) {
            server.broadcastMessage(quit.getQuitMessage());
        }
    }

    @Override public boolean isOnline() { return server.isOnline(this); }
    @Override public Player getPlayer() { return isOnline() ? this : null; }
    @Override public InetSocketAddress getAddress() { return address; }
    @Override public String getName() { return name; }
    @Override public UUID getUniqueId() { return uuid; }
    @Override public int getEntityId() { return entityId; }
    @Override public Server getServer() { return server; }
    @Override public String getDisplayName() { return name; }
    @Override public void setCustomName(String name) { customName = name; }

    // --- permissions ---

    @Override public boolean isOp() { return server.isOp(name); }
    @Override public void setOp(boolean value) { server.setOp(name, value); }
    @Override public boolean isPermissionSet(String permission) { return server.isGranted(name, permission); }
    @Override public boolean hasPermission(String permission) { return server.hasPermission(name, permission); }

    // --- messages ---

    @Override public void sendMessage(String message) { receive("chat", message); }

    @Override public Player.Spigot spigot() { return spigot; }

    @Override
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        String sub = subtitle == null ? "" : StandinServer.strip(subtitle);
        receive("title", (title == null ? "" : title) + (sub.isEmpty() ? "" : " | " + sub));
    }

    /**
     * Only the sound name is recorded; location, volume and pitch are ignored, while Bukkit plays
     * the sound at that location.
     */
    @Override public void playSound(Location location, String sound, float volume, float pitch) { receive("sound", sound); }
    @Override public void playSound(Location location, String sound, SoundCategory category, float volume, float pitch) { receive("sound", sound); }
    /**
     * Both stopSound overloads do nothing here; Bukkit tells the client to stop the sound.
     */
    @Override public void stopSound(String sound) { }
    @Override public void stopSound(String sound, SoundCategory category) { }

    // --- position and movement ---

    @Override public Location getLocation() { return location.clone(); }
    @Override public World getWorld() { return location.getWorld(); }

    @Override
    public boolean teleport(Location destination) {
        if (destination == null || destination.getWorld() == null) {
            throw new IllegalArgumentException("location and its world cannot be null");
        }
        // No PlayerTeleportEvent fires and the move always succeeds; Bukkit fires that cancellable
        // event and returns false if it is cancelled.
        location = destination.clone();
        return true;
    }

    @Override public boolean teleport(Entity destination) { return teleport(destination.getLocation()); }
    @Override public GameMode getGameMode() { return gameMode; }

    @Override
    public void setGameMode(GameMode mode) {
        if (mode == null) {
            throw new IllegalArgumentException("GameMode cannot be null");
        }
        // No PlayerGameModeChangeEvent fires here, unlike Bukkit, where a cancelled event leaves
        // the mode unchanged.
        gameMode = mode;
        allowFlight = mode == GameMode.CREATIVE || mode == GameMode.SPECTATOR;
        flying = mode == GameMode.SPECTATOR || (allowFlight && flying);
    }

    @Override public float getWalkSpeed() { return walkSpeed; }
    @Override public void setWalkSpeed(float value) { walkSpeed = checkSpeed(value); }
    @Override public float getFlySpeed() { return flySpeed; }
    @Override public void setFlySpeed(float value) { flySpeed = checkSpeed(value); }

    private static float checkSpeed(float value) {
        if (value < -1 || value > 1) {
            throw new IllegalArgumentException(value + " is too high or too low");
        }
        return value;
    }

    @Override public boolean getAllowFlight() { return allowFlight; }

    @Override
    public void setAllowFlight(boolean flight) {
        if (!flight) {
            flying = false;
        }
        allowFlight = flight;
    }

    @Override public boolean isFlying() { return flying; }

    @Override
    public void setFlying(boolean value) {
        if (value && !allowFlight) {
            throw new IllegalArgumentException("Cannot make player fly if getAllowFlight() is false");
        }
        flying = value;
    }

    /**
     * One plug-in's showPlayer undoes any other's hidePlayer here; Bukkit tracks the hiding
     * plug-ins and shows the player once none hides it.
     */
    @Override public void hidePlayer(Plugin plugin, Player player) { hidden.add(player.getUniqueId()); }
    @Override public void showPlayer(Plugin plugin, Player player) { hidden.remove(player.getUniqueId()); }
    @Override public boolean canSee(Player player) { return !hidden.contains(player.getUniqueId()); }

    @Override
    public void setPlayerTime(long time, boolean relative) {
        playerTime = time;
        playerTimeRelative = relative;
    }

    @Override public void resetPlayerTime() { setPlayerTime(0, true); }
    @Override public void setPlayerWeather(WeatherType type) { playerWeather = type; }
    @Override public void resetPlayerWeather() { playerWeather = null; }

    // --- health and effects ---

    @Override
    public void setHealth(double health) {
        if (health < 0 || health > getMaxHealth()) {
            throw new IllegalArgumentException("Health must be between 0 and " + getMaxHealth() + "(" + health + ")");
        }
        // Setting 0 only stores it; Bukkit kills the player, with a death event.
        this.health = health;
    }

    /**
     * Fixed at 20 here; Bukkit reads the player's max health attribute.
     */
    @Override public double getMaxHealth() { return 20; }
    @Override public boolean addPotionEffect(PotionEffect effect) { effects.put(effect.getType(), effect); return true; }
    @Override public void removePotionEffect(PotionEffectType type) { effects.remove(type); }
    @Override public Collection<PotionEffect> getActivePotionEffects() { return List.copyOf(effects.values()); }

    // --- inventories ---

    @Override public PlayerInventory getInventory() { return inventory; }
    @Override public InventoryView getOpenInventory() { StandinView open = view; return open != null ? open : craftingView; }
    ItemStack getItemOnCursor() { return cursor; }
    void setItemOnCursor(ItemStack item) { cursor = item == null || item.getType().isAir() ? null : item.clone(); }

    /** Opening over another view closes that one first (InventoryCloseEvent); a cancelled open returns null. */
    @Override
    public InventoryView openInventory(Inventory inventory) {
        if (!(inventory instanceof StandinInventory top) || inventory instanceof StandinInventory.PlayerInv) {
            throw new IllegalArgumentException("Cannot open " + inventory);
        }
        closeInventory();
        StandinView opened = new StandinView(this, top);
        InventoryOpenEvent event = new InventoryOpenEvent(opened);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return null;
        }
        if (top instanceof StandinInventory.Anvil anvil) {
            anvil.resetText();
        }
        view = opened;
        receive("opened", top.getTitle() + " (" + top.getSize() + ")");
        return opened;
    }

    @Override
    public void closeInventory() {
        StandinView open = view;
        if (open == null) {
            return;
        }
        server.getPluginManager().callEvent(new InventoryCloseEvent(open));
        if (view == open) {
            view = null;
        }
        if (cursor != null) {
            // The part of the cursor stack that does not fit is discarded here; a server drops it
            // at the player.
            inventory.addItem(cursor);
            cursor = null;
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Player p && p.getUniqueId().equals(uuid);
    }

    @Override
    public int hashCode() {
        return uuid.hashCode();
    }

    @Override
    public String toString() {
        return "StandinPlayer{name=" + name + "}";
    }
}
