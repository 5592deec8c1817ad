/*
 * Reads plugin settings from the main configuration and from a separate webhook.yml, and exposes
 * each setting through a getter that supplies a fallback value when the key is absent.
 * reloadConfig re-reads both sources and recomputes the cached prefix, and the constructor calls
 * it once, so the getters see new file contents only after a reload. Text getters pass
 * caller-supplied tokens through formatPlaceholders and then through formatMessage, which inserts
 * the prefix, turns the two characters /n into line breaks and applies color codes. Webhook
 * getters read only webhookConfig, which has the bundled webhook.yml attached as its defaults.
 */
package org.synolix.gRtpZone.managers;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.synolix.gRtpZone.GRtpZone;
import org.synolix.gRtpZone.util.HexColorUtil;

public class ConfigManager {

    private final GRtpZone plugin;
    /**
     * Replaced on every reload, so callers should always go through the getters rather than keep a
     * reference to an older instance.
     */
    private FileConfiguration config;
    /**
     * Stays null until loadWebhookConfig runs; the constructor triggers that through reloadConfig
     * before any webhook getter can be called.
     */
    private FileConfiguration webhookConfig;
    private final File webhookFile;
    /**
     * Cached colored prefix that formatMessage substitutes for {prefix}; it must be set before any
     * formatted text is requested, which reloadConfig ensures.
     */
    private String prefix;

    /**
     * webhookFile has to be assigned before reloadConfig, because the reload reads it; the early
     * assignment of config is overwritten by that reload.
     */
    public ConfigManager(final GRtpZone plugin) {
        this.plugin = plugin;
        this.config = plugin.getConfig();
        this.webhookFile = new File(plugin.getDataFolder(), "webhook.yml");
        reloadConfig();
    }

    /**
     * The order of steps matters: the plugin reloads its file first, then the fresh instance is
     * fetched, and only then is the prefix read from it, so the prefix never comes from a stale
     * configuration.
     */
    public void reloadConfig() {
        plugin.reloadConfig();
        this.config = plugin.getConfig();
        loadPrefix();
        loadWebhookConfig();
    }

    /**
     * Copies the bundled webhook.yml into the data folder only when no copy exists there, because
     * the false argument never overwrites an edited file; it then loads the file and attaches the
     * bundled copy, read as UTF-8, as its defaults.
     */
    private void loadWebhookConfig() {
        if (!webhookFile.exists()) {
            plugin.saveResource("webhook.yml", false);
        }
        webhookConfig = YamlConfiguration.loadConfiguration(webhookFile);

        // getResource returns null when the plugin jar has no such entry; in that case no defaults
        // are attached and the getters rely on their own fallbacks.
        final InputStream defStream = plugin.getResource("webhook.yml");
        if (defStream != null) {
            final YamlConfiguration defConfig = YamlConfiguration.loadConfiguration(new InputStreamReader(defStream, StandardCharsets.UTF_8));
            webhookConfig.setDefaults(defConfig);
        }
    }

    /**
     * Falls back to a built-in colored prefix when the key is missing, and converts its color
     * codes once per reload instead of on every message.
     */
    private void loadPrefix() {
        final String rawPrefix = config.getString("prefix", "&b&lGRtpZone &7|");
        this.prefix = HexColorUtil.applyHexColors(rawPrefix);
    }

    public int getTeleportDelay() {
        return config.getInt("settings.teleport-delay", 5);
    }

    public boolean getSyncTimerEnabled() {
        return config.getBoolean("settings.synchronized-timer.enabled", false);
    }

    public boolean getSharedLocation() {
        return config.getBoolean("settings.synchronized-timer.shared-location", false);
    }

    /**
     * Returned unparsed, for example the fallback "0s"; the caller has to interpret the unit
     * suffix.
     */
    public String getCooldown() {
        return config.getString("settings.cooldown", "0s");
    }

    public int getTeleportRadius() {
        return config.getInt("settings.teleport-radius", 20);
    }

    public boolean getCheckSafeBlocks() {
        return config.getBoolean("settings.check-safe-blocks", true);
    }

    public int getChunkLoadRadius() {
        return config.getInt("settings.chunk-load-radius", 2);
    }

    public boolean getChunkPreload() {
        return config.getBoolean("settings.chunk-preload", true);
    }

    public boolean getPreCalculateLocations() {
        return config.getBoolean("settings.pre-calculate-locations", true);
    }

