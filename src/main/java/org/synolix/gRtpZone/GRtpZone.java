/*
 * Bootstraps the plugin. While loading, it registers a WorldGuard flag. On enable, it clears a
 * leftover update jar, writes and upgrades the config files, builds the managers and listeners,
 * detects optional integrations and schedules region loading for the next tick. Other classes
 * reach the managers through getters on the shared instance returned by getPlugin. On disable, it
 * shuts down the listener and timer, saves cooldowns and closes the file logger, each step guarded
 * against a partial start.
 */
package org.synolix.gRtpZone;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.configuration.serialization.ConfigurationSerialization;
import org.bukkit.plugin.java.JavaPlugin;
import org.synolix.gRtpZone.hooks.bstats.BStatsMetrics;
import org.synolix.gRtpZone.hooks.placeholderapi.GRtpZonePlaceholderExpansion;
import org.synolix.gRtpZone.hooks.worldguard.WorldGuardHook;
import org.synolix.gRtpZone.listeners.RTPListener;
import org.synolix.gRtpZone.listeners.SelectionListener;
import org.synolix.gRtpZone.listeners.SelectionQuitListener;
import org.synolix.gRtpZone.listeners.UpdateListener;
import org.synolix.gRtpZone.managers.ConfigManager;
import org.synolix.gRtpZone.managers.ConfigUpdater;
import org.synolix.gRtpZone.managers.CooldownManager;
import org.synolix.gRtpZone.managers.DiscordWebhookManager;
import org.synolix.gRtpZone.managers.FileLogger;
import org.synolix.gRtpZone.managers.PlayerSelectionManager;
import org.synolix.gRtpZone.managers.PluginDownloader;
import org.synolix.gRtpZone.managers.RegionManager;
import org.synolix.gRtpZone.managers.SyncTimerManager;
import org.synolix.gRtpZone.util.HexColorUtil;
import org.synolix.grtpzone.folialib.FoliaLib;

public class GRtpZone extends JavaPlugin {

    /**
     * Set in onEnable, so getPlugin returns null until the plugin has been enabled.
     */
    private static GRtpZone plugin;
    private FoliaLib foliaLib;

    private UpdateChecker updateChecker;
    private PluginDownloader pluginDownloader;

    private ConfigManager configManager;
    private RegionManager regionManager;
    private FileLogger fileLogger;
    private PlayerSelectionManager playerSelectionManager;
    private DiscordWebhookManager discordWebhookManager;
    private RTPListener rtpListener;
    private CooldownManager cooldownManager;
    private SyncTimerManager syncTimerManager;
    /**
     * Concurrent map from a player or entity UUID to a region, created partway through onEnable;
     * its getter returns null before that point.
     */
    private Map<UUID, RTPRegion> usedRTPRegions;

    /**
     * Each integration flag stays false unless its detection in onEnable succeeds, and nothing in
     * this class resets them afterwards.
     */
    private boolean floodgateEnabled = false;
    private boolean worldGuardEnabled = false;
    private boolean griefPreventionEnabled = false;

    /**
     * onLoad runs before any plugin is enabled, so the flag is registered ahead of WorldGuard's
     * own enable stage.
     */
    @Override
    public void onLoad() {
        try {
            // The class probe throws ClassNotFoundException when WorldGuard is absent, and that
            // case is ignored silently. Any other failure from the probe or from registration,
            // including linkage errors caught as Throwable, becomes a warning instead of aborting
            // the load.
            Class.forName("com.sk89q.worldguard.WorldGuard");
            WorldGuardHook.registerFlag();
            getLogger().info("WorldGuard found! Registered custom flag 'grtp-teleport' in onLoad().");
        } catch (ClassNotFoundException ignored) {
        } catch (Throwable e) {
            getLogger().warning("WorldGuard present but failed to register flag in onLoad(): " + e.getMessage());
        }
    }

