// Stand-in for the Bukkit server API: only the causes of a teleport.
package org.bukkit.event.player;

public final class PlayerTeleportEvent {

    public enum TeleportCause { PLUGIN, COMMAND }

    private PlayerTeleportEvent() {
    }
}
