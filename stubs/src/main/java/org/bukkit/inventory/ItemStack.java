// Stand-in for the Bukkit server API: an item with its meta.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack {

    private final Material type;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this.type = type;
    }

    public Material getType() { return type; }

    /**
     * A copy, as on the server: changes count once setItemMeta hands it back. Air has none.
     */
    public ItemMeta getItemMeta() {
        if (type == Material.AIR) return null;
        return meta == null ? new ItemMeta() : meta.clone();
    }

    public boolean setItemMeta(ItemMeta itemMeta) {
        this.meta = itemMeta == null ? null : itemMeta.clone();
        return true;
    }

    @Override
    public String toString() {
        ItemMeta m = getItemMeta();
        if (m == null) return type.name();
        return type.name() + " name=\"" + m.getDisplayName() + "\" lore=" + m.getLore() + " enchants=" + m.getEnchants().keySet().stream().map(e -> e.getName()).toList() + " flags=" + m.getItemFlags();
    }
}
