/*
 * Models a named area of one world, either a box between two corner locations or an X/Z polygon
 * with a Y range, together with the teleport settings that apply to it. The constructors fix only
 * the shape. The settings are filled in afterwards, either from the global config by applyDefaults
 * or from saved data by deserialize, which falls back to config values for any missing key.
 * contains decides membership by checking the world, then the Y range, then either the box bounds
 * or a ray-cast over the polygon edges. serialize and deserialize turn a region into a
 * configuration map and back, writing only the keys for the active shape.
 */
package org.synolix.gRtpZone;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.configuration.serialization.SerializableAs;
import org.synolix.gRtpZone.managers.ConfigManager;
import org.synolix.gRtpZone.managers.CooldownManager;

/**
 * This alias is the type name written into saved configuration, and the static deserialize method
 * below is what rebuilds the object from that map.
 */
@SerializableAs("RTPRegion")
public class RTPRegion implements ConfigurationSerializable {

    /**
     * The type decides which shape fields are in use. CUBOID uses pos1 and pos2, while POLY uses
     * vertices, minY and maxY.
     */
    public enum SelectionType {
        CUBOID, POLY
    }

    // --- Fields ---
    private String name;
    private World world;
    private SelectionType type;
    /**
     * The corners are set only by the cuboid constructor and stay null for POLY regions. They may
     * be given in any order, because every reader takes the min and max of the two.
     */
    private Location pos1;
    private Location pos2;
    /**
     * Each entry is a two-element array holding {x, z}. The list passed to the polygon constructor
     * is kept as is, not copied. It is null for CUBOID regions.
     */
    private List<int[]> vertices;
    /**
     * These are read only for POLY. For CUBOID, getMinY and getMaxY work the range out from the
     * corners instead.
     */
    private int minY;
    private int maxY;
    private String teleportWorldName;
    private int teleportDelay;
    /**
     * Holds milliseconds, as produced by parseTimeToMillis in applyDefaults and deserialize.
     */
    private long cooldownDuration;
    private boolean invisibilityEnabled;
    private int invisibilityDuration;
    private String particleStyle;
    private String particleColorHex;
    private String teleportSound;
    private String errorSound;
    private String countdownSound;
    private boolean syncTimerEnabled;
    private boolean sharedLocation;
    private boolean levitationEffectEnabled;
    private int levitationTriggerSeconds;
    private int levitationAmplifier;
    private boolean lightningStrikeEnabled;

    // Cuboid constructor
    public RTPRegion(String name, World world, Location pos1, Location pos2, String teleportWorldName) {
        this.name = name;
        this.world = world;
        this.pos1 = pos1;
        this.pos2 = pos2;
        this.type = SelectionType.CUBOID;
        this.teleportWorldName = teleportWorldName;
    }

    // Polygon constructor
    public RTPRegion(String name, World world, List<int[]> vertices, int minY, int maxY, String teleportWorldName) {
        this.name = name;
        this.world = world;
        this.vertices = vertices;
        this.minY = minY;
        this.maxY = maxY;
        this.type = SelectionType.POLY;
        this.teleportWorldName = teleportWorldName;
    }

    // --- Standard Getters ---
    public String getName() { return name; }
    public World getWorld() { return world; }
    public SelectionType getType() { return type; }
    public Location getPos1() { return pos1; }
    public Location getPos2() { return pos2; }
    public List<int[]> getVertices() { return vertices; }
    /**
     * For a cuboid the range comes from the corners, so pos1 y=70 and pos2 y=64 give minY 64 and
     * maxY 70. Both bounds are inclusive in contains.
     */
    public int getMinY() { return type == SelectionType.CUBOID ? Math.min(pos1.getBlockY(), pos2.getBlockY()) : minY; }
    public int getMaxY() { return type == SelectionType.CUBOID ? Math.max(pos1.getBlockY(), pos2.getBlockY()) : maxY; }
    public String getTeleportWorldName() { return teleportWorldName; }

    /**
     * The world is looked up by name on every call, so this returns null while no world with that
     * name is loaded.
     */
    public World getTeleportWorld() {
        return GRtpZone.getPlugin().getServer().getWorld(this.teleportWorldName);
    }

