/*
 * Keeps each player's in-progress region selection, keyed by player UUID: two cuboid corners, or
 * an ordered list of polygon vertices with optional up and down expansion. Shows it with a
 * repeating particle outline. Each setter stores its value and then calls updateVisualization.
 * That call cancels the player's previous timer and schedules a new entity-bound one, which
 * re-reads the stored positions on every run and draws a marker, a cuboid frame or a polygon
 * prism. Changing the mode wipes all stored data and stops the timer; until a mode is set, the
 * player is treated as CUBOID.
 */
package org.synolix.gRtpZone.managers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.synolix.gRtpZone.GRtpZone;
import org.synolix.gRtpZone.RTPRegion;
import org.synolix.grtpzone.folialib.wrapper.task.WrappedTask;

public class PlayerSelectionManager {

    private final GRtpZone plugin;
    /**
     * Concurrent maps because the scheduled particle callbacks read these entries as well as the
     * command-side setters that write them.
     */
    private final Map<UUID, RTPRegion.SelectionType> selectionModes = new ConcurrentHashMap<>();
    private final Map<UUID, Location> pos1Selections = new ConcurrentHashMap<>();
    private final Map<UUID, Location> pos2Selections = new ConcurrentHashMap<>();
    private final Map<UUID, List<Location>> polyVertices = new ConcurrentHashMap<>();
    /**
     * A missing expand entry means no expansion on that side, so the getters below return null
     * rather than zero.
     */
    private final Map<UUID, Integer> expandUpValues = new ConcurrentHashMap<>();
    private final Map<UUID, Integer> expandDownValues = new ConcurrentHashMap<>();
    private final Map<UUID, WrappedTask> visualizationTasks = new ConcurrentHashMap<>();


    public PlayerSelectionManager(GRtpZone plugin) {
        this.plugin = plugin;
    }

    public RTPRegion.SelectionType getSelectionMode(Player player) {
        return selectionModes.getOrDefault(player.getUniqueId(), RTPRegion.SelectionType.CUBOID);
    }

    public void setSelectionMode(Player player, RTPRegion.SelectionType mode) {
        selectionModes.put(player.getUniqueId(), mode);
        // Switching mode discards corners, vertices and expansions and stops the particles. A
        // half-made selection of the old kind never leaks into the new one, and nothing is drawn
        // again until the next setter call.
        clearSelection(player);
    }

    public void setPos1(Player player, Location loc) {
        pos1Selections.put(player.getUniqueId(), loc);
        updateVisualization(player);
    }

    public void setPos2(Player player, Location loc) {
        pos2Selections.put(player.getUniqueId(), loc);
        updateVisualization(player);
    }

    public void addPolyVertex(Player player, Location loc) {
        // The list is created on the first vertex; vertices are appended in click order, and that
        // order fixes the edge order of the polygon outline.
        List<Location> vertices = polyVertices.computeIfAbsent(player.getUniqueId(), k -> new ArrayList<>());
        vertices.add(loc);
        updateVisualization(player);

        Map<String, String> placeholders = new HashMap<>();
        // The count is the size after adding, so the third click reports {count}=3.
        placeholders.put("{count}", String.valueOf(vertices.size()));
        placeholders.put("{x}", String.valueOf(loc.getBlockX()));
        placeholders.put("{z}", String.valueOf(loc.getBlockZ()));
        player.sendMessage(plugin.getConfigManager().getMessage("vertex-added", placeholders));
    }

    public boolean undoPolyVertex(Player player) {
        List<Location> vertices = polyVertices.get(player.getUniqueId());
        // With no vertices stored, nothing changes, no message is sent and false is returned;
        // otherwise only the most recently added vertex is dropped.
        if (vertices != null && !vertices.isEmpty()) {
            vertices.remove(vertices.size() - 1);
            updateVisualization(player);

            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("{count}", String.valueOf(vertices.size()));
            player.sendMessage(plugin.getConfigManager().getMessage("vertex-undo", placeholders));
            return true;
        }
        return false;
    }

    public void setExpand(Player player, String direction, int blocks) {
        // Any direction other than "up" (case-insensitive) is stored as the downward value.
        if (direction.equalsIgnoreCase("up")) {
            expandUpValues.put(player.getUniqueId(), blocks);
        } else {
            expandDownValues.put(player.getUniqueId(), blocks);
        }

        updateVisualization(player);

        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("{direction}", direction.toLowerCase());
        placeholders.put("{blocks}", String.valueOf(blocks));
        player.sendMessage(plugin.getConfigManager().getMessage("expand-set", placeholders));
    }

    public Integer getExpandUp(Player player) {
        return expandUpValues.get(player.getUniqueId());
    }

    public Integer getExpandDown(Player player) {
        return expandDownValues.get(player.getUniqueId());
    }