    public boolean isDebugEnabled() {
        return config.getBoolean("settings.debug", false);
    }

    public boolean isSaveDebugLogsEnabled() {
        return config.getBoolean("settings.save-debug-logs", true);
    }

    public boolean getEnableSafeLocationFinding() {
        return config.getBoolean("settings.enable-safe-location-finding", true);
    }

    public int getMaxLocationAttempts() {
        return config.getInt("settings.max-location-attempts", 16);
    }

    public boolean isSkipUngeneratedChunks() {
        return config.getBoolean("settings.skip-ungenerated-chunks", false);
    }

    public boolean isWorldGuardHookEnabled() {
        return config.getBoolean("hooks.worldguard.enabled", true);
    }

    public boolean isGriefPreventionHookEnabled() {
        return config.getBoolean("hooks.grief-prevention.enabled", true);
    }

    public boolean isBedrockLimitsEnabled() {
        return config.getBoolean("hooks.floodgate.bedrock-player-limits.enabled", true);
    }

    public int getBedrockMaxRadiusX() {
        return config.getInt("hooks.floodgate.bedrock-player-limits.max-radius-x", 10000);
    }

    public int getBedrockMaxRadiusZ() {
        return config.getInt("hooks.floodgate.bedrock-player-limits.max-radius-z", 15000);
    }

    /**
     * Sound names are returned as plain strings and are not checked against any sound list here.
     */
    public String getTeleportSound() {
        return config.getString("settings.teleport-sound", "ENTITY_PLAYER_LEVELUP");
    }

    /**
     * YAML numbers are read as double and narrowed to float, so the fallback 1.0 becomes 1.0f; the
     * other volume and pitch getters follow the same pattern.
     */
    public float getTeleportSoundVolume() {
        return (float) config.getDouble("settings.teleport-sound-volume", 1.0);
    }

    public float getTeleportSoundPitch() {
        return (float) config.getDouble("settings.teleport-sound-pitch", 1.0);
    }

    public String getCountdownSound() {
        return config.getString("settings.countdown-sound", "BLOCK_NOTE_BLOCK_PLING");
    }

    public float getCountdownSoundVolume() {
        return (float) config.getDouble("settings.countdown-sound-volume", 1.0);
    }

    public float getCountdownSoundPitch() {
        return (float) config.getDouble("settings.countdown-sound-pitch", 1.0);
    }

    public String getTeleportCancelledSound() {
        return config.getString("settings.teleport-cancelled-sound", "ENTITY_WITHER_SHOOT");
    }

    public float getTeleportCancelledSoundVolume() {
        return (float) config.getDouble("settings.teleport-cancelled-sound-volume", 1.0);
    }

    public float getTeleportCancelledSoundPitch() {
        return (float) config.getDouble("settings.teleport-cancelled-sound-pitch", 1.0);
    }

    /**
     * Both cancelled-title getters delegate to getTitle, which looks the key up under the titles
     * section.
     */
    public String getTeleportCancelledTitle(final Map<String, String> placeholders) {
        return getTitle("teleport-cancelled-title", placeholders);
    }

    public String getTeleportCancelledSubtitle(final Map<String, String> placeholders) {
        return getTitle("teleport-cancelled-subtitle", placeholders);
    }

    public String getChunkLoadingSound() {
        return config.getString("settings.chunk-loading-sound", "BLOCK_NOTE_BLOCK_HAT");
    }

    public float getChunkLoadingSoundVolume() {
        return (float) config.getDouble("settings.chunk-loading-sound-volume", 1.0);
    }

    public float getChunkLoadingSoundPitch() {
        return (float) config.getDouble("settings.chunk-loading-sound-pitch", 1.0);
    }

    public boolean isServerSideParticlesEnabled() {
        return config.getBoolean("particles.server-side", false);
    }

    public boolean isSelectionParticlesEnabled() {
        return config.getBoolean("particles.selection-wand.enabled", true);
    }

    public String getSelectionParticleType() {
        return config.getString("particles.selection-wand.particle-type", "FLAME");
    }

    public int getSelectionParticleInterval() {
        return config.getInt("particles.selection-wand.interval-ticks", 10);
    }

    public boolean isTeleportAnimationEnabled() {
        return config.getBoolean("particles.teleport-animation.enabled", true);
    }

