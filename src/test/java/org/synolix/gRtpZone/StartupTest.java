package org.synolix.gRtpZone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import com.sk89q.worldguard.WorldGuard;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class StartupTest extends StandInServerTest {

    @Test
    void startWritesFilesRegistersTheCommandAndLoadsBothRegionLayouts() throws Exception {
        // A flat layout with every field at the top level: a three-vertex polygon and its own
        // teleport delay of 9, which the getTeleportDelay assertion reads back.
        write("plugins/GRtpZone/regions/fields.yml", "name: fields\nworld: world\nselection: poly\nvertices: ['0,0', '10,0', '0,10']\nmin-y: 60\nmax-y: 70\nteleportDelay: 9\n");
        // The second layout nests a serialized RTPRegion under region, with serialized Locations
        // as its corners and a separate teleport world.
        write("plugins/GRtpZone/regions/whole.yml", "region:\n  ==: RTPRegion\n  name: whole\n  world: world\n  teleportWorld: world_nether\n"
                + "  pos1: {==: org.bukkit.Location, world: world, x: 1.0, y: 60.0, z: 1.0}\n  pos2: {==: org.bukkit.Location, world: world, x: 5.0, y: 70.0, z: 5.0}\n");
        // A jar already waiting in plugins/update must be gone once the plug-in has started.
        write("plugins/update/GRtpZone.jar", "applied");
        start();

        assertNotNull(WorldGuard.getInstance().getFlagRegistry().get("grtp-teleport"));
        assertTrue(file("plugins/GRtpZone/config.yml").isFile());
        assertTrue(file("plugins/GRtpZone/webhook.yml").isFile());
        assertFalse(file("plugins/update/GRtpZone.jar").exists());
        assertTrue(file("plugins/bStats/config.yml").isFile());
        // No SEVERE line may appear; on failure the whole output becomes the message.
        assertEquals(0, count(server.getOutput(), "SEVERE"), String.join("\n", server.getOutput()));
        line(run("/grtp version"), "Version 1.0.0");
        line(run("/grtpzone list"), "- whole");
        assertEquals(9, GRtpZone.getPlugin().getRegionManager().getRegion("fields").getTeleportDelay());
        assertEquals("world_nether", GRtpZone.getPlugin().getRegionManager().getRegion("whole").getTeleportWorldName());

        // Stopping must write cooldowns.yml even though no cooldown was used in this test.
        List<String> stopped = run("stop");
        line(stopped, "Disabled Successfully");
        assertTrue(file("plugins/GRtpZone/cooldowns.yml").isFile());
    }

    @Test
    void configUpdaterAddsMissingKeysAndKeepsTheAdminsValues() throws Exception {
        // Edits the bundled config before the first start: the prefix becomes Mine,
        // settings.teleport-delay is removed and messages.region-created is renamed to unused, so
        // the updater must add both keys back with their defaults and keep Mine.
        start("prefix: \"&b&lGRtpZone &7|\"", "prefix: \"Mine\"", "  teleport-delay: 5\n", "", "  region-created:", "  unused:");
        String webhook = bundled("webhook.yml");
        // Drops events.teleport from webhook.yml; the updater must restore it as true.
        write("plugins/GRtpZone/webhook.yml", webhook.replace("  teleport: true\n", ""));
        restart();

        YamlConfiguration config = YamlConfiguration.loadConfiguration(file("plugins/GRtpZone/config.yml"));
        assertEquals("Mine", config.getString("prefix"));
        assertEquals(5, config.getInt("settings.teleport-delay"));
        assertNotNull(config.getString("messages.region-created"));
        assertTrue(YamlConfiguration.loadConfiguration(file("plugins/GRtpZone/webhook.yml")).getBoolean("events.teleport"));

        File configFile = file("plugins/GRtpZone/config.yml");
        String updated = Files.readString(configFile.toPath());
        // With every key already present the updater must leave config.yml alone, so a
        // modification time of 0 survives the restart and the text stays the same.
        configFile.setLastModified(0);
        restart();
        assertEquals(0, configFile.lastModified());
        assertEquals(updated, Files.readString(configFile.toPath()));
    }

    @Test
    void debugGoesToTheConsoleAndTheLogFileAndCleanupKeepsTheCurrentLog() throws Exception {
        // Named for an old timestamp, so cleanup has one obsolete log to delete beside the log of
        // the current run.
        write("plugins/GRtpZone/debug-logs/2000-01-01_00-00-00.log", "old");
        start("debug: false", "debug: true");

        line(run("/grtp list"), "[DEBUG] Command received from CONSOLE: /grtp list");
        File[] logs = file("plugins/GRtpZone/debug-logs").listFiles();
        // The old log plus the one opened for this run.
        assertEquals(2, logs.length);
        line(run("/grtp cleanup"), "Successfully deleted 1 log files!");
        logs = file("plugins/GRtpZone/debug-logs").listFiles();
        assertEquals(1, logs.length);
        assertTrue(Files.readString(logs[0].toPath()).contains("Command received from CONSOLE: /grtp list"));
        // A second cleanup finds nothing left to delete.
        line(run("/grtp cleanup"), "No obsolete log files");
    }
}
