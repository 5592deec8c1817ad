package org.synolix.gRtpZone;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.standin.StandInServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the plug-in in the stand-in server, loaded from the test class path and ticked by hand
 * through the console lines.
 */
abstract class StandInServerTest {

    @TempDir
    Path folder;
    StandInServer server;

    /**
     * Starts with the bundled config.yml, edited by pairs of old and new text. The update check is
     * off, so no test reaches out to the vendor.
     */
    void start(String... configEdits) throws Exception {
        String config = bundled("config.yml").replace("check-for-updates: true", "check-for-updates: false");
        for (int i = 0; i < configEdits.length; i += 2) {
            assertTrue(config.contains(configEdits[i]), configEdits[i]);
            config = config.replace(configEdits[i], configEdits[i + 1]);
        }
        write("plugins/GRtpZone/config.yml", config);
        boot();
    }

    /**
     * Starts with the files as they are in the folder, and lets the regions load.
     */
    void boot() throws Exception {
        server = new StandInServer(folder.toFile(), new PrintStream(OutputStream.nullOutputStream()));
        server.loadPlugin(getClass().getClassLoader());
        server.start();
        server.run("wait 1");
    }

    void restart() throws Exception {
        server.shutdown();
        boot();
    }

    @AfterEach
    void stop() {
        if (server != null) server.shutdown();
    }

    /**
     * Carries out console lines and returns what they printed.
     */
    List<String> run(String... lines) {
        int from = server.getOutput().size();
        server.run(lines);
        List<String> output = server.getOutput();
        return output.subList(from, output.size());
    }

    static String bundled(String name) throws IOException {
        try (InputStream in = StandInServerTest.class.getClassLoader().getResourceAsStream(name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    File file(String path) {
        return folder.resolve(path).toFile();
    }

    void write(String path, String text) throws IOException {
        file(path).getParentFile().mkdirs();
        Files.writeString(file(path).toPath(), text);
    }

    /**
     * The first printed line that contains the text.
     */
    static String line(List<String> output, String text) {
        return output.stream().filter(l -> l.contains(text)).findFirst()
                .orElseGet(() -> fail("no line with '" + text + "' in:\n" + String.join("\n", output)));
    }

    /**
     * The first line printed so far that contains the text, ticking on for up to ten seconds
     * while a network answer is awaited.
     */
    String await(String text) throws InterruptedException {
        for (int i = 0; i < 200 && server.getOutput().stream().noneMatch(l -> l.contains(text)); i++) {
            run("wait 5");
            Thread.sleep(40);
        }
        return line(server.getOutput(), text);
    }

    static long count(List<String> output, String text) {
        return output.stream().filter(l -> l.contains(text)).count();
    }

    /**
     * Block X and Z of each teleport a player received: "[Steve] teleport: world 3.50 65.00 -2.50".
     */
    static List<double[]> teleports(List<String> output, String player) {
        return output.stream().filter(l -> l.startsWith("[" + player + "] teleport: "))
                .map(l -> l.split(" ")).map(w -> new double[]{Double.parseDouble(w[3]), Double.parseDouble(w[4]), Double.parseDouble(w[5])}).toList();
    }

    /**
     * An operator with the wand who made the cuboid zone "zone" over x and z 100..110, y 64..70.
     */
    void zone(String... extraLines) {
        run("join Steve op", "as Steve /grtp wand", "click Steve left 100 64 100", "click Steve right 110 70 110", "as Steve /grtp create zone");
        run(extraLines);
    }
}
