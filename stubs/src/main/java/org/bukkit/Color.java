// Stand-in for the Bukkit server API: an RGB colour.
package org.bukkit;

public record Color(int asRGB) {
    public static Color fromRGB(int rgb) {
        if ((rgb >> 24) != 0) throw new IllegalArgumentException("Extraneous data in: " + rgb);
        return new Color(rgb);
    }
}