    @Override
    public void onEnable() {
        // Pulizia file update all'avvio
        cleanupUpdateFolder();

        // Registered before any configuration is read, so RTPRegion entries stored in YAML under
        // the alias "RTPRegion" can be deserialized when regions load.
        ConfigurationSerialization.registerClass(RTPRegion.class, "RTPRegion");

        plugin = this;
        foliaLib = new FoliaLib(this);

        // Both default files are copied only when missing, so files already edited on the server
        // are kept; the updater then runs against files that are guaranteed to exist.
        saveDefaultConfig();
        if (!new File(getDataFolder(), "webhook.yml").exists()) saveResource("webhook.yml", false);

        try {
            ConfigUpdater.update(this, "config.yml", new File(getDataFolder(), "config.yml"));
            ConfigUpdater.update(this, "webhook.yml", new File(getDataFolder(), "webhook.yml"));
        } catch (IOException e) {
            // A failed update is only logged, and startup continues with the config files as they
            // are.
            getLogger().severe("Failed to update configs: " + e.getMessage());
        }

        // The managers are built only after the config files are in place and updated, so they see
        // the final values.
        configManager = new ConfigManager(this);
        regionManager = new RegionManager(this);
        playerSelectionManager = new PlayerSelectionManager(this);
        cooldownManager = new CooldownManager(this);
        rtpListener = new RTPListener(this);
        syncTimerManager = new SyncTimerManager(this);

        getServer().getPluginManager().registerEvents(rtpListener, this);
        getServer().getPluginManager().registerEvents(new SelectionListener(this), this);
        getServer().getPluginManager().registerEvents(new SelectionQuitListener(this), this);

        GRtpZoneCommand commandExecutor = new GRtpZoneCommand(this);
        getCommand("grtpzone").setExecutor(commandExecutor);
        getCommand("grtpzone").setTabCompleter(commandExecutor);

        // --- CHECK PLUGIN ---
        checkFloodgateSupport();

        if (Bukkit.getPluginManager().getPlugin("WorldGuard") != null) {
            try {
                // Registers again only when onLoad left no flag, for example when the probe there
                // failed. worldGuardEnabled becomes true only if this block finishes without
                // throwing.
                if (WorldGuardHook.GRTP_TELEPORT_FLAG == null) WorldGuardHook.registerFlag();
                worldGuardEnabled = true;
                getLogger().info("WorldGuard found! Custom flag 'grtp-teleport' active.");
            } catch (Exception e) {
                getLogger().warning("WorldGuard found but flag registration status check failed: " + e.getMessage());
            }
        } else {
            getLogger().info("WorldGuard not found. WorldGuard protection disabled.");
        }

        // Only the plugin's presence is checked here, and the boolean is all that other code can
        // read.
        if (Bukkit.getPluginManager().getPlugin("GriefPrevention") != null) {
            griefPreventionEnabled = true;
            getLogger().info("GriefPrevention found! Claim protection for RTP enabled.");
        } else {
            getLogger().info("GriefPrevention not found. Claim protection disabled.");
        }

        if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null) {
            new GRtpZonePlaceholderExpansion(this).register();
            getLogger().info("PlaceholderAPI hooked successfully!");
        }

        getLogger().info("GRtpZone has been enabled!");

        usedRTPRegions = new ConcurrentHashMap<>();

        // The update checker and its join listener exist only when enabled in config; otherwise
        // getUpdateChecker returns null.
        if (configManager.isUpdateCheckerEnabled()) {
            updateChecker = new UpdateChecker(this, "https://api.plugin-vendor.example/plugins/grtpzone/version.txt");
            updateChecker.check(true);
            getServer().getPluginManager().registerEvents(new UpdateListener(this, updateChecker), this);
        }

        // Inizializza il downloader
        pluginDownloader = new PluginDownloader(this);

        fileLogger = new FileLogger(this);
        discordWebhookManager = new DiscordWebhookManager(this);

        // Region loading is deferred one tick through the FoliaLib scheduler instead of running
        // inside onEnable.
        foliaLib.getScheduler().runNextTick(task -> regionManager.loadRegions());

        printLogo("#0099FF", "Enabled Successfully");

