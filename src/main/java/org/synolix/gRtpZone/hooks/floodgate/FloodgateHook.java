package org.synolix.gRtpZone.hooks.floodgate;

import org.bukkit.entity.Player;
import org.geysermc.floodgate.api.FloodgateApi;

public class FloodgateHook {

    /**
     * Only called when Floodgate is present, since it touches the Floodgate API classes.
     */
    public static boolean isBedrockPlayer(Player player) {
        return FloodgateApi.getInstance().isFloodgatePlayer(player.getUniqueId());
    }
}
