/*
 * Implements the plugin's admin command. onCommand records every invocation, then dispatches on
 * the lower-cased first argument to subcommands for the selection wand, turning a player's cuboid
 * or polygon selection into a saved region, replacing, deleting, listing and teleporting to
 * regions, adjusting the selection, reloading configuration, paginated help, update checks and log
 * cleanup. Region-building subcommands read the player's pending selection from the plugin's
 * selection manager and clear it only after the region is saved, so a refused command leaves the
 * selection intact for a retry. Subcommands check player-only use first where it applies, then
 * permission, then selection mode or arguments, and answer each failure with a message before
 * returning. onTabComplete suggests subcommands, region names, world names and per-region teleport
 * points, filtered by the partial word being typed.
 */
package org.synolix.gRtpZone;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.generator.WorldInfo;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.synolix.gRtpZone.managers.ConfigManager;
import org.synolix.gRtpZone.managers.RegionManager;

/**
 * Handles all in-game commands for the GRtpZone plugin.
 * This class is responsible for processing player commands, managing region creation,
 * deletion, teleportation, and providing help and version information.
 * It also handles tab completion for commands.
 */
public class GRtpZoneCommand implements CommandExecutor, TabCompleter {

    /**
     * The plugin reference is the source of every manager; most subcommands call its getters at
     * the moment of use rather than going through the two cached fields below.
     */
    private GRtpZone plugin;
    /**
     * Captured once in the constructor; only the placeholder subcommand reads it, while the other
     * subcommands fetch the config manager from the plugin each time.
     */
    private ConfigManager configManager;
    /**
     * Captured once in the constructor and used only by tab completion, to look up region names
     * and a region's vertex count.
     */
    private RegionManager regionManager;

    /**
     * Constructor for GRtpZoneCommand.
     * @param plugin The main plugin instance.
     */
    public GRtpZoneCommand(GRtpZone plugin) {
        // The two manager fields hold whatever the plugin's getters return at this moment, so the
        // plugin must have created its config and region managers before constructing this
        // executor.
        this.plugin = plugin;
        this.configManager = plugin.getConfigManager();
        this.regionManager = plugin.getRegionManager();
    }

