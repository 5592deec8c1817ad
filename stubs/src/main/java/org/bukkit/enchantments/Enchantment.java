// Stand-in for the Bukkit server API: enchantments.
package org.bukkit.enchantments;

public record Enchantment(String getName) {
    public static final Enchantment UNBREAKING = new Enchantment("UNBREAKING");
}