    /**
     * The value is upper-cased so that a style written as double_helix still matches DOUBLE_HELIX;
     * the particle type getters return their strings exactly as written.
     */
    public String getTeleportAnimationStyle() {
        return config.getString("particles.teleport-animation.style", "DOUBLE_HELIX").toUpperCase();
    }

    public String getTeleportAnimationParticleType() {
        return config.getString("particles.teleport-animation.particle-type", "VILLAGER_HAPPY");
    }


    /**
     * The hex color is returned as text and is not parsed or checked here.
     */
    public String getTeleportAnimationParticleColor() {
        return config.getString("particles.teleport-animation.particle-color", "#00C8FF");
    }

    public double getTeleportAnimationRadius() {
        return config.getDouble("particles.teleport-animation.radius", 1.0);
    }

    public double getTeleportAnimationHeight() {
        return config.getDouble("particles.teleport-animation.height", 2.0);
    }

    public double getTeleportAnimationSpeed() {
        return config.getDouble("particles.teleport-animation.speed", 0.1);
    }

    public int getTeleportAnimationDensity() {
        return config.getInt("particles.teleport-animation.density", 10);
    }

    public boolean isTeleportCompletionEnabled() {
        return config.getBoolean("particles.teleport-completion.enabled", true);
    }

    public String getTeleportCompletionParticleType() {
        return config.getString("particles.teleport-completion.particle-type", "OMINOUS_SPAWNING");
    }

    public String getTeleportCompletionParticleColor() {
        return config.getString("particles.teleport-completion.particle-color", "#FF4A4A");
    }

    public int getTeleportCompletionBurstCount() {
        return config.getInt("particles.teleport-completion.burst-count", 25);
    }

    public boolean isInvisibilityOnTeleportEnabled() {
        return config.getBoolean("settings.invisibility-on-teleport-enabled", false);
    }

    public int getInvisibilityDuration() {
        return config.getInt("settings.invisibility-duration", 5);
    }

    public boolean isLevitationEffectEnabled() {
        return config.getBoolean("particles.levitation-effect.enabled", true);
    }

    public int getLevitationTriggerSeconds() {
        return config.getInt("particles.levitation-effect.trigger-seconds", 3);
    }

    public int getLevitationAmplifier() {
        return config.getInt("particles.levitation-effect.amplifier", 0);
    }

    public boolean isLightningStrikeEnabled() {
        return config.getBoolean("particles.lightning-strike.enabled", true);
    }

    /**
     * Copies the caller's map before adding {time}, so the caller's map is left unchanged and any
     * {time} entry it holds is overridden; for example, time 3 turns "{time}s" into "3s".
     */
    public String getCountdownTitle(final int time, final Map<String, String> extraPlaceholders) {
        final Map<String, String> placeholders = new HashMap<>(extraPlaceholders);
        placeholders.put("{time}", String.valueOf(time));
        return getTitle("countdown-title", placeholders);
    }

    public String getCountdownSubtitle(final Map<String, String> placeholders) {
        return getTitle("countdown-subtitle", placeholders);
    }

    public String getTeleportTitle(final Map<String, String> placeholders) {
        return getTitle("teleport-title", placeholders);
    }

    public String getTeleportSubtitle(final Map<String, String> placeholders) {
        return getTitle("teleport-subtitle", placeholders);
    }

    public String getNoSafeLocationTitle(final Map<String, String> placeholders) {
        return getTitle("no-safe-location-title", placeholders);
    }

    public String getNoSafeLocationSubtitle(final Map<String, String> placeholders) {
        return getTitle("no-safe-location-subtitle", placeholders);
    }

    public String getLoadingChunksTitle(final Map<String, String> placeholders) {
        return getTitle("loading-chunks-title", placeholders);
    }

    public String getLoadingChunksSubtitle(final Map<String, String> placeholders) {
        return getTitle("loading-chunks-subtitle", placeholders);
    }

    /**
     * A missing title yields an empty string rather than null, and no placeholders are replaced.
     */
    public String getTitle(final String path) {
        return formatMessage(config.getString("titles." + path, ""));
    }

    /**
     * Placeholders are replaced before formatMessage runs, so a placeholder value that contains
     * {prefix}, /n or color codes is still expanded.
     */
    public String getTitle(final String path, final Map<String, String> placeholders) {
        String title = config.getString("titles." + path, "");
        return formatMessage(formatPlaceholders(title, placeholders));
    }

