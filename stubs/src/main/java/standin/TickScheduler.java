// The stand-in server itself: the tick-driven scheduler; sync tasks run in tick(), async ones on an executor once due.
package standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Runs plugin tasks only when tick() is called: each call advances the counter, submits due async
 * tasks to a daemon thread pool, then runs due sync tasks on the calling thread by due tick and
 * id; awaitAsync and shutdown wait for or stop that pool.
 */
public final class TickScheduler implements BukkitScheduler {
    private final class Task implements BukkitTask {
        final int id;
        final Plugin plugin;
        final Runnable body;
        final long dueTick;
        final boolean async;
        volatile boolean cancelled;

        Task(Plugin plugin, Runnable body, long dueTick, boolean async) {
            this.id = nextId.incrementAndGet();
            this.plugin = plugin;
            this.body = body;
            this.dueTick = dueTick;
            this.async = async;
        }

        @Override
        public void cancel() {
            cancelled = true;
            synchronized (TickScheduler.this) {
                pending.remove(this);
            }
        }

        void run() {
            if (cancelled) {
                return;
            }
            try {
                body.run();
            } catch (Throwable t) {
                ConsoleOutput.serverLogger().log(Level.WARNING, "Task #" + id + " for " + plugin.getName()
                        + " generated an exception", t);
            }
        }
    }

    private final AtomicInteger nextId = new AtomicInteger();
    private final List<Task> pending = new ArrayList<>();
    private final List<Future<?>> running = new ArrayList<>();
    private final ExecutorService executor;
    private long currentTick;

    public TickScheduler() {
        AtomicInteger threads = new AtomicInteger();
        executor = Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "Scheduler Async Thread - " + threads.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        });
    }

    private synchronized BukkitTask schedule(Plugin plugin, Runnable body, long delay, boolean async) {
        if (plugin == null || body == null) {
            throw new IllegalArgumentException("Plugin and task cannot be null");
        }
        // A disabled plugin gets IllegalStateException here, while Bukkit's scheduler throws
        // IllegalPluginAccessException.
        if (!plugin.isEnabled()) {
            throw new IllegalStateException("Plugin attempted to register task while disabled");
        }
        if (executor.isShutdown()) {
            throw new IllegalStateException("The scheduler has been shut down");
        }
        Task task = new Task(plugin, body, currentTick + Math.max(async ? 0 : 1, delay), async);
        // An async task that is already due is submitted to the executor at once, whereas Bukkit's
        // scheduler queues it and starts it on the next server tick.
        if (async && task.dueTick <= currentTick) {
            running.add(executor.submit(task::run));
        } else {
            pending.add(task);
        }
        return task;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 1, false);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, delay, false);
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 0, true);
    }

    @Override
    public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, delay, true);
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        List<Task> owned;
        synchronized (this) {
            owned = pending.stream().filter(t -> t.plugin == plugin).toList();
        }
        owned.forEach(BukkitTask::cancel);
    }

    /** Advances one tick: hands due async tasks to the executor, then runs due sync tasks here, in order. */
    public void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            currentTick++;
            for (Task task : pending) {
                if (task.dueTick <= currentTick) {
                    due.add(task);
                }
            }
            pending.removeAll(due);
            due.sort(Comparator.comparingLong((Task t) -> t.dueTick).thenComparingInt(t -> t.id));
            for (Task task : due) {
                if (task.async) {
                    running.add(executor.submit(task::run));
                }
            }
        }
        for (Task task : due) {
            if (!task.async) {
                task.run();
            }
        }
    }

    /** Waits until every async task handed to the executor (also those they start) has finished. */
    public void awaitAsync() {
        while (true) {
            List<Future<?>> snapshot;
            synchronized (this) {
                running.removeIf(Future::isDone);
                if (running.isEmpty()) {
                    return;
                }
                snapshot = new ArrayList<>(running);
            }
            for (Future<?> future : snapshot) {
                try {
                    future.get(60, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                } catch (ExecutionException | TimeoutException e) {
                    ConsoleOutput.serverLogger().log(Level.WARNING, "Async task did not finish cleanly", e);
                    future.cancel(true);
                }
            }
        }
    }

    /** Drops pending tasks and stops the executor, giving running async tasks a moment to end. */
    public void shutdown() {
        synchronized (this) {
            pending.clear();
        }
        executor.shutdown();
        try {
            if (!executor.awaitTermination(2, TimeUnit.SECONDS)) {
                executor.shutdownNow();
            }
        } catch (InterruptedException e) {
            executor.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }
}
