// Stand-in for FoliaLib's task handle, over a server task.
package org.synolix.grtpzone.folialib.wrapper.task;

import org.bukkit.scheduler.BukkitTask;

public class WrappedTask {

    private final BukkitTask task;

    public WrappedTask(BukkitTask task) {
        this.task = task;
    }

    public void cancel() {
        task.cancel();
    }
}
