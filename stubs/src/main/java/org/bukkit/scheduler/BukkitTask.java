// Stand-in for the Paper API: a task handed to the scheduler, which can be cancelled before it runs.
package org.bukkit.scheduler;

public interface BukkitTask {
    void cancel();
}
