// Stand-in for FoliaLib's scheduler: on a server without regions, every entity and location task
// runs on the server thread.
package org.synolix.grtpzone.folialib.impl;

import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.standin.StandInScheduler;
import org.synolix.grtpzone.folialib.wrapper.task.WrappedTask;

/**
 * Entity and location arguments are ignored here, whereas FoliaLib on Folia runs such tasks on
 * that entity's or location's own region scheduler.
 */
public class PlatformScheduler {

    private final JavaPlugin plugin;

    public PlatformScheduler(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    private WrappedTask schedule(Consumer<WrappedTask> task, long delay, long period, boolean async) {
        WrappedTask[] wrapped = new WrappedTask[1];
        wrapped[0] = new WrappedTask(((StandInScheduler) plugin.getServer().getScheduler())
                .schedule(plugin, t -> task.accept(wrapped[0]), delay, period, async));
        return wrapped[0];
    }

    public void runNextTick(Consumer<WrappedTask> task) {
        schedule(task, 1, 0, false);
    }

    public void runAtEntity(Entity entity, Consumer<WrappedTask> task) {
        schedule(task, 1, 0, false);
    }

    public WrappedTask runAtEntityTimer(Entity entity, Consumer<WrappedTask> task, long delay, long period) {
        return schedule(task, delay, period, false);
    }

    public void runAtLocation(Location location, Consumer<WrappedTask> task) {
        schedule(task, 1, 0, false);
    }

    public WrappedTask runTimerAsync(Runnable task, long delay, long period) {
        return schedule(t -> task.run(), delay, period, true);
    }
}