    public List<Location> getPolyVertices(Player player) {
        // A player with no vertices gets a fresh empty list that is not stored, so adding to it
        // has no effect. Otherwise the stored list itself is returned, not a copy.
        return polyVertices.getOrDefault(player.getUniqueId(), new ArrayList<>());
    }

    public Location getPos1(Player player) {
        return pos1Selections.get(player.getUniqueId());
    }

    public Location getPos2(Player player) {
        return pos2Selections.get(player.getUniqueId());
    }

    public boolean hasSelection(Player player) {
        // A cuboid counts only once both corners exist; every other mode is treated as a polygon
        // and needs at least three vertices.
        if (getSelectionMode(player) == RTPRegion.SelectionType.CUBOID) {
            return pos1Selections.containsKey(player.getUniqueId()) && pos2Selections.containsKey(player.getUniqueId());
        } else {
            return getPolyVertices(player).size() >= 3;
        }
    }

    public void clearSelection(Player player) {
        pos1Selections.remove(player.getUniqueId());
        pos2Selections.remove(player.getUniqueId());
        polyVertices.remove(player.getUniqueId());
        expandUpValues.remove(player.getUniqueId());
        expandDownValues.remove(player.getUniqueId());
        
        stopVisualization(player);
    }

    private void stopVisualization(Player player) {
        // Removing before cancelling means a second stop call finds nothing and does not cancel
        // twice.
        WrappedTask task = visualizationTasks.remove(player.getUniqueId());
        if (task != null) {
            task.cancel();
        }
    }

    public void updateVisualization(Player player) {
        // The old timer is cancelled first so repeated updates replace the outline instead of
        // stacking timers.
        stopVisualization(player);

        if (!plugin.getConfigManager().isSelectionParticlesEnabled()) {
            return;
        }

        // The mode is captured once here; this is consistent because a mode change clears
        // everything and stops this timer.
        RTPRegion.SelectionType mode = getSelectionMode(player);
        String particleTypeName = plugin.getConfigManager().getSelectionParticleType();
        Particle particleType;
        try {
            // The configured name is upper-cased, so "flame" matches FLAME. An unknown name logs a
            // warning and leaves the player with no timer at all.
            particleType = Particle.valueOf(particleTypeName.toUpperCase());
        } catch (IllegalArgumentException ex) {
            plugin.getLogger().warning("Invalid selection particle type: " + particleTypeName);
            return;
        }

        int interval = plugin.getConfigManager().getSelectionParticleInterval();
        boolean serverSide = plugin.getConfigManager().isServerSideParticlesEnabled();

        // Remember the task as soon as it is scheduled, so a stop before its first run still
        // cancels it
        visualizationTasks.put(player.getUniqueId(), plugin.getFoliaLib().getScheduler().runAtEntityTimer(player, t -> {
            // The timer stops itself once the player goes offline, which also removes its map
            // entry.
            if (!player.isOnline()) {
                stopVisualization(player);
                return;
            }

            if (mode == RTPRegion.SelectionType.CUBOID) {
                Location pos1 = getPos1(player);
                Location pos2 = getPos2(player);

                // With one corner set, a single particle marks that block's centre; with both, the
                // full frame is drawn; with neither, the run draws nothing.
                if (pos1 != null && pos2 == null) {
                    spawnParticleCenter(player, pos1, particleType, serverSide);
                } else if (pos1 == null && pos2 != null) {
                    spawnParticleCenter(player, pos2, particleType, serverSide);
                } else if (pos1 != null && pos2 != null) {
                    drawCuboidOutline(player, pos1, pos2, particleType, serverSide);
                }
            } else {
                List<Location> vertices = getPolyVertices(player);
                if (vertices.isEmpty()) return;

                Integer up = getExpandUp(player);
                Integer down = getExpandDown(player);

                drawPolyOutline(player, vertices, up, down, particleType, serverSide);
            }
        }, 1L, interval));
    }

    private void spawnParticleCenter(Player player, Location loc, Particle particle, boolean serverSide) {
        // Cloned so the stored selection is not shifted; +0.5 on each axis lands in the middle of
        // the block.
        Location center = loc.clone().add(0.5, 0.5, 0.5);
        spawnParticle(player, center, particle, serverSide);
    }

