// Stand-in for the Bukkit server API: a world's square border around its centre.
package org.bukkit;

public class WorldBorder {

    private final Location center;
    private volatile double size = 59999968;

    public WorldBorder(World world) {
        this.center = new Location(world, 0, 0, 0);
    }

    public Location getCenter() { return center.clone(); }
    public double getSize() { return size; }
    public void setSize(double size) { this.size = size; }
}