        BStatsMetrics.setup(this);
    }

    public RTPListener getRtpListener() {
        return rtpListener;
    }

    public DiscordWebhookManager getDiscordWebhookManager() {
        return discordWebhookManager;
    }

    @Override
    public void onDisable() {
        // Each step is skipped when its object was never created, which happens if onEnable
        // stopped early. The file logger is closed last, so it stays open while the earlier steps
        // run.
        if (rtpListener != null) rtpListener.shutdown();
        if (syncTimerManager != null) syncTimerManager.shutdown();
        if (cooldownManager != null) cooldownManager.saveCooldowns();
        if (fileLogger != null) fileLogger.close();
        printLogo("#FF5555", "Disabled Successfully");
    }

    private void printLogo(String hexColor, String status) {
        ConsoleCommandSender console = Bukkit.getConsoleSender();
        console.sendMessage(HexColorUtil.applyHexColors(hexColor + " "));
        console.sendMessage(HexColorUtil.applyHexColors(hexColor + "   _____ _____  _           ______                      "));
        console.sendMessage(HexColorUtil.applyHexColors(hexColor + "  / ____|  __ \\| |         |___  /                      "));
        console.sendMessage(HexColorUtil.applyHexColors(hexColor + " | |  __| |__) | |_ _ __     / /  ___  _ __   ___       "));
        console.sendMessage(HexColorUtil.applyHexColors(hexColor + " | | |_ |  _  /| __| '_ \\   / /  / _ \\| '_ \\ / _ \\      "));
        console.sendMessage(HexColorUtil.applyHexColors(hexColor + " | |__| | | \\ \\| |_| |_) | / /__| (_) | | | |  __/      "));
        console.sendMessage(HexColorUtil.applyHexColors(hexColor + "  \\_____|_|  \\_\\__| .__/ /_____\\___/|_| |_|\\___|      "));
        console.sendMessage(HexColorUtil.applyHexColors(hexColor + "                   | |                                  "));
        console.sendMessage(HexColorUtil.applyHexColors(hexColor + "                   |_|                                  "));
        console.sendMessage(HexColorUtil.applyHexColors(hexColor + " "));
        console.sendMessage(HexColorUtil.applyHexColors(hexColor + " ▸ Version: " + getDescription().getVersion()));
        // Falls back to 0 when the region manager was never created, so the banner can still print
        // after a failed start.
        console.sendMessage(HexColorUtil.applyHexColors(hexColor + " ▸ Regions: " + (regionManager != null ? regionManager.getAllRegions().size() : 0)));
        console.sendMessage(HexColorUtil.applyHexColors(hexColor + " ▸ Status:  " + status));
        console.sendMessage(HexColorUtil.applyHexColors(hexColor + " "));
    }

    public static GRtpZone getPlugin() { return plugin; }
    public FoliaLib getFoliaLib() { return foliaLib; }
    public ConfigManager getConfigManager() { return configManager; }
    public RegionManager getRegionManager() { return regionManager; }
    public PlayerSelectionManager getPlayerSelectionManager() { return playerSelectionManager; }
    public SyncTimerManager getSyncTimerManager() { return syncTimerManager; }
    /**
     * Returns the same field as getRtpListener; both names give back the one listener instance.
     */
    public RTPListener getRTPListener() { return rtpListener; }
    public CooldownManager getCooldownManager() { return cooldownManager; }
    public Map<UUID, RTPRegion> getUsedRTPRegions() { return usedRTPRegions; }

    public void debug(String message) {
        // Console and file output are gated separately. With debug on and saving off, a message
        // reaches only the console; with saving on and debug off, it reaches only the file.
        // Messages sent before configManager exists are dropped.
        if (configManager != null && configManager.isDebugEnabled()) {
            getLogger().info("[DEBUG] " + message);
        }
        if (fileLogger != null && configManager != null && configManager.isSaveDebugLogsEnabled()) {
            fileLogger.write(message);
        }
    }

    public FileLogger getFileLogger() { return fileLogger; }
    public boolean isFloodgateEnabled() { return floodgateEnabled; }
    public boolean isWorldGuardEnabled() { return worldGuardEnabled; }
    public boolean isGriefPreventionEnabled() { return griefPreventionEnabled; }

    private void checkFloodgateSupport() {
        try {
            // Support is enabled only when the API class loads and a plugin registered as
            // "floodgate" is present. A missing class and a missing plugin produce the same
            // disabled message.
            Class.forName("org.geysermc.floodgate.api.FloodgateApi");
            if (Bukkit.getPluginManager().getPlugin("floodgate") != null) {
                floodgateEnabled = true;
                getLogger().info("Floodgate found! Enabling Bedrock player teleportation support.");
            } else {
                getLogger().info("Floodgate not found. Bedrock player support disabled.");
            }
        } catch (ClassNotFoundException e) {
            getLogger().info("Floodgate not found. Bedrock player support disabled.");
        }
    }

    public UpdateChecker getUpdateChecker() { return updateChecker; }
    public PluginDownloader getPluginDownloader() { return pluginDownloader; }

    /**
     * Pulisce la cartella degli update temporanei.
     * Chiamato all'avvio del plugin per assicurarsi che l'aggiornamento applicato
     * non lasci file residui.
     */
    private void cleanupUpdateFolder() {
        // Bukkit's update folder, where a replacement jar waits to be installed on the next server
        // start.
        File updateFolder = getServer().getUpdateFolderFile();

        // Se la cartella esiste...
        if (updateFolder.exists() && updateFolder.isDirectory()) {
            // ... proviamo a cancellare il file specifico del plugin
            File pluginUpdate = new File(updateFolder, "GRtpZone.jar");
            // A failed delete is silent and leaves the jar in place.
            if (pluginUpdate.exists()) {
                if (pluginUpdate.delete()) {
                    getLogger().info("Successfully cleaned up the applied update file.");
                }
            }

            // ... e se la cartella è vuota, la cancelliamo del tutto
            File[] files = updateFolder.listFiles();
            // listFiles returns null when the folder cannot be read, and the folder is then kept.
            // It is removed only when empty, so jars left for other plugins keep it alive.
            if (files != null && files.length == 0) {
                updateFolder.delete();
            }
        }
    }
}
