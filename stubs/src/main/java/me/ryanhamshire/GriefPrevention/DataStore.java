// Stand-in for GriefPrevention: the claims in plugins/GriefPrevention/claims.yml, each a world and
// two corners that span the whole height, e.g.
//   claims:
//     base: {world: world, lesser: {x: -32, z: -32}, greater: {x: 0, z: 32}}
package me.ryanhamshire.GriefPrevention;

import java.io.File;

import org.bukkit.Location;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

public class DataStore {

    private final GriefPrevention plugin;

    DataStore(GriefPrevention plugin) {
        this.plugin = plugin;
    }

    public Claim getClaimAt(Location location, boolean ignoreHeight, Claim cachedClaim) {
        ConfigurationSection claims = YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), "claims.yml")).getConfigurationSection("claims");
        if (claims == null) return null;
        for (String id : claims.getKeys(false)) {
            ConfigurationSection claim = claims.getConfigurationSection(id);
            if (location.getWorld().getName().equals(claim.getString("world"))
                    && location.getBlockX() >= claim.getInt("lesser.x") && location.getBlockX() <= claim.getInt("greater.x")
                    && location.getBlockZ() >= claim.getInt("lesser.z") && location.getBlockZ() <= claim.getInt("greater.z")) {
                return new Claim(id);
            }
        }
        return null;
    }
}
