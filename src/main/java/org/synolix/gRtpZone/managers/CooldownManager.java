package org.synolix.gRtpZone.managers;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.synolix.gRtpZone.GRtpZone;
import org.synolix.gRtpZone.RTPRegion;

/**
 * Tracks per-player, per-region teleport cooldowns as expiry timestamps. Cooldowns still running
 * are kept in cooldowns.yml, so they survive a restart.
 */
public class CooldownManager {

    // A whole number followed by one unit letter, e.g. "30s" or "1D".
    private static final Pattern TIME_PATTERN = Pattern.compile("(\\d+)([smhd])", Pattern.CASE_INSENSITIVE);

    private final GRtpZone plugin;
    private final File cooldownFile;
    /**
     * Player UUID -> region name -> expiry in epoch millis. Both levels are concurrent maps
     * because SyncTimerManager reads them from an async thread while teleports write them.
     */
    private final Map<UUID, Map<String, Long>> cooldowns = new ConcurrentHashMap<>();

    public CooldownManager(final GRtpZone plugin) {
        this.plugin = plugin;
        this.cooldownFile = new File(plugin.getDataFolder(), "cooldowns.yml");
        loadCooldowns();
    }

    /**
     * Converts a value such as "30s", "5m", "1h" or "1d" to milliseconds. A malformed value logs a
     * warning and counts as no cooldown.
     */
    public long parseTimeToMillis(final String time) {
        final Matcher matcher = TIME_PATTERN.matcher(time);
        if (!matcher.matches()) {
            plugin.getLogger().warning("Invalid time format: '" + time + "'. Expected a number followed by s, m, h or d. Using 0.");
            return 0;
        }
        final long amount = Long.parseLong(matcher.group(1));
        return switch (Character.toLowerCase(matcher.group(2).charAt(0))) {
            case 's' -> TimeUnit.SECONDS.toMillis(amount);
            case 'm' -> TimeUnit.MINUTES.toMillis(amount);
            case 'h' -> TimeUnit.HOURS.toMillis(amount);
            default -> TimeUnit.DAYS.toMillis(amount);
        };
    }

    public boolean isOnCooldown(final Player player, final RTPRegion region) {
        return getRemainingMillis(player, region) > 0;
    }

    /**
     * Formats the time left as "2m 5s", or "40s" under a minute. Seconds are truncated, matching
     * the placeholder formatting.
     */
    public String getRemainingTimeFormatted(final Player player, final RTPRegion region) {
        final long millis = Math.max(0, getRemainingMillis(player, region));
        final long minutes = TimeUnit.MILLISECONDS.toMinutes(millis);
        final long seconds = TimeUnit.MILLISECONDS.toSeconds(millis) - minutes * 60;
        return minutes > 0 ? minutes + "m " + seconds + "s" : seconds + "s";
    }

    /**
     * Starts a cooldown lasting durationMillis. A duration of 0 or less means the region has no
     * cooldown, so nothing is stored.
     */
    public void setCooldown(final Player player, final RTPRegion region, final long durationMillis) {
        if (durationMillis <= 0) {
            return;
        }
        cooldowns.computeIfAbsent(player.getUniqueId(), uuid -> new ConcurrentHashMap<>())
                .put(region.getName(), System.currentTimeMillis() + durationMillis);
    }

    /**
     * Writes the cooldowns that have not run out to cooldowns.yml as
     * {@code <uuid>.<region>: <expiry>}. The file is rewritten whole, so expired entries drop out
     * of it.
     */
    public void saveCooldowns() {
        final YamlConfiguration data = new YamlConfiguration();
        final long now = System.currentTimeMillis();
        cooldowns.forEach((uuid, regions) -> regions.forEach((regionName, expiry) -> {
            if (expiry > now) {
                data.set(uuid + "." + regionName, expiry);
            }
        }));
        try {
            data.save(cooldownFile);
        } catch (final IOException e) {
            plugin.getLogger().log(Level.SEVERE, "Could not save cooldowns to " + cooldownFile.getName(), e);
        }
    }

    private void loadCooldowns() {
        // A missing file loads as an empty configuration, so the first start needs no special case.
        final YamlConfiguration data = YamlConfiguration.loadConfiguration(cooldownFile);
        final long now = System.currentTimeMillis();
        for (final String uuidKey : data.getKeys(false)) {
            final ConfigurationSection regions = data.getConfigurationSection(uuidKey);
            for (final String regionName : regions.getKeys(false)) {
                final long expiry = regions.getLong(regionName);
                // Cooldowns that ran out while the server was down are dropped.
                if (expiry > now) {
                    cooldowns.computeIfAbsent(UUID.fromString(uuidKey), uuid -> new ConcurrentHashMap<>())
                            .put(regionName, expiry);
                }
            }
        }
    }

    /**
     * Negative once the cooldown has run out, and 0 when none was ever set.
     */
    private long getRemainingMillis(final Player player, final RTPRegion region) {
        final Map<String, Long> regions = cooldowns.get(player.getUniqueId());
        final Long expiry = regions == null ? null : regions.get(region.getName());
        return expiry == null ? 0 : expiry - System.currentTimeMillis();
    }
}
