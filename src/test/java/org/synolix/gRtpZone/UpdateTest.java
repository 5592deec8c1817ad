/*
 * Tests the update check and the jar download against a local HTTP server that serves a version
 * file, a full jar and a jar cut short. After start, a new UpdateChecker is pointed at that server
 * and its check awaited through the returned future; the UpdateListener is registered by hand so a
 * join shows the notice. Downloads finish in the background, so their chat lines are awaited. The
 * last test turns checks on at start-up, where the check fails, is logged as a warning, and the
 * update command still answers.
 */
package org.synolix.gRtpZone;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpServer;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.synolix.gRtpZone.listeners.UpdateListener;

class UpdateTest extends StandInServerTest {

    /**
     * 50,000 zero bytes; only a byte-for-byte match of the saved file is checked.
     */
    private static final byte[] JAR = new byte[50_000];
    private HttpServer vendor;
    /**
     * Read on every request, so a test may change it before the server is asked.
     */
    private String latest = "9.9.9";

    @AfterEach
    void stopVendor() {
        // Frees the port after each test; tests that never call serve() leave vendor null.
        if (vendor != null) vendor.stop(0);
    }

    /**
     * Serves the version file and the jar on this machine; returns the base URL.
     */
    private String serve() throws Exception {
        // Port 0 lets the system pick a free loopback port, read back below to build the URL.
        vendor = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        vendor.createContext("/version.txt", exchange -> {
            // The trailing newline is served as well; with 1.0.0 the checker still reports no
            // update, so the newline does not spoil the comparison.
            byte[] body = (latest + "\n").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        vendor.createContext("/GRtpZone.jar", exchange -> {
            exchange.sendResponseHeaders(200, JAR.length);
            exchange.getResponseBody().write(JAR);
            exchange.close();
        });
        vendor.createContext("/dropped.jar", exchange -> {
            exchange.sendResponseHeaders(200, JAR.length);
            // Declares the full length but writes only the first half before closing, so the
            // client gets a short body and the download must fail as incomplete.
            exchange.getResponseBody().write(JAR, 0, JAR.length / 2);
            exchange.close();
        });
        vendor.start();
        return "http://127.0.0.1:" + vendor.getAddress().getPort();
    }

    @Test
    void aNewerVersionIsAnnouncedToTheConsoleAndOperatorsAndDownloaded() throws Exception {
        start();
        String url = serve();
        GRtpZone plugin = GRtpZone.getPlugin();
        UpdateChecker checker = new UpdateChecker(plugin, url + "/version.txt");
        checker.check(true).get();
        String notice = line(server.getOutput(), "A new version of GRtpZone is available! (1.0.0 -> 9.9.9)");
        // The console notice must also carry the configured update URL.
        assertTrue(notice.contains(plugin.getConfigManager().getUpdateCheckerUrl()), notice);

        plugin.getServer().getPluginManager().registerEvents(new UpdateListener(plugin, checker), plugin);
        // An operator joining gets a clickable link; Alex joins without op and must get no notice.
        line(run("join Steve op"), "[Steve] click: BuiltByBit Link -> " + plugin.getConfigManager().getUpdateCheckerUrl());
        assertFalse(run("join Alex").stream().anyMatch(l -> l.contains("new version")));

        Player steve = server.getOnlinePlayers().stream().filter(p -> p.getName().equals("Steve")).findFirst().orElseThrow();
        plugin.getPluginDownloader().download(steve, url + "/GRtpZone.jar", checker.getLatestVersion());
        await("[Steve] chat: GRtpZone | Update downloaded. Restart the server to apply it.");
        // The boss bar starts at 0% and the action bar ends with all ten blocks filled at 100%.
        line(server.getOutput(), "[Steve] bossbar: Downloading GRtpZone update... 0%");
        line(server.getOutput(), "[Steve] chat: GRtpZone | Downloading version 9.9.9...");
        line(server.getOutput(), "[Steve] actionbar: [■■■■■■■■■■] 100%");
        assertArrayEquals(JAR, Files.readAllBytes(file("plugins/update/GRtpZone.jar").toPath()));

        // Removes the first jar so the listing below shows that the failed download left no file
        // behind.
        file("plugins/update/GRtpZone.jar").delete();
        plugin.getPluginDownloader().download(steve, url + "/dropped.jar", checker.getLatestVersion());
        await("[Steve] chat: GRtpZone | Update failed: Download incomplete");
        assertArrayEquals(new String[0], file("plugins/update").list());
    }

    @Test
    void theSameVersionIsNoUpdate() throws Exception {
        // The server announces the running version, 1.0.0, so no update may be reported.
        latest = "1.0.0";
        start();
        UpdateChecker checker = new UpdateChecker(GRtpZone.getPlugin(), serve() + "/version.txt");
        checker.check(true).get();
        assertFalse(checker.isUpdateAvailable());
        assertFalse(server.getOutput().stream().anyMatch(l -> l.contains("new version")));
    }

    @Test
    void anUnreachableVendorIsLoggedAndTheCommandStillAnswers() throws Exception {
        // Turns checks on; the start-up check fails with a warning, yet the command still reports
        // the running version.
        start("check-for-updates: false", "check-for-updates: true");
        await("[GRtpZone] WARNING: Could not check for updates");
        run("join Steve op", "as Steve /grtp update");
        await("[Steve] chat: GRtpZone | You are on the latest version (1.0.0).");
    }
}