    /**
     * Every invocation is logged and sent as a notification before any permission or argument
     * check, so unknown subcommands and denied attempts are recorded too. The method always
     * returns true, which stops Bukkit from printing the command's usage text from plugin.yml; all
     * error feedback is sent explicitly instead.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Log the full command
        StringBuilder cmdBuilder = new StringBuilder("/" + label);
        // Rebuilds the command line as typed, using the alias the sender actually used; for
        // example label grtp with arguments create and spawn yields "/grtp create spawn".
        for (String arg : args) {
            cmdBuilder.append(" ").append(arg);
        }
        plugin.debug("Command received from " + sender.getName() + ": " + cmdBuilder.toString());

        // Discord Webhook Notification
        java.util.Map<String, String> logPlaceholders = new java.util.HashMap<>();
        logPlaceholders.put("{player}", sender.getName());
        logPlaceholders.put("{command}", cmdBuilder.toString());
        // The notification is sent under the event key admin-command with the sender's name and
        // the rebuilt command as placeholders, whether or not the command later succeeds.
        plugin.getDiscordWebhookManager().sendEventNotification("admin-command", logPlaceholders);

        // If no arguments are given, send the help message.
        if (args.length == 0) {
            // The bare command shows the full configured help list in one go, without the page
            // numbers, sound or clickable footer that the help subcommand adds.
            sendHelpMessage(sender);
            return true;
        }

        // Only the subcommand is case-folded, so WAND and wand reach the same case; region names,
        // world names and later arguments are passed on exactly as typed.
        String subCommand = args[0].toLowerCase();

        // Handle sub-commands.
        switch (subCommand) {
            // Gives the player the region selection wand.
            case "wand":
                // Console senders are rejected before the permission check, with a fixed text
                // rather than a configured message, because the wand has to go into a player
                // inventory.
                if (!(sender instanceof Player)) {
                    sender.sendMessage("Only players can use the wand command.");
                    return true;
                }
                Player playerWand = (Player) sender;
                if (!playerWand.hasPermission("grtpzone.command.wand")) {
                    playerWand.sendMessage(plugin.getConfigManager().getMessage("no-permission"));
                    return true;
                }
                // Material, display name, lore and glow all come from configuration at the moment
                // the command runs, so a reload affects wands given afterwards but not ones
                // already handed out.
                ItemStack wand = new ItemStack(plugin.getConfigManager().getWandMaterial());
                ItemMeta meta = wand.getItemMeta();
                // getItemMeta can return null for materials without metadata such as air, in which
                // case a plain item is given with no name or lore.
                if (meta != null) {
                    meta.setDisplayName(plugin.getConfigManager().getWandName());
                    meta.setLore(plugin.getConfigManager().getWandLore());
                    // Unbreaking level 1 is added with the level restriction ignored and then
                    // hidden, which gives the item the enchantment glow without an enchantment
                    // line in its tooltip.
                    if (plugin.getConfigManager().isWandEnchanted()) {
                        meta.addEnchant(Enchantment.UNBREAKING, 1, true);
                        meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
                    }
                    wand.setItemMeta(meta);
                }
                playerWand.getInventory().addItem(wand);
                playerWand.sendMessage(plugin.getConfigManager().getMessage("wand-given"));
                plugin.debug("Player " + sender.getName() + " was given the selection wand.");
                break;

            // Creates a new region from the player's current selection (CUBOID or POLY).
            case "create":
                // Like the wand, creation needs a player because the shape comes from that
                // player's in-game selection.
                if (!(sender instanceof Player)) {
                    sender.sendMessage("Only players can use the create command.");
                    return true;
                }
                Player playerCreate = (Player) sender;
                if (!playerCreate.hasPermission("grtpzone.command.create")) {
                    playerCreate.sendMessage(plugin.getConfigManager().getMessage("no-permission"));
                    return true;
                }
                if (args.length < 2) {
                    playerCreate.sendMessage(plugin.getConfigManager().getMessage("usage-create"));
                    return true;
                }
                String regionName = args[1];
                // Without a third argument the teleport destination defaults to a world named
                // world; this is where players are sent, not the world the region sits in, which
                // comes from the selection.
                String teleportWorldName = "world"; // Default world

                if (args.length >= 3) {
                    teleportWorldName = args[2];
                }

                // Bukkit.getWorld returns null for a world that is not loaded, so the name is
                // checked against loaded worlds and rejected with the invalid-world message, which
                // shows the name under {noworld}.
                World teleportWorld = Bukkit.getWorld(teleportWorldName);
                if (teleportWorld == null) {
                    // Validation: Check if world exists
                    java.util.Map<String, String> ph = new java.util.HashMap<>();
                    ph.put("{noworld}", teleportWorldName);
                    playerCreate.sendMessage(plugin.getConfigManager().getMessage("invalid-world", ph));
                    return true;
                }
                // A name already in use is refused here; redefine is the path for replacing an
                // existing region's shape.
                if (plugin.getRegionManager().getRegion(regionName) != null) {
                    playerCreate.sendMessage(plugin.getConfigManager().getMessage("region-exists"));
                    return true;
                }
                
                // Cuboid mode needs both corner points, while any other mode is treated as polygon
                // and needs at least three vertices, the fewest that enclose an area. These checks
                // run before anything is built, so a refused command leaves the selection
                // untouched.
                RTPRegion.SelectionType modeCreate = plugin.getPlayerSelectionManager().getSelectionMode(playerCreate);
                if (modeCreate == RTPRegion.SelectionType.CUBOID) {
                    if (!plugin.getPlayerSelectionManager().hasSelection(playerCreate)) {
                        playerCreate.sendMessage(plugin.getConfigManager().getMessage("no-selection"));
                        return true;
                    }
                } else {
                    if (plugin.getPlayerSelectionManager().getPolyVertices(playerCreate).size() < 3) {
                        playerCreate.sendMessage(plugin.getConfigManager().getMessage("poly-not-enough-vertices"));
                        return true;
                    }
                }
                
                RTPRegion newRegion;
                // The same selection mode decides the shape here as in the check above, so the
                // cuboid branch can rely on both corners being set and the polygon branch on at
                // least three vertices.
                if (plugin.getPlayerSelectionManager().getSelectionMode(playerCreate) == RTPRegion.SelectionType.CUBOID) {
                    Location pos1 = plugin.getPlayerSelectionManager().getPos1(playerCreate);
                    Location pos2 = plugin.getPlayerSelectionManager().getPos2(playerCreate);
                    // The region's own world is taken from the first corner, while the teleport
                    // world name is stored separately.
                    newRegion = new RTPRegion(regionName, pos1.getWorld(), pos1, pos2, teleportWorldName);
                } else {
                    java.util.List<Location> locs = plugin.getPlayerSelectionManager().getPolyVertices(playerCreate);
                    java.util.List<int[]> vertices = new java.util.ArrayList<>();
                    // Each vertex keeps only its block X and Z; the polygon is a flat outline, and
                    // its height comes from the Y range built below.
                    for (Location l : locs) vertices.add(new int[]{l.getBlockX(), l.getBlockZ()});
                    
                    // The vertical range is built around the Y of the first vertex: with that
                    // vertex at Y 64, an up expansion of 10 and a down expansion of 5, the region
                    // spans Y 59 to 74. Unset expansions count as zero, so a polygon without any
                    // spans only the single layer at the first vertex's height.
                    int baseY = locs.get(0).getBlockY();
                    Integer upVal = plugin.getPlayerSelectionManager().getExpandUp(playerCreate);
                    Integer downVal = plugin.getPlayerSelectionManager().getExpandDown(playerCreate);
                    int up = (upVal != null) ? upVal : 0;
                    int down = (downVal != null) ? downVal : 0;
                    
                    newRegion = new RTPRegion(regionName, locs.get(0).getWorld(), vertices, baseY - down, baseY + up, teleportWorldName);
                }

                // Defaults from configuration and the cooldown manager are applied before saving,
                // so the stored region starts out with the plugin-wide settings.
                newRegion.applyDefaults(plugin.getConfigManager(), plugin.getCooldownManager());
                plugin.getRegionManager().saveRegion(newRegion);
                // The selection is cleared only after the save, so any earlier refusal leaves it
                // in place for another attempt.
                plugin.getPlayerSelectionManager().clearSelection(playerCreate);

                playerCreate.sendMessage(plugin.getConfigManager().getMessage("region-created", regionName, (String) null));
                plugin.debug("Player " + sender.getName() + " created a new region '" + regionName + "' in world '" + teleportWorldName + "'.");
                break;

            // Deletes a specified region.
            case "delete":
                // Deletion has no player check, so it also works from the console.
                if (!sender.hasPermission("grtpzone.command.delete")) {
                    sender.sendMessage(plugin.getConfigManager().getMessage("no-permission"));
                    return true;
                }
                if (args.length < 2) {
                    sender.sendMessage(plugin.getConfigManager().getMessage("usage-delete"));
                    return true;
                }
                String regionToDelete = args[1];
                // Existence is checked first, so an unknown name gets the no-region message and is
                // never passed to deleteRegion.
                if (plugin.getRegionManager().getRegion(regionToDelete) == null) {
                    sender.sendMessage(plugin.getConfigManager().getMessage("no-region"));
                    return true;
                }
                plugin.getRegionManager().deleteRegion(regionToDelete);
                sender.sendMessage(plugin.getConfigManager().getMessage("region-deleted", regionToDelete, (String) null));
                plugin.debug("Player " + sender.getName() + " deleted region '" + regionToDelete + "'.");
                break;

            // Lists all currently defined regions.
            case "list":
                if (!sender.hasPermission("grtpzone.command.list")) {
                    sender.sendMessage(plugin.getConfigManager().getMessage("no-permission"));
                    return true;
                }
                // An empty region set gets its own message instead of a header with nothing under
                // it.
                if (plugin.getRegionManager().getAllRegions().isEmpty()) {
                    sender.sendMessage(plugin.getConfigManager().getMessage("no-regions-defined"));
                    return true;
                }
                sender.sendMessage(plugin.getConfigManager().getMessage("region-list-header"));
                // One line is sent per region, in the order getAllRegions returns them, with the
                // region name filled into the region-list-item message.
                for (RTPRegion region : plugin.getRegionManager().getAllRegions()) {
                    sender.sendMessage(plugin.getConfigManager().getMessage("region-list-item", region.getName(), (String) null));
                }
                int regionCount = plugin.getRegionManager().getAllRegions().size();
                plugin.debug("Player " + sender.getName() + " viewed the region list (" + regionCount + " regions).");
                break;

            // Reloads the plugin's configuration.
            case "reload":
                // The start time is taken before the permission check, but a denied sender returns
                // before the elapsed time is computed, so the logged figure covers only the two
                // reloads.
                long startTimeReload = System.currentTimeMillis();
                if (!sender.hasPermission("grtpzone.command.reload")) {
                    sender.sendMessage(plugin.getConfigManager().getMessage("no-permission"));
                    return true;
                }
                // Configuration is reloaded first and regions second, both on the calling thread
                // inside this command; that span is what the elapsed time measures.
                plugin.getConfigManager().reloadConfig();
                plugin.getRegionManager().reloadRegions();
                sender.sendMessage(plugin.getConfigManager().getMessage("plugin-reloaded"));
                long elapsedReload = System.currentTimeMillis() - startTimeReload;
                plugin.debug("Player " + sender.getName() + " reloaded the plugin configuration in " + elapsedReload + "ms.");
                break;

            // Displays the plugin's version.
            case "version":
                // The version, help and placeholder subcommands use permission nodes without the
                // command segment, unlike the other subcommands.
                if (!sender.hasPermission("grtpzone.version")) {
                    sender.sendMessage(plugin.getConfigManager().getMessage("no-permission"));
                    return true;
                }
                java.util.Map<String, String> versionPlaceholders = new java.util.HashMap<>();
                // The version comes from the plugin's description file and is substituted under
                // {version}.
                versionPlaceholders.put("{version}", plugin.getDescription().getVersion());
                sender.sendMessage(plugin.getConfigManager().getMessage("version-message", versionPlaceholders));
                plugin.debug("Player " + sender.getName() + " checked the plugin version (" + plugin.getDescription().getVersion() + ").");
                break;
                
            // Displays the help message for the plugin.
            case "help":
                if (!sender.hasPermission("grtpzone.help")) {
                    sender.sendMessage(plugin.getConfigManager().getMessage("no-permission"));
                    return true;
                }
                
                // Play sound
                if (sender instanceof Player && plugin.getConfigManager().getHelpNavSound() != null) {
                    // The configured name must match a Sound constant for Sound.valueOf; an
                    // unknown name throws, the exception is ignored and help is still shown
                    // without sound. Console senders never get a sound.
                    try {
                        org.bukkit.Sound sound = org.bukkit.Sound.valueOf(plugin.getConfigManager().getHelpNavSound());
                        ((Player) sender).playSound(((Player) sender).getLocation(), sound, 1.0f, 1.0f);
                    } catch (Exception ignored) { }
                }

                // Raw help lines are paged six at a time: 14 lines give ceil(14 / 6) = 3 pages,
                // and an empty list gives 0 pages.
                java.util.List<String> rawHelpLines = plugin.getConfigManager().getRawHelpMessage();
                int totalCommands = rawHelpLines.size();
                int pageSize = 6;
                int totalPages = (int) Math.ceil((double) totalCommands / pageSize);
                int pageHelp = 1;

                // A missing or non-numeric page argument falls back to page 1.
                if (args.length > 1) {
                    try {
                        pageHelp = Integer.parseInt(args[1]);
                    } catch (NumberFormatException e) {
                        pageHelp = 1;
                    }
                }
                
                // The page is clamped to the range 1 to totalPages, and Math.max keeps it at 1
                // when there are no lines. Asking for page 9 of 3 shows page 3, and any page of an
                // empty list shows page 1 of 0.
                if (pageHelp < 1) pageHelp = 1;
                if (pageHelp > totalPages) pageHelp = Math.max(totalPages, 1);

                sender.sendMessage(" ");
                // {page} and {total} are replaced before formatMessage runs, so the numbers end up
                // inside the formatted header text.
                String header = plugin.getConfigManager().getHelpHeader()
                        .replace("{page}", String.valueOf(pageHelp))
                        .replace("{total}", String.valueOf(totalPages));
                sender.sendMessage(plugin.getConfigManager().formatMessage(header));
                sender.sendMessage(plugin.getConfigManager().getHelpSeparator());

                // Page 3 of the 14-line example starts at index 12 and ends at min(18, 14) = 14,
                // so the last page shows the two remaining lines; with no lines both bounds are 0
                // and the loop sends nothing.
                int startHelp = (pageHelp - 1) * pageSize;
                int endHelp = Math.min(startHelp + pageSize, totalCommands);

                for (int iHelp = startHelp; iHelp < endHelp; iHelp++) {
                    sender.sendMessage(plugin.getConfigManager().formatMessage(rawHelpLines.get(iHelp)));
                }
                
                sender.sendMessage(plugin.getConfigManager().getHelpSeparator());
                
                // Players get a clickable footer built from BungeeCord chat components, while the
                // console, which cannot click, gets a plain text hint.
                if (sender instanceof Player) {
                    Player playerComp = (Player) sender;
                    // The footer starts as an empty component and gains a back arrow, a separator
                    // or spacing, and a next arrow as extras, depending on the current page.
                    net.md_5.bungee.api.chat.TextComponent footerComp = new net.md_5.bungee.api.chat.TextComponent("");
                    
                    // Clicking the back arrow runs /grtp help with the previous page number, and
                    // its hover text shows that number under {page}.
                    if (pageHelp > 1) {
                        net.md_5.bungee.api.chat.TextComponent backComp = new net.md_5.bungee.api.chat.TextComponent(plugin.getConfigManager().getHelpNavBack());
                        backComp.setClickEvent(new net.md_5.bungee.api.chat.ClickEvent(net.md_5.bungee.api.chat.ClickEvent.Action.RUN_COMMAND, "/grtp help " + (pageHelp - 1)));
                        backComp.setHoverEvent(new net.md_5.bungee.api.chat.HoverEvent(net.md_5.bungee.api.chat.HoverEvent.Action.SHOW_TEXT, new net.md_5.bungee.api.chat.hover.content.Text(plugin.getConfigManager().getHelpNavHoverBack().replace("{page}", String.valueOf(pageHelp - 1)))));
                        footerComp.addExtra(backComp);
                    }

                    // A middle page, for example page 2 of 3, gets a fixed grey bar between its
                    // two arrows; the first or last page of a multi-page list has only one arrow
                    // and gets the configured spacing instead.
                    if (pageHelp > 1 && pageHelp < totalPages) {
                        footerComp.addExtra(new net.md_5.bungee.api.chat.TextComponent("  §7|  "));
                    } else if ((pageHelp == 1 || pageHelp == totalPages) && totalPages > 1) {
                        // Add spacing when only one arrow is present
                        footerComp.addExtra(new net.md_5.bungee.api.chat.TextComponent(plugin.getConfigManager().getHelpFooterSpacing()));
                    }

                    // The next arrow mirrors the back arrow, running /grtp help with the following
                    // page number.
                    if (pageHelp < totalPages) {
                        net.md_5.bungee.api.chat.TextComponent nextComp = new net.md_5.bungee.api.chat.TextComponent(plugin.getConfigManager().getHelpNavNext());
                        nextComp.setClickEvent(new net.md_5.bungee.api.chat.ClickEvent(net.md_5.bungee.api.chat.ClickEvent.Action.RUN_COMMAND, "/grtp help " + (pageHelp + 1)));
                        nextComp.setHoverEvent(new net.md_5.bungee.api.chat.HoverEvent(net.md_5.bungee.api.chat.HoverEvent.Action.SHOW_TEXT, new net.md_5.bungee.api.chat.hover.content.Text(plugin.getConfigManager().getHelpNavHoverNext().replace("{page}", String.valueOf(pageHelp + 1)))));
                        footerComp.addExtra(nextComp);
                    }
                    
                    // With one page or none there are no arrows, so the footer is not sent at all.
                    if (totalPages > 1) {
                        playerComp.spigot().sendMessage(footerComp);
                    }
                } else {
                    // The console hint is a fixed text and is sent even when the help fits on one
                    // page.
                    sender.sendMessage("§7Use /grtp help <page> to see more.");
                }
                
                plugin.debug("Player " + sender.getName() + " viewed help page " + pageHelp + " of " + totalPages + ".");
                // Help returns here instead of breaking out of the switch; the result is the same
                // true that the end of the method returns.
                return true;

            case "placeholder":
                if (!sender.hasPermission("grtpzone.placeholder")) {
                    // This subcommand reads the cached configManager field rather than the plugin
                    // getter used by the other subcommands.
                    sender.sendMessage(configManager.getMessage("no-permission"));
                    return true;
                }

                // Each placeholder description is its own configured string, sent in a fixed order
                // between a header and a footer.
                sender.sendMessage(configManager.getPlaceholderListHeader());
                sender.sendMessage(configManager.getPlaceholderTimer());
                sender.sendMessage(configManager.getPlaceholderTimerFormatted());
                sender.sendMessage(configManager.getPlaceholderInPortal());
                sender.sendMessage(configManager.getPlaceholderInPortalFormatted());
                sender.sendMessage(configManager.getPlaceholderTimeRemaining());
                sender.sendMessage(configManager.getPlaceholderTotalZones());
                sender.sendMessage(configManager.getPlaceholderActivePlayers());
                sender.sendMessage(configManager.getPlaceholderSyncTimer());
                sender.sendMessage(configManager.getPlaceholderSyncTimerFormatted());
                sender.sendMessage(configManager.getPlaceholderListFooter());
                plugin.debug("Player " + sender.getName() + " viewed the placeholder list.");
                break;

            // Redefines an existing region with a new selection and optional world change.
            case "redefine":
                // Like create, redefine needs a player because the new shape comes from that
                // player's selection.
                if (!(sender instanceof Player)) {
                    sender.sendMessage("Only players can use the redefine command.");
                    return true;
                }
                Player playerRedefine = (Player) sender;
                if (!playerRedefine.hasPermission("grtpzone.command.redefine")) {
                    playerRedefine.sendMessage(plugin.getConfigManager().getMessage("no-permission"));
                    return true;
                }
                if (args.length < 2) {
                    playerRedefine.sendMessage(plugin.getConfigManager().getMessage("usage-redefine"));
                    return true;
                }
                
                String existingRegionName = args[1];
                RTPRegion existingRegion = plugin.getRegionManager().getRegion(existingRegionName);
                
                if (existingRegion == null) {
                    playerRedefine.sendMessage(plugin.getConfigManager().getMessage("no-region"));
                    return true;
                }

                // Without a third argument the region keeps its current teleport world; a given
                // name is validated against loaded worlds as in create.
                String newTeleportWorldName = existingRegion.getTeleportWorldName();
                if (args.length >= 3) {
                    newTeleportWorldName = args[2];
                }

                World newTeleportWorld = Bukkit.getWorld(newTeleportWorldName);
                if (newTeleportWorld == null) {
                    // Validation: Check if world exists
                    java.util.Map<String, String> phRef = new java.util.HashMap<>();
                    phRef.put("{noworld}", newTeleportWorldName);
                    playerRedefine.sendMessage(plugin.getConfigManager().getMessage("invalid-world", phRef));
                    return true;
                }
                
                RTPRegion.SelectionType modeRedefine = plugin.getPlayerSelectionManager().getSelectionMode(playerRedefine);
                // The same cuboid and polygon checks as in create apply, and a refused command
                // leaves the selection in place.
                if (modeRedefine == RTPRegion.SelectionType.CUBOID) {
                    if (!plugin.getPlayerSelectionManager().hasSelection(playerRedefine)) {
                        playerRedefine.sendMessage(plugin.getConfigManager().getMessage("no-selection"));
                        return true;
                    }
                } else {
                    if (plugin.getPlayerSelectionManager().getPolyVertices(playerRedefine).size() < 3) {
                        playerRedefine.sendMessage(plugin.getConfigManager().getMessage("poly-not-enough-vertices"));
                        return true;
                    }
                }

                RTPRegion redefinedRegion;
                if (plugin.getPlayerSelectionManager().getSelectionMode(playerRedefine) == RTPRegion.SelectionType.CUBOID) {
                    Location newPos1 = plugin.getPlayerSelectionManager().getPos1(playerRedefine);
                    Location newPos2 = plugin.getPlayerSelectionManager().getPos2(playerRedefine);
                    // The replacement keeps the existing name, but its world and shape come
                    // entirely from the new selection, so a region can move to another world this
                    // way.
                    redefinedRegion = new RTPRegion(existingRegionName, newPos1.getWorld(), newPos1, newPos2, newTeleportWorldName);
                } else {
                    java.util.List<Location> locs = plugin.getPlayerSelectionManager().getPolyVertices(playerRedefine);
                    java.util.List<int[]> vertices = new java.util.ArrayList<>();
                    for (Location l : locs) vertices.add(new int[]{l.getBlockX(), l.getBlockZ()});
                    
                    // As in create, the Y range is built from the first vertex's height, with
                    // unset expansions counted as zero.
                    int baseY = locs.get(0).getBlockY();
                    Integer upVal = plugin.getPlayerSelectionManager().getExpandUp(playerRedefine);
                    Integer downVal = plugin.getPlayerSelectionManager().getExpandDown(playerRedefine);
                    int up = (upVal != null) ? upVal : 0;
                    int down = (downVal != null) ? downVal : 0;
                    
                    redefinedRegion = new RTPRegion(existingRegionName, locs.get(0).getWorld(), vertices, baseY - down, baseY + up, newTeleportWorldName);
                }

                // The old entry is removed before the replacement is saved under the same name.
                // The region keeps its name and settings while its shape and world change.
                redefinedRegion.setTeleportDelay(existingRegion.getTeleportDelay());
                redefinedRegion.setCooldownDuration(existingRegion.getCooldownDuration());
                redefinedRegion.setInvisibilityEnabled(existingRegion.isInvisibilityEnabled());
                redefinedRegion.setInvisibilityDuration(existingRegion.getInvisibilityDuration());
                redefinedRegion.setParticleStyle(existingRegion.getParticleStyle());
                redefinedRegion.setParticleColorHex(existingRegion.getParticleColorHex());
                redefinedRegion.setTeleportSound(existingRegion.getTeleportSound());
                redefinedRegion.setErrorSound(existingRegion.getErrorSound());
                redefinedRegion.setCountdownSound(existingRegion.getCountdownSound());
                redefinedRegion.setSyncTimerEnabled(existingRegion.isSyncTimerEnabled());
                redefinedRegion.setSharedLocation(existingRegion.isSharedLocation());
                redefinedRegion.setLevitationEffectEnabled(existingRegion.isLevitationEffectEnabled());
                redefinedRegion.setLevitationTriggerSeconds(existingRegion.getLevitationTriggerSeconds());
                redefinedRegion.setLevitationAmplifier(existingRegion.getLevitationAmplifier());
                redefinedRegion.setLightningStrikeEnabled(existingRegion.isLightningStrikeEnabled());
                plugin.getRegionManager().deleteRegion(existingRegionName);
                plugin.getRegionManager().saveRegion(redefinedRegion);
                // As with create, the selection is cleared only once the replacement has been
                // saved.
                plugin.getPlayerSelectionManager().clearSelection(playerRedefine);

                playerRedefine.sendMessage(plugin.getConfigManager().getMessage("region-redefined", existingRegionName, (String) null));
                plugin.debug("Player " + sender.getName() + " redefined region '" + existingRegionName + "' in world '" + newTeleportWorldName + "'.");
                break;

            // Teleports the player to specific points within a region (CUBOID or POLY).
            case "tp":
            // tp and teleport share one branch; both need a region name and a point name.
            case "teleport":
                if (!(sender instanceof Player)) {
                    sender.sendMessage("Only players can use the teleport command.");
                    return true;
                }
                Player playerTp = (Player) sender;
                if (!playerTp.hasPermission("grtpzone.command.tp")) {
                    playerTp.sendMessage(plugin.getConfigManager().getMessage("no-permission"));
                    return true;
                }
                if (args.length < 3) {
                    playerTp.sendMessage(plugin.getConfigManager().getMessage("usage-tp"));
                    return true;
                }
                
                String tpRegionName = args[1];
                // The point name is lower-cased, so POS1 and pos1 both match; it is upper-cased
                // again for the success message and the log.
                String posArg = args[2].toLowerCase();
                RTPRegion tpRegion = plugin.getRegionManager().getRegion(tpRegionName);
                
                if (tpRegion == null) {
                    playerTp.sendMessage(plugin.getConfigManager().getMessage("no-region"));
                    return true;
                }
                
                Location targetLoc;
                if (posArg.equals("pos1")) {
                    // The stored corner is cloned before adding 0.5 to X and Z, because
                    // Location.add changes the object it is called on; the offset places the
                    // player in the middle of the block.
                    targetLoc = tpRegion.getPos1().clone().add(0.5, 0, 0.5);
                } else if (posArg.equals("pos2")) {
                    targetLoc = tpRegion.getPos2().clone().add(0.5, 0, 0.5);
                } else if (posArg.startsWith("vertex") && tpRegion.getType() == RTPRegion.SelectionType.POLY) {
                    try {
                        int index = Integer.parseInt(posArg.substring(6)) - 1;
                        int[] v = tpRegion.getVertices().get(index);
                        // The player lands on the vertex's block column at the region's lowest Y.
                        targetLoc = new Location(tpRegion.getWorld(), v[0] + 0.5, tpRegion.getMinY(), v[1] + 0.5);
                    } catch (Exception e) {
                        playerTp.sendMessage(plugin.getConfigManager().getMessage("usage-tp"));
                        return true;
                    }
                } else {
                    playerTp.sendMessage(plugin.getConfigManager().getMessage("usage-tp"));
                    return true;
                }
                
                // Teleport the player
                playerTp.teleport(targetLoc);
                // The success message gets the region name under {region} and the upper-cased
                // point under {pos}.
                java.util.Map<String, String> tpPlaceholders = new java.util.HashMap<>();
                tpPlaceholders.put("{region}", tpRegionName);
                tpPlaceholders.put("{pos}", posArg.toUpperCase());
                playerTp.sendMessage(plugin.getConfigManager().getMessage("tp-success", tpPlaceholders));
                plugin.debug("Player " + sender.getName() + " teleported to region '" + tpRegionName + "' position " + posArg.toUpperCase() + " (" + targetLoc.getBlockX() + ", " + targetLoc.getBlockY() + ", " + targetLoc.getBlockZ() + ").");
                break;

            case "selection":
                if (!(sender instanceof Player)) { sender.sendMessage("Only players can use the selection command."); return true; }
                Player playerSel = (Player) sender;
                if (!playerSel.hasPermission("grtpzone.command.selection")) { playerSel.sendMessage(plugin.getConfigManager().getMessage("no-permission")); return true; }
                if (args.length < 2) { playerSel.sendMessage(plugin.getConfigManager().getMessage("usage-selection")); return true; }
                try {
                    // The argument is upper-cased and matched against the SelectionType constants,
                    // so cuboid and poly both work; any other word makes valueOf throw
                    // IllegalArgumentException, which shows the usage message.
                    RTPRegion.SelectionType mode = RTPRegion.SelectionType.valueOf(args[1].toUpperCase());
                    plugin.getPlayerSelectionManager().setSelectionMode(playerSel, mode);
                    // The mode name is inserted by replacing {mode} in the returned message rather
                    // than through a placeholder map.
                    playerSel.sendMessage(plugin.getConfigManager().getMessage("selection-mode-set").replace("{mode}", mode.name()));
                    plugin.debug("Player " + sender.getName() + " set their selection mode to " + mode.name() + ".");
                } catch (IllegalArgumentException e) {
                    playerSel.sendMessage(plugin.getConfigManager().getMessage("usage-selection"));
                }
                break;

            case "expand":
                if (!(sender instanceof Player)) { sender.sendMessage("Only players can use the expand command."); return true; }
                Player playerExp = (Player) sender;
                if (!playerExp.hasPermission("grtpzone.command.expand")) { playerExp.sendMessage(plugin.getConfigManager().getMessage("no-permission")); return true; }
                // Expansion applies only in polygon mode, where these values later set the
                // region's Y range around the first vertex.
                if (plugin.getPlayerSelectionManager().getSelectionMode(playerExp) != RTPRegion.SelectionType.POLY) {
                    playerExp.sendMessage(plugin.getConfigManager().getMessage("only-poly-mode")); return true;
                }
                if (args.length < 3) { playerExp.sendMessage(plugin.getConfigManager().getMessage("usage-expand")); return true; }
                // The direction must be up or down in any letter case; the amount is passed to
                // setExpand exactly as parsed, sign included, and a non-integer shows the usage
                // message.
                String dir = args[1].toLowerCase();
                if (!dir.equals("up") && !dir.equals("down")) { playerExp.sendMessage(plugin.getConfigManager().getMessage("usage-expand")); return true; }
                try {
                    int blocks = Integer.parseInt(args[2]);
                    plugin.getPlayerSelectionManager().setExpand(playerExp, dir, blocks);
                    plugin.debug("Player " + sender.getName() + " expanded their polygon selection " + dir.toUpperCase() + " by " + blocks + " blocks.");
                } catch (NumberFormatException e) {
                    playerExp.sendMessage(plugin.getConfigManager().getMessage("usage-expand"));
                }
                break;

            case "undo":
                if (!(sender instanceof Player)) { sender.sendMessage("Only players can use the undo command."); return true; }
                Player playerUndo = (Player) sender;
                if (!playerUndo.hasPermission("grtpzone.command.undo")) { playerUndo.sendMessage(plugin.getConfigManager().getMessage("no-permission")); return true; }
                if (plugin.getPlayerSelectionManager().getSelectionMode(playerUndo) != RTPRegion.SelectionType.POLY) {
                    playerUndo.sendMessage(plugin.getConfigManager().getMessage("only-poly-mode")); return true;
                }
                // undoPolyVertex returns whether a vertex was removed; false means the polygon
                // list had nothing to remove.
                if (plugin.getPlayerSelectionManager().undoPolyVertex(playerUndo)) {
                    plugin.debug("Player " + sender.getName() + " undid their last polygon vertex selection.");
                } else {
                    playerUndo.sendMessage(plugin.getConfigManager().getMessage("no-vertices-to-undo"));
                }
                break;

            case "reset":
                if (!(sender instanceof Player)) { sender.sendMessage("Only players can use the reset command."); return true; }
                Player playerReset = (Player) sender;
                if (!playerReset.hasPermission("grtpzone.command.reset")) { playerReset.sendMessage(plugin.getConfigManager().getMessage("no-permission")); return true; }
                // Reset clears the selection in either mode and takes no arguments.
                plugin.getPlayerSelectionManager().clearSelection(playerReset);
                playerReset.sendMessage(plugin.getConfigManager().getMessage("selection-reset"));
                plugin.debug("Player " + sender.getName() + " reset their current selection.");
                break;

            case "update":
                if (!(sender instanceof Player)) {
                    sender.sendMessage("Only players can use the update command.");
                    return true;
                }
                Player playerUpdate = (Player) sender;
                if (!playerUpdate.hasPermission("grtpzone.command.update")) {
                    playerUpdate.sendMessage(plugin.getConfigManager().getMessage("no-permission"));
                    return true;
                }
                
                UpdateChecker checker = plugin.getUpdateChecker();
                // A null checker means update checking is switched off, which the player is told
                // in a fixed text.
                if (checker == null) {
                    playerUpdate.sendMessage("§cUpdate checker is disabled in config.");
                    return true;
                }

                // check(false) returns a future and the callback runs once the check has finished,
                // so the command returns at once and the player's answer arrives later.
                checker.check(false).thenRun(() -> {
                    if (!checker.isUpdateAvailable()) {
                        java.util.Map<String, String> phs = new java.util.HashMap<>();
                        phs.put("{version}", plugin.getDescription().getVersion());
                        playerUpdate.sendMessage(plugin.getConfigManager().getMessage("update-check-no-update", phs));
                        plugin.debug("Player " + sender.getName() + " manually checked for updates (No updates found).");
                    } else {
                        // When a newer version exists, the jar's download address is built from
                        // the latest version string and handed to the downloader together with the
                        // player.
                        String latest = checker.getLatestVersion();
                        String downloadUrl = "https://api.plugin-vendor.example/plugins/grtpzone/GRtpZone-" + latest + ".jar";
                        plugin.getPluginDownloader().download(playerUpdate, downloadUrl, latest);
                        plugin.debug("Player " + sender.getName() + " manually triggered the update downloader for version " + latest + ".");
                    }
                });
                break;

            case "cleanup":
                if (!sender.hasPermission("grtpzone.command.cleanup")) {
                    sender.sendMessage(plugin.getConfigManager().getMessage("no-permission"));
                    return true;
                }

                // The timing covers only cleanupLogs, whose return value, the number of deleted
                // files, drives both the log line and the reply.
                long startTime = System.currentTimeMillis();
                int deletedFiles = plugin.getFileLogger().cleanupLogs();
                long elapsedTime = System.currentTimeMillis() - startTime;

                plugin.debug("Admin " + sender.getName() + " cleaned " + deletedFiles + " old log files in " + elapsedTime + "ms.");

                // Both replies are written inline and passed through formatMessage with the
                // {prefix} placeholder, rather than being looked up by message key.
                if (deletedFiles > 0) {
                    sender.sendMessage(plugin.getConfigManager().formatMessage("{prefix}&#5CFF9DSuccessfully deleted " + deletedFiles + " log files!"));
                } else {
                    sender.sendMessage(plugin.getConfigManager().formatMessage("{prefix}&#FFE174No obsolete log files were found to delete."));
                }
                break;

            // Handles any unknown sub-commands.
            default:
                // Any unrecognised first argument ends here, and unlike most branches this one
                // checks no permission.
                sender.sendMessage(plugin.getConfigManager().getMessage("no-command"));
                break;
        }
        return true;
    }

    // Provides tab completion suggestions for commands and their arguments.
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Suggestions are collected for the argument position being typed and then filtered by the
        // partial word at the end.
        List<String> completions = new ArrayList<>();

        // The first position offers every subcommand to any sender; typing re, for example,
        // narrows the list to redefine, reload and reset.
        if (args.length == 1) {
            completions.add("create");
            completions.add("redefine");
            completions.add("delete");
            completions.add("list");
            completions.add("reload");
            completions.add("wand");
            completions.add("help");
            completions.add("version");
            completions.add("placeholder");
            completions.add("tp");
            completions.add("teleport");
            completions.add("selection");
            completions.add("expand");
            completions.add("undo");
            completions.add("reset");
            completions.add("update");
            completions.add("cleanup");
        } else if (args.length == 2) {
            // Subcommands that act on an existing region offer the current region names; create
            // takes a new name, so it gets no suggestions at this position.
            if (args[0].equalsIgnoreCase("delete") || args[0].equalsIgnoreCase("redefine") || args[0].equalsIgnoreCase("tp") || args[0].equalsIgnoreCase("teleport")) {
                completions.addAll(regionManager.getAllRegions().stream().map(RTPRegion::getName).collect(Collectors.toList()));
            } else if (args[0].equalsIgnoreCase("selection")) {
                completions.add("cuboid");
                completions.add("poly");
            } else if (args[0].equalsIgnoreCase("expand")) {
                completions.add("up");
                completions.add("down");
            }
        } else if (args.length == 3) {
            // Create and redefine take a teleport world as their third argument, so every loaded
            // world name is offered.
            if (args[0].equalsIgnoreCase("create") || args[0].equalsIgnoreCase("redefine")) {
                completions.addAll(Bukkit.getWorlds().stream().map(WorldInfo::getName).collect(Collectors.toList()));
            } else if (args[0].equalsIgnoreCase("tp") || args[0].equalsIgnoreCase("teleport")) {
                // The points offered match what the tp branch accepts: pos1 and pos2 for cuboid
                // regions, and vertex1 up to vertexN for polygons, N being the vertex count. An
                // unknown region name offers nothing.
                RTPRegion region = regionManager.getRegion(args[1]);
                if (region != null) {
                    if (region.getType() == RTPRegion.SelectionType.CUBOID) {
                        completions.add("pos1");
                        completions.add("pos2");
                    } else {
                        for (int i = 1; i <= region.getVertices().size(); i++) {
                            completions.add("vertex" + i);
                        }
                    }
                }
            }
        }

        // The last argument is the partial word being typed; matching is a case-insensitive prefix
        // test, so an empty partial word keeps every suggestion.
        return completions.stream()
                .filter(s -> s.toLowerCase().startsWith(args[args.length - 1].toLowerCase()))
                .collect(Collectors.toList());
    }

    // Helper method to send the help message.
    private void sendHelpMessage(CommandSender sender) {
        // Sends each configured help line as it is, with no paging; used only when the command has
        // no arguments.
        for (String line : plugin.getConfigManager().getHelpMessage()) {
            sender.sendMessage(line);
        }
    }
}
