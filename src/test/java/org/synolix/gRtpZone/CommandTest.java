package org.synolix.gRtpZone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CommandTest extends StandInServerTest {

    @BeforeEach
    void startServer() throws Exception {
        start();
    }

    @Test
    void helpListsEverythingOrPagesSixLinesWithClampedPages() {
        List<String> all = run("/grtp");
        assertEquals(17, all.size());

        List<String> page2 = run("/grtp help 2");
        line(page2, "Help Menu (2/3)");
        assertEquals(6, page2.stream().filter(l -> l.startsWith("/grtp ")).count());
        line(page2, "Use /grtp help <page> to see more.");

        line(run("/grtp help 9"), "Help Menu (3/3)");
        line(run("/grtp help x"), "Help Menu (1/3)");

        List<String> forPlayer = run("join Steve", "as Steve /grtp help 2");
        line(forPlayer, "[Steve] click: [<< Back] -> /grtp help 1");
        line(forPlayer, "[Steve] click: [Next >>] -> /grtp help 3");
        List<String> lastPage = run("as Steve /grtp help 3");
        assertEquals(0, count(lastPage, "help 4"));
        line(lastPage, "-> /grtp help 2");
    }

    @Test
    void wandIsTheConfiguredGlowingItem() {
        List<String> out = run("join Steve op", "as Steve /grtp wand");
        String item = line(out, "[Steve] item: WOODEN_AXE");
        assertTrue(item.contains("name=\"RTP Wand\""), item);
        assertTrue(item.contains("Right-click to set pos2 (Cuboid)"), item);
        assertTrue(item.contains("enchants=[UNBREAKING] flags=[HIDE_ENCHANTS]"), item);
        line(run("join Alex", "as Alex /grtp wand"), "[Alex] chat: GRtpZone | You don't have permission");
        line(run("/grtp wand"), "Only players can use the wand command.");
    }

    @Test
    void createFromCuboidAndPolygonWithTheConfigDefaults() {
        zone();
        YamlConfiguration saved = YamlConfiguration.loadConfiguration(file("plugins/GRtpZone/regions/zone.yml"));
        assertEquals(5, saved.getInt("teleportDelay"));
        assertEquals(110.0, saved.getDouble("pos2.x"));
        assertEquals("ENTITY_WITHER_SHOOT", saved.getString("errorSound"));

        List<String> out = run("as Steve /grtp selection poly", "click Steve left 0 64 0", "click Steve right 10 64 0", "click Steve left 0 64 10",
                "as Steve /grtp expand up 6", "as Steve /grtp expand down 2", "as Steve /grtp create tri world_nether");
        line(out, "Vertex 3 added at 0, 10.");
        line(out, "Region tri created.");
        RTPRegion tri = GRtpZone.getPlugin().getRegionManager().getRegion("tri");
        assertEquals(RTPRegion.SelectionType.POLY, tri.getType());
        assertEquals(62, tri.getMinY());
        assertEquals(70, tri.getMaxY());
        assertEquals("world_nether", tri.getTeleportWorldName());
    }

    @Test
    void createIsRefusedWithoutAWorldANewNameOrASelection() {
        zone();
        line(run("as Steve /grtp create"), "Usage: /grtp create <region> [world]");
        line(run("as Steve /grtp create other nowhere"), "World nowhere does not exist.");
        line(run("as Steve /grtp create zone"), "A region with that name already exists.");
        line(run("as Steve /grtp create other"), "Set pos1 and pos2 with the wand first.");
        line(run("as Steve /grtp selection poly", "click Steve left 0 64 0", "click Steve left 5 64 0", "as Steve /grtp create other"),
                "A polygon needs at least 3 vertices.");
        assertFalse(file("plugins/GRtpZone/regions/other.yml").exists());
    }

    @Test
    void selectionModeExpandUndoAndResetOfAPolygon() {
        run("join Steve op", "as Steve /grtp wand");
        line(run("as Steve /grtp expand up 3"), "This command works only in POLY mode.");
        line(run("as Steve /grtp selection square"), "Usage: /grtp selection cuboid|poly");
        line(run("as Steve /grtp selection POLY"), "Selection mode set to POLY.");
        line(run("as Steve /grtp undo"), "No vertices to undo.");
        line(run("as Steve /grtp expand sideways 3"), "Usage: /grtp expand up|down <blocks>");
        line(run("as Steve /grtp expand up three"), "Usage: /grtp expand up|down <blocks>");
        line(run("as Steve /grtp expand up 3"), "Selection expanded up by 3 blocks.");
        line(run("click Steve left 0 64 0", "click Steve left 9 64 0", "as Steve /grtp undo"), "Last vertex removed. (1 left)");
        line(run("as Steve /grtp reset"), "Selection cleared.");
        assertTrue(GRtpZone.getPlugin().getPlayerSelectionManager().getPolyVertices(server.getOnlinePlayers().iterator().next()).isEmpty());
    }

    @Test
    void redefineReplacesTheShapeAndTeleportWorldAndKeepsTheSettings() {
        zone("click Steve left 0 60 0", "click Steve right 5 62 5");
        GRtpZone.getPlugin().getRegionManager().getRegion("zone").setTeleportDelay(2);
        line(run("as Steve /grtp redefine zone world_nether"), "Region zone redefined.");
        YamlConfiguration saved = YamlConfiguration.loadConfiguration(file("plugins/GRtpZone/regions/zone.yml"));
        assertEquals("world_nether", saved.getString("teleport-world"));
        assertEquals(5.0, saved.getDouble("pos2.x"));
        assertEquals(2, saved.getInt("teleportDelay"));
        line(run("as Steve /grtp redefine none"), "That region does not exist.");
        line(run("as Steve /grtp redefine zone"), "Set pos1 and pos2 with the wand first.");
    }

    @Test
    void deleteAndList() {
        line(run("/grtp list"), "No regions defined.");
        zone();
        List<String> list = run("/grtp list");
        line(list, "--- RTP Regions ---");
        line(list, "- zone");
        line(run("/grtp delete nothing"), "That region does not exist.");
        line(run("/grtp delete zone"), "Region zone deleted.");
        assertFalse(file("plugins/GRtpZone/regions/zone.yml").exists());
        line(run("join Alex", "as Alex /grtp list"), "don't have permission");
    }

    @Test
    void tpGoesToACornerOrAVertex() {
        zone("as Steve /grtp selection poly", "click Steve left 0 64 0", "click Steve left 8 64 0", "click Steve left 0 64 8", "as Steve /grtp create tri");
        line(run("as Steve /grtp tp zone pos1"), "[Steve] teleport: world 100.50 64.00 100.50");
        line(run("as Steve /grtp tp tri vertex2"), "[Steve] teleport: world 8.50 64.00 0.50");
        line(run("as Steve /grtp tp tri vertex4"), "Usage: /grtp tp <region> pos1|pos2|vertexN");
        line(run("as Steve /grtp tp zone vertex1"), "Usage: /grtp tp");
        line(run("as Steve /grtp tp none pos1"), "That region does not exist.");
    }

    @Test
    void reloadVersionPlaceholderUnknownAndTabCompletion() throws Exception {
        zone();
        write("plugins/GRtpZone/config.yml", bundled("config.yml").replace("&b&lGRtpZone", "<#FF8800>GRtpZone"));
        assertEquals("GRtpZone | Configuration reloaded.", line(run("/grtp reload"), "Configuration reloaded."));
        line(run("/grtp list"), "- zone");
        line(run("/grtp version"), "Version 1.0.0");
        line(run("/grtp placeholder"), "%grtpportal_sync_timer_formatted_<zone>%");
        line(run("/grtp nonsense"), "Unknown command. Use /grtp help.");
        line(run("tab Steve /grtp re"), "[Steve] tab: redefine, reload, reset");
        line(run("tab Steve /grtp tp "), "[Steve] tab: zone");
        line(run("tab Steve /grtp tp zone "), "[Steve] tab: pos1, pos2");
        line(run("tab Steve /grtp create x w"), "[Steve] tab: world, world_nether");
        line(run("tab Steve /grtp selection "), "[Steve] tab: cuboid, poly");
    }
}
