/*
 * Downloads a plugin jar from a URL into the server's update folder while showing the requesting
 * player progress on a boss bar and the action bar. Network and file work run on an asynchronous
 * task, and every boss bar, message and map change is posted back to the main thread with runTask.
 * Bytes go to a .part file, which is checked against the Content-Length when one is given and then
 * moved over GRtpZone.jar. On IOException, the partial file is deleted and the player sees the
 * error text. activeBars links each player to their current bar until finish or failure.
 */
package org.synolix.gRtpZone.managers;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;
import org.synolix.gRtpZone.GRtpZone;

public class PluginDownloader {

    private final GRtpZone plugin;
    /**
     * A plain HashMap: it is written only in download's calling thread and in the runTask
     * callbacks.
     */
    private final Map<UUID, BossBar> activeBars = new HashMap<>();

    public PluginDownloader(GRtpZone plugin) {
        this.plugin = plugin;
    }

    public void download(Player player, String downloadUrl, String version) {
        UUID uuid = player.getUniqueId();
        BossBar bossBar = Bukkit.createBossBar(
                plugin.getConfigManager()
                        .getMessage("update-progress-bossbar", new HashMap<>()),
                BarColor.BLUE,
                BarStyle.SOLID
        );

        bossBar.addPlayer(player);
        bossBar.setProgress(0.0);
        // A second download by the same player replaces this entry, but each task keeps and clears
        // its own bar through its closure.
        activeBars.put(uuid, bossBar);

        Map<String, String> startPlaceholders = new HashMap<>();
        startPlaceholders.put("{version}", version);
        player.sendMessage(plugin.getConfigManager()
                .getMessage("update-starting", startPlaceholders)
        );

        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            plugin.debug("Starting asynchronous download from: " + downloadUrl);

            try {
                URL url = new URL(downloadUrl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestProperty("User-Agent", "GRtpZone-Updater");

                // The length is -1 when the server sends none; then no progress updates or
                // completeness check happen, and only the final 100% is shown.
                long fileSize = connection.getContentLengthLong();

                File updateFolder = Bukkit.getServer().getUpdateFolderFile();

                if (!updateFolder.exists()) {
                    updateFolder.mkdirs();
                }

                File targetFile = new File(updateFolder, "GRtpZone.jar");
                // Written beside the target and moved over it only once complete, so a broken
                // download never replaces the plugin on the next restart.
                File partFile = new File(updateFolder, "GRtpZone.jar.part");

                try (
                        BufferedInputStream in = new BufferedInputStream(connection.getInputStream());
                        FileOutputStream fileOutputStream = new FileOutputStream(partFile)
                ) {
                    byte[] dataBuffer = new byte[1024];
                    int bytesRead;
                    long totalBytesRead = 0;
                    long lastUpdate = 0;

                    while ((bytesRead = in.read(dataBuffer, 0, dataBuffer.length)) != -1) {
                        fileOutputStream.write(dataBuffer, 0, bytesRead);
                        totalBytesRead += bytesRead;

                        if (fileSize > 0) {
                            long now = System.currentTimeMillis();

                            // Throttled to at most one scheduled update per 100 ms; lastUpdate
                            // starts at 0, so the first chunk always reports.
                            if (now - lastUpdate > 100) { // 100ms
                                lastUpdate = now;

                                // For example, 512000 of 2048000 bytes gives 0.25 and 25%;
                                // Math.min below keeps the bar at 1.0 if more bytes than declared
                                // arrive.
                                double progress = (double) totalBytesRead / fileSize;
                                int percentage = (int) (progress * 100);

                                // Boss bar and player messaging are done back on the main thread,
                                // not on this download thread.
                                Bukkit.getScheduler().runTask(plugin, () -> {
                                    bossBar.setProgress(Math.min(1.0, progress));

                                    // Nice formatted string with border
                                    String actionBarMsg = getActionBarProgress(percentage);
                                    player.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(actionBarMsg));
                                });
                            }
                        }
                    }
                    // A dropped connection ends the stream early without an exception.
                    if (fileSize > 0 && totalBytesRead < fileSize) {
                        throw new IOException("Download incomplete: " + totalBytesRead + " of " + fileSize + " bytes");
                    }

                    Bukkit.getScheduler().runTask(plugin, () -> {
                        bossBar.setProgress(1.0);
                        String actionBarMsg = getActionBarProgress(100);
                        player.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(actionBarMsg));
                    });
                }
                // The move happens after the try-with-resources block has closed the output file.
                // REPLACE_EXISTING overwrites any jar already waiting in the update folder.
                Files.move(partFile.toPath(), targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING);

                Bukkit.getScheduler().runTask(plugin, () -> {
                    plugin.debug("Download completed successfully.");
                    bossBar.removeAll();
                    activeBars.remove(uuid);
                    player.sendMessage(plugin.getConfigManager()
                            .getMessage("update-finished")
                    );
                });

            } catch (IOException e) {
                plugin.debug("Download FAILED: " + e.getMessage());
                // Removes whatever part file exists so a partial jar is not left behind; the
                // delete result is ignored.
                new File(Bukkit.getServer().getUpdateFolderFile(), "GRtpZone.jar.part").delete();
                Bukkit.getScheduler().runTask(plugin, () -> {
                    bossBar.removeAll();
                    activeBars.remove(uuid);

                    Map<String, String> errorPlaceholders = new HashMap<>();
                    errorPlaceholders.put("{error}", e.getMessage());
                    player.sendMessage(plugin.getConfigManager()
                            .getMessage("update-failed", errorPlaceholders)
                    );
                });
            }
        });
    }

    private String getActionBarProgress(int percentage) {
        StringBuilder bar = new StringBuilder("§8[");

        // Ten segments, one filled per full 10 percent: 47 gives four filled and six empty boxes,
        // followed by "47%".
        int completedSegments = percentage / 10;
        for (int i = 0; i < 10; i++) {
            if (i < completedSegments) {
                bar.append("§b■");
            } else {
                bar.append("§8□");
            }
        }

        bar.append("§8] §f").append(percentage).append("%");
        return bar.toString();
    }
}
