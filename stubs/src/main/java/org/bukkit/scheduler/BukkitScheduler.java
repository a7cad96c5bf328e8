// Stand-in for the Bukkit API: a scheduler that runs tasks only on the server's ticks.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {

    private final List<BukkitTask> tasks = new ArrayList<>();

    /**
     * Runs the task on the next tick.
     */
    public BukkitTask runTask(JavaPlugin plugin, Runnable task) {
        return runTaskTimer(plugin, task, 1, 0);
    }

    /**
     * Runs the task after delay ticks (at least one), then every period ticks until cancelled.
     */
    public BukkitTask runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period) {
        BukkitTask t = new BukkitTask(plugin, task, delay, period);
        tasks.add(t);
        return t;
    }

    public void cancelTasks(JavaPlugin plugin) {
        for (BukkitTask t : tasks) if (t.owner == plugin) t.cancel();
    }

    /**
     * One server tick: every task that is due runs, in the order it was scheduled.
     */
    public void tick() {
        for (BukkitTask t : new ArrayList<>(tasks)) {
            if (t.cancelled || --t.wait > 0) continue;
            if (t.period > 0) t.wait = t.period;
            else t.cancel();
            try {
                t.task.run();
            } catch (RuntimeException ex) {
                // A failing task is reported, as a server logs it, and the others still run.
                ex.printStackTrace();
            }
        }
        tasks.removeIf(BukkitTask::isCancelled);
    }
}