    public int getTeleportDelay() { return teleportDelay; }
    public void setTeleportDelay(int teleportDelay) { this.teleportDelay = teleportDelay; }
    public long getCooldownDuration() { return cooldownDuration; }
    public void setCooldownDuration(long cooldownDuration) { this.cooldownDuration = cooldownDuration; }
    public boolean isInvisibilityEnabled() { return invisibilityEnabled; }
    public void setInvisibilityEnabled(boolean invisibilityEnabled) { this.invisibilityEnabled = invisibilityEnabled; }
    public int getInvisibilityDuration() { return invisibilityDuration; }
    public void setInvisibilityDuration(int invisibilityDuration) { this.invisibilityDuration = invisibilityDuration; }
    public String getParticleStyle() { return particleStyle; }
    public void setParticleStyle(String particleStyle) { this.particleStyle = particleStyle; }
    public String getParticleColorHex() { return particleColorHex; }
    public void setParticleColorHex(String particleColorHex) { this.particleColorHex = particleColorHex; }
    public String getTeleportSound() { return teleportSound; }
    public void setTeleportSound(String teleportSound) { this.teleportSound = teleportSound; }
    public String getErrorSound() { return errorSound; }
    public void setErrorSound(String errorSound) { this.errorSound = errorSound; }
    public String getCountdownSound() { return countdownSound; }
    public void setCountdownSound(String countdownSound) { this.countdownSound = countdownSound; }
    public boolean isSyncTimerEnabled() { return syncTimerEnabled; }
    public void setSyncTimerEnabled(boolean syncTimerEnabled) { this.syncTimerEnabled = syncTimerEnabled; }
    public boolean isSharedLocation() { return sharedLocation; }
    public void setSharedLocation(boolean sharedLocation) { this.sharedLocation = sharedLocation; }
    
    public boolean isLevitationEffectEnabled() { return levitationEffectEnabled; }
    public void setLevitationEffectEnabled(boolean levitationEffectEnabled) { this.levitationEffectEnabled = levitationEffectEnabled; }
    public int getLevitationTriggerSeconds() { return levitationTriggerSeconds; }
    public void setLevitationTriggerSeconds(int levitationTriggerSeconds) { this.levitationTriggerSeconds = levitationTriggerSeconds; }
    public int getLevitationAmplifier() { return levitationAmplifier; }
    public void setLevitationAmplifier(int levitationAmplifier) { this.levitationAmplifier = levitationAmplifier; }
    public boolean isLightningStrikeEnabled() { return lightningStrikeEnabled; }
    public void setLightningStrikeEnabled(boolean lightningStrikeEnabled) { this.lightningStrikeEnabled = lightningStrikeEnabled; }

    /**
     * Overwrites every per-region setting with the current global value, converting the cooldown
     * text to milliseconds. Unlike deserialize, it takes syncTimer and sharedLocation from config
     * rather than defaulting them to false.
     */
    public void applyDefaults(ConfigManager config, CooldownManager cooldownManager) {
        this.teleportDelay = config.getTeleportDelay();
        this.cooldownDuration = cooldownManager.parseTimeToMillis(config.getCooldown());

        this.invisibilityEnabled = config.isInvisibilityOnTeleportEnabled();
        this.invisibilityDuration = config.getInvisibilityDuration();
        this.particleStyle = config.getTeleportAnimationStyle();
        this.particleColorHex = config.getTeleportAnimationParticleColor();
        this.teleportSound = config.getTeleportSound();
        this.errorSound = config.getTeleportCancelledSound();
        this.countdownSound = config.getCountdownSound();
        this.syncTimerEnabled = config.getSyncTimerEnabled();
        this.sharedLocation = config.getSharedLocation();
        this.levitationEffectEnabled = config.isLevitationEffectEnabled();
        this.levitationTriggerSeconds = config.getLevitationTriggerSeconds();
        this.levitationAmplifier = config.getLevitationAmplifier();
        this.lightningStrikeEnabled = config.isLightningStrikeEnabled();
    }

