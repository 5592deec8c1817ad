/*
 * Runs a repeating asynchronous task that counts down a shared timer for each region whose sync
 * timer is enabled, then teleports everyone eligible in that region at the same moment. Each tick
 * decrements the region's entry in syncTimers. A tick that stays above zero sends countdown
 * messages, titles, sound and optional levitation to players in the region who are not on
 * cooldown. A tick that reaches zero hands the players to the RTP listener and resets the timer to
 * the full delay. The constructor starts the task and shutdown cancels it.
 */
package org.synolix.gRtpZone.managers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.synolix.gRtpZone.GRtpZone;
import org.synolix.gRtpZone.RTPRegion;
import org.synolix.grtpzone.folialib.wrapper.task.WrappedTask;

public class SyncTimerManager {

    private final GRtpZone plugin;
    /**
     * Remaining seconds per region name. A missing entry reads as the region's full teleport
     * delay. It is concurrent because the async timer writes to it while getTimerForRegion can be
     * called from other threads.
     */
    private final Map<String, Integer> syncTimers;
    /**
     * Handle to the repeating task, kept so that a restart or shutdown can cancel it.
     */
    private WrappedTask globalTask;

    public SyncTimerManager(GRtpZone plugin) {
        this.plugin = plugin;
        this.syncTimers = new ConcurrentHashMap<>();
        startGlobalTask();
    }

    private void startGlobalTask() {
        // Cancelling any earlier task first keeps a single timer running, so no region is ticked
        // twice per second.
        if (globalTask != null) {
            globalTask.cancel();
        }

        // Ticks every second asynchronously
        globalTask = plugin.getFoliaLib().getScheduler().runTimerAsync(() -> {
            for (RTPRegion region : plugin.getRegionManager().getAllRegions()) {
                // Disabled regions are skipped and their stored value is left as it was.
                if (!region.isSyncTimerEnabled()) continue;

                tickRegion(region);
            }
        }, 20L, 20L);
    }

    private void tickRegion(RTPRegion region) {
        String regionName = region.getName();
        // Example: with a delay of 5, the first tick reads the default 5 and stores 4, then 3, 2
        // and 1. The next tick drops to 0 and teleports, so the teleport comes on the fifth tick.
        int time = syncTimers.getOrDefault(regionName, region.getTeleportDelay());

        time--;

        // Zero or below resets the entry to the full delay rather than removing it. With a delay
        // of 0 or less, this branch fires on every tick.
        if (time <= 0) {
            handleTeleport(region);
            syncTimers.put(regionName, region.getTeleportDelay());
        } else {
            syncTimers.put(regionName, time);
            // Visuals run only on ticks above zero, so the countdown shows 4, 3, 2, 1 and the
            // teleport tick itself shows nothing.
            handleVisuals(region, time);
        }
    }

    private void handleVisuals(RTPRegion region, int timeLeft) {
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (!region.isLocationInRegion(player.getLocation())) continue;
            // Players on cooldown get no countdown, which matches handleTeleport, where they are
            // not teleported either.
            if (plugin.getCooldownManager().isOnCooldown(player, region)) continue;

            // Countdown Phase
            Map<String, String> countdownPlaceholders = new HashMap<>();
            countdownPlaceholders.put("{time}", String.valueOf(timeLeft));
            countdownPlaceholders.put("{region}", region.getName());

            String abCountdown = plugin.getConfigManager().getActionBarMessage("countdown", countdownPlaceholders);
            if (abCountdown != null) {
                player.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(abCountdown));
            }

            String cTitle = plugin.getConfigManager().getCountdownTitle(timeLeft, countdownPlaceholders);
            String cSub = plugin.getConfigManager().getCountdownSubtitle(countdownPlaceholders);
            if (cTitle != null || cSub != null) {
                // Fade-in 0, stay 35 and fade-out 10 ticks. The stay outlasts the 20-tick
                // interval, so the title does not vanish between updates. A missing part is sent
                // as an empty string.
                player.sendTitle(cTitle != null ? cTitle : "", cSub != null ? cSub : "", 0, 35, 10);
            }

            String chatCountdown = plugin.getConfigManager().getMessage("teleport-chat-countdown", countdownPlaceholders);
            if (chatCountdown != null) {
                player.sendMessage(chatCountdown);
            }

            try {
                // An unknown sound name throws IllegalArgumentException, which is ignored, so a
                // bad name only costs the sound.
                Sound sound = Sound.valueOf(region.getCountdownSound().toUpperCase());
                player.playSound(player.getLocation(), sound, plugin.getConfigManager().getCountdownSoundVolume(), plugin.getConfigManager().getCountdownSoundPitch());
            } catch (IllegalArgumentException ignored) {}

