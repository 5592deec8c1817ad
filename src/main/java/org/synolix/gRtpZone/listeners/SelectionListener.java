/*
 * Turns clicks with the configured selection wand into region selection points for admins. An item
 * counts as the wand only if it has the configured material and also meets each configured name,
 * lore and enchant requirement. The player selection manager's current mode then decides whether a
 * block click sets a cuboid corner or adds a polygon vertex. Handled block clicks are cancelled so
 * the wand does not break or use the clicked block.
 */
package org.synolix.gRtpZone.listeners;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.synolix.gRtpZone.GRtpZone;
import org.synolix.gRtpZone.RTPRegion;

public class SelectionListener implements Listener {

    private GRtpZone plugin;

    public SelectionListener(GRtpZone plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        // The event fires once per hand; keeping only the main hand stops one click from being
        // handled twice.
        if (event.getHand() != EquipmentSlot.HAND) return;

        Player player = event.getPlayer();
        ItemStack item = player.getInventory().getItemInMainHand();

        Material configuredMaterial = plugin.getConfigManager().getWandMaterial();
        String configuredName = plugin.getConfigManager().getWandName();
        List<String> configuredLore = plugin.getConfigManager().getWandLore();
        boolean configuredEnchanted = plugin.getConfigManager().isWandEnchanted();

        boolean isWand = false;
        if (item != null && item.getType() == configuredMaterial) {
            ItemMeta meta = item.getItemMeta();
            if (meta != null) {
                // An empty or missing configured name or lore skips that check. When one is set,
                // the item's display name or lore list must equal it exactly.
                if (configuredName != null && !configuredName.isEmpty() && !(meta.hasDisplayName() && meta.getDisplayName().equals(configuredName))) {
                    // Does not match name, skip
                } else if (configuredLore != null && !configuredLore.isEmpty() && !(meta.hasLore() && meta.getLore().equals(configuredLore))) {
                    // Does not match lore, skip
                } else if (configuredEnchanted && !(meta.hasEnchant(Enchantment.UNBREAKING) && meta.hasItemFlag(ItemFlag.HIDE_ENCHANTS))) {
                    // Is not enchanted as configured, skip
                } else {
                    // Reaching this point means every configured requirement passed; the enchanted
                    // requirement needs both Unbreaking and the hide-enchants flag.
                    isWand = true;
                }
            }
        }

        if (isWand) {
            // Permission is checked only after the item is known to be the wand, so ordinary
            // clicks by other players are unaffected. A refused click returns before cancellation,
            // so the block interaction still goes ahead.
            if (!player.hasPermission("grtpzone.admin")) {
                player.sendMessage(plugin.getConfigManager().getMessage("no-permission"));
                return;
            }

            // Determine current selection type to handle clicks appropriately
            RTPRegion.SelectionType mode = plugin.getPlayerSelectionManager().getSelectionMode(player);

            // Clicks in the air are ignored, which also means getClickedBlock below returns a
            // block rather than null.
            if (event.getAction() == Action.LEFT_CLICK_BLOCK || event.getAction() == Action.RIGHT_CLICK_BLOCK) {
                Location loc = event.getClickedBlock().getLocation();

                if (mode == RTPRegion.SelectionType.CUBOID) {
                    if (event.getAction() == Action.LEFT_CLICK_BLOCK) {
                        plugin.getPlayerSelectionManager().setPos1(player, loc);
                        player.sendMessage(plugin.getConfigManager().getMessage("pos1-set", (String)null, loc.getBlockX() + ", " + loc.getBlockY() + ", " + loc.getBlockZ()));
                    } else { // RIGHT_CLICK_BLOCK
                        plugin.getPlayerSelectionManager().setPos2(player, loc);
                        player.sendMessage(plugin.getConfigManager().getMessage("pos2-set", (String)null, loc.getBlockX() + ", " + loc.getBlockY() + ", " + loc.getBlockZ()));
                    }
                } else { // POLY
                    // In polygon mode, both left and right clicks add a vertex, and no message is
                    // sent from this listener.
                    plugin.getPlayerSelectionManager().addPolyVertex(player, loc);
                }

                // Prevent further processing of this event like block breaking or interaction
                event.setCancelled(true);
            }
        }
    }
}
