// Stand-in for PaperLib (shaded under this name): chunk loads complete on the next server tick,
// teleports at once.
package org.synolix.grtpzone.paperlib;

import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.event.player.PlayerTeleportEvent;

/**
 * The teleport cause is ignored here, whereas PaperLib passes it on to the teleport.
 */
public final class PaperLib {

    private PaperLib() {
    }

    public static CompletableFuture<Chunk> getChunkAtAsync(World world, int x, int z, boolean gen) {
        CompletableFuture<Chunk> future = new CompletableFuture<>();
        Bukkit.getScheduler().runTask(null, () -> future.complete(gen || world.isChunkGenerated(x, z) ? world.getChunkAt(x, z) : null));
        return future;
    }

    public static CompletableFuture<Boolean> teleportAsync(Entity entity, Location location, PlayerTeleportEvent.TeleportCause cause) {
        return CompletableFuture.completedFuture(entity.teleport(location));
    }
}
