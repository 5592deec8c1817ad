// Stand-in for the Bukkit server API: potion effect kinds.
package org.bukkit.potion;

public record PotionEffectType(String getName) {
    public static final PotionEffectType LEVITATION = new PotionEffectType("LEVITATION");
    public static final PotionEffectType INVISIBILITY = new PotionEffectType("INVISIBILITY");
}
