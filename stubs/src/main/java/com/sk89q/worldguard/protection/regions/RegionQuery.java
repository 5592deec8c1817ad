// Stand-in for WorldGuard: the state of flags at a location, from the cuboid regions in
// plugins/WorldGuard/regions.yml, e.g.
//   regions:
//     west: {world: world, min: {x: -32, y: -64, z: -32}, max: {x: 0, y: 320, z: 32}, flags: {grtp-teleport: deny}}
// A deny in any region wins over an allow; with neither, the flag's default applies.
package com.sk89q.worldguard.protection.regions;

import java.io.File;

import com.sk89q.worldedit.util.Location;
import com.sk89q.worldguard.protection.association.RegionAssociable;
import com.sk89q.worldguard.protection.flags.StateFlag;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

public class RegionQuery {

    public StateFlag.State queryState(Location location, RegionAssociable subject, StateFlag... flags) {
        File file = new File(Bukkit.getPluginManager().getPlugin("WorldGuard").getDataFolder(), "regions.yml");
        ConfigurationSection regions = YamlConfiguration.loadConfiguration(file).getConfigurationSection("regions");
        StateFlag.State result = null;
        for (StateFlag flag : flags) {
            for (String id : regions == null ? java.util.Set.<String>of() : regions.getKeys(false)) {
                ConfigurationSection region = regions.getConfigurationSection(id);
                if (!location.getExtent().equals(region.getString("world")) || !inside(region, location)) continue;
                String state = region.getString("flags." + flag.getName());
                if ("deny".equalsIgnoreCase(state)) return StateFlag.State.DENY;
                if ("allow".equalsIgnoreCase(state)) result = StateFlag.State.ALLOW;
            }
            if (result == null) result = flag.getDefault();
        }
        return result;
    }

    private static boolean inside(ConfigurationSection region, Location location) {
        int x = (int) Math.floor(location.getX()), y = (int) Math.floor(location.getY()), z = (int) Math.floor(location.getZ());
        return x >= region.getInt("min.x") && x <= region.getInt("max.x")
                && y >= region.getInt("min.y") && y <= region.getInt("max.y")
                && z >= region.getInt("min.z") && z <= region.getInt("max.z");
    }
}
