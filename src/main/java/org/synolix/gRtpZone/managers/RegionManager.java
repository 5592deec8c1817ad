package org.synolix.gRtpZone.managers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;
import org.synolix.gRtpZone.GRtpZone;
import org.synolix.gRtpZone.RTPRegion;

/**
 * Manages the creation, loading, saving, and retrieval of all RTPRegion objects.
 * It handles reading region data from individual YAML files located in the 'regions' folder
 * and saving them when they are created or modified.
 */
public class RegionManager {

    /**
     * Owning plugin, used for the data folder, logging, the server and the other managers.
     */
    private GRtpZone plugin;
    /**
     * Keyed by region name, and the same name is used as the file name "<name>.yml" in saveRegion
     * and deleteRegion.
     */
    private Map<String, RTPRegion> regions;
    private File regionsFolder;

    /**
     * Constructs a new RegionManager.
     * Initializes the region map and ensures the 'regions' data folder exists.
     *
     * @param plugin The main plugin instance.
     */
    public RegionManager(GRtpZone plugin) {
        this.plugin = plugin;
        this.regions = new HashMap<>();
        this.regionsFolder = new File(plugin.getDataFolder(), "regions");
        if (!regionsFolder.exists()) {
            regionsFolder.mkdirs(); // Create the 'regions' directory if it doesn't exist.
        }
    }

