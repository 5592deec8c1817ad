/*
 * Serves PlaceholderAPI placeholders about RTP regions and the players waiting in them. Two global
 * keys report how many players are teleporting and how many regions are loaded. Every other key is
 * a type prefix followed by a region name. The name is split off and looked up in the region
 * manager, and the answer comes from the sync timer manager, the listener's per-player countdown
 * map or the region's own delay. Results are plain numbers or strings with ampersand colour codes,
 * and unknown keys return null so PlaceholderAPI leaves them unreplaced.
 */
package org.synolix.gRtpZone.hooks.placeholderapi;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.entity.Player;
import org.synolix.gRtpZone.GRtpZone;
import org.synolix.gRtpZone.RTPRegion;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GRtpZonePlaceholderExpansion extends PlaceholderExpansion {

    private final GRtpZone plugin;

    public GRtpZonePlaceholderExpansion(GRtpZone plugin) {
        this.plugin = plugin;
    }

    @NotNull
    @Override
    public String getIdentifier() {
        // PlaceholderAPI builds placeholders as identifier, underscore, params, so
        // %grtpportal_timer_spawn% reaches onPlaceholderRequest with params "timer_spawn".
        return "grtpportal";
    }

    @NotNull
    @Override
    public String getAuthor() {
        // The author list is rendered with List.toString, so authors appear inside brackets,
        // separated by commas.
        return plugin.getDescription().getAuthors().toString();
    }

    @NotNull
    @Override
    public String getVersion() {
        return plugin.getDescription().getVersion();
    }

    @Override
    public boolean canRegister() {
        return true;
    }

    @Override
    public boolean persist() {
        // Returning true keeps the expansion registered when PlaceholderAPI reloads its
        // expansions.
        return true;
    }

    @Nullable
    @Override
    public String onPlaceholderRequest(Player player, @NotNull String params) {
        // Requests without a player, such as console requests, get an empty string for every key,
        // including the two global ones.
        if (player == null) {
            return "";
        }

        if (params.equals("active_players")) {
            return String.valueOf(plugin.getRtpListener().getTeleportingPlayers().size());
        }
        if (params.equals("total_zones")) {
            return String.valueOf(plugin.getRegionManager().getAllRegions().size());
        }

        String placeholderType = null;
        String regionName = null;

        // Longer prefixes are tested before the shorter ones they begin with; otherwise
        // "in_portal_formatted_spawn" would match "in_portal_" and look up a region named
        // "formatted_spawn".
        if (params.startsWith("sync_timer_formatted_")) {
            placeholderType = "sync_timer_formatted";
            regionName = params.substring("sync_timer_formatted_".length());
        } else if (params.startsWith("sync_timer_")) {
            placeholderType = "sync_timer";
            regionName = params.substring("sync_timer_".length());
        } else if (params.startsWith("in_portal_formatted_")) {
            placeholderType = "in_portal_formatted";
            regionName = params.substring("in_portal_formatted_".length());
        } else if (params.startsWith("timer_formatted_")) {
            placeholderType = "timer_formatted";
            regionName = params.substring("timer_formatted_".length());
        } else if (params.startsWith("time_remaining_")) {
            placeholderType = "time_remaining";
            regionName = params.substring("time_remaining_".length());
        } else if (params.startsWith("in_portal_")) {
            placeholderType = "in_portal";
            regionName = params.substring("in_portal_".length());
        } else if (params.startsWith("timer_")) {
            placeholderType = "timer";
            regionName = params.substring("timer_".length());
        }

        // A bare prefix such as "timer_" leaves an empty region name and is treated like an
        // unknown key.
        if (placeholderType == null || regionName == null || regionName.isEmpty()) {
            return null;
        }

        RTPRegion region = plugin.getRegionManager().getRegion(regionName);
        if (region == null) {
            return "Unknown Region";
        }

        Map<UUID, Integer> teleportingPlayers = plugin.getRtpListener().getTeleportingPlayers();
        // Whether the player stands inside this region decides if the shared sync countdown or the
        // player's own countdown is shown.
        boolean isPlayerInThisRegion = region.contains(player.getLocation());

        switch (placeholderType) {
            case "in_portal":
                return String.valueOf(isPlayerInThisRegion);

            case "in_portal_formatted":
                return isPlayerInThisRegion ? "&aYes" : "&cNo";

            // If the region uses a sync timer and the player is inside, the shared region
            // countdown is shown. Otherwise the player's entry in the teleporting map is used,
            // falling back to the configured teleport delay when they are not waiting.
            case "timer":
                if (region.isSyncTimerEnabled() && isPlayerInThisRegion) {
                    return String.valueOf(plugin.getSyncTimerManager().getTimerForRegion(region.getName()));
                }
                return String.valueOf(teleportingPlayers.getOrDefault(player.getUniqueId(), plugin.getConfigManager().getTeleportDelay()));

            case "timer_formatted":
                long initialMillis;
                if (region.isSyncTimerEnabled() && isPlayerInThisRegion) {
                    initialMillis = plugin.getSyncTimerManager().getTimerForRegion(region.getName()) * 1000L;
                } else {
                    initialMillis = teleportingPlayers.getOrDefault(player.getUniqueId(), plugin.getConfigManager().getTeleportDelay()) * 1000L;
                }
                return initialMillis > 0 ? formatTime(initialMillis) : "&c0s";

            // Unlike timer, a player with no countdown entry falls back to 0 here, so the result
            // is "0s" rather than the configured delay.
            case "time_remaining":
                long remainingSeconds;
                if (region.isSyncTimerEnabled() && isPlayerInThisRegion) {
                    remainingSeconds = plugin.getSyncTimerManager().getTimerForRegion(region.getName());
                } else {
                    remainingSeconds = teleportingPlayers.getOrDefault(player.getUniqueId(), 0);
                }
                long millis = remainingSeconds * 1000L;
                return millis > 0 ? formatTimeRemaining(millis) : "0s";

            // This type ignores where the player is: it shows the region's sync countdown when
            // that is enabled and the region's teleport delay otherwise.
            case "sync_timer":
                if (region.isSyncTimerEnabled()) {
                    return String.valueOf(plugin.getSyncTimerManager().getTimerForRegion(region.getName()));
                } else {
                    return String.valueOf(region.getTeleportDelay());
                }

            case "sync_timer_formatted":
                long initialSyncMillis = 0L;
                if (region.isSyncTimerEnabled()) {
                    initialSyncMillis = plugin.getSyncTimerManager().getTimerForRegion(region.getName()) * 1000L;
                } else {
                    initialSyncMillis = region.getTeleportDelay() * 1000L;
                }
                return initialSyncMillis > 0 ? formatTime(initialSyncMillis) : "&c0s";
        }

        return null;
    }

    /**
     * Only whole seconds are shown, because TimeUnit truncates the leftover milliseconds.
     */
    private String formatTime(long millis) {
        long seconds = TimeUnit.MILLISECONDS.toSeconds(millis);
        return seconds > 0 ? "&6" + seconds + "s" : "&c0s";
    }

    private String formatTimeRemaining(long millis) {
        // Splits the time into minutes and leftover seconds. For example, 125 seconds becomes
        // 125000 ms, which gives 2 minutes and 125 - 120 = 5 seconds, returned as "&62m 5s". Under
        // a minute, only seconds are shown.
        long minutes = TimeUnit.MILLISECONDS.toMinutes(millis);
        long seconds = TimeUnit.MILLISECONDS.toSeconds(millis) - (minutes * 60);

        if (minutes > 0) {
            return "&6" + minutes + "m " + seconds + "s";
        } else {
            return "&6" + seconds + "s";
        }
    }
}
