// Stand-in for the Bukkit server API: particle kinds.
package org.bukkit;

public enum Particle {
    FLAME, HAPPY_VILLAGER, OMINOUS_SPAWNING, DUST, DUST_COLOR_TRANSITION, PORTAL, END_ROD, WITCH, SOUL_FIRE_FLAME, CLOUD;

    /**
     * Has no getters here, unlike Bukkit's getColor and getSize.
     */
    public static class DustOptions {
        private final Color color;
        private final float size;

        public DustOptions(Color color, float size) {
            this.color = color;
            this.size = size;
        }
    }

    public static class DustTransition extends DustOptions {
        private final Color toColor;

        public DustTransition(Color fromColor, Color toColor, float size) {
            super(fromColor, size);
            this.toColor = toColor;
        }
    }
}
