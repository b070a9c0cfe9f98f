// Stand-in for the Bukkit API: the plug-in manager: plugin.yml discovery on the classpath, the event bus, permissions.
package org.bukkit.standin;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.command.Command;
import org.bukkit.command.PluginCommandYamlParser;
import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredListener;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.JavaPluginLoader;

final class StandinPluginManager implements PluginManager {
    private final StandinServer server;
    private final JavaPluginLoader loader;
    private final List<Plugin> plugins = new CopyOnWriteArrayList<>();
    private final Map<String, Permission> permissions = new ConcurrentHashMap<>();

    StandinPluginManager(StandinServer server) {
        this.server = server;
        this.loader = new JavaPluginLoader(server);
    }

    private record Candidate(PluginDescriptionFile description, URL url) {
    }

    /** Loads every plug-in whose plugin.yml is on the classpath, each after the plug-ins it (soft) depends on. */
    void loadPlugins(File pluginsFolder) throws Exception {
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader() != null
                ? Thread.currentThread().getContextClassLoader() : getClass().getClassLoader();
        Map<String, Candidate> found = new LinkedHashMap<>();
        // Plug-ins are found as plugin.yml resources on the classpath, not as jar files in the
        // plugins folder as in Bukkit.
        for (URL url : Collections.list(classLoader.getResources("plugin.yml"))) {
            try (InputStream in = url.openStream()) {
                PluginDescriptionFile description = new PluginDescriptionFile(in);
                if (found.putIfAbsent(description.getName(), new Candidate(description, url)) != null) {
                    server.getLogger().severe("Ambiguous plugin name `" + description.getName() + "' in " + url);
                }
            } catch (Exception bad) {
                server.getLogger().log(Level.SEVERE, "Could not load '" + url + "'", bad);
            }
        }
        List<Candidate> pending = new ArrayList<>(found.values());
        pending.removeIf(c -> {
            List<String> missing = c.description().getDepend().stream().filter(d -> !found.containsKey(d)).toList();
            if (!missing.isEmpty()) {
                server.getLogger().severe("Could not load '" + c.url() + "': Unknown/missing dependency plugins: " + missing);
            }
            return !missing.isEmpty();
        });
        while (!pending.isEmpty()) {
            // Only depend and softdepend order loading, and loadbefore is ignored; a dependency
            // cycle loads the first remaining plug-in anyway, where Bukkit fails plug-ins in a
            // hard-dependency cycle as circular.
            Candidate next = pending.stream().filter(c -> dependencies(c).stream()
                    .noneMatch(d -> pending.stream().anyMatch(p -> p.description().getName().equals(d))))
                    .findFirst().orElse(pending.get(0));
            pending.remove(next);
            load(next, classLoader, pluginsFolder);
        }
    }

    private static Set<String> dependencies(Candidate candidate) {
        Set<String> all = new LinkedHashSet<>(candidate.description().getDepend());
        all.addAll(candidate.description().getSoftDepend());
        return all;
    }

    private void load(Candidate candidate, ClassLoader classLoader, File pluginsFolder) {
        PluginDescriptionFile description = candidate.description();
        server.getLogger().info("[" + description.getName() + "] Loading " + description.getFullName());
        try {
            JavaPlugin plugin = loader.loadPlugin(description, candidate.url(), classLoader, pluginsFolder);
            plugins.add(plugin);
            plugin.onLoad();
            // Commands and permissions are registered at load, even for a plug-in that is never
            // enabled; Bukkit registers both when the plug-in is enabled.
            for (Command command : PluginCommandYamlParser.parse(plugin)) {
                server.registerCommand(description.getName(), command);
            }
            description.getPermissions().forEach(p -> permissions.putIfAbsent(p.getName().toLowerCase(Locale.ROOT), p));
        } catch (Throwable ex) {
            server.getLogger().log(Level.SEVERE, "Could not load '" + candidate.url() + "'", ex);
        }
    }

