// Stand-in for the Bukkit API: the handlers of one event type, in priority order.
package org.bukkit.event;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;

public class HandlerList {
    private static final List<HandlerList> ALL_LISTS = new CopyOnWriteArrayList<>();
    private final List<RegisteredListener> handlers = new ArrayList<>();
    private volatile RegisteredListener[] baked = new RegisteredListener[0];

    public HandlerList() {
        ALL_LISTS.add(this);
    }

    public static void unregisterAll(Plugin plugin) {
        ALL_LISTS.forEach(list -> list.unregister(plugin));
    }

    public static void unregisterAll(Listener listener) {
        ALL_LISTS.forEach(list -> list.unregister(listener));
    }

    public synchronized void register(RegisteredListener listener) {
        if (handlers.contains(listener)) {
            throw new IllegalStateException("This listener is already registered to priority " + listener.getPriority());
        }
        edit(() -> handlers.add(listener));
    }

    public void unregister(Plugin plugin) {
        edit(() -> handlers.removeIf(h -> h.getPlugin().equals(plugin)));
    }

    public void unregister(Listener listener) {
        edit(() -> handlers.removeIf(h -> h.getListener().equals(listener)));
    }

    private synchronized void edit(Runnable change) {
        change.run();
        bake();
    }

    /** Sorts by priority; registration order is kept within one priority. */
    public synchronized void bake() {
        List<RegisteredListener> sorted = new ArrayList<>(handlers);
        sorted.sort(Comparator.comparingInt(h -> h.getPriority().getSlot()));
        baked = sorted.toArray(new RegisteredListener[0]);
    }

    public RegisteredListener[] getRegisteredListeners() {
        return baked;
    }
}
