// Stand-in for PlaceholderAPI's plug-in: a new one starts with no expansions.
package me.clip.placeholderapi;

import org.bukkit.plugin.java.JavaPlugin;

public class PlaceholderAPIPlugin extends JavaPlugin {
    public PlaceholderAPIPlugin() {
        PlaceholderAPI.EXPANSIONS.clear();
    }
}