            // Apply increasing levitation if in the last X seconds
            if (region.isLevitationEffectEnabled()) {
                int threshold = region.getLevitationTriggerSeconds();
                if (timeLeft <= threshold) {
                    // Example: with threshold 3 and base amplifier 0, timeLeft 3, 2 and 1 give
                    // amplifiers 0, 1 and 2.
                    int amp = region.getLevitationAmplifier() + (threshold - timeLeft);
                    // The potion change runs on the player's entity scheduler instead of the async
                    // timer thread. Its 25-tick duration outlasts the one-second interval, so the
                    // effect lasts until the next tick applies it again.
                    plugin.getFoliaLib().getScheduler().runAtEntity(player, (t) -> {
                        player.addPotionEffect(new PotionEffect(PotionEffectType.LEVITATION, 25, amp, false, false));
                    });
                }
            }
        }
    }

    private void handleTeleport(RTPRegion region) {
        List<Player> eligiblePlayers = new ArrayList<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (region.isLocationInRegion(player.getLocation())) {
                // Players on cooldown inside the region are not teleported and lose any levitation
                // left over from the countdown.
                if (!plugin.getCooldownManager().isOnCooldown(player, region)) {
                    eligiblePlayers.add(player);
                } else {
                    // Remove levitation from players on cooldown
                    plugin.getFoliaLib().getScheduler().runAtEntity(player, (t) -> {
                        player.removePotionEffect(PotionEffectType.LEVITATION);
                    });
                }
            }
        }

        // With no eligible players nothing happens, and a shared region skips the location search
        // entirely.
        if (eligiblePlayers.isEmpty()) return;

        if (region.isSharedLocation()) {
            // One async search serves every eligible player, so all of them land on the same
            // target. The callback may run after tickRegion has already reset the timer.
            plugin.getRtpListener().findSafeLocationAsync(region, null).thenAccept(target -> {
                if (target == null) {
                    // A null target means no safe spot was found, so each player gets the failure
                    // message, title, action bar and sound, and stays where they are.
                    for (Player player : eligiblePlayers) {
                        plugin.getFoliaLib().getScheduler().runAtEntity(player, (t) -> {
                            String chatNoSafe = plugin.getConfigManager().getMessage("no-safe-location");
                            if (chatNoSafe != null) {
                                player.sendMessage(chatNoSafe);
                            }

                            String nTitle = plugin.getConfigManager().getTitle("no-safe-location-title", new HashMap<>());
                            String nSub = plugin.getConfigManager().getTitle("no-safe-location-subtitle", new HashMap<>());
                            if (nTitle != null || nSub != null) {
                                player.sendTitle(nTitle != null ? nTitle : "", nSub != null ? nSub : "", 10, 70, 20);
                            }

                            String abNoSafe = plugin.getConfigManager().getActionBarMessage("no-safe-location");
                            if (abNoSafe != null) {
                                player.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(abNoSafe));
                            }

                            // Play cancelled sound
                            try {
                                Sound cancelledSound = Sound.valueOf(region.getErrorSound().toUpperCase());
                                player.playSound(player.getLocation(), cancelledSound, 1.0f, 1.0f);
                            } catch (IllegalArgumentException e) {
                                // The fallback sound plays when the configured error sound name is
                                // not a valid Sound.
                                player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1.0f, 1.0f);
                            }
                        });
                    }
                } else {
                    for (Player player : eligiblePlayers) {
                        plugin.getFoliaLib().getScheduler().runAtEntity(player, (t) -> {
                            // Remove levitation before teleporting
                            player.removePotionEffect(PotionEffectType.LEVITATION);

                            // Delegate to RTPListener
                            if (plugin.getConfigManager().getChunkPreload()) {
                                plugin.getRtpListener().handleChunkPreloadAndTeleport(player, region, target);
                            } else {
                                plugin.getRtpListener().performTeleport(player, region, target);
                            }
                        });
                    }
                }
            });
        } else {
            // For regions without a shared location, each player goes to teleportPlayer with no
            // target computed here.
            for (Player player : eligiblePlayers) {
                plugin.getFoliaLib().getScheduler().runAtEntity(player, (t) -> {
                    // Remove levitation before teleporting
                    player.removePotionEffect(PotionEffectType.LEVITATION);

                    // Delegate to RTPListener
                    plugin.getRtpListener().teleportPlayer(player, region);
                });
            }
        }
    }

    public int getTimerForRegion(String regionName) {
        RTPRegion region = plugin.getRegionManager().getRegion(regionName);
        // Unknown or disabled regions report 0. An enabled region that has not ticked yet reports
        // its full delay.
        if (region == null || !region.isSyncTimerEnabled()) return 0;
        return syncTimers.getOrDefault(regionName, region.getTeleportDelay());
    }

    public void shutdown() {
        if (globalTask != null) {
            globalTask.cancel();
        }
    }
}
