package org.synolix.gRtpZone;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;

/**
 * Reads the latest version number, as plain text, from a URL and compares it with the running
 * version.
 */
public class UpdateChecker {

    // Keeps a dead or slow host from holding the check open indefinitely.
    private static final int TIMEOUT_MILLIS = 5000;

    private final GRtpZone plugin;
    private final String url;
    // Written by the async check and read on the server thread, e.g. by UpdateListener.
    private volatile boolean updateAvailable;
    private volatile String latestVersion;

    public UpdateChecker(GRtpZone plugin, String url) {
        this.plugin = plugin;
        this.url = url;
    }

    /**
     * Fetches the latest version off the server thread. The future always completes normally: a
     * failed request is only logged and leaves the previous result in place.
     */
    public CompletableFuture<Void> check(boolean notifyConsole) {
        return CompletableFuture.runAsync(() -> {
            String current = plugin.getDescription().getVersion();
            try {
                String latest = fetchLatestVersion();
                latestVersion = latest;
                updateAvailable = isNewer(latest, current);
                if (notifyConsole && updateAvailable) {
                    Bukkit.getConsoleSender().sendMessage(plugin.getConfigManager().getUpdateCheckerConsoleMessage(current, latest));
                }
            } catch (IOException e) {
                plugin.getLogger().warning("Could not check for updates: " + e.getMessage());
            }
        });
    }

    public boolean isUpdateAvailable() {
        return updateAvailable;
    }

    /**
     * Null until a check has succeeded.
     */
    public String getLatestVersion() {
        return latestVersion;
    }

    private String fetchLatestVersion() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        }
    }

    /**
     * Compares dot-separated numbers part by part, so "1.10" is newer than "1.9" and "1.2" equals
     * "1.2.0".
     */
    private static boolean isNewer(String latest, String current) {
        String[] latestParts = latest.split("\\.");
        String[] currentParts = current.split("\\.");
        for (int i = 0; i < Math.max(latestParts.length, currentParts.length); i++) {
            long latestPart = versionPart(latestParts, i);
            long currentPart = versionPart(currentParts, i);
            if (latestPart != currentPart) {
                return latestPart > currentPart;
            }
        }
        return false;
    }

    /**
     * A missing part counts as 0. Non-digits are dropped, so "0-SNAPSHOT" reads as 0.
     */
    private static long versionPart(String[] parts, int index) {
        if (index >= parts.length) {
            return 0;
        }
        String digits = parts[index].replaceAll("\\D", "");
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }
}
