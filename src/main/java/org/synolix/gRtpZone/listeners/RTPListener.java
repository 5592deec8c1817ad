/*
 * Runs the random-teleport zones: each player move is tested against every region, and entering
 * one starts a per-player countdown timer, while leaving it, quitting or dying tears that state
 * down through cleanupTeleport. When the countdown reaches zero, teleportPlayer takes a location
 * search that was either started at countdown start or is started now, optionally preloads chunks
 * around the result, teleports, then applies cooldown, effects and feedback. Four UUID-keyed
 * concurrent maps hold the shared per-player state: seconds left, countdown task, animation task
 * and pending search. The asynchronous search hops between a small worker pool, PaperLib chunk
 * loading and the FoliaLib scheduler's region thread for the chosen column.
 */
package org.synolix.gRtpZone.listeners;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Chunk;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.synolix.gRtpZone.GRtpZone;
import org.synolix.gRtpZone.RTPRegion;
import org.synolix.gRtpZone.hooks.floodgate.FloodgateHook;
import org.synolix.gRtpZone.hooks.griefprevention.GriefPreventionHook;
import org.synolix.gRtpZone.hooks.worldguard.WorldGuardHook;
import org.synolix.grtpzone.folialib.wrapper.task.WrappedTask;
import org.synolix.grtpzone.paperlib.PaperLib;

/**
 * One instance serves all players, and all per-player state is keyed only by UUID, so a player has
 * at most one countdown, one animation and one pending search at a time, whichever region started
 * them.
 */
public class RTPListener implements Listener {

    /**
     * Only NETHER changes behaviour, through the Y range 32 to 120; THE_END is searched exactly
     * like NORMAL.
     */
    private enum WORLD_TYPE { NORMAL, NETHER, THE_END }

    private final GRtpZone plugin;
    /**
     * Seconds left in a personal countdown. A present key is what onPlayerMove, the animation task
     * and the countdown task treat as a pending teleport; the entry stays at 0 after the countdown
     * ends until the teleport result runs cleanupTeleport.
     */
    private final Map<UUID, Integer> teleportingPlayers;
    /**
     * Countdown timer handles. A handle is stored only once the task first runs, one tick after
     * scheduling, so a teardown before that finds nothing here and relies on the task's own check
     * of teleportingPlayers.
     */
    private final Map<UUID, WrappedTask> teleportTasks;
    /**
     * Animation timer handles; handleTeleportAnimation also reads this map as the marker that an
     * animation is already running for the player.
     */
    private final Map<UUID, WrappedTask> countdownSpiralTasks;
    /**
     * Searches started at countdown start when pre-calculation is on. teleportPlayer removes and
     * consumes the entry; cleanupTeleport cancels any entry still waiting here.
     */
    private final Map<UUID, CompletableFuture<Location>> preCalculatedLocations;
    private final ExecutorService asyncExecutor;

    public RTPListener(GRtpZone plugin) {
        this.plugin = plugin;
        this.teleportingPlayers = new ConcurrentHashMap<>();
        this.teleportTasks = new ConcurrentHashMap<>();
        this.countdownSpiralTasks = new ConcurrentHashMap<>();
        this.preCalculatedLocations = new ConcurrentHashMap<>();
        // Two daemon threads, so the pool never holds the JVM open; it runs only the first stage
        // of each search attempt (border bounds, column choice and the chunk request).
        this.asyncExecutor = Executors.newFixedThreadPool(2, r -> {
            Thread t = new Thread(r, "GRtpZone-Async");
            t.setDaemon(true);
            return t;
        });
    }

    // --- Public API / Shutdown ---

    public Map<UUID, Integer> getTeleportingPlayers() {
        // Returns the live map itself, so changes made by callers act on pending countdowns
        // directly.
        return teleportingPlayers;
    }

    /**
     * ExecutorService.shutdown stops new submissions but lets queued work finish. Only the two
     * timer maps are cancelled and cleared here; teleportingPlayers and the pending searches keep
     * their entries.
     */
    public void shutdown() {
        if (asyncExecutor != null && !asyncExecutor.isShutdown()) {
            asyncExecutor.shutdown();
        }
        teleportTasks.values().forEach(WrappedTask::cancel);
        teleportTasks.clear();
        countdownSpiralTasks.values().forEach(WrappedTask::cancel);
        countdownSpiralTasks.clear();
    }

    // --- Bedrock Player Check ---

    private boolean isBedrockPlayer(Player player) {
        // The hook is reached only when the plugin reports Floodgate enabled; otherwise every
        // player counts as non-Bedrock.
        if (plugin.isFloodgateEnabled()) {
            return FloodgateHook.isBedrockPlayer(player);
        }
        return false;
    }

    // --- Event Handlers ---

