// Stand-in for the Bukkit API, written for this plug-in: only the members it calls.
package org.bukkit.scheduler;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * A task waiting for its tick; a period of 0 runs it once.
 */
public class BukkitTask {

    final JavaPlugin owner;
    final Runnable task;
    final long period;
    long wait;
    boolean cancelled;

    BukkitTask(JavaPlugin owner, Runnable task, long delay, long period) {
        this.owner = owner;
        this.task = task;
        this.wait = Math.max(1, delay);
        this.period = period;
    }

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
