// Stand-in for the Bukkit server API: something in a world that can be teleported.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;

public interface Entity {
    Location getLocation();
    World getWorld();
    UUID getUniqueId();
    boolean teleport(Location location);
}
