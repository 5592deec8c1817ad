// Stand-in for the Bukkit server API: the name of a world.
package org.bukkit.generator;

public interface WorldInfo {
    String getName();
}