    public boolean contains(Location loc) {
        // A location in another world, or one with no world, is rejected before any coordinates
        // are compared.
        if (loc.getWorld() == null || !loc.getWorld().equals(this.world)) return false;
        int y = loc.getBlockY();
        if (y < getMinY() || y > getMaxY()) return false;

        if (this.type == SelectionType.CUBOID) {
            // The bounds are inclusive block coordinates. For example, pos1 x=10 and pos2 x=-5
            // give the range -5..10, so block x=10 counts as inside.
            int minX = Math.min(pos1.getBlockX(), pos2.getBlockX());
            int maxX = Math.max(pos1.getBlockX(), pos2.getBlockX());
            int minZ = Math.min(pos1.getBlockZ(), pos2.getBlockZ());
            int maxZ = Math.max(pos1.getBlockZ(), pos2.getBlockZ());

            return loc.getBlockX() >= minX && loc.getBlockX() <= maxX && 
                   loc.getBlockZ() >= minZ && loc.getBlockZ() <= maxZ;
        } 
        else {
            // Ray-casting point-in-polygon test on the X/Z plane
            int x = loc.getBlockX();
            int z = loc.getBlockZ();
            boolean inside = false;
            // With no vertices the loop never runs and the result is false.
            int n = vertices.size();
            
            // j always trails i by one and starts at the last vertex, so the edge from the last
            // vertex back to the first is tested too.
            for (int i = 0, j = n - 1; i < n; j = i++) {
                int[] vi = vertices.get(i);
                int[] vj = vertices.get(j);
                
                // An edge counts only if its ends lie on opposite sides of the row z, which also
                // keeps the divisor vj[1]-vi[1] non-zero. The crossing x uses integer division.
                // For the square (0,0),(10,0),(10,10),(0,10) and point (5,5), only the edge at
                // x=10 lies to the right, so there is one toggle and the point is inside.
                if (((vi[1] > z) != (vj[1] > z)) &&
                    (x < (vj[0] - vi[0]) * (z - vi[1]) / (vj[1] - vi[1]) + vi[0])) {
                    // Each crossing flips the flag, so an odd count of crossings to the right
                    // means the point is inside.
                    inside = !inside;
                }
            }
            return inside;
        }
    }

    /**
     * Same result as contains, with no extra checks.
     */
    public boolean isLocationInRegion(Location loc) {
        return contains(loc);
    }

    // --- SERIALIZATION ---

    @Override
    public Map<String, Object> serialize() {
        Map<String, Object> data = new HashMap<>();
        data.put("name", this.name);
        // The world is stored by name and resolved again when the map is read back.
        data.put("world", this.world.getName());
        data.put("selection", this.type.name());
        data.put("teleportWorld", this.teleportWorldName);
        data.put("teleportDelay", this.teleportDelay);
        data.put("cooldownDuration", this.cooldownDuration);
        data.put("invisibilityEnabled", this.invisibilityEnabled);
        data.put("invisibilityDuration", this.invisibilityDuration);
        data.put("particleStyle", this.particleStyle);
        data.put("particleColorHex", this.particleColorHex);
        data.put("teleportSound", this.teleportSound);
        data.put("errorSound", this.errorSound);
        data.put("countdownSound", this.countdownSound);
        data.put("syncTimerEnabled", this.syncTimerEnabled);
        data.put("sharedLocation", this.sharedLocation);
        data.put("levitationEffectEnabled", this.levitationEffectEnabled);
        data.put("levitationTriggerSeconds", this.levitationTriggerSeconds);
        data.put("levitationAmplifier", this.levitationAmplifier);
        data.put("lightningStrikeEnabled", this.lightningStrikeEnabled);

        // Only the keys for the active shape are written. Deserialize reads pos1/pos2 or
        // vertices/min-y/max-y according to the stored selection.
        if (this.type == SelectionType.CUBOID) {
            data.put("pos1", this.pos1);
            data.put("pos2", this.pos2);
        } else {
            List<String> vertexStrings = new ArrayList<>();
            for (int[] v : this.vertices) {
                // Each vertex becomes an "x,z" string, which deserialize splits on the comma.
                vertexStrings.add(v[0] + "," + v[1]);
            }
            data.put("vertices", vertexStrings);
            data.put("min-y", this.minY);
            data.put("max-y", this.maxY);
        }
        return data;
    }