    /**
     * Passes an empty map, so only {prefix}, /n and color codes are processed.
     */
    public String getMessage(final String path) {
        return getMessage(path, new HashMap<>());
    }

    /**
     * Only non-null arguments become placeholders; with a null region, {region} stays in the text
     * literally.
     */
    public String getMessage(final String path, final String regionName, final String coords) {
        final Map<String, String> placeholders = new HashMap<>();
        if (regionName != null) {
            placeholders.put("{region}", regionName);
        }
        if (coords != null) {
            placeholders.put("{coords}", coords);
        }
        return getMessage(path, placeholders);
    }

    /**
     * Reads from the actionbar section; a missing key yields an empty string, unlike getMessage.
     */
    public String getActionBarMessage(final String path, final Map<String, String> placeholders) {
        final String message = config.getString("actionbar." + path, "");
        return formatMessage(formatPlaceholders(message, placeholders));
    }

    public String getActionBarMessage(final String path) {
        return getActionBarMessage(path, new HashMap<>());
    }

    public String getActionBarMessage(final String path, final String regionName, final String coords) {
        final Map<String, String> placeholders = new HashMap<>();
        if (regionName != null) {
            placeholders.put("{region}", regionName);
        }
        if (coords != null) {
            placeholders.put("{coords}", coords);
        }
        return getActionBarMessage(path, placeholders);
    }

    /**
     * The time is taken as a string that is already formatted, and it is inserted without
     * conversion.
     */
    public String getActionBarMessage(final String path, final String time) {
        final Map<String, String> placeholders = new HashMap<>();
        if (time != null) {
            placeholders.put("{time}", time);
        }
        return getActionBarMessage(path, placeholders);
    }

    /**
     * Unlike titles and action-bar text, a missing message returns a red notice that names the
     * key; it bypasses formatMessage, so no prefix is added. A null map is replaced with an empty
     * one so that formatPlaceholders can iterate it.
     */
    public String getMessage(final String key, Map<String, String> placeholders) {
        String msg = config.getString("messages." + key);
        if (msg == null) {
            return HexColorUtil.applyHexColors("&cMessage not found: " + key);
        }

        if (placeholders == null) {
            placeholders = new HashMap<>();
        }

        return formatMessage(formatPlaceholders(msg, placeholders));
    }

    /**
     * Performs plain substring replacement in the map's iteration order; because HashMap order is
     * unspecified, a value that contains another key may or may not be replaced again.
     */
    private String formatPlaceholders(String message, final Map<String, String> placeholders) {
        for (final Map.Entry<String, String> entry : placeholders.entrySet()) {
            message = message.replace(entry.getKey(), entry.getValue());
        }

        return message;
    }

    /**
     * A null message becomes empty. {prefix} is substituted first, then each literal /n becomes a
     * newline, then colors are applied to the whole string; "{prefix} Hi/nThere" becomes the
     * prefix, " Hi", a line break and "There".
     */
    public String formatMessage(final String message) {
        if (message == null) {
            return "";
        }
        return HexColorUtil.applyHexColors(message.replace("{prefix}", prefix).replace("/n", "\n"));
    }

    /**
     * Each configured line is formatted separately; a missing key gives an empty list.
     */
    public List<String> getHelpMessage() {
        final List<String> helpMessage = config.getStringList("help-message");
        final List<String> formattedMessage = new ArrayList<>();
        for (final String line : helpMessage) {
            formattedMessage.add(formatMessage(line));
        }
        return formattedMessage;
    }

    /**
     * The name is upper-cased before lookup, so wooden_axe also works; an unknown name logs a
     * warning and falls back to WOODEN_AXE instead of throwing.
     */
    public Material getWandMaterial() {
        final String materialName = config.getString("wand-item.material", "WOODEN_AXE");
        try {
            return Material.valueOf(materialName.toUpperCase());
        } catch (final IllegalArgumentException e) {
            plugin.getLogger().warning("Invalid material specified for wand-item: " + materialName + ". Defaulting to WOODEN_AXE.");
            return Material.WOODEN_AXE;
        }
    }

    public String getWandName() {
        return formatMessage(config.getString("wand-item.name", "&aRTP Wand"));
    }

