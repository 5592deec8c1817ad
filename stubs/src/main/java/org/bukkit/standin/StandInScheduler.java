// Stand-in for the Bukkit server's scheduler: sync tasks run on server ticks, async tasks on other threads.
package org.bukkit.standin;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public class StandInScheduler implements BukkitScheduler {

    private final List<Task> tasks = new CopyOnWriteArrayList<>();
    private final ExecutorService asyncPool = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "StandIn-Async");
        thread.setDaemon(true);
        return thread;
    });
    private final Logger logger;
    private volatile long currentTick;

    StandInScheduler(Logger logger) {
        this.logger = logger;
    }

    public final class Task implements BukkitTask {
        private final Plugin plugin;
        private final Consumer<BukkitTask> body;
        private final long period;
        private final boolean async;
        private volatile long nextTick;
        private volatile boolean cancelled;

        private Task(Plugin plugin, Consumer<BukkitTask> body, long nextTick, long period, boolean async) {
            this.plugin = plugin;
            this.body = body;
            this.nextTick = nextTick;
            this.period = period;
            this.async = async;
        }

        @Override
        public void cancel() {
            cancelled = true;
            tasks.remove(this);
        }

        private void run() {
            try {
                body.accept(this);
            } catch (Throwable e) {
                logger.log(Level.WARNING, "Task of " + (plugin == null ? "the server" : plugin.getName()) + " threw an exception", e);
            }
        }
    }

    /**
     * Runs the body after delay ticks (at least one for sync tasks), then every period ticks when
     * period is above zero. An async task with no delay starts at once.
     */
    public Task schedule(Plugin plugin, Consumer<BukkitTask> body, long delay, long period, boolean async) {
        Task task = new Task(plugin, body, currentTick + Math.max(delay, async ? 0 : 1), period, async);
        if (async && delay <= 0) {
            asyncPool.execute(task::run);
            if (period <= 0) return task;
            task.nextTick = currentTick + period;
        }
        tasks.add(task);
        return task;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable runnable) {
        return schedule(plugin, t -> runnable.run(), 1, 0, false);
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable runnable) {
        return schedule(plugin, t -> runnable.run(), 0, 0, true);
    }

    /**
     * Nothing ticks by itself here: the count and every due task advance only when
     * StandInServer.tick calls this, whereas a real server runs its own tick loop.
     */
    void tick() {
        currentTick++;
        for (Task task : tasks) {
            if (task.cancelled || task.nextTick > currentTick) continue;
            if (task.period > 0) {
                task.nextTick = currentTick + task.period;
            } else {
                tasks.remove(task);
            }
            if (task.async) {
                asyncPool.execute(task::run);
            } else {
                task.run();
            }
        }
    }

    long getCurrentTick() {
        return currentTick;
    }

    void cancelTasks(Plugin plugin) {
        tasks.removeIf(task -> task.plugin == plugin);
    }

    void shutdown() {
        tasks.clear();
        asyncPool.shutdownNow();
    }
}
