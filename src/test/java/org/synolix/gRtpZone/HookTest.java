package org.synolix.gRtpZone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class HookTest extends StandInServerTest {

    private static final String DENY_WEST = "regions:\n  west: {world: world, min: {x: -32, y: -64, z: -32}, max: {x: 0, y: 320, z: 32}, flags: {grtp-teleport: deny}}\n";
    private static final String CLAIM_WEST = "claims:\n  west: {world: world, lesser: {x: -32, z: -32}, greater: {x: 0, z: 32}}\n";

    /**
     * Walks the player into the zone again and again on a 64 block wide world and returns where
     * each teleport landed.
     */
    private List<double[]> landings(String player, int times) {
        List<String> lines = new ArrayList<>(List.of("worldborder world 64", "join " + player));
        for (int i = 0; i < times; i++) {
            lines.add("move " + player + " 105.5 65 105.5");
            lines.add("wait 50");
        }
        List<double[]> teleports = teleports(run(lines.toArray(new String[0])), player);
        assertEquals(times, teleports.size());
        return teleports;
    }

    @Test
    void aWorldGuardRegionDenyingTheFlagIsNeverALandingSpotUnlessTheHookIsOff() throws Exception {
        write("plugins/WorldGuard/regions.yml", DENY_WEST);
        start("teleport-delay: 5", "teleport-delay: 0");
        zone();
        assertTrue(landings("Alex", 20).stream().allMatch(spot -> spot[0] >= 1));

        write("plugins/GRtpZone/config.yml", Files.readString(file("plugins/GRtpZone/config.yml").toPath()).replace("worldguard:\n    enabled: true", "worldguard:\n    enabled: false"));
        run("/grtp reload");
        assertTrue(landings("Bea", 20).stream().anyMatch(spot -> spot[0] < 1));
    }

    @Test
    void aGriefPreventionClaimIsNeverALandingSpot() throws Exception {
        write("plugins/GriefPrevention/claims.yml", CLAIM_WEST);
        start("teleport-delay: 5", "teleport-delay: 0", "pre-calculate-locations: true", "pre-calculate-locations: false");
        zone();
        assertTrue(landings("Alex", 20).stream().allMatch(spot -> spot[0] >= 1));
    }

    @Test
    void bedrockPlayersLandWithinTheirRadiusUnlessTheLimitIsOff() throws Exception {
        start("teleport-delay: 5", "teleport-delay: 0", "max-radius-x: 10000", "max-radius-x: 5", "max-radius-z: 15000", "max-radius-z: 5");
        zone();
        assertTrue(landings(".Bob", 10).stream().allMatch(spot -> Math.abs(spot[0]) <= 6 && Math.abs(spot[2]) <= 6));
        assertTrue(landings("Alex", 10).stream().anyMatch(spot -> Math.abs(spot[0]) > 6 || Math.abs(spot[2]) > 6));

        write("plugins/GRtpZone/config.yml", Files.readString(file("plugins/GRtpZone/config.yml").toPath()).replace("bedrock-player-limits:\n      enabled: true", "bedrock-player-limits:\n      enabled: false"));
        run("/grtp reload", "quit .Bob");
        assertTrue(landings(".Bob", 10).stream().anyMatch(spot -> Math.abs(spot[0]) > 6 || Math.abs(spot[2]) > 6));
    }
}