    /**
     * When the configured lore is missing or empty, three built-in lines are used; each line is
     * then formatted.
     */
    public List<String> getWandLore() {
        final List<String> rawLore = config.getStringList("wand-item.lore");
        if (rawLore.isEmpty()) {
            rawLore.add("&7Left-click to set &fpos1 &7(Cuboid)");
            rawLore.add("&7Right-click to set &fpos2 &7(Cuboid)");
            rawLore.add("&7Left/Right-click to add &fvertex &7(Poly)");
        }
        return rawLore.stream().map(this::formatMessage).collect(Collectors.toList());
    }

    public boolean isWandEnchanted() {
        return config.getBoolean("wand-item.enchanted", true);
    }

    /**
     * The placeholder-list getters pass through formatMessage, which substitutes only {prefix} and
     * /n, so the %...% tokens and <zone> are shown literally.
     */
    public String getPlaceholderListHeader() {
        return formatMessage(config.getString("placeholder-list-header", "&6--- GRtpZone Placeholders ---"));
    }

    public String getPlaceholderListFooter() {
        return formatMessage(config.getString("placeholder-list-footer", "&6-----------------------------"));
    }

    public String getPlaceholderTimer() {
        return formatMessage(config.getString("placeholder-timer", "&e%grtpportal_timer_<zone>%&7: Remaining countdown for a specific zone."));
    }

    public String getPlaceholderTimerFormatted() {
        return formatMessage(config.getString("placeholder-timer-formatted", "&e%grtpportal_timer_formatted_<zone>%&7: Formatted countdown for a specific zone."));
    }

    public String getPlaceholderInPortal() {
        return formatMessage(config.getString("placeholder-in-portal", "&e%grtpportal_in_portal_<zone>%&7: 'true' if player is in the specified zone."));
    }

    public String getPlaceholderInPortalFormatted() {
        return formatMessage(config.getString("placeholder-in-portal-formatted", "&e%grtpportal_in_portal_formatted_<zone>%&7: '&aYes&7' if player is in the specified zone."));
    }

    public String getPlaceholderTimeRemaining() {
        return formatMessage(config.getString("placeholder-time-remaining", "&e%grtpportal_time_remaining_<zone>%&7: Formatted remaining time for a specific zone."));
    }

    public String getPlaceholderTotalZones() {
        return formatMessage(config.getString("placeholder-total-zones", "&e%grtpportal_total_zones%&7: Total number of RTP zones defined."));
    }

    public String getPlaceholderActivePlayers() {
        return formatMessage(config.getString("placeholder-active-players", "&e%grtpportal_active_players%&7: Number of players currently in a teleport countdown."));
    }

    public String getPlaceholderSyncTimer() {
        return formatMessage(config.getString("placeholder-sync-timer", "&e%grtpportal_sync_timer_<zone>%&7: Sync timer remaining seconds for a zone."));
    }

    public String getPlaceholderSyncTimerFormatted() {
        return formatMessage(config.getString("placeholder-sync-timer-formatted", "&e%grtpportal_sync_timer_formatted_<zone>%&7: Formatted sync timer for a zone."));
    }

    public boolean isUpdateCheckerEnabled() {
        return config.getBoolean("settings.check-for-updates", true);
    }

    /**
     * The template is returned unformatted so that callers can replace {current} and {latest}
     * before colors are applied.
     */
    public String getUpdateCheckerRawMessage() {
        return config.getString("messages.update-available", "{prefix}&aA new version of &bGRtpZone &ais available! &7(&e{current} &7-> &e{latest}&7)");
    }

    /**
     * The address is fixed in code and not read from the configuration.
     */
    public String getUpdateCheckerUrl() {
        return "https://updates.example/resources/grtpzone/";
    }

    /**
     * Replaces only the two version tokens; {link} is left as it is, unlike in the console
     * variant.
     */
    public String getUpdateCheckerMessage(final String current, final String latest) {
        final String msg = getUpdateCheckerRawMessage()
                .replace("{current}", current)
                .replace("{latest}", latest);
        return formatMessage(msg);
    }

    /**
     * Same as the player message, but {link} is also replaced with the fixed update address.
     */
    public String getUpdateCheckerConsoleMessage(final String current, final String latest) {
        final String msg = getUpdateCheckerRawMessage()
                .replace("{current}", current)
                .replace("{latest}", latest)
                .replace("{link}", getUpdateCheckerUrl());
        return formatMessage(msg);
    }

    // --- Paginated Help Menu Methods ---

    public List<String> getRawHelpMessage() {
        // Returned unformatted, unlike getHelpMessage, so the pagination code receives the raw
        // lines.
        return config.getStringList("help-message");
    }