    @SuppressWarnings("unchecked")
    public static RTPRegion deserialize(Map<String, Object> data) {
        String name = (String) data.get("name");
        // This is null when the named world is not loaded, and in that case no region is built and
        // the method ends in the exception below.
        World world = GRtpZone.getPlugin().getServer().getWorld((String) data.get("world"));
        String teleportWorldName = (String) data.getOrDefault("teleportWorld", "world");
        String selectionStr = (String) data.getOrDefault("selection", "CUBOID");
        // A missing selection key means CUBOID, but a name that is not a SelectionType constant
        // makes valueOf throw IllegalArgumentException.
        SelectionType type = SelectionType.valueOf(selectionStr);

        RTPRegion region = null;

        if (type == SelectionType.CUBOID) {
            Location pos1 = (Location) data.get("pos1");
            Location pos2 = (Location) data.get("pos2");
            if (world != null && pos1 != null && pos2 != null) {
                region = new RTPRegion(name, world, pos1, pos2, teleportWorldName);
            }
        } else {
            List<String> vertexStrings = (List<String>) data.get("vertices");
            List<int[]> vertices = new ArrayList<>();
            // The vertices key must be present here. A null list makes this loop throw, and the
            // same holds for a missing min-y or max-y at the int casts.
            for (String s : vertexStrings) {
                String[] parts = s.split(",");
                vertices.add(new int[]{Integer.parseInt(parts[0]), Integer.parseInt(parts[1])});
            }
            int minY = (int) data.get("min-y");
            int maxY = (int) data.get("max-y");
            if (world != null) {
                region = new RTPRegion(name, world, vertices, minY, maxY, teleportWorldName);
            }
        }

        if (region != null) {
            ConfigManager config = GRtpZone.getPlugin().getConfigManager();
            // Each setting prefers the saved value and otherwise uses the current global config,
            // so keys absent from older data still get a value.
            region.setTeleportDelay((Integer) data.getOrDefault("teleportDelay", config.getTeleportDelay()));
            long defaultCooldownMs = GRtpZone.getPlugin().getCooldownManager().parseTimeToMillis(config.getCooldown());
            // Read through Number so that a cooldown loaded back as either Integer or Long
            // converts to long.
            region.setCooldownDuration(((Number) data.getOrDefault("cooldownDuration", defaultCooldownMs)).longValue());
            region.setInvisibilityEnabled((Boolean) data.getOrDefault("invisibilityEnabled", config.isInvisibilityOnTeleportEnabled()));
            region.setInvisibilityDuration((Integer) data.getOrDefault("invisibilityDuration", config.getInvisibilityDuration()));
            region.setParticleStyle((String) data.getOrDefault("particleStyle", config.getTeleportAnimationStyle()));
            region.setParticleColorHex((String) data.getOrDefault("particleColorHex", config.getTeleportAnimationParticleColor()));
            region.setTeleportSound((String) data.getOrDefault("teleportSound", config.getTeleportSound()));
            region.setErrorSound((String) data.getOrDefault("errorSound", config.getTeleportCancelledSound()));
            region.setCountdownSound((String) data.getOrDefault("countdownSound", config.getCountdownSound()));
            // Unlike the other settings, these two default to false instead of the config value
            // when the key is absent.
            region.setSyncTimerEnabled((Boolean) data.getOrDefault("syncTimerEnabled", false));
            region.setSharedLocation((Boolean) data.getOrDefault("sharedLocation", false));
            region.setLevitationEffectEnabled((Boolean) data.getOrDefault("levitationEffectEnabled", config.isLevitationEffectEnabled()));
            region.setLevitationTriggerSeconds((Integer) data.getOrDefault("levitationTriggerSeconds", config.getLevitationTriggerSeconds()));
            region.setLevitationAmplifier((Integer) data.getOrDefault("levitationAmplifier", config.getLevitationAmplifier()));
            region.setLightningStrikeEnabled((Boolean) data.getOrDefault("lightningStrikeEnabled", config.isLightningStrikeEnabled()));

            return region;
        }
        // Reached when the world is not loaded or a cuboid lacks pos1 or pos2.
        throw new IllegalArgumentException("Invalid RTPRegion data.");
    }
}