    @EventHandler
    public void onPlayerMove(PlayerMoveEvent event) {
        // Fires for every movement, head turns included, so each branch compares from and to
        // membership to act only on crossings or on a standing player with nothing pending.
        // Because the countdown is per player and not per region, a cancellation from leaving any
        // non-sync region tears down whatever countdown the player has.
        Player player = event.getPlayer();
        Location from = event.getFrom();
        Location to = event.getTo();

        for (RTPRegion region : plugin.getRegionManager().getAllRegions()) {
            // Check cooldown first
            if (region.isLocationInRegion(to) && !region.isLocationInRegion(from)
                    && plugin.getCooldownManager().isOnCooldown(player, region)) {
                // The cooldown message fires only on the move that crosses into the region, not on
                // every move inside it, and continue skips the remaining branches for this region.
                Map<String, String> cooldownPlaceholders = new HashMap<>();
                cooldownPlaceholders.put("{time}", plugin.getCooldownManager().getRemainingTimeFormatted(player, region));
                String cooldownMsg = plugin.getConfigManager().getMessage("cooldown-active", cooldownPlaceholders);
                if (cooldownMsg != null) {
                    player.sendMessage(cooldownMsg);
                }
                continue;
            }

            // && binds tighter than ||, so this reads: outside after the move, or already inside
            // before it and either a sync region or a countdown already pending. Example: moving
            // within a non-sync region with a countdown running gives false || (true && true) =
            // true; the inner leave test then fails and the loop just continues.
            if (!region.isLocationInRegion(to) || region.isLocationInRegion(from)
                    && (region.isSyncTimerEnabled() || teleportingPlayers.containsKey(player.getUniqueId()))) {
                // Player leaving the region (Cancel teleport)
                if (!region.isLocationInRegion(to) && region.isLocationInRegion(from)
                        && (teleportingPlayers.containsKey(player.getUniqueId()) || region.isSyncTimerEnabled())) {
                    // Leave region message
                    Map<String, String> placeholders = new HashMap<>();
                    // Reached only for an inside-to-outside move with a countdown pending or a
                    // sync region; every other move that took the outer branch falls through to
                    // continue.
                    placeholders.put("{region}", region.getName());

                    String abLeave = plugin.getConfigManager().getActionBarMessage("leave-region", placeholders);
                    if (abLeave != null) {
                        player.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(abLeave));
                    }

                    String chatLeave = plugin.getConfigManager().getMessage("leave-region", placeholders);
                    if (chatLeave != null) {
                        player.sendMessage(chatLeave);
                    }

                    plugin.debug("Player " + player.getName() + " left region " + region.getName() + ". Cancelling teleport.");
                    // Sync-timer regions don't use a personal countdown
                    if (!region.isSyncTimerEnabled()) {
                        // For a non-sync region this clears countdown, animation, pending search
                        // and levitation together; in a sync region the cancel messages below are
                        // still sent but personal state is left alone.
                        cleanupTeleport(player);
                    }

                    String abCancelled = plugin.getConfigManager().getActionBarMessage("teleport-cancelled");
                    if (abCancelled != null) {
                        player.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(abCancelled));
                    }

                    Map<String, String> cancelledPlaceholders = new HashMap<>();
                    cancelledPlaceholders.put("{region}", region.getName());
                    String chatCancelled = plugin.getConfigManager().getMessage("teleport-cancelled", cancelledPlaceholders);
                    if (chatCancelled != null) {
                        player.sendMessage(chatCancelled);
                    }

                    String cancelTitle = plugin.getConfigManager().getTeleportCancelledTitle(cancelledPlaceholders);
                    String cancelSub = plugin.getConfigManager().getTeleportCancelledSubtitle(cancelledPlaceholders);
                    if (cancelTitle != null || cancelSub != null) {
                        // Title timings are ticks: 5 fade in, 35 stay, 10 fade out. A missing part
                        // is sent as an empty string so the other part still shows.
                        player.sendTitle(cancelTitle != null ? cancelTitle : "", cancelSub != null ? cancelSub : "", 5, 35, 10);
                    }

                    try {
                        // Sound.valueOf throws IllegalArgumentException for an unknown name, so a
                        // bad configured sound logs a warning instead of breaking the move
                        // handler.
                        Sound cancelledSound = Sound.valueOf(region.getErrorSound().toUpperCase());
                        player.playSound(player.getLocation(), cancelledSound,
                                plugin.getConfigManager().getTeleportCancelledSoundVolume(),
                                plugin.getConfigManager().getTeleportCancelledSoundPitch());
                    } catch (IllegalArgumentException e) {
                        plugin.getLogger().warning("Invalid error sound for region " + region.getName() + ": " + region.getErrorSound());
                    }
                }
                continue;
            }

            // Player entering (or standing in) the region without a pending teleport
            if (teleportingPlayers.containsKey(player.getUniqueId()) || plugin.getCooldownManager().isOnCooldown(player, region)) {
                // The key check stops a second region from starting a countdown over a running
                // one; the cooldown check covers a player already standing inside, since the
                // crossing case was handled first.
                continue;
            }

            // Reached on a crossing into the region, or on any move inside a non-sync region with
            // nothing pending and no cooldown, so a player left inside after a failed search gets
            // a fresh countdown on the next move.
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("{region}", region.getName());

