/*
 * When an operator joins and an update is available, sends them the configured update message,
 * filled in with the running and latest versions. Each {link} marker in that message is replaced
 * by a clickable, underlined aqua link to the configured URL with a hover hint. The text around
 * each link keeps its legacy colour codes.
 */
package org.synolix.gRtpZone.listeners;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.chat.hover.content.Text;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.synolix.gRtpZone.GRtpZone;
import org.synolix.gRtpZone.UpdateChecker;

public class UpdateListener implements Listener {

    private final GRtpZone plugin;
    private final UpdateChecker checker;

    public UpdateListener(GRtpZone plugin, UpdateChecker checker) {
        this.plugin = plugin;
        this.checker = checker;
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // Only operators are told, and nothing is sent when the checker reports no update.
        if (player.isOp() && checker.isUpdateAvailable()) {
            String fullMessage = plugin.getConfigManager().getUpdateCheckerMessage(
                    plugin.getDescription().getVersion(),
                    checker.getLatestVersion()
            );
            String linkUrl = plugin.getConfigManager().getUpdateCheckerUrl();
            if (fullMessage.contains("{link}")) {
                // The -1 limit keeps trailing empty parts, so "Update now {link}" splits into
                // "Update now " and "", and the loop still places the link after the first part.
                String[] parts = fullMessage.split("\\{link\\}", -1);
                TextComponent mainComponent = new TextComponent("");
                for (int i = 0; i < parts.length; i++) {
                    BaseComponent[] baseComponents = TextComponent.fromLegacyText(parts[i]);
                    for (BaseComponent baseComponent : baseComponents) {
                        mainComponent.addExtra(baseComponent);
                    }
                    // A link goes between each pair of parts, so a message with two {link} markers
                    // gets two links and none after the last part.
                    if (i < parts.length - 1) {
                        TextComponent linkComponent = new TextComponent("BuiltByBit Link");
                        linkComponent.setColor(ChatColor.AQUA);
                        linkComponent.setUnderlined(true);
                        linkComponent.setClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, linkUrl));
                        linkComponent.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new Text("§eClick to open download page")));
                        mainComponent.addExtra(linkComponent);
                    }
                }
                player.spigot().sendMessage(mainComponent);
            } else {
                // Without a marker, the message is sent as plain text with no clickable link.
                player.sendMessage(fullMessage);
            }
        }
    }
}
