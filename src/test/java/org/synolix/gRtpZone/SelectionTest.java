package org.synolix.gRtpZone;

import java.util.List;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SelectionTest extends StandInServerTest {

    @BeforeEach
    void startServer() throws Exception {
        start();
        run("join Steve op", "as Steve /grtp wand");
    }

    @Test
    void cuboidClicksSetTheCornersAndDrawTheOutline() {
        List<String> out = run("click Steve left 1 64 2", "click Steve right 5 66 7", "wait 20");
        line(out, "[Steve] chat: GRtpZone | Pos1 set to 1, 64, 2.");
        line(out, "[Steve] chat: GRtpZone | Pos2 set to 5, 66, 7.");
        line(out, "[Steve] particles: FLAME");
    }

    @Test
    void polyClicksAddVertices() {
        List<String> out = run("as Steve /grtp selection poly", "click Steve left 1 64 2", "click Steve right 5 64 7");
        line(out, "Vertex 1 added at 1, 2.");
        line(out, "Vertex 2 added at 5, 7.");
    }

    @Test
    void aPlayerWithoutAdminIsRefusedTheWand() {
        Player steve = server.getOnlinePlayers().iterator().next();
        Player alex = server.join("Alex", false);
        alex.getInventory().addItem(steve.getInventory().getItemInMainHand());
        line(run("click Alex left 1 64 2"), "[Alex] chat: GRtpZone | You don't have permission");
    }

    @Test
    void quittingClearsTheSelection() {
        run("click Steve left 1 64 2", "click Steve right 5 66 7", "quit Steve", "join Steve op");
        line(run("as Steve /grtp create zone"), "Set pos1 and pos2 with the wand first.");
    }
}
