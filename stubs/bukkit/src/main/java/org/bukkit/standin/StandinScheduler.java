// Stand-in for the Bukkit API: the scheduler behind Bukkit.getScheduler(), driven by the main thread's ticks.
package org.bukkit.standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Keeps tasks in a queue ordered by due tick and then by id, and runs them when the server's main
 * loop calls heartbeat with each new tick number. Sync tasks run on that thread and async ones go
 * to the server's thread pool. A repeating task is queued again one period later unless it was
 * cancelled.
 */
final class StandinScheduler implements BukkitScheduler {
    private final StandinServer server;
    private final AtomicInteger ids = new AtomicInteger();
    private final Map<Integer, Task> tasks = new ConcurrentHashMap<>();
    private final PriorityQueue<Task> pending =
            new PriorityQueue<>(Comparator.comparingLong((Task t) -> t.nextRun).thenComparingInt(t -> t.id));

    StandinScheduler(StandinServer server) {
        this.server = server;
    }

    final class Task implements BukkitTask {
        final int id;
        final Plugin owner;
        final Runnable body;
        final long period;
        final boolean sync;
        long nextRun;
        volatile boolean cancelled;

        Task(Plugin owner, Runnable body, long period, boolean sync) {
            this.id = ids.incrementAndGet();
            this.owner = owner;
            this.body = body;
            this.period = period;
            this.sync = sync;
        }

        @Override public int getTaskId() { return id; }
        @Override public boolean isCancelled() { return cancelled; }
        @Override public void cancel() { cancelTask(id); }

        void run() {
            try {
                body.run();
            } catch (Throwable ex) {
                server.getLogger().log(Level.WARNING, "Task #" + id + " for "
                        + owner.getDescription().getFullName() + " generated an exception", ex);
            }
        }
    }

    private Task schedule(Plugin plugin, Runnable body, long delay, long period, boolean sync) {
        if (plugin == null || body == null) {
            throw new IllegalArgumentException("Plugin and task cannot be null");
        }
        if (!plugin.isEnabled()) {
            throw new IllegalPluginAccessException("Plugin attempted to register task while disabled");
        }
        Task task = new Task(plugin, body, period == 0 ? 1 : Math.max(period, -1), sync);
        task.nextRun = server.currentTick() + Math.max(delay, 0);
        tasks.put(task.id, task);
        synchronized (pending) {
            pending.add(task);
        }
        return task;
    }

    /** Runs what is due at this tick: sync tasks right here on the main thread, async ones on the pool. */
    void heartbeat(long tick) {
        List<Task> due = new ArrayList<>();
        synchronized (pending) {
            while (!pending.isEmpty() && pending.peek().nextRun <= tick) {
                due.add(pending.poll());
            }
        }
        for (Task task : due) {
            if (task.cancelled) {
                continue;
            }
            if (task.sync) {
                task.run();
            } else {
                server.async.execute(task::run);
            }
            if (task.period > 0 && !task.cancelled) {
                task.nextRun = tick + task.period;
                synchronized (pending) {
                    pending.add(task);
                }
            } else {
                tasks.remove(task.id);
            }
        }
    }

    @Override public BukkitTask runTask(Plugin plugin, Runnable task) { return schedule(plugin, task, 0, -1, true); }
    @Override public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) { return schedule(plugin, task, 0, -1, false); }
    @Override public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return schedule(plugin, task, delay, -1, true); }
    @Override public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) { return schedule(plugin, task, delay, period, true); }
    @Override public int scheduleSyncRepeatingTask(Plugin plugin, Runnable task, long delay, long period) { return runTaskTimer(plugin, task, delay, period).getTaskId(); }

    @Override
    public void cancelTask(int taskId) {
        Task task = tasks.remove(taskId);
        if (task != null) {
            task.cancelled = true;
        }
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        tasks.values().stream().filter(t -> t.owner.equals(plugin)).forEach(Task::cancel);
    }
}
