// Stand-in for WorldEdit: a position, with the name of its world as the extent.
package com.sk89q.worldedit.util;

public record Location(String getExtent, double getX, double getY, double getZ) {
}