    void enableAll() {
        // All plug-ins are enabled at once in load order, ignoring plugin.yml's load setting,
        // which Bukkit uses to enable STARTUP plug-ins before the worlds and POSTWORLD ones after.
        plugins.forEach(loader::enablePlugin);
    }

    void disableAll() {
        List<Plugin> reversed = new ArrayList<>(plugins);
        Collections.reverse(reversed);
        reversed.forEach(this::disablePlugin);
    }

    @Override
    public Plugin getPlugin(String name) {
        String wanted = name.replace(' ', '_');
        return plugins.stream().filter(p -> p.getName().equals(wanted)).findFirst().orElse(null);
    }

    @Override public void disablePlugin(Plugin plugin) { loader.disablePlugin(plugin); }

    Permission getPermission(String name) {
        return permissions.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public void callEvent(Event event) {
        if (event.isAsynchronous() && server.isPrimaryThread()) {
            throw new IllegalStateException(event.getEventName() + " may only be triggered asynchronously.");
        }
        if (!event.isAsynchronous() && !server.isPrimaryThread()) {
            throw new IllegalStateException(event.getEventName() + " may only be triggered synchronously.");
        }
        for (RegisteredListener registration : event.getHandlers().getRegisteredListeners()) {
            if (!registration.getPlugin().isEnabled()) {
                continue;
            }
            try {
                registration.callEvent(event);
            } catch (Throwable ex) {
                Throwable cause = ex instanceof EventException && ex.getCause() != null ? ex.getCause() : ex;
                server.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to "
                        + registration.getPlugin().getDescription().getFullName(), cause);
            }
        }
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        if (!plugin.isEnabled()) {
            throw new IllegalPluginAccessException("Plugin attempted to register " + listener + " while not enabled");
        }
        Set<Method> methods = new LinkedHashSet<>(List.of(listener.getClass().getMethods()));
        methods.addAll(List.of(listener.getClass().getDeclaredMethods()));
        for (Method method : methods) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler == null || method.isBridge() || method.isSynthetic()) {
                continue;
            }
            Class<?> type = method.getParameterCount() == 1 ? method.getParameterTypes()[0] : null;
            if (type == null || !Event.class.isAssignableFrom(type)) {
                server.getLogger().severe(plugin.getDescription().getFullName() + " attempted to register an invalid "
                        + "EventHandler method signature \"" + method.toGenericString() + "\" in " + listener.getClass());
                continue;
            }
            method.setAccessible(true);
            Class<? extends Event> eventClass = type.asSubclass(Event.class);
            EventExecutor executor = (l, event) -> {
                if (!eventClass.isInstance(event)) {
                    return;
                }
                try {
                    method.invoke(l, event);
                } catch (InvocationTargetException ex) {
                    throw new EventException(ex.getCause());
                } catch (Throwable t) {
                    throw new EventException(t);
                }
            };
            registerEvent(eventClass, listener, handler.priority(), executor, plugin, handler.ignoreCancelled());
        }
    }

    @Override
    public void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority,
                              EventExecutor executor, Plugin plugin, boolean ignoreCancelled) {
        if (!plugin.isEnabled()) {
            throw new IllegalPluginAccessException("Plugin attempted to register " + event + " while not enabled");
        }
        handlerList(event).register(new RegisteredListener(listener, executor, priority, plugin, ignoreCancelled));
    }

    /** The handler list of the event class, or of the nearest superclass that declares getHandlerList(). */
    private static HandlerList handlerList(Class<?> type) {
        try {
            Method method = type.getDeclaredMethod("getHandlerList");
            method.setAccessible(true);
            return (HandlerList) method.invoke(null);
        } catch (NoSuchMethodException absent) {
            Class<?> parent = type.getSuperclass();
            if (parent != null && parent != Event.class && Event.class.isAssignableFrom(parent)) {
                return handlerList(parent);
            }
            throw new IllegalPluginAccessException("Unable to find handler list for event " + type.getName()
                    + ". Static getHandlerList method required!");
        } catch (ReflectiveOperationException ex) {
            throw new IllegalPluginAccessException(ex.toString());
        }
    }
}