    public String getHelpNavNext() {
        return formatMessage(config.getString("help-nav-next", "&a&l[Next >>]"));
    }

    public String getHelpNavBack() {
        return formatMessage(config.getString("help-nav-back", "&c&l[<< Back]"));
    }

    public String getHelpNavSound() {
        return config.getString("help-nav-sound", "UI_BUTTON_CLICK");
    }

    /**
     * {page} is left in the returned text for the caller to fill in; the back-hover text works the
     * same way.
     */
    public String getHelpNavHoverNext() {
        return formatMessage(config.getString("help-nav-hover-next", "&eClick for Page {page}"));
    }

    public String getHelpNavHoverBack() {
        return formatMessage(config.getString("help-nav-hover-back", "&eClick for Page {page}"));
    }

    /**
     * Returned without formatMessage; the fallback already uses section-sign color codes and keeps
     * {page} and {total} for the caller to fill in.
     */
    public String getHelpHeader() {
        return config.getString("help-header", " §b§lGRtpZone §7- §fHelp Menu §7(§e{page}§7/§e{total}§7)");
    }

    /**
     * Unlike the header, this value passes through formatMessage like the navigation labels.
     */
    public String getHelpSeparator() {
        return formatMessage(config.getString("help-separator",
                "\u00a7b\u00a7m\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501"));
    }

    /**
     * Returned exactly as configured, without formatting.
     */
    public String getHelpFooterSpacing() {
        return config.getString("help-footer-spacing", "              ");
    }

    // --- Webhook Methods ---

    public boolean isWebhookEnabled() {
        // Webhooks are off unless enabled is set to true.
        return webhookConfig.getBoolean("enabled", false);
    }

    public String getWebhookUrl() {
        return webhookConfig.getString("webhook-url", "");
    }

    public String getWebhookUsername() {
        return webhookConfig.getString("username", "GRtpZone Logs");
    }

    /**
     * A blank or whitespace-only value falls back to a built-in image address; the thumbnail,
     * image and footer icon getters follow the same pattern.
     */
    public String getWebhookAvatarUrl() {
        String url = webhookConfig.getString("avatar-url", "");
        if (url == null || url.trim().isEmpty()) {
            return "https://assets.example/plugins/grtpzone/images/Logo.png";
        }
        return url;
    }

    /**
     * Each event counts as enabled unless it is set to false under the events section.
     */
    public boolean isWebhookEventEnabled(final String event) {
        return webhookConfig.getBoolean("events." + event, true);
    }

    /**
     * Yields an empty string when no plain message is configured for the event.
     */
    public String getWebhookNormalMessage(final String event) {
        return webhookConfig.getString("normal-messages." + event, "");
    }

    public boolean isWebhookEmbedEnabled() {
        return webhookConfig.getBoolean("embed", true);
    }

    /**
     * The color is returned as a hex string and is not parsed here.
     */
    public String getWebhookEmbedColor() {
        return webhookConfig.getString("embed-settings.color", "#3498db");
    }

    public String getWebhookEmbedThumbnail() {
        String url = webhookConfig.getString("embed-settings.thumbnail-url", "");
        if (url == null || url.trim().isEmpty()) {
            return "https://assets.example/plugins/grtpzone/images/Logo.png";
        }
        return url;
    }

    public String getWebhookEmbedImage() {
        String url = webhookConfig.getString("embed-settings.image-url", "");
        if (url == null || url.trim().isEmpty()) {
            return "https://assets.example/plugins/grtpzone/images/Img-Banner.gif";
        }
        return url;
    }

    public String getWebhookEmbedFooterText() {
        return webhookConfig.getString("embed-settings.footer-text", "");
    }

    public String getWebhookEmbedFooterIcon() {
        String url = webhookConfig.getString("embed-settings.footer-icon-url", "");
        if (url == null || url.trim().isEmpty()) {
            return "https://assets.example/plugins/grtpzone/images/Footer-Logo.gif";
        }
        return url;
    }

    /**
     * Title and description are read per event under embed-settings.<event>; a missing entry
     * yields an empty string.
     */
    public String getWebhookEmbedTitle(final String event) {
        return webhookConfig.getString("embed-settings." + event + ".title", "");
    }

    public String getWebhookEmbedDescription(final String event) {
        return webhookConfig.getString("embed-settings." + event + ".description", "");
    }

}
