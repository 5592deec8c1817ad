package org.synolix.gRtpZone;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class ZoneTeleportTest extends StandInServerTest {

    /**
     * A point inside the zone; 130.5 serves elsewhere as a point outside it.
     */
    private static final String ENTER = "move Steve 105.5 65 105.5";

    @Test
    void walkingInCountsDownAndTeleportsToASafeSpotInsideTheBorder() throws Exception {
        start();
        // With a border 500 wide the spot must lie within about 250 blocks of the origin; the
        // check allows 251.
        zone("worldborder world 500");
        List<String> out = run(ENTER, "wait 130");
        line(out, "[Steve] chat: GRtpZone | You entered zone.");
        line(out, "[Steve] actionbar: Teleporting in 5s (zone)");
        line(out, "[Steve] title: 5");
        line(out, "[Steve] chat: GRtpZone | Teleporting from zone in 1s...");
        line(out, "[Steve] sound: BLOCK_NOTE_BLOCK_PLING");
        line(out, "[Steve] effect: LEVITATION 2 for 25 ticks");
        line(out, "[Steve] particles: HAPPY_VILLAGER");
        line(out, "[Steve] title: Loading chunks...");
        // Lightning strikes the block Steve stood on, 105 65 105.
        line(out, "[world] lightning: 105 65 105");
        line(out, "[Steve] title: Teleported!");
        line(out, "[Steve] particles: OMINOUS_SPAWNING");
        List<double[]> teleports = teleports(out, "Steve");
        assertEquals(1, teleports.size());
        double[] spot = teleports.get(0);
        assertTrue(Math.abs(spot[0]) <= 251 && Math.abs(spot[2]) <= 251);
        World world = server.getWorld("world");
        // Floors x and z to find the block column; y is cast, since a landing spot sits on a whole
        // block.
        int x = (int) Math.floor(spot[0]), y = (int) spot[1], z = (int) Math.floor(spot[2]);
        // Solid ground below, with air for feet and head.
        assertTrue(world.getType(x, y - 1, z).isSolid());
        assertEquals(Material.AIR, world.getType(x, y, z));
        assertEquals(Material.AIR, world.getType(x, y + 1, z));
    }

    @Test
    void walkingOutCancelsAndQuitOrDeathCleansUp() throws Exception {
        start();
        zone();
        // Steps out to 130.5 before the countdown ends.
        List<String> out = run(ENTER, "wait 30", "move Steve 130.5 65 130.5", "wait 130");
        line(out, "[Steve] chat: GRtpZone | Teleport from zone cancelled.");
        line(out, "[Steve] title: Teleport cancelled");
        line(out, "[Steve] sound: ENTITY_WITHER_SHOOT");
        assertEquals(0, teleports(out, "Steve").size());

        // Dying during the countdown, and later quitting, must each drop the pending teleport.
        out = run(ENTER, "wait 30", "die Steve", "wait 130");
        assertEquals(0, teleports(out, "Steve").size());
        // Steps out first so ENTER counts as a fresh entry.
        out = run("move Steve 130.5 65 130.5", ENTER, "wait 30", "quit Steve", "wait 130");
        assertEquals(0, teleports(out, "Steve").size());
        // Quitting leaves no player in the teleporting set.
        assertTrue(GRtpZone.getPlugin().getRtpListener().getTeleportingPlayers().isEmpty());
    }

    @Test
    void hazardsLiquidsAndCaveAirAreNeverALandingSpot() throws Exception {
        start("teleport-delay: 5", "teleport-delay: 0");
        // A border of 0 leaves only the column at x 0, z 0, whose ground at y 64 becomes magma.
        zone("worldborder world 0", "setblock world 0 64 0 magma_block");
        List<String> out = run(ENTER, "wait 60");
        line(out, "[Steve] chat: GRtpZone | No safe location found. Try again.");
        line(out, "[Steve] title: No safe location");
        line(out, "[Steve] actionbar: No safe location found");
        line(out, "[Steve] sound: ENTITY_WITHER_SHOOT");
        // Grass below with cave air in the landing block is still refused, as is water; plain air
        // is accepted and the landing is the block centre, 0.5 65 0.5.
        out = run("setblock world 0 64 0 grass_block", "setblock world 0 65 0 cave_air", ENTER, "wait 60");
        line(out, "No safe location found.");
        out = run("setblock world 0 65 0 water", ENTER, "wait 60");
        line(out, "No safe location found.");
        out = run("setblock world 0 65 0 air", ENTER, "wait 60");
        assertArrayEquals(new double[]{0.5, 65, 0.5}, teleports(out, "Steve").get(0));
    }

    @Test
    void skippedUngeneratedChunksAreNeverALandingSpot() throws Exception {
        // With skipping on, chunk 0, 0 holding the only column is not yet generated, so no spot is
        // found until getChunkAt generates it.
        start("teleport-delay: 5", "teleport-delay: 0", "skip-ungenerated-chunks: false", "skip-ungenerated-chunks: true");
        zone("worldborder world 0");
        line(run(ENTER, "wait 60"), "No safe location found.");
        server.getWorld("world").getChunkAt(0, 0);
        assertArrayEquals(new double[]{0.5, 65, 0.5}, teleports(run(ENTER, "wait 60"), "Steve").get(0));
    }

    @Test
    void theNetherIsSearchedBelowItsRoof() throws Exception {
        start("teleport-delay: 5", "teleport-delay: 0");
        // Builds the zone by hand from wand corners 100 64 100 and 110 70 110, with world_nether
        // as the teleport world.
        run("join Steve op", "as Steve /grtp wand", "click Steve left 100 64 100", "click Steve right 110 70 110", "as Steve /grtp create zone world_nether");
        List<String> out = run(ENTER, "wait 20");
        assertTrue(line(out, "[Steve] teleport: ").startsWith("[Steve] teleport: world_nether "));
        // The landing must be under the roof, at y 41.
        assertEquals(41.0, teleports(out, "Steve").get(0)[1]);
    }

    @Test
    void theCooldownHoldsAcrossARestartUntilItRunsOut() throws Exception {
        // A one-minute cooldown is saved in the region file as 60000 milliseconds.
        start("teleport-delay: 5", "teleport-delay: 0", "cooldown: 0s", "cooldown: 1m");
        zone();
        assertEquals(60000, YamlConfiguration.loadConfiguration(file("plugins/GRtpZone/regions/zone.yml")).getLong("cooldownDuration"));
        assertEquals(1, teleports(run(ENTER, "wait 20"), "Steve").size());
        List<String> out = run(ENTER, "wait 20");
        // Right after the first teleport about 59 of the 60 seconds remain.
        line(out, "[Steve] chat: GRtpZone | You must wait 59s before using this zone again.");
        assertEquals(0, teleports(out, "Steve").size());

        restart();
        out = run("join Steve op", ENTER, "wait 20");
        // After a restart the wait, read back from cooldowns.yml, is still in the fifties.
        line(out, "You must wait 5");
        assertEquals(0, teleports(out, "Steve").size());

        server.shutdown();
        String cooldowns = Files.readString(file("plugins/GRtpZone/cooldowns.yml").toPath());
        // Sets every saved end time to one millisecond from now and sleeps 5 ms, so each has
        // passed by the time boot() reads the file.
        write("plugins/GRtpZone/cooldowns.yml", cooldowns.replaceAll(": \\d+", ": " + (System.currentTimeMillis() + 1)));
        Thread.sleep(5);
        boot();
        out = run("join Steve op", ENTER, "wait 20");
        assertFalse(out.stream().anyMatch(l -> l.contains("You must wait")));
        assertEquals(1, teleports(out, "Steve").size());
    }

    @Test
    void synchronizedZonesTeleportEveryoneInsideToOneSharedSpot() throws Exception {
        // Delay 3, with synchronized zones and a shared location turned on.
        start("teleport-delay: 5", "teleport-delay: 3", "    enabled: false\n    shared-location: false", "    enabled: true\n    shared-location: true");
        zone("join Alex", "move Alex 101.5 65 101.5");
        // Alex already waits in the zone; the sync timer is queried before the countdown.
        List<String> out = run(ENTER, "papi Steve %grtpportal_sync_timer_zone%", "wait 90");
        line(out, "[Steve] papi: ");
        line(out, "[Alex] chat: GRtpZone | Teleporting from zone in 1s...");
        line(out, "[Steve] chat: GRtpZone | Teleporting from zone in 1s...");
        assertEquals(1, teleports(out, "Steve").size());
        // Both land on the same coordinates.
        assertArrayEquals(teleports(out, "Steve").get(0), teleports(out, "Alex").get(0));
    }

    @Test
    void placeholdersFollowThePlayerAndTheCountdown() throws Exception {
        start();
        zone();
        // One zone, Steve outside it, its timer at the full 5; the unknown other_zone is left as
        // written and a timer for a missing zone reads Unknown Region.
        line(run("papi Steve %grtpportal_total_zones% %grtpportal_in_portal_zone% %grtpportal_timer_zone% %grtpportal_other_zone% %grtpportal_timer_nowhere%"),
                "[Steve] papi: 1 false 5 %grtpportal_other_zone% Unknown Region");
        // After the wait one second has passed, so the zone timers read 4 while the sync timer
        // still shows 5.
        run(ENTER, "wait 30");
        line(run("papi Steve %grtpportal_in_portal_zone% %grtpportal_in_portal_formatted_zone% %grtpportal_timer_zone% %grtpportal_timer_formatted_zone% "
                + "%grtpportal_time_remaining_zone% %grtpportal_active_players% %grtpportal_sync_timer_zone% %grtpportal_sync_timer_formatted_zone%"),
                "[Steve] papi: true Yes 4 4s 4s 1 5 5s");
    }
}
