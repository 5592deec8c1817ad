// Stand-in for WorldGuard: the flag registry and the platform of the running server.
package com.sk89q.worldguard;

import com.sk89q.worldguard.internal.platform.WorldGuardPlatform;
import com.sk89q.worldguard.protection.flags.registry.FlagRegistry;

import org.bukkit.Bukkit;
import org.bukkit.Server;

public final class WorldGuard {

    private static WorldGuard instance;
    private final Server server = Bukkit.getServer();
    private final FlagRegistry flagRegistry = new FlagRegistry();
    private final WorldGuardPlatform platform = new WorldGuardPlatform();

    private WorldGuard() {
    }

    /**
     * One instance per server, so a new stand-in server starts with an empty flag registry.
     */
    public static synchronized WorldGuard getInstance() {
        if (instance == null || instance.server != Bukkit.getServer()) instance = new WorldGuard();
        return instance;
    }

    public FlagRegistry getFlagRegistry() { return flagRegistry; }
    public WorldGuardPlatform getPlatform() { return platform; }
}
