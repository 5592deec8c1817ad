/*
 * Clears a player's stored wand selection through the player selection manager when they leave the
 * server, so their positions and vertices are not kept after they go.
 */
package org.synolix.gRtpZone.listeners;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.synolix.gRtpZone.GRtpZone;

public class SelectionQuitListener implements Listener {
    private final GRtpZone plugin;

    public SelectionQuitListener(GRtpZone plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        plugin.getPlayerSelectionManager().clearSelection(event.getPlayer());
    }
}