    private void drawCuboidOutline(Player player, Location pos1, Location pos2, Particle particle, boolean serverSide) {
        World world = pos1.getWorld();
        // If the corners have no world or lie in different worlds, no frame is drawn.
        if (world == null || !world.equals(pos2.getWorld())) return;

        double minX = Math.min(pos1.getBlockX(), pos2.getBlockX());
        double minY = Math.min(pos1.getBlockY(), pos2.getBlockY());
        double minZ = Math.min(pos1.getBlockZ(), pos2.getBlockZ());

        // The +1 makes the frame enclose the far block completely: corners at x=10 and x=12 give a
        // frame from 10.0 to 13.0, covering three blocks.
        double maxX = Math.max(pos1.getBlockX(), pos2.getBlockX()) + 1.0;
        double maxY = Math.max(pos1.getBlockY(), pos2.getBlockY()) + 1.0;
        double maxZ = Math.max(pos1.getBlockZ(), pos2.getBlockZ()) + 1.0;

        double distance = 0.5;

        // Each loop draws four of the twelve edges at 0.5 spacing, so an edge from 10.0 to 13.0
        // gets seven points; points at the corners are spawned by more than one loop.
        for (double x = minX; x <= maxX; x += distance) {
            spawnParticle(player, new Location(world, x, minY, minZ), particle, serverSide);
            spawnParticle(player, new Location(world, x, minY, maxZ), particle, serverSide);
            spawnParticle(player, new Location(world, x, maxY, minZ), particle, serverSide);
            spawnParticle(player, new Location(world, x, maxY, maxZ), particle, serverSide);
        }

        for (double y = minY; y <= maxY; y += distance) {
            spawnParticle(player, new Location(world, minX, y, minZ), particle, serverSide);
            spawnParticle(player, new Location(world, minX, y, maxZ), particle, serverSide);
            spawnParticle(player, new Location(world, maxX, y, minZ), particle, serverSide);
            spawnParticle(player, new Location(world, maxX, y, maxZ), particle, serverSide);
        }

        for (double z = minZ; z <= maxZ; z += distance) {
            spawnParticle(player, new Location(world, minX, minY, z), particle, serverSide);
            spawnParticle(player, new Location(world, minX, maxY, z), particle, serverSide);
            spawnParticle(player, new Location(world, maxX, minY, z), particle, serverSide);
            spawnParticle(player, new Location(world, maxX, maxY, z), particle, serverSide);
        }
    }

    private void drawPolyOutline(Player player, List<Location> vertices, Integer up, Integer down, Particle particle, boolean serverSide) {
        if (vertices.isEmpty()) return;
        World world = vertices.get(0).getWorld();

        // Heights come from the first vertex only. With baseY 64, down 5 and up 10, the floor is
        // 59 and the top line is drawn at 75, covering the top block.
        int baseY = vertices.get(0).getBlockY();
        int minY = down != null ? baseY - down : baseY;
        int maxY = up != null ? baseY + up : baseY;

        double distance = 0.5;

        for (int i = 0; i < vertices.size(); i++) {
            Location start = vertices.get(i);
            // The modulo wraps the last vertex back to the first to close the loop; with two
            // vertices, the same edge is drawn in both directions.
            Location end = vertices.get((i + 1) % vertices.size());

            // A lone vertex has no edge to draw, so it gets a single centre particle instead.
            if (vertices.size() < 2 && i == 0) {
                spawnParticleCenter(player, start, particle, serverSide);
                continue;
            }

            drawLine(player, world, start.getX() + 0.5, minY, start.getZ() + 0.5,
                                      end.getX() + 0.5, minY, end.getZ() + 0.5, distance, particle, serverSide);

            drawLine(player, world, start.getX() + 0.5, maxY + 1.0, start.getZ() + 0.5,
                                      end.getX() + 0.5, maxY + 1.0, end.getZ() + 0.5, distance, particle, serverSide);

            // The vertical post is drawn only at each edge's start; since every vertex starts
            // exactly one edge, each vertex gets one post.
            drawLine(player, world, start.getX() + 0.5, minY, start.getZ() + 0.5,
                                      start.getX() + 0.5, maxY + 1.0, start.getZ() + 0.5, distance, particle, serverSide);
        }
    }

    private void drawLine(Player player, World world, double x1, double y1, double z1, double x2, double y2, double z2, double step, Particle particle, boolean serverSide) {
        double dx = x2 - x1;
        double dy = y2 - y1;
        double dz = z2 - z1;
        double length = Math.sqrt(dx * dx + dy * dy + dz * dz);

        // Coincident points have no direction to step along, so they are skipped.
        if (length < 0.01) return;

        // count intervals give count+1 evenly spaced points, both ends included: a 3-block line
        // with step 0.5 gives 6 intervals and 7 particles.
        int count = (int) (length / step);
        for (int i = 0; i <= count; i++) {
            double x = x1 + (dx * i / count);
            double y = y1 + (dy * i / count);
            double z = z1 + (dz * i / count);
            spawnParticle(player, new Location(world, x, y, z), particle, serverSide);
        }
    }

    private void spawnParticle(Player player, Location loc, Particle particle, boolean serverSide) {
        // Server-side particles are spawned in the world and can be seen by nearby players;
        // otherwise only the selecting player is sent them.
        if (serverSide) {
            loc.getWorld().spawnParticle(particle, loc, 1, 0.0, 0.0, 0.0, 0.0);
        } else {
            player.spawnParticle(particle, loc, 1, 0.0, 0.0, 0.0, 0.0);
        }
    }
}
