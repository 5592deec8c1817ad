// Stand-in for WorldGuard's plug-in: once enabled, no new flags may be registered.
package com.sk89q.worldguard.bukkit;

import com.sk89q.worldguard.WorldGuard;

import org.bukkit.plugin.java.JavaPlugin;

public class WorldGuardPlugin extends JavaPlugin {
    @Override
    public void onEnable() {
        WorldGuard.getInstance().getFlagRegistry().setInitialized(true);
    }
}
