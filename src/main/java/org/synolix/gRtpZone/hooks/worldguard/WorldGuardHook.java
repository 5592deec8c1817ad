package org.synolix.gRtpZone.hooks.worldguard;

import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.protection.flags.Flag;
import com.sk89q.worldguard.protection.flags.StateFlag;
import com.sk89q.worldguard.protection.flags.registry.FlagConflictException;
import com.sk89q.worldguard.protection.flags.registry.FlagRegistry;

import org.bukkit.Location;

public class WorldGuardHook {

    /**
     * Null until registerFlag succeeds. Allowed by default, so only regions that set it to deny
     * are excluded from random teleports.
     */
    public static StateFlag GRTP_TELEPORT_FLAG;

    /**
     * Must run while WorldGuard still accepts new flags, which is during onLoad.
     */
    public static void registerFlag() {
        FlagRegistry registry = WorldGuard.getInstance().getFlagRegistry();
        try {
            StateFlag flag = new StateFlag("grtp-teleport", true);
            registry.register(flag);
            GRTP_TELEPORT_FLAG = flag;
        } catch (FlagConflictException e) {
            // Another plugin (or an earlier load) registered the name first; its flag is reused
            // when it is a state flag.
            Flag<?> existing = registry.get("grtp-teleport");
            if (existing instanceof StateFlag) {
                GRTP_TELEPORT_FLAG = (StateFlag) existing;
            }
        }
    }

    /**
     * @return false only when a region at the location sets grtp-teleport to deny.
     */
    public static boolean isLocationAllowed(Location location) {
        if (GRTP_TELEPORT_FLAG == null) return true;
        StateFlag.State state = WorldGuard.getInstance().getPlatform().getRegionContainer().createQuery()
                .queryState(BukkitAdapter.adapt(location), null, GRTP_TELEPORT_FLAG);
        return state != StateFlag.State.DENY;
    }
}
