// Stand-in for the Paper API: runs plug-in tasks on later ticks, on the main thread or off it.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitScheduler {
    /** Runs the task on the main thread at the next tick. */
    BukkitTask runTask(Plugin plugin, Runnable task);

    /** Runs the task on the main thread after the given number of ticks. */
    BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay);

    /** Runs the task off the main thread, starting at once. */
    BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task);

    /** Runs the task off the main thread once the given number of ticks has passed. */
    BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay);

    /** Cancels every pending task of the plug-in. */
    void cancelTasks(Plugin plugin);
}
