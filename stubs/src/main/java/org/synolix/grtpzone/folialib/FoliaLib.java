// Stand-in for FoliaLib (shaded under this name): hands out the scheduler, which runs over the
// server's own scheduler.
package org.synolix.grtpzone.folialib;

import org.bukkit.plugin.java.JavaPlugin;
import org.synolix.grtpzone.folialib.impl.PlatformScheduler;

public class FoliaLib {

    private final PlatformScheduler scheduler;

    public FoliaLib(JavaPlugin plugin) {
        this.scheduler = new PlatformScheduler(plugin);
    }

    public PlatformScheduler getScheduler() {
        return scheduler;
    }
}
