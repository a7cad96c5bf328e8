package quarerex.conduit;

import quarerex.QuareRexPlugin;

import org.bukkit.Bukkit;
import org.bukkit.scheduler.BukkitTask;

/**
 * Runs the conversion pass on every server tick. tickAll converts only on ticks whose world time
 * is a multiple of a machine's speed, so it must not skip any.
 */
public class ConduitTickEngine {

    private final QuareRexPlugin plugin;
    private final ConduitManager manager;
    private BukkitTask task;

    public ConduitTickEngine(QuareRexPlugin plugin, ConduitManager manager) {
        this.plugin = plugin;
        this.manager = manager;
    }

    public void start() {
        task = Bukkit.getScheduler().runTaskTimer(plugin, () -> manager.getConversionEngine().tickAll(), 1L, 1L);
    }

    public void stop() {
        if (task != null) task.cancel();
        task = null;
    }
}