            String abEnter = plugin.getConfigManager().getActionBarMessage("enter-region", placeholders);
            if (abEnter != null) {
                player.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(abEnter));
            }

            String chatEnter = plugin.getConfigManager().getMessage("enter-region", placeholders);
            if (chatEnter != null) {
                player.sendMessage(chatEnter);
            }

            plugin.debug("Player " + player.getName() + " entered region: " + region.getName());
            // Sync-timer regions only get the enter message; no countdown is started for them
            // here.
            if (!region.isSyncTimerEnabled()) {
                startTeleportCountdown(player, region);
            } else {
                plugin.debug("Region " + region.getName() + " uses sync timer, skipping personal countdown for " + player.getName());
            }
            // Later regions in the list are not examined for this move at all, leave checks
            // included.
            break; // Enter one region at a time
        }
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        // Quit and death share the same teardown, so a pending countdown, animation and search
        // stop and levitation is removed.
        cleanupTeleport(event.getPlayer());
    }

    @EventHandler
    public void onPlayerDeath(PlayerDeathEvent event) {
        cleanupTeleport(event.getEntity());
    }

    // --- Logic Methods ---

    private void startTeleportCountdown(Player player, RTPRegion region) {
        // Stores delay + 1 because each run decrements before showing. Example: delay 5 stores 6;
        // the timer first runs one tick later and counts 6 to 5 (shown as 5), then every 20 ticks
        // down to 0 at tick 101, when teleportPlayer is called. Delay 0 stores 1 and teleports on
        // the first run.
        int delay = region.getTeleportDelay();
        teleportingPlayers.put(player.getUniqueId(), delay + 1);

        // Start pre-calculation if enabled
        if (plugin.getConfigManager().getPreCalculateLocations()) {
            plugin.debug("Pre-calculating safe location for " + player.getName() + " in region " + region.getName() + "...");
            // The search runs alongside the countdown; if it has not finished when the count hits
            // zero, teleportPlayer still waits on this same future.
            preCalculatedLocations.put(player.getUniqueId(), findSafeLocationAsync(region, player));
        }

        plugin.debug("Starting teleport countdown for " + player.getName() + " (" + delay + "s)");

        // Initial delay 1 tick, period 20 ticks, on the player's own scheduler thread. The handle
        // is stored on every run because the scheduler hands it over only inside the callback.
        plugin.getFoliaLib().getScheduler().runAtEntityTimer(player, t -> {
            teleportTasks.put(player.getUniqueId(), t);
            int timeLeft = teleportingPlayers.getOrDefault(player.getUniqueId(), 0);

            // Catches a teardown (quit, leave, death) that happened before the handle was stored
            // and so could not cancel this timer; the missing key makes the next run stop itself.
            if (!player.isOnline() || !teleportingPlayers.containsKey(player.getUniqueId())) {
                teleportingPlayers.remove(player.getUniqueId());
                t.cancel();
                teleportTasks.remove(player.getUniqueId());
                return;
            }

            timeLeft--;
            teleportingPlayers.put(player.getUniqueId(), timeLeft);

            if (timeLeft <= 0) {
                // The key stays in teleportingPlayers at 0 until the search result is handled, so
                // onPlayerMove will not start a new countdown and the animation keeps running
                // while the location is found.
                teleportPlayer(player, region);
                t.cancel();
                teleportTasks.remove(player.getUniqueId());
            } else {
                Map<String, String> countdownPlaceholders = new HashMap<>();
                countdownPlaceholders.put("{time}", String.valueOf(timeLeft));
                countdownPlaceholders.put("{region}", region.getName());

                String abCd = plugin.getConfigManager().getActionBarMessage("countdown", countdownPlaceholders);
                if (abCd != null) {
                    player.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(abCd));
                }

                String cdTitle = plugin.getConfigManager().getCountdownTitle(timeLeft, countdownPlaceholders);
                String cdSub = plugin.getConfigManager().getCountdownSubtitle(countdownPlaceholders);
                if (cdTitle != null || cdSub != null) {
                    // Fade-in 0 lets each second's title replace the previous one at once; the
                    // 35-tick stay outlasts the 20-tick period, so the title does not blink
                    // between updates.
                    player.sendTitle(cdTitle != null ? cdTitle : "", cdSub != null ? cdSub : "", 0, 35, 10);
                }

                String chatCd = plugin.getConfigManager().getMessage("teleport-chat-countdown", chatPlaceholders(timeLeft, region));
                if (chatCd != null) {
                    player.sendMessage(chatCd);
                }

                playCountdownSound(player, region);

                // Called every second, but only the first call actually starts an animation (see
                // handleTeleportAnimation).
                handleTeleportAnimation(player, region);

                if (region.isLevitationEffectEnabled()) {
                    int threshold = region.getLevitationTriggerSeconds();
                    if (timeLeft <= threshold) {
                        // The amplifier rises by one for each second past the threshold. Example:
                        // threshold 3 and base 0 give amplifiers 0, 1, 2 at 3, 2, 1 seconds left.
                        // The 25-tick duration outlasts the 20-tick period so the effect stays on
                        // until the next refresh; cleanupTeleport removes it.
                        int amp = region.getLevitationAmplifier() + (threshold - timeLeft);
                        player.addPotionEffect(new PotionEffect(PotionEffectType.LEVITATION, 25, amp, false, false));
                    }
                }

                // Logs on every fifth second and on each of the last three.
                if (timeLeft % 5 == 0 || timeLeft <= 3) {
                    plugin.debug("Teleport countdown for " + player.getName() + ": " + timeLeft + "s remaining");
                }
            }
        }, 1L, 20L);
    }

    // --- Animation Methods ---

    private Map<String, String> chatPlaceholders(int time, RTPRegion region) {
        // Builds the same {time} and {region} map that the countdown builds inline for the action
        // bar and title.
        Map<String, String> map = new HashMap<>();
        map.put("{time}", String.valueOf(time));
        map.put("{region}", region.getName());
        return map;
    }

    /**
     * Same pattern as the cancel sound: an unknown name is logged, not thrown. Volume and pitch
     * come from global config, not from the region.
     */
    private void playCountdownSound(Player player, RTPRegion region) {
        try {
            Sound sound = Sound.valueOf(region.getCountdownSound().toUpperCase());
            player.playSound(player.getLocation(), sound,
                    plugin.getConfigManager().getCountdownSoundVolume(),
                    plugin.getConfigManager().getCountdownSoundPitch());
        } catch (IllegalArgumentException e) {
            plugin.getLogger().warning("Invalid countdown sound for region " + region.getName() + ": " + region.getCountdownSound());
        }
    }

    /**
     * The animation task stores its handle on its first run, a tick after start; since this is
     * called once per 20-tick countdown step, the entry exists by the next call and no second
     * animation starts.
     */
    private void handleTeleportAnimation(Player player, RTPRegion region) {
        if (!plugin.getConfigManager().isTeleportAnimationEnabled()) return;

        // Start spiral if not running.
        if (!countdownSpiralTasks.containsKey(player.getUniqueId())) {
            startTeleportAnimation(player, region);
        }
    }

    /**
     * Settings are read once here, so later config changes do not reach a running animation. The
     * task then runs every tick until the player goes offline or loses the teleportingPlayers
     * entry.
     */
    private void startTeleportAnimation(Player player, RTPRegion region) {
        double radius = plugin.getConfigManager().getTeleportAnimationRadius();
        double height = plugin.getConfigManager().getTeleportAnimationHeight();
        double speed = plugin.getConfigManager().getTeleportAnimationSpeed();
        int density = plugin.getConfigManager().getTeleportAnimationDensity();
        String style = region.getParticleStyle();
        String particleType = plugin.getConfigManager().getTeleportAnimationParticleType();

        Particle particle;
        Particle.DustOptions dustOptions = null;

        try {
            // Dust variants are matched by name(), so no enum constant of those names is
            // referenced directly. Example colour: "#ff8800" loses its hash and parses as
            // 0xFF8800. DustTransition is a DustOptions, so both fit one variable.
            particle = Particle.valueOf(particleType.toUpperCase());
            if (particle.name().equals("DUST") || particle.name().equals("REDSTONE") || particle.name().equals("DUST_COLOR_TRANSITION")) {
                String hex = region.getParticleColorHex();
                int rgb = Integer.parseInt(hex.replace("#", ""), 16);
                // The colour-transition particle needs transition data, here from the colour to itself.
                dustOptions = particle.name().equals("DUST_COLOR_TRANSITION") ? new Particle.DustTransition(Color.fromRGB(rgb), Color.fromRGB(rgb), 1.0f) : new Particle.DustOptions(Color.fromRGB(rgb), 1.0f);
            }
        } catch (Exception e) {
            // Any failure, an unknown particle name or a bad hex string, falls back to this
            // particle with no dust options; a valid particle whose colour fails to parse is
            // replaced as well.
            particle = Particle.HAPPY_VILLAGER;
        }

        final Particle finalParticle = particle;
        final Particle.DustOptions finalDust = dustOptions;

        // Single-element arrays let the timer lambda keep rotation and tick count across runs,
        // since captured locals must be effectively final.
        double[] rotation = {0};
        int[] ticks = {0};

        plugin.getFoliaLib().getScheduler().runAtEntityTimer(player, t -> {
            // Re-stored on every run for the same reason as the countdown handle.
            countdownSpiralTasks.put(player.getUniqueId(), t);

            // Apart from an exception this is the only stop condition; the animation ends on the
            // first tick after the pending teleport is cleared.
            if (!player.isOnline() || !teleportingPlayers.containsKey(player.getUniqueId())) {
                t.cancel();
                countdownSpiralTasks.remove(player.getUniqueId());
                return;
            }

            try {
                Location baseLoc = player.getLocation();
                // Incremented before drawing, so the first frame sees 1.
                ticks[0]++;

                // Animation Logic based on Style

                // An unrecognised style matches no case, so nothing is drawn but rotation still
                // advances.
                switch (style) {
                    case "SINGLE_HELIX":
                    case "DOUBLE_HELIX":
                    case "TORNADO":
                        for (int i = 0; i < density; i++) {
                            // progress runs from 0 at the bottom to exactly 1 at the top; with
                            // density 1 the divisor is forced to 1 and the single point sits at
                            // progress 0, and density 0 skips the loop. Example: density 30 and i
                            // 29 give progress 1, angle rotation + 6π and y equal to height.
                            double progress = (double) i / (density > 1 ? density - 1 : 1);
                            double currentRadius = radius;
                            if (style.equals("TORNADO")) {
                                // Tornado narrows at top
                                currentRadius = radius * (1.0 - progress);
                            }

                            double angle1 = rotation[0] + (progress * 2 * Math.PI * 3); // 3 loops
                            double yOffset = progress * height;

                            // Strand 1
                            spawnParticleMapped(player, finalParticle,
                                baseLoc.clone().add(currentRadius * Math.cos(angle1), yOffset, currentRadius * Math.sin(angle1)),
                                finalDust);

                            // Strand 2 (Double Helix only)
                            if (style.equals("DOUBLE_HELIX")) {
                                // Offsetting by π puts the second strand half a turn round,
                                // directly opposite the first at each height.
                                double angle2 = angle1 + Math.PI;
                                spawnParticleMapped(player, finalParticle,
                                    baseLoc.clone().add(currentRadius * Math.cos(angle2), yOffset, currentRadius * Math.sin(angle2)),
                                    finalDust);
                            }
                        }
                        break;

                    case "VORTEX":
                        // Particles spiraling up and outward
                        for (int i = 0; i < density; i++) {
                            double progress = (double) i / (density > 1 ? density - 1 : 1);
                            // Multiplying rotation by 3 spins this style three times faster than
                            // speed; it makes two full turns from bottom to top while the radius
                            // grows from 0.2 to 1.0 of radius. Example: radius 2 gives 0.4 at the
                            // bottom and 2 at the top.
                            double angle = rotation[0] * 3 + progress * Math.PI * 4; // Fast spin
                            double y = progress * height;
                            // Expanding radius
                            double r = radius * (0.2 + progress * 0.8);
                            spawnParticleMapped(player, finalParticle, baseLoc.clone().add(r * Math.cos(angle), y, r * Math.sin(angle)), finalDust);
                        }
                        break;

                    case "SPHERE":
                        for (int i = 0; i < density; i++) {
                            // Points are spread evenly in phi, while theta follows a sine of
                            // rotation and index, so each point drifts across the sphere instead
                            // of staying on one circle; the y value below also gets a fixed lift.
                            double phi = rotation[0] + (Math.PI * 2 * i / density);
                            double theta = Math.PI * Math.sin(rotation[0] * 0.5 + i); // Slight wobble

                            // Sphere math
                            double x = radius * Math.cos(phi) * Math.sin(theta);
                            double y = radius * Math.sin(phi) * Math.sin(theta) + 1.1; // Center around player torso
                            double z = radius * Math.cos(theta);

                            spawnParticleMapped(player, finalParticle, baseLoc.clone().add(x, y, z), finalDust);
                        }
                        break;

                    case "RINGS":
                        // 3 rings moving up and down
                        for (int r = 0; r < 3; r++) {
                            // Each ring's height maps a sine from [-1, 1] onto [0, height]; the
                            // phase offset of 2 radians per ring keeps the three rings apart.
                            double ringY = ((Math.sin(rotation[0] + r * 2) + 1) / 2) * height; // Oscillate up/down
                            for (int i = 0; i < density; i++) {
                                double angle = (2 * Math.PI * i) / density;
                                spawnParticleMapped(player, finalParticle,
                                    baseLoc.clone().add(radius * Math.cos(angle), ringY, radius * Math.sin(angle)),
                                    finalDust);
                            }
                        }
                        break;

                    case "WAVE":
                        for (int i = 0; i < density; i++) {
                            // Unlike the helix styles, progress divides by density, so the top
                            // point stops one step below height. The radius swings between 0.8 and
                            // 1.2 of radius.
                            double progress = (double) i / density;
                            double y = progress * height;
                            // Sine wave math
                            double angle = rotation[0] + progress * Math.PI * 6;
                            double waveRadius = radius * (0.8 + 0.4 * Math.sin(rotation[0] * 2 + progress * 10));
                            spawnParticleMapped(player, finalParticle,
                                baseLoc.clone().add(waveRadius * Math.cos(angle), y, waveRadius * Math.sin(angle)),
                                finalDust);
                        }
                        break;

                    case "IMPLOSION":
                        // Particles fly inward
                        // Use ticks to create "lifetime" effect
                        double implosionProgress = 1.0 - ((ticks[0] % 20) / 20.0);
                        double currentRadius = radius * implosionProgress;

                        for (int i = 0; i < density; i++) {
                            double angle = (2 * Math.PI * i) / density;
                            double y = ((double)i / density) * height;
                            spawnParticleMapped(player, finalParticle,
                                baseLoc.clone().add(currentRadius * Math.cos(angle), y, currentRadius * Math.sin(angle)),
                                finalDust);
                        }
                        break;
                }

                // speed is added in radians per tick and drives the motion of every style.
                rotation[0] += speed;

            } catch (Exception e) {
                // Any error while drawing ends the animation silently; the countdown itself keeps
                // running.
                t.cancel();
                countdownSpiralTasks.remove(player.getUniqueId());
            }
        }, 1L, 1L);
    }

    /**
     * Helper method to spawn particles respecting the "Server Side Particles" config
     * and applying slight randomness.
     */
    private void spawnParticleMapped(Player player, Particle particle, Location loc, Particle.DustOptions dust) {
        // Slight random jitter on each particle position
        loc.add(
            (Math.random() - 0.5) * 0.05,
            (Math.random() - 0.5) * 0.05,
            (Math.random() - 0.5) * 0.05
        );

        // The jitter above moves loc itself, at most 0.025 blocks per axis, so every caller passes
        // a clone. With server-side particles on, the particle goes to the world and nearby
        // players see it; otherwise only this player does. Count 1 with zero offset and speed
        // places exactly one particle.
        if (plugin.getConfigManager().isServerSideParticlesEnabled()) {
            if (dust != null) {
                player.getWorld().spawnParticle(particle, loc, 1, dust);
            } else {
                player.getWorld().spawnParticle(particle, loc, 1, 0.0, 0.0, 0.0, 0.0);
            }
        } else {
            if (dust != null) {
                player.spawnParticle(particle, loc, 1, dust);
            } else {
                player.spawnParticle(particle, loc, 1, 0.0, 0.0, 0.0, 0.0);
            }
        }
    }

    /**
     * Public entry at countdown end. The containsKey test only chooses the debug line; the remove
     * below decides which future is used.
     */
    public void teleportPlayer(Player player, RTPRegion region) {
        if (preCalculatedLocations.containsKey(player.getUniqueId())) {
            plugin.debug("Using pre-calculated safe location for " + player.getName());
        } else {
            plugin.debug("Finding safe location for " + player.getName() + " on-demand (no pre-calculation ready).");
        }
        CompletableFuture<Location> future = preCalculatedLocations.remove(player.getUniqueId());
        // Without a pre-calculated future a new search starts now, and the player waits for it
        // with the countdown already at 0.
        if (future == null) {
            future = findSafeLocationAsync(region, player);
        }
        // The search completes on a pool or region thread, so the result is handed to the player's
        // own scheduler thread before the player is touched.
        future.thenAccept(randomLoc -> plugin.getFoliaLib().getScheduler().runAtEntity(player, t -> {
            // null means every attempt failed or the teleport world was missing.
            if (randomLoc == null) {
                plugin.debug("Safe location finding FAILED for " + player.getName() + " (Region: " + region.getName() + ")");

                String chatNoSafe = plugin.getConfigManager().getMessage("no-safe-location");
                if (chatNoSafe != null) {
                    player.sendMessage(chatNoSafe);
                }

                // Each title part is fetched separately with empty placeholders; timings are 10,
                // 70 and 20 ticks.
                String nsTitle = plugin.getConfigManager().getTitle("no-safe-location-title", new HashMap<>());
                String nsSub = plugin.getConfigManager().getTitle("no-safe-location-subtitle", new HashMap<>());
                if (nsTitle != null || nsSub != null) {
                    player.sendTitle(nsTitle != null ? nsTitle : "", nsSub != null ? nsSub : "", 10, 70, 20);
                }

                String abNoSafe = plugin.getConfigManager().getActionBarMessage("no-safe-location");
                if (abNoSafe != null) {
                    player.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(abNoSafe));
                }

                Sound cancelledSound;
                try {
                    cancelledSound = Sound.valueOf(region.getErrorSound().toUpperCase());
                } catch (IllegalArgumentException e) {
                    // An invalid region error sound falls back to a fixed sound here, whereas the
                    // move handler only logs it.
                    cancelledSound = Sound.ENTITY_VILLAGER_NO;
                }
                player.playSound(player.getLocation(), cancelledSound, 1f, 1f);
                // Cleanup clears the pending state, so a player still standing in the region gets
                // a new countdown on their next move.
                cleanupTeleport(player);
                return;
            }

            // Chunk preload is a global config switch, not a per-region one.
            if (plugin.getConfigManager().getChunkPreload()) {
                plugin.debug("Safe location found for " + player.getName() + ": " + randomLoc.getX() + ", " + randomLoc.getY() + ", " + randomLoc.getZ() + ". Starting chunk pre-load...");
                handleChunkPreloadAndTeleport(player, region, randomLoc);
            } else {
                plugin.debug("Safe location found for " + player.getName() + ": " + randomLoc.getX() + ", " + randomLoc.getY() + ", " + randomLoc.getZ() + ". Skipping pre-load.");
                performTeleport(player, region, randomLoc);
            }
        })).exceptionally(ex -> {
            // Catches a search that completed exceptionally or a failure while scheduling the
            // result; errors raised inside the scheduled task itself do not arrive here.
            plugin.getLogger().severe("Error during safe location finding: " + ex.getMessage());
            cleanupTeleport(player);
            return null;
        });
    }

    /**
     * Idempotent: each step removes an entry and cancels only what was there.
     * CompletableFuture.cancel ignores its interrupt flag, so a running search stops only at its
     * next isCancelled check. Levitation is removed even if the player never had it.
     */
    private void cleanupTeleport(Player player) {
        teleportingPlayers.remove(player.getUniqueId());
        CompletableFuture<Location> future = preCalculatedLocations.remove(player.getUniqueId());
        if (future != null) {
            future.cancel(true);
        }
        WrappedTask task = teleportTasks.remove(player.getUniqueId());
        if (task != null) {
            task.cancel();
        }
        WrappedTask spiral = countdownSpiralTasks.remove(player.getUniqueId());
        if (spiral != null) {
            spiral.cancel();
        }
        player.removePotionEffect(PotionEffectType.LEVITATION);
    }

    /**
     * Public. Shows a loading title with a 100-tick stay, plays an optional sound whose errors are
     * ignored, then loads a square of (2r+1)² chunks around the target. Example: radius 1 queues 9
     * chunks, radius 2 queues 25.
     */
    public void handleChunkPreloadAndTeleport(Player player, RTPRegion region, Location target) {
        Map<String, String> loadingPlaceholders = new HashMap<>();
        String loadTitle = plugin.getConfigManager().getLoadingChunksTitle(loadingPlaceholders);
        String loadSub = plugin.getConfigManager().getLoadingChunksSubtitle(loadingPlaceholders);
        if (loadTitle != null || loadSub != null) {
            player.sendTitle(loadTitle != null ? loadTitle : "", loadSub != null ? loadSub : "", 0, 100, 20);
        }
        try {
            Sound sound = Sound.valueOf(plugin.getConfigManager().getChunkLoadingSound().toUpperCase());
            player.playSound(player.getLocation(), sound, plugin.getConfigManager().getChunkLoadingSoundVolume(), plugin.getConfigManager().getChunkLoadingSoundPitch());
        } catch (Exception ignored) {
        }
        int radius = plugin.getConfigManager().getChunkLoadRadius();
        int sideLength = (radius * 2) + 1;
        int totalChunks = sideLength * sideLength;
        plugin.debug("Pre-loading " + totalChunks + " chunks (radius: " + radius + ") for " + player.getName() + " at " + target.getX() + ", " + target.getZ() + "...");
        List<CompletableFuture<Chunk>> futures = new ArrayList<>();
        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                // Adding x*16 blocks before the shift moves exactly x chunks, so this equals
                // (blockX >> 4) + x. Example: block -5 lies in chunk -1; with x = 1 it becomes 11
                // >> 4 = 0.
                int chunkX = (target.getBlockX() + (x * 16)) >> 4;
                int chunkZ = (target.getBlockZ() + (z * 16)) >> 4;
                plugin.debug("Queuing async chunk load: [" + chunkX + ", " + chunkZ + "]");
                // true asks PaperLib to generate chunks that do not exist yet.
                futures.add(PaperLib.getChunkAtAsync(target.getWorld(), chunkX, chunkZ, true));
            }
        }
        // thenRun fires only when every chunk future completed normally; the teleport is then
        // scheduled on the target location's region thread.
        CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).thenRun(() -> {
            plugin.debug("Successfully pre-loaded " + totalChunks + " chunks for " + player.getName() + ".");
            plugin.getFoliaLib().getScheduler().runAtLocation(target, t -> performTeleport(player, region, target));
        });
    }

    /**
     * Public. A player who went offline during the search or preload just gets cleaned up. The
     * lightning is an effect only, struck at the departure point.
     */
    public void performTeleport(Player player, RTPRegion region, Location target) {
        if (!player.isOnline()) {
            cleanupTeleport(player);
            return;
        }
        if (region.isLightningStrikeEnabled()) {
            player.getWorld().strikeLightningEffect(player.getLocation());
        }
        // teleportAsync reports success as a boolean; the cause is PLUGIN.
        PaperLib.teleportAsync(player, target, PlayerTeleportEvent.TeleportCause.PLUGIN).thenAccept(success -> {
            if (success) {
                plugin.debug("SUCCESS: Player " + player.getName() + " teleported to " + target.getX() + ", " + target.getY() + ", " + target.getZ());

                // The webhook gets block coordinates, while the debug line above logs the raw
                // doubles.
                Map<String, String> webhookPlaceholders = new HashMap<>();
                webhookPlaceholders.put("{player}", player.getName());
                webhookPlaceholders.put("{region}", region.getName());
                webhookPlaceholders.put("{x}", String.valueOf(target.getBlockX()));
                webhookPlaceholders.put("{y}", String.valueOf(target.getBlockY()));
                webhookPlaceholders.put("{z}", String.valueOf(target.getBlockZ()));
                webhookPlaceholders.put("{world}", target.getWorld().getName());
                plugin.getDiscordWebhookManager().sendEventNotification("teleport", webhookPlaceholders);

                // Cooldown, last-used region, invisibility and feedback run on the player's
                // scheduler thread because teleportAsync may complete elsewhere. Invisibility
                // turns seconds into ticks (×20), amplifier 1, with no particles.
                plugin.getFoliaLib().getScheduler().runAtEntity(player, task -> {
                    plugin.getCooldownManager().setCooldown(player, region, region.getCooldownDuration());
                    plugin.getUsedRTPRegions().put(player.getUniqueId(), region);
                    if (region.isInvisibilityEnabled()) {
                        player.addPotionEffect(new PotionEffect(PotionEffectType.INVISIBILITY, region.getInvisibilityDuration() * 20, 1, false, false));
                    }
                    showTeleportFeedback(player, region, target);
                });
            }
            // Runs right away on both outcomes; on false nothing else happens. The task above runs
            // later, so cleanup and its levitation removal come before the cooldown is set.
            cleanupTeleport(player);
        });
    }

    /**
     * Title timings are 10, 70 and 20 ticks; an invalid teleport sound is ignored without logging.
     */
    private void showTeleportFeedback(Player player, RTPRegion region, Location target) {
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("{region}", region.getName());
        String tpTitle = plugin.getConfigManager().getTeleportTitle(placeholders);
        String tpSub = plugin.getConfigManager().getTeleportSubtitle(placeholders);
        if (tpTitle != null || tpSub != null) {
            player.sendTitle(tpTitle != null ? tpTitle : "", tpSub != null ? tpSub : "", 10, 70, 20);
        }
        try {
            Sound sound = Sound.valueOf(region.getTeleportSound().toUpperCase());
            player.playSound(player.getLocation(), sound,
                    plugin.getConfigManager().getTeleportSoundVolume(),
                    plugin.getConfigManager().getTeleportSoundPitch());
        } catch (Exception ignored) {
        }

        if (plugin.getConfigManager().isTeleportCompletionEnabled()) {
            spawnTeleportCompletionBurst(player, target);
        }
    }

    /**
     * Resolves the particle like startTeleportAnimation, but with a global colour and
     * OMINOUS_SPAWNING as fallback. The burst is spread 0.5, 1.0, 0.5 blocks around a point one
     * block above the target, speed 0.1, drawn on the target location's region thread; any error
     * is swallowed.
     */
    private void spawnTeleportCompletionBurst(Player player, Location target) {
        int burstCount = plugin.getConfigManager().getTeleportCompletionBurstCount();
        String particleType = plugin.getConfigManager().getTeleportCompletionParticleType();
        final Particle particle;
        final Particle.DustOptions dustOptions;

        Particle tempParticle;
        Particle.DustOptions tempDust = null;

        try {
            tempParticle = Particle.valueOf(particleType.toUpperCase());
            if (tempParticle.name().equals("DUST") || tempParticle.name().equals("REDSTONE") || tempParticle.name().equals("DUST_COLOR_TRANSITION")) {
                String hex = plugin.getConfigManager().getTeleportCompletionParticleColor();
                int rgb = Integer.parseInt(hex.replace("#", ""), 16);
                tempDust = tempParticle.name().equals("DUST_COLOR_TRANSITION") ? new Particle.DustTransition(Color.fromRGB(rgb), Color.fromRGB(rgb), 1.0f) : new Particle.DustOptions(Color.fromRGB(rgb), 1.0f);
            }
        } catch (Exception e) {
            tempParticle = Particle.OMINOUS_SPAWNING;
        }

        particle = tempParticle;
        dustOptions = tempDust;

        plugin.getFoliaLib().getScheduler().runAtLocation(target, t -> {
            try {
                // clone leaves target itself unchanged.
                Location pLoc = target.clone().add(0, 1, 0);
                if (plugin.getConfigManager().isServerSideParticlesEnabled()) {
                    if (dustOptions != null) {
                        target.getWorld().spawnParticle(particle, pLoc, burstCount, 0.5, 1.0, 0.5, 0.1, dustOptions);
                    } else {
                        target.getWorld().spawnParticle(particle, pLoc, burstCount, 0.5, 1.0, 0.5, 0.1);
                    }
                } else {
                    if (dustOptions != null) {
                        player.spawnParticle(particle, pLoc, burstCount, 0.5, 1.0, 0.5, 0.1, dustOptions);
                    } else {
                        player.spawnParticle(particle, pLoc, burstCount, 0.5, 1.0, 0.5, 0.1);
                    }
                }
            } catch (Exception ignored) {
            }
        });
    }

    /**
     * Public blocking variant: every attempt reads blocks on the calling thread. Bounds come from
     * the world border as centre ± size/2, truncated to int. Example: centre 0 and size 2000 give
     * -1000 to 1000 on both axes. Returns null when the world is missing or maxAttempts runs out,
     * at once if it is 0 or less.
     */
    public Location findSafeLocation(RTPRegion region, Player player) {
        World world = region.getTeleportWorld();
        if (world == null) {
            plugin.getLogger().warning("Teleport world for region " + region.getName() + " not found!");
            return null;
        }
        WORLD_TYPE worldType;
        switch (world.getEnvironment()) {
            case NETHER -> worldType = WORLD_TYPE.NETHER;
            case THE_END -> worldType = WORLD_TYPE.THE_END;
            default -> worldType = WORLD_TYPE.NORMAL;
        }
        int attempts = 0;
        int maxAttempts = plugin.getConfigManager().getMaxLocationAttempts();
        WorldBorder worldBorder = world.getWorldBorder();
        double centerX = worldBorder.getCenter().getX();
        double centerZ = worldBorder.getCenter().getZ();
        double size = worldBorder.getSize();
        int minX = (int) (centerX - size / 2);
        int maxX = (int) (centerX + size / 2);
        int minZ = (int) (centerZ - size / 2);
        int maxZ = (int) (centerZ + size / 2);

        // For a Bedrock player with limits on, the box is intersected with centre ± the Bedrock
        // radius. Example: radius 500 inside a 2000-wide border gives -500 to 500.
        if (player != null && isBedrockPlayer(player) && plugin.getConfigManager().isBedrockLimitsEnabled()) {
            int bedrockMaxX = plugin.getConfigManager().getBedrockMaxRadiusX();
            int bedrockMaxZ = plugin.getConfigManager().getBedrockMaxRadiusZ();
            minX = Math.max(minX, (int) (centerX - bedrockMaxX));
            maxX = Math.min(maxX, (int) (centerX + bedrockMaxX));
            minZ = Math.max(minZ, (int) (centerZ - bedrockMaxZ));
            maxZ = Math.min(maxZ, (int) (centerZ + bedrockMaxZ));
        }

        int minY = 0;
        int maxY = world.getMaxHeight() - 1;
        // The scans start at maxY and stop while y > minY, so the lowest feet position tried is
        // minY + 1.
        if (worldType == WORLD_TYPE.NETHER) {
            minY = 32;
            maxY = 120;
        }
        while (attempts < maxAttempts) {
            int x = (int) (minX + Math.random() * (maxX - minX + 1));
            int z = (int) (minZ + Math.random() * (maxZ - minZ + 1));
            // An ungenerated chunk costs an attempt without any block being read.
            if (plugin.getConfigManager().isSkipUngeneratedChunks()) {
                int chunkX = x >> 4;
                int chunkZ = z >> 4;
                if (!world.isChunkGenerated(chunkX, chunkZ)) {
                    attempts++;
                    continue;
                }
            }
            Location loc;
            if (worldType == WORLD_TYPE.NETHER) {
                loc = getLocAtNether(x, z, minY, maxY, world);
            } else {
                loc = getLocAtNormal(x, z, minY, maxY, world);
            }
            if (loc != null) {
                // A spot rejected by a hook also costs one attempt; each attempt tries a single
                // random column.
                if (!isAllowedByHooks(loc)) {
                    attempts++;
                    continue;
                }
                return loc;
            }
            attempts++;
        }
        return null;
    }

    /**
     * Asks each enabled protection hook whether a found spot may be used.
     */
    private boolean isAllowedByHooks(Location loc) {
        // --- WorldGuard check ---
        if (plugin.isWorldGuardEnabled() && plugin.getConfigManager().isWorldGuardHookEnabled()) {
            // Each hook is consulted only when its plugin is present and its config switch is on;
            // WorldGuard goes first, and the first refusal returns false without asking the next
            // hook.
            if (!WorldGuardHook.isLocationAllowed(loc)) {
                plugin.debug("WG: Skipping location " + loc.getBlockX() + "," + loc.getBlockY() + "," + loc.getBlockZ() + " — blocked by WorldGuard flag.");
                return false;
            }
        }
        // --- GriefPrevention check ---
        if (plugin.isGriefPreventionEnabled() && plugin.getConfigManager().isGriefPreventionHookEnabled()) {
            if (!GriefPreventionHook.isLocationAllowed(loc)) {
                plugin.debug("GP: Skipping location " + loc.getBlockX() + "," + loc.getBlockY() + "," + loc.getBlockZ() + " — inside a GriefPrevention claim.");
                return false;
            }
        }
        return true;
    }

    /**
     * A deny list: every material not named, air included, counts as acceptable. The caller tests
     * solidity separately, so solid hazards such as magma matter for the floor and non-solid ones
     * such as fire for the feet and head.
     */
    private boolean isSafeBlock(Material material) {
        return switch (material) {
            case LAVA, FIRE, SOUL_FIRE, MAGMA_BLOCK, CACTUS, CAMPFIRE, SOUL_CAMPFIRE,
                 VOID_AIR, CAVE_AIR, WATER, BUBBLE_COLUMN,
                 SWEET_BERRY_BUSH, WITHER_ROSE, POINTED_DRIPSTONE, POWDER_SNOW ->
                false;
            default -> true;
        };
    }

    /**
     * Scans one column top-down and returns the first standing spot, so in an open column it is
     * the highest one. The +0.5 centres the player on the block.
     */
    private Location getLocAtNormal(int x, int z, int minY, int maxY, World world) {
        for (int y = maxY; y > minY; y--) {
            Location loc = new Location(world, x + 0.5, y, z + 0.5);
            if (isSafeLocation(loc, true)) {
                return loc;
            }
        }
        return null;
    }

    /**
     * Same body as getLocAtNormal; the nether result differs only through the 32 to 120 range
     * callers pass in.
     */
    private Location getLocAtNether(int x, int z, int minY, int maxY, World world) {
        for (int y = maxY; y > minY; y--) {
            Location loc = new Location(world, x + 0.5, y, z + 0.5);
            if (isSafeLocation(loc, true)) {
                return loc;
            }
        }
        return null;
    }

    /**
     * A spot needs feet and head blocks that are neither solid nor liquid and not on the deny
     * list, above a floor that is solid, not liquid and not on the deny list.
     */
    private boolean isSafeLocation(Location loc, boolean checkSafeBlocks) {
        Block locBlock = loc.getBlock();
        Block aboveBlock = locBlock.getRelative(BlockFace.UP);
        Block belowBlock = locBlock.getRelative(BlockFace.DOWN);
        Material locType = locBlock.getType();
        Material aboveType = aboveBlock.getType();
        Material belowType = belowBlock.getType();
        if (locType.isSolid() || locBlock.isLiquid() || aboveType.isSolid() || aboveBlock.isLiquid()) {
            return false;
        }
        if (!belowType.isSolid() || belowBlock.isLiquid() || !isSafeBlock(belowType)) {
            return false;
        }
        return isSafeBlock(locType) && isSafeBlock(aboveType);
    }

    /**
     * Public. Returns at once; the future completes with a location, with null when attempts run
     * out or the world is missing, or exceptionally on error, on whichever thread ran the last
     * stage. Cancelling it stops the chain at its next isCancelled check.
     */
    public CompletableFuture<Location> findSafeLocationAsync(RTPRegion region, Player player) {
        CompletableFuture<Location> future = new CompletableFuture<>();
        findSafeLocationRecursive(region, player, 0, future);
        return future;
    }

    /**
     * One attempt per call, in three stages: bounds and column on the pool, chunk load through
     * PaperLib, block scan on the column's region thread. Each retry calls in with attempt + 1 and
     * goes through runAsync again, so retries do not build one deep call stack. Example:
     * maxAttempts 10 tries attempts 0 to 9 and completes null at 10.
     */
    private void findSafeLocationRecursive(RTPRegion region, Player player, int attempt, CompletableFuture<Location> future) {
        if (future.isCancelled()) {
            return;
        }

        // Read on every attempt, so a config change during a search applies to the remaining
        // attempts.
        int maxAttempts = plugin.getConfigManager().getMaxLocationAttempts();
        if (attempt >= maxAttempts) {
            future.complete(null);
            return;
        }

        World world = region.getTeleportWorld();
        if (world == null) {
            future.complete(null);
            return;
        }

        CompletableFuture.runAsync(() -> {
            WorldBorder worldBorder = world.getWorldBorder();
            double centerX = worldBorder.getCenter().getX();
            double centerZ = worldBorder.getCenter().getZ();
            double size = worldBorder.getSize();
            int minX = (int) (centerX - size / 2);
            int maxX = (int) (centerX + size / 2);
            int minZ = (int) (centerZ - size / 2);
            int maxZ = (int) (centerZ + size / 2);

            // Same Bedrock narrowing as findSafeLocation, but the Floodgate check runs on a pool
            // thread here; a null player skips it.
            if (player != null && isBedrockPlayer(player) && plugin.getConfigManager().isBedrockLimitsEnabled()) {
                int bedrockMaxX = plugin.getConfigManager().getBedrockMaxRadiusX();
                int bedrockMaxZ = plugin.getConfigManager().getBedrockMaxRadiusZ();
                minX = Math.max(minX, (int) (centerX - bedrockMaxX));
                maxX = Math.min(maxX, (int) (centerX + bedrockMaxX));
                minZ = Math.max(minZ, (int) (centerZ - bedrockMaxZ));
                maxZ = Math.min(maxZ, (int) (centerZ + bedrockMaxZ));
            }

            int x = (int) (minX + Math.random() * (maxX - minX + 1));
            int z = (int) (minZ + Math.random() * (maxZ - minZ + 1));

            // true asks for the chunk to be generated if it does not exist yet. With
            // skip-ungenerated-chunks on, a chunk that does not exist gives null and uses up the
            // attempt, as in the synchronous search.
            PaperLib.getChunkAtAsync(world, x >> 4, z >> 4, !plugin.getConfigManager().isSkipUngeneratedChunks()).thenAccept(chunk -> {
                if (future.isCancelled()) {
                    return;
                }
                if (chunk == null) {
                    findSafeLocationRecursive(region, player, attempt + 1, future);
                    return;
                }

                // Y 64 only serves to pick the region thread that owns the column.
                Location baseLoc = new Location(world, x, 64, z);
                plugin.getFoliaLib().getScheduler().runAtLocation(baseLoc, task -> {
                    if (future.isCancelled()) {
                        return;
                    }

                    // Environment and Y range are worked out here, as in findSafeLocation, on the
                    // thread that may read this column's blocks.
                    WORLD_TYPE worldType = world.getEnvironment() == World.Environment.NETHER ? WORLD_TYPE.NETHER : world.getEnvironment() == World.Environment.THE_END ? WORLD_TYPE.THE_END : WORLD_TYPE.NORMAL;
                    int minY = 0;
                    int maxY = world.getMaxHeight() - 1;
                    if (worldType == WORLD_TYPE.NETHER) {
                        minY = 32;
                        maxY = 120;
                    }

                    // With safety off the scan still runs first; the switch only permits a
                    // fallback when the scan finds nothing.
                    boolean safetyEnabled = plugin.getConfigManager().getEnableSafeLocationFinding();
                    Location foundLoc = null;

                    if (worldType == WORLD_TYPE.NETHER) {
                        foundLoc = getLocAtNether(x, z, minY, maxY, world);
                    } else {
                        foundLoc = getLocAtNormal(x, z, minY, maxY, world);
                    }

                    // A spot that an enabled protection hook rejects counts as a failed column.
                    int defaultY = world.getEnvironment() == World.Environment.NETHER ? 64 : 100;
                    // Fallback spot at the column centre, y 64 in the nether and 100 elsewhere,
                    // with no block checks; it is still put to the hooks.
                    Location randomLoc = new Location(world, x + 0.5, defaultY, z + 0.5);
                    if (foundLoc != null && isAllowedByHooks(foundLoc)) {
                        // Checked again because cancellation can land while the scan was running.
                        if (future.isCancelled()) {
                            return;
                        }
                        String targetName = player != null ? player.getName() : "Group/Sync";
                        plugin.debug("Found safe spot for " + targetName + " at " + foundLoc.getX() + ", " + foundLoc.getY() + ", " + foundLoc.getZ() + " (Attempt #" + (attempt + 1) + ")");
                        future.complete(foundLoc);
                    } else if (foundLoc == null && !safetyEnabled && isAllowedByHooks(randomLoc)) {
                        if (future.isCancelled()) {
                            return;
                        }
                        String targetName = player != null ? player.getName() : "Group/Sync";
                        plugin.debug("Safety is DISABLED. Returning random loc for " + targetName + " at " + x + ", " + z);
                        future.complete(randomLoc);
                    } else {
                        // Anything else, a hook refusing the found spot included, spends the
                        // attempt and retries a new column.
                        findSafeLocationRecursive(region, player, attempt + 1, future);
                    }
                });
            }).exceptionally(ex -> {
                // Failures in chunk loading or in scheduling the scan complete the caller's future
                // exceptionally, which teleportPlayer logs before cleaning up.
                future.completeExceptionally(ex);
                return null;
            });
        }, asyncExecutor).exceptionally(ex -> {
            // Errors in the pool stage, such as reading the world border, end up here.
            future.completeExceptionally(ex);
            return null;
        });
    }
}