    /**
     * Loads all region files (.yml) from the 'regions' directory into memory.
     * It first clears the existing region map.
     * It also applies global config defaults for any values not specified in the region file.
     */
    public void loadRegions() {
        regions.clear(); // Clear cache before loading to handle deleted files correctly.
        plugin.debug("Loading regions from disk...");
        // If the folder is missing, the cache stays empty after the clear above.
        if (!regionsFolder.exists()) return;

        // Only ".yml" files are read. listFiles returns null if the folder can't be listed.
        File[] regionFiles = regionsFolder.listFiles((dir, name) -> name.endsWith(".yml"));
        if (regionFiles == null) return;

        for (File file : regionFiles) {
            try {
                YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
                RTPRegion region = null;

                // Handle files where the entire object was serialized
                if (config.contains("region")) {
                    // A whole serialized object under "region" takes precedence over the field
                    // layout. If the value is another type, the cast throws, and the file is
                    // logged and skipped below.
                    region = (RTPRegion) config.get("region");
                } else if (config.contains("name") && config.contains("world")) {
                    // Load region data specifically from the config file structure.
                    String name = config.getString("name");
                    String worldName = config.getString("world");
                    // An absent key falls back to the literal world name "world".
                    String teleportWorldName = config.getString("teleport-world", "world");
                    // Upper-casing lets "polygon" in a file work. An unknown name makes valueOf
                    // throw, so the file is skipped.
                    String selectionStr = config.getString("selection", "CUBOID").toUpperCase();
                    RTPRegion.SelectionType selectionType = RTPRegion.SelectionType.valueOf(selectionStr);

                    World world = plugin.getServer().getWorld(worldName);
                    // If the world isn't loaded, region stays null and the file is reported as
                    // missing or corrupted. It is not retried until the next load.
                    if (world != null) {
                        if (selectionType == RTPRegion.SelectionType.CUBOID) {
                            // Missing coordinates read as 0.0.
                            double x1 = config.getDouble("pos1.x"), y1 = config.getDouble("pos1.y"), z1 = config.getDouble("pos1.z");
                            double x2 = config.getDouble("pos2.x"), y2 = config.getDouble("pos2.y"), z2 = config.getDouble("pos2.z");
                            Location pos1 = new Location(world, x1, y1, z1);
                            Location pos2 = new Location(world, x2, y2, z2);
                            region = new RTPRegion(name, world, pos1, pos2, teleportWorldName);
                        } else { // POLYGON
                            List<String> vertexStrings = config.getStringList("vertices");
                            List<int[]> vertices = new ArrayList<>();
                            for (String s : vertexStrings) {
                                // Each entry must be two integers joined by a comma, e.g. "10,-4"
                                // gives {10, -4}. "10, -4" fails because parseInt rejects the
                                // space. Fewer than two parts also throws, and the whole file is
                                // skipped.
                                String[] parts = s.split(",");
                                vertices.add(new int[]{Integer.parseInt(parts[0]), Integer.parseInt(parts[1])});
                            }
                            // Absent min-y or max-y read as 0.
                            int minY = config.getInt("min-y");
                            int maxY = config.getInt("max-y");
                            region = new RTPRegion(name, world, vertices, minY, maxY, teleportWorldName);
                        }

                        ConfigManager configMan = plugin.getConfigManager();
                        // Apply specific settings for this region, using global config as a fallback.
                        region.setTeleportDelay(config.getInt("teleportDelay", configMan.getTeleportDelay()));
                        // The global cooldown goes through parseTimeToMillis so the fallback
                        // matches the unit stored under cooldownDuration. It is parsed for every
                        // file, even when the key is present.
                        long defaultCooldownMs = plugin.getCooldownManager().parseTimeToMillis(configMan.getCooldown());
                        region.setCooldownDuration(config.getLong("cooldownDuration", defaultCooldownMs));
                        region.setInvisibilityEnabled(config.getBoolean("invisibilityEnabled", configMan.isInvisibilityOnTeleportEnabled()));
                        region.setInvisibilityDuration(config.getInt("invisibilityDuration", configMan.getInvisibilityDuration()));
                        region.setParticleStyle(config.getString("particleStyle", configMan.getTeleportAnimationStyle()));
                        region.setParticleColorHex(config.getString("particleColorHex", configMan.getTeleportAnimationParticleColor()));
                        region.setTeleportSound(config.getString("teleportSound", configMan.getTeleportSound()));
                        region.setErrorSound(config.getString("errorSound", configMan.getTeleportCancelledSound()));
                        region.setCountdownSound(config.getString("countdownSound", configMan.getCountdownSound()));
                        region.setSyncTimerEnabled(config.getBoolean("syncTimerEnabled", configMan.getSyncTimerEnabled()));
                        region.setSharedLocation(config.getBoolean("sharedLocation", configMan.getSharedLocation()));

                        region.setLevitationEffectEnabled(config.getBoolean("levitationEffectEnabled", configMan.isLevitationEffectEnabled()));
                        region.setLevitationTriggerSeconds(config.getInt("levitationTriggerSeconds", configMan.getLevitationTriggerSeconds()));
                        region.setLevitationAmplifier(config.getInt("levitationAmplifier", configMan.getLevitationAmplifier()));
                        region.setLightningStrikeEnabled(config.getBoolean("lightningStrikeEnabled", configMan.isLightningStrikeEnabled()));
                    }
                }

                // Region is also null when a file has neither "region" nor both "name" and
                // "world".
                if (region != null) {
                    // If two files share a name, the one listed later replaces the earlier, and
                    // listFiles gives no fixed order.
                    regions.put(region.getName(), region);
                    plugin.getLogger().info("Loaded region: " + region.getName());
                } else {
                    plugin.getLogger().warning("Could not load region from file: " + file.getName() + ". Region data is missing or corrupted.");
                }
            } catch (Exception e) {
                // A failure in one file is logged and the loop moves on to the next file.
                plugin.getLogger().log(Level.SEVERE, "Error loading region from file: " + file.getName(), e);
            }
        }
    }

