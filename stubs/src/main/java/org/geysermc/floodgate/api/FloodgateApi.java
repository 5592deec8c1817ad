// Stand-in for Floodgate: Bedrock players are those whose UUID has its most significant 64 bits
// zero, as the stand-in server gives to names that start with ".".
package org.geysermc.floodgate.api;

import java.util.UUID;

public final class FloodgateApi {

    private static final FloodgateApi INSTANCE = new FloodgateApi();

    private FloodgateApi() {
    }

    public static FloodgateApi getInstance() {
        return INSTANCE;
    }

    public boolean isFloodgatePlayer(UUID uuid) {
        return uuid.getMostSignificantBits() == 0;
    }
}
