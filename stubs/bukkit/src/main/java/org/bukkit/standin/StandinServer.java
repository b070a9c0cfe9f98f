// Stand-in server behind the Bukkit API: main thread at 20 ticks a second, async pool, players, worlds, commands, console verbs.
package org.bukkit.standin;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.UnsafeValues;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarFlag;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.Command;
import org.bukkit.command.CommandException;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.permissions.Permission;
import org.bukkit.scheduler.BukkitScheduler;
import org.spigotmc.event.player.PlayerSpawnLocationEvent;

/**
 * Runs a main thread that ticks every 50 ms and, between ticks, runs jobs handed to it through
 * onMain or onMainLater, so tests can fire events and commands on the thread plugins expect. The
 * run method reads console verbs that make fake players join, move and act, and it returns the
 * lines it printed, while record keeps what each player was shown. Operators and permission grants
 * are stored under lowercased names, so they apply even before the player joins.
 */
public final class StandinServer implements Server {
    static final org.apache.logging.log4j.Logger LOG = LogManager.getLogger("Minecraft");
    private static final long TICK_NANOS = 50_000_000L;

    private final Path folder;
    private final Logger logger = Logger.getLogger("Minecraft");
    private final StandinScheduler scheduler = new StandinScheduler(this);
    private final StandinPluginManager pluginManager = new StandinPluginManager(this);
    private final ConsoleCommandSender console = new StandinConsole(this);
    private final List<StandinPlayer> online = new CopyOnWriteArrayList<>();
    private final List<StandinWorld> worlds = new CopyOnWriteArrayList<>();
    private final Map<String, Command> commands = new ConcurrentHashMap<>();
    private final Set<String> ops = ConcurrentHashMap.newKeySet();
    private final Map<String, Set<String>> grants = new ConcurrentHashMap<>();
    private final Map<String, List<String>> received = new ConcurrentHashMap<>();
    private final List<String> logLines = new CopyOnWriteArrayList<>();
    private final BlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();
    private final AtomicInteger entityIds = new AtomicInteger();
    private final Object tickLock = new Object();
    final ExecutorService async = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "Standin Async Worker");
        thread.setDaemon(true);
        return thread;
    });
    private final Thread mainThread = new Thread(this::loop, "Server thread");
    private volatile boolean running = true;
    private volatile long tick;

    StandinServer(Path workingFolder) {
        this.folder = workingFolder.toAbsolutePath();
    }

    /** Starts ticking, then loads and enables every plug-in on the classpath; returns once they are enabled. */
    void boot() {
        long started = System.nanoTime();
        StandinLogging.install(logLines);
        Bukkit.setServer(this);
        LOG.info("Starting minecraft server version 1.21.1 (stand-in)");
        worlds.add(new StandinWorld(this, new WorldCreator("world")));
        mainThread.start();
        onMain(() -> {
            pluginManager.loadPlugins(folder.resolve("plugins").toFile());
            pluginManager.enableAll();
            return null;
        });
        LOG.info(String.format(Locale.ROOT, "Done (%.3fs)! For help, type \"help\"", (System.nanoTime() - started) / 1e9));
    }

    private void loop() {
        long next = System.nanoTime() + TICK_NANOS;
        while (running) {
            long delay = next - System.nanoTime();
            if (delay > 0) {
                try {
                    Runnable job = queue.poll(delay, TimeUnit.NANOSECONDS);
                    if (job != null) {
                        safely(job);
                    }
                } catch (InterruptedException ignored) {
                    // Checked again by the loop.
                }
                continue;
            }
            next = Math.max(next + TICK_NANOS, System.nanoTime() - TICK_NANOS * 20);
            long now = ++tick;
            scheduler.heartbeat(now);
            synchronized (tickLock) {
                tickLock.notifyAll();
            }
        }
        synchronized (tickLock) {
            tickLock.notifyAll();
        }
    }

    private static void safely(Runnable job) {
        try {
            job.run();
        } catch (Throwable ex) {
            LOG.error("Exception on the server thread", ex);
        }
    }

    long currentTick() {
        return tick;
    }

    /** Runs on the main thread and waits for the result (directly when already on it); tests fire events through it. */
    public <T> T onMain(Callable<T> job) {
        if (isPrimaryThread()) {
            try {
                return job.call();
            } catch (RuntimeException ex) {
                throw ex;
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        }
        if (!running) {
            throw new IllegalStateException("The server has stopped");
        }
        FutureTask<T> task = new FutureTask<>(job);
        queue.add(task);
        try {
            return task.get();
        } catch (ExecutionException ex) {
            throw ex.getCause() instanceof RuntimeException r ? r : new IllegalStateException(ex.getCause());
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(ex);
        }
    }

    void onMainLater(Runnable job) {
        queue.add(job);
    }

    // --- the Java API for tests ---

    /** Everything the named player's client was shown, as "kind: text" lines, oldest first. */
    public List<String> received(String playerName) {
        return List.copyOf(received.getOrDefault(playerName, List.of()));
    }

    /** The messages that reached the server log (after the log filters). */
    public List<String> log() {
        return List.copyOf(logLines);
    }

    public Path workingFolder() {
        return folder;
    }

    public boolean isRunning() {
        return running;
    }

    static String strip(String text) {
        return text.replaceAll("§.?", "");
    }

    void record(String player, String kind, String line) {
        synchronized (received) {
            received.computeIfAbsent(player, k -> new CopyOnWriteArrayList<>()).add(kind + ": " + line);
            System.out.println("[" + player + "] " + kind + ": " + line);
        }
    }

    /** Runs one console verb exactly as typed and returns the lines it printed (players' lines excepted). */
    public List<String> run(String line) {
        String trimmed = line.strip();
        if (trimmed.isEmpty() || trimmed.startsWith("#")) {
            return List.of();
        }
        String[] words = trimmed.split("\\s+", 3);
        String verb = words[0].toLowerCase(Locale.ROOT);
        List<String> out;
        try {
            out = switch (verb) {
                case "join" -> words.length < 2 ? usage("join <name> [ip]")
                        : join(words[1], words.length > 2 ? words[2].strip() : "127.0.0.1");
                case "quit" -> withPlayer(words, 2, "quit <name>", p -> p.disconnect("Disconnected"));
                case "say" -> words.length < 3 ? usage("say <name> <text>") : say(words[1], words[2]);
                case "console" -> words.length < 2 ? usage("console <command line>") : onMain(() -> {
                    String command = trimmed.substring(words[0].length()).strip();
                    dispatchCommand(console, command.startsWith("/") ? command.substring(1) : command);
                    return List.of();
                });
                case "click" -> withPlayer(words, 3, "click <name> <raw slot>", p -> click(p, words[2]));
                case "type" -> withPlayer(words, 3, "type <name> <text>", p -> type(p, words[2]));
                case "close" -> withPlayer(words, 2, "close <name>", StandinPlayer::closeInventory);
                case "inv" -> withPlayerOut(words, "inv <name>", this::inventoryLines);
                case "look" -> withPlayerOut(words, "look <name>", p -> List.of(look(p)));
                case "move" -> words.length < 3 ? usage("move <name> <x> <y> <z>") : withPlayerOut(words, "", p -> act(p, verb, words[2]));
                case "hurt" -> words.length < 3 ? usage("hurt <name> <amount>") : withPlayerOut(words, "", p -> act(p, verb, words[2]));
                case "break", "place", "use", "drop" -> withPlayerOut(words, verb + " <name>", p -> act(p, verb, ""));
                case "op" -> words.length < 2 ? usage("op <name>") : op(words[1]);
                case "perm" -> words.length < 3 ? usage("perm <name> <node>") : perm(words[1], words[2].strip());
                case "wait" -> words.length < 2 ? usage("wait <ticks>") : waitTicks(words[1]);
                case "stop" -> {
                    stop();
                    yield List.of();
                }
                default -> List.of("error: unknown verb '" + words[0] + "'");
            };
        } catch (VerbError ex) {
            out = List.of("error: " + ex.getMessage());
        } catch (RuntimeException ex) {
            LOG.error("Console verb failed: " + trimmed, ex);
            out = List.of("error: " + ex);
        }
        out.forEach(System.out::println);
        return out;
    }

    /** A verb that cannot be carried out as typed: printed as an error line. */
    private static final class VerbError extends RuntimeException {
        VerbError(String message) {
            super(message);
        }
    }

    private static long number(String text) {
        try {
            return Long.parseLong(text.strip());
        } catch (NumberFormatException bad) {
            throw new VerbError("not a number: " + text);
        }
    }

    private static double decimal(String text) {
        try {
            return Double.parseDouble(text.strip());
        } catch (NumberFormatException bad) {
            throw new VerbError("not a number: " + text);
        }
    }

    private static List<String> usage(String usage) {
        return List.of("error: usage: " + usage);
    }

    private interface PlayerAction {
        void apply(StandinPlayer player);
    }

    private List<String> withPlayer(String[] words, int needed, String usage, PlayerAction action) {
        if (words.length < needed) {
            return usage(usage);
        }
        return onMain(() -> {
            StandinPlayer player = (StandinPlayer) getPlayerExact(words[1]);
            if (player == null) {
                return List.of("error: no player named " + words[1] + " is online");
            }
            action.apply(player);
            return List.<String>of();
        });
    }

    private List<String> withPlayerOut(String[] words, String usage, java.util.function.Function<StandinPlayer, List<String>> action) {
        if (words.length < 2) {
            return usage(usage);
        }
        return onMain(() -> {
            StandinPlayer player = (StandinPlayer) getPlayerExact(words[1]);
            return player == null ? List.of("error: no player named " + words[1] + " is online") : action.apply(player);
        });
    }

    // --- joining and leaving ---

    private List<String> join(String name, String ip) {
        if (name.length() > 16 || !name.chars().allMatch(c -> c > 32 && c < 127)) {
            return List.of("error: invalid characters in username " + name);
        }
        if (!ip.matches("[0-9.]+|[0-9a-fA-F:]+")) {
            return List.of("error: not an IP address: " + ip);
        }
        InetAddress address;
        try {
            address = InetAddress.getByName(ip);
            UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
            AsyncPlayerPreLoginEvent pre = new AsyncPlayerPreLoginEvent(name, address, uuid);
            async.submit(() -> pluginManager.callEvent(pre)).get();
            if (pre.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
                refuse(name, pre.getKickMessage());
                return List.of();
            }
            return onMain(() -> login(name, uuid, address));
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    private List<String> login(String name, UUID uuid, InetAddress address) {
        int id = entityIds.incrementAndGet();
        StandinPlayer player = new StandinPlayer(this, name, uuid, new InetSocketAddress(address, 50000 + id), id,
                worlds.get(0).getSpawnLocation());
        PlayerLoginEvent login = new PlayerLoginEvent(player, "localhost", address);
        pluginManager.callEvent(login);
        if (login.getResult() != PlayerLoginEvent.Result.ALLOWED) {
            refuse(name, login.getKickMessage());
            return List.of();
        }
        online.stream().filter(p -> p.getUniqueId().equals(uuid)).forEach(p -> p.kickPlayer("You logged in from another location"));
        PlayerSpawnLocationEvent spawn = new PlayerSpawnLocationEvent(player, player.getLocation());
        pluginManager.callEvent(spawn);
        player.teleport(spawn.getSpawnLocation());
        online.add(player);
        Location at = player.getLocation();
        LOG.info(String.format(Locale.ROOT, "%s[/%s:%d] logged in with entity id %d at ([%s]%.1f, %.1f, %.1f)", name,
                address.getHostAddress(), player.getAddress().getPort(), id, at.getWorld().getName(), at.getX(), at.getY(), at.getZ()));
        PlayerJoinEvent join = new PlayerJoinEvent(player, "§e" + name + " joined the game");
        pluginManager.callEvent(join);
        if (join.getJoinMessage() != null && !join.getJoinMessage().isEmpty()) {
            broadcastMessage(join.getJoinMessage());
        }
        return List.of();
    }

    private void refuse(String name, String message) {
        record(name, "kick", strip(message == null ? "" : message));
        LOG.info("Disconnecting " + name + ": " + strip(message == null ? "" : message));
    }

    void removePlayer(StandinPlayer player) {
        online.remove(player);
    }

    boolean isOnline(StandinPlayer player) {
        return online.stream().anyMatch(p -> p == player);
    }

    // --- chat and commands ---

    private List<String> say(String name, String text) {
        StandinPlayer player = (StandinPlayer) getPlayerExact(name);
        if (player == null) {
            return List.of("error: no player named " + name + " is online");
        }
        playerSays(player, text);
        return List.of();
    }

    /** A command goes through the log and PlayerCommandPreprocessEvent on the main thread; chat through AsyncPlayerChatEvent. */
    void playerSays(StandinPlayer player, String text) {
        if (text.startsWith("/")) {
            onMain(() -> {
                LOG.info(player.getName() + " issued server command: " + text);
                PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, text);
                pluginManager.callEvent(event);
                if (!event.isCancelled()) {
                    dispatchCommand(event.getPlayer(), event.getMessage().substring(1));
                }
                return null;
            });
            return;
        }
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(!isPrimaryThread(), player, text, new LinkedHashSet<>(online));
        pluginManager.callEvent(event);
        if (event.isCancelled()) {
            return;
        }
        String line = String.format(event.getFormat(), event.getPlayer().getDisplayName(), event.getMessage());
        LOG.info(strip(line));
        event.getRecipients().forEach(r -> r.sendMessage(line));
    }

    void registerCommand(String prefix, Command command) {
        commands.put(prefix.toLowerCase(Locale.ENGLISH) + ":" + command.getName().toLowerCase(Locale.ENGLISH), command);
        commands.putIfAbsent(command.getName().toLowerCase(Locale.ENGLISH), command);
        for (String alias : command.getAliases()) {
            commands.putIfAbsent(alias.toLowerCase(Locale.ENGLISH), command);
            commands.putIfAbsent(prefix.toLowerCase(Locale.ENGLISH) + ":" + alias.toLowerCase(Locale.ENGLISH), command);
        }
    }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        if (!isPrimaryThread()) {
            throw new IllegalStateException("Asynchronous command dispatch!");
        }
        String[] args = commandLine.split(" ");
        Command target = args.length == 0 ? null : commands.get(args[0].toLowerCase(Locale.ENGLISH));
        if (target == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        try {
            target.execute(sender, args[0].toLowerCase(Locale.ENGLISH), Arrays.copyOfRange(args, 1, args.length));
            return true;
        } catch (CommandException ex) {
            sender.sendMessage("§cAn internal error occurred while attempting to perform this command");
            LOG.error(ex.getMessage(), ex.getCause() != null ? ex.getCause() : ex);
            return false;
        }
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ENGLISH)) instanceof PluginCommand command ? command : null;
    }

    /**
     * Sends to every online player and writes the log, skipping the bukkit.broadcast.user
     * permission check that Bukkit's broadcastMessage applies to its recipients.
     */
    @Override
    public int broadcastMessage(String message) {
        online.forEach(p -> p.sendMessage(message));
        LOG.info(strip(message));
        return online.size();
    }

    // --- operators and permissions (kept by name, also for players not yet online) ---

    boolean isOp(String name) {
        return ops.contains(name.toLowerCase(Locale.ROOT));
    }

    void setOp(String name, boolean value) {
        if (value) {
            ops.add(name.toLowerCase(Locale.ROOT));
        } else {
            ops.remove(name.toLowerCase(Locale.ROOT));
        }
    }

    boolean isGranted(String name, String permission) {
        return grants.getOrDefault(name.toLowerCase(Locale.ROOT), Set.of()).contains(permission.toLowerCase(Locale.ROOT));
    }

    /** Granted with `perm`, else the plugin.yml default (unregistered permissions default to op). */
    boolean hasPermission(String name, String permission) {
        if (isGranted(name, permission)) {
            return true;
        }
        Permission registered = pluginManager.getPermission(permission);
        return (registered == null ? Permission.DEFAULT_PERMISSION : registered.getDefault()).getValue(isOp(name));
    }

    private List<String> op(String name) {
        setOp(name, true);
        LOG.info("Made " + name + " a server operator");
        return List.of();
    }

    private List<String> perm(String name, String node) {
        grants.computeIfAbsent(name.toLowerCase(Locale.ROOT), k -> ConcurrentHashMap.newKeySet()).add(node.toLowerCase(Locale.ROOT));
        LOG.info("Gave " + name + " the permission " + node);
        return List.of();
    }

    // --- inventory verbs ---

    /** A left click on the open view; unless cancelled it swaps the slot's item with the cursor. */
    private void click(StandinPlayer player, String slotText) {
        int raw = (int) number(slotText);
        StandinView view = (StandinView) player.getOpenInventory();
        if (raw != StandinView.OUTSIDE && (raw < 0 || raw >= view.countSlots())) {
            throw new VerbError("no slot " + raw + " in the open view (" + view.countSlots() + " slots)");
        }
        ItemStack current = view.getItem(raw);
        ItemStack cursor = player.getItemOnCursor();
        InventoryType.SlotType type = raw == StandinView.OUTSIDE ? InventoryType.SlotType.OUTSIDE
                : raw >= view.getTopInventory().getSize() && view.convertSlot(raw) < 9 ? InventoryType.SlotType.QUICKBAR
                : raw == 2 && view.getType() == InventoryType.ANVIL ? InventoryType.SlotType.RESULT
                : InventoryType.SlotType.CONTAINER;
        InventoryAction action = current == null && cursor == null ? InventoryAction.NOTHING
                : cursor == null ? InventoryAction.PICKUP_ALL : current == null ? InventoryAction.PLACE_ALL
                : InventoryAction.SWAP_WITH_CURSOR;
        InventoryClickEvent event = new InventoryClickEvent(view, type, raw, ClickType.LEFT, action);
        pluginManager.callEvent(event);
        if (!event.isCancelled() && raw != StandinView.OUTSIDE && player.getOpenInventory() == view) {
            view.setItem(raw, cursor);
            player.setItemOnCursor(current);
        }
    }

    private void type(StandinPlayer player, String text) {
        if (!(player.getOpenInventory().getTopInventory() instanceof StandinInventory.Anvil anvil)) {
            throw new VerbError(player.getName() + " has no anvil open");
        }
        anvil.rename(text);
    }

    private List<String> inventoryLines(StandinPlayer player) {
        StandinView view = (StandinView) player.getOpenInventory();
        boolean open = view.getType() != InventoryType.CRAFTING;
        Inventory inventory = open ? view.getTopInventory() : player.getInventory();
        List<String> lines = new ArrayList<>();
        lines.add("[" + player.getName() + "] inventory: "
                + (open ? strip(view.getTitle()) + " (" + inventory.getSize() + ")" : "own inventory"));
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item != null) {
                ItemMeta meta = item.getItemMeta();
                List<String> lore = meta.hasLore() ? meta.getLore() : List.of();
                lines.add("slot " + slot + ": " + item.getType() + " x" + item.getAmount() + " \"" + strip(meta.getDisplayName())
                        + "\"" + (lore.isEmpty() ? "" : " [" + lore.stream().map(StandinServer::strip).collect(Collectors.joining(" | ")) + "]"));
            }
        }
        return lines;
    }

    private static String look(StandinPlayer player) {
        Location at = player.getLocation();
        String effects = player.getActivePotionEffects().stream()
                .map(e -> e.getType().getName() + " (amplifier " + e.getAmplifier() + ")").collect(Collectors.joining(", "));
        return String.format(Locale.ROOT, "[%s] at %s %.2f %.2f %.2f, %s, walk %.2f, fly %.2f, flying %s, effects: %s",
                player.getName(), at.getWorld().getName(), at.getX(), at.getY(), at.getZ(), player.getGameMode(),
                player.getWalkSpeed(), player.getFlySpeed(), player.isFlying(), effects.isEmpty() ? "none" : effects);
    }

    /** A player's own action, fired through its event; blocks are the one below the feet, and a move lands unless cancelled. */
    private List<String> act(StandinPlayer player, String verb, String argument) {
        Location at = player.getLocation();
        Block below = at.getWorld().getBlockAt(at.getBlockX(), at.getBlockY() - 1, at.getBlockZ());
        Event event = switch (verb) {
            case "move" -> {
                String[] xyz = argument.strip().split("\\s+");
                if (xyz.length != 3) {
                    throw new VerbError("usage: move <name> <x> <y> <z>");
                }
                yield new PlayerMoveEvent(player, at, new Location(at.getWorld(), decimal(xyz[0]), decimal(xyz[1]),
                        decimal(xyz[2]), at.getYaw(), at.getPitch()));
            }
            case "break" -> new BlockBreakEvent(below, player);
            case "place" -> new BlockPlaceEvent(below, player);
            case "use" -> new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, null, below, BlockFace.UP);
            case "drop" -> new PlayerDropItemEvent(player, null);
            default -> new EntityDamageEvent(player, EntityDamageEvent.DamageCause.CUSTOM, decimal(argument));
        };
        pluginManager.callEvent(event);
        boolean cancelled = ((Cancellable) event).isCancelled();
        if (!cancelled && event instanceof PlayerMoveEvent move) {
            player.teleport(move.getTo());
        }
        return List.of("[" + player.getName() + "] " + verb + ": " + (cancelled ? "cancelled" : "done"));
    }

    private List<String> waitTicks(String count) {
        if (isPrimaryThread()) {
            return List.of("error: wait cannot run on the server thread");
        }
        long target = tick + number(count);
        synchronized (tickLock) {
            while (running && tick < target) {
                try {
                    tickLock.wait();
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        return List.of();
    }

    /** Disables the plug-ins (last enabled first), closes every connection, stops the main thread and the pool. */
    public void stop() {
        if (!running) {
            return;
        }
        onMain(() -> {
            LOG.info("Stopping server");
            pluginManager.disableAll();
            online.forEach(p -> p.kickPlayer("Server closed"));
            running = false;
            return null;
        });
        if (!isPrimaryThread()) {
            try {
                mainThread.join(5000);
                async.shutdown();
                async.awaitTermination(5, TimeUnit.SECONDS);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
        }
    }

    // --- Server ---

    @Override public Logger getLogger() { return logger; }
    /**
     * Returns a snapshot copy of the online list, whereas CraftBukkit returns a live unmodifiable
     * view that follows later joins and quits.
     */
    @Override public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(online); }
    @Override public Player getPlayer(UUID id) { return online.stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null); }
    @Override public Player getPlayerExact(String name) { return online.stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null); }

    @Override public List<World> getWorlds() { return List.copyOf(worlds); }
    /**
     * Matches the world name exactly, while CraftBukkit looks worlds up by lowercased name, so a
     * name that differs only in case finds nothing here.
     */
    @Override public World getWorld(String name) { return worlds.stream().filter(w -> w.getName().equals(name)).findFirst().orElse(null); }

    @Override
    public synchronized World createWorld(WorldCreator creator) {
        World existing = getWorld(creator.name());
        if (existing != null) {
            return existing;
        }
        LOG.info("Preparing level \"" + creator.name() + "\"");
        StandinWorld world = new StandinWorld(this, creator);
        worlds.add(world);
        return world;
    }

    @Override public StandinPluginManager getPluginManager() { return pluginManager; }
    @Override public BukkitScheduler getScheduler() { return scheduler; }
    @Override public ConsoleCommandSender getConsoleSender() { return console; }
    @Override public boolean isPrimaryThread() { return Thread.currentThread() == mainThread; }
    @Override public UnsafeValues getUnsafe() { return () -> 3955; }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        if (size < 9 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException("Chests must have a size that is a multiple of 9, between 9 and 54 slots (" + size + ")");
        }
        return new StandinInventory(InventoryType.CHEST, size, title, owner);
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, InventoryType type, String title) {
        return StandinInventory.create(owner, type, title);
    }

    @Override
    public BossBar createBossBar(String title, BarColor color, BarStyle style, BarFlag... flags) {
        return new StandinBossBar(title, color, style, flags);
    }
}