    /**
     * Saves a specific RTPRegion to its own individual YAML file.
     *
     * @param region The RTPRegion object to save.
     */
    public void saveRegion(RTPRegion region) {
        plugin.debug("Saving region " + region.getName() + " to disk...");
        File regionFile = new File(regionsFolder, region.getName() + ".yml");
        // A fresh configuration overwrites the whole file. Keys not written here, such as a
        // serialized "region" entry, are dropped, so such a file is rewritten in the field layout.
        YamlConfiguration config = new YamlConfiguration();
        
        config.set("name", region.getName());
        config.set("world", region.getWorld().getName());
        config.set("teleport-world", region.getTeleportWorldName());
        config.set("selection", region.getType().name());
        
        // Every non-CUBOID type takes the vertex branch, matching the loader.
        if (region.getType() == RTPRegion.SelectionType.CUBOID) {
            config.set("pos1.x", region.getPos1().getX());
            config.set("pos1.y", region.getPos1().getY());
            config.set("pos1.z", region.getPos1().getZ());
            config.set("pos2.x", region.getPos2().getX());
            config.set("pos2.y", region.getPos2().getY());
            config.set("pos2.z", region.getPos2().getZ());
        } else {
            List<String> vertexStrings = new ArrayList<>();
            for (int[] v : region.getVertices()) {
                // No space after the comma, which is the form loadRegions parses.
                vertexStrings.add(v[0] + "," + v[1]);
            }
            config.set("vertices", vertexStrings);
            config.set("min-y", region.getMinY());
            config.set("max-y", region.getMaxY());
        }

        // Save region-specific settings
        config.set("teleportDelay", region.getTeleportDelay());
        config.set("cooldownDuration", region.getCooldownDuration());
        config.set("invisibilityEnabled", region.isInvisibilityEnabled());
        config.set("invisibilityDuration", region.getInvisibilityDuration());
        config.set("particleStyle", region.getParticleStyle());
        config.set("particleColorHex", region.getParticleColorHex());
        config.set("teleportSound", region.getTeleportSound());
        config.set("errorSound", region.getErrorSound());
        config.set("countdownSound", region.getCountdownSound());
        config.set("syncTimerEnabled", region.isSyncTimerEnabled());
        config.set("sharedLocation", region.isSharedLocation());

        config.set("levitationEffectEnabled", region.isLevitationEffectEnabled());
        config.set("levitationTriggerSeconds", region.getLevitationTriggerSeconds());
        config.set("levitationAmplifier", region.getLevitationAmplifier());
        config.set("lightningStrikeEnabled", region.isLightningStrikeEnabled());

        try {
            config.save(regionFile);
            // The cache is updated only after the write succeeds. On IOException, a region not
            // already cached is not registered.
            regions.put(region.getName(), region); // Ensure cache is up-to-date
            plugin.getLogger().info("Saved region: " + region.getName());
        } catch (IOException e) {
            plugin.getLogger().log(Level.SEVERE, "Could not save region to file: " + region.getName(), e);
        }
    }

    /**
     * Deletes a region from memory and its corresponding YAML file from disk.
     *
     * @param name The name of the region to delete.
     */
    public void deleteRegion(String name) {
        // The file is deleted only when the name was cached. A file whose region failed to load
        // stays on disk.
        RTPRegion region = regions.remove(name);
        if (region != null) {
            File regionFile = new File(regionsFolder, name + ".yml");
            if (regionFile.exists()) {
                if (regionFile.delete()) {
                    plugin.getLogger().info("Deleted region file: " + name);
                } else {
                    // The file remains, so the region comes back on the next load.
                    plugin.getLogger().warning("Could not delete region file: " + name);
                }
            }
        }
    }

    /**
     * Retrieves a region by its unique name from the in-memory cache.
     *
     * @param name The name of the region.
     * @return The RTPRegion object, or null if not found.
     */
    public RTPRegion getRegion(String name) {
        // Exact, case-sensitive match on the name.
        return regions.get(name);
    }

    /**
     * Finds which region a given location is inside of.
     * It iterates through the in-memory cache of regions.
     *
     * @param location The location to check.
     * @return The RTPRegion object if the location is inside one, otherwise null.
     */
    public RTPRegion getRegionAtLocation(Location location) {
        // With overlapping regions, the first match in HashMap iteration order wins, and that
        // order is unspecified.
        for (RTPRegion region : regions.values()) {
            if (region.isLocationInRegion(location)) {
                return region;
            }
        }
        return null;
    }

    /**
     * Gets the entire map of loaded regions.
     *
     * @return A Map where keys are region names and values are RTPRegion objects.
     */
    public Map<String, RTPRegion> getRegions() {
        // Returns the live map, so changes through it alter the cache directly without touching
        // disk.
        return regions;
    }

    /**
     * Gets a collection of all loaded regions.
     *
     * @return A Collection of all RTPRegion objects.
     */
    public Collection<RTPRegion> getAllRegions() {
        return regions.values();
    }

    /**
     * A convenience method to reload regions from disk.
     * Simply calls loadRegions().
     */
    public void reloadRegions() {
        // Any in-memory changes not saved with saveRegion are discarded by the clear in
        // loadRegions.
        loadRegions();
    }
}
