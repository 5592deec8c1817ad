package org.synolix.gRtpZone.hooks.griefprevention;

import me.ryanhamshire.GriefPrevention.Claim;
import me.ryanhamshire.GriefPrevention.GriefPrevention;

import org.bukkit.Location;

public class GriefPreventionHook {

    /**
     * Checks if a location is not inside a GriefPrevention claim.
     * @param location The location to check.
     * @return true if the location is NOT claimed (wilderness), false otherwise.
     */
    public static boolean isLocationAllowed(Location location) {
        // Any exception, including one from a null GriefPrevention.instance, makes the location
        // count as unclaimed. A failing lookup therefore never rejects a location.
        try {
            // Get the claim at the location, if any.
            Claim claim = GriefPrevention.instance.dataStore.getClaimAt(location, false, null);
            // If claim is null, the location is not claimed, which is what we want.
            return claim == null;
        } catch (Exception e) {
            // If the GriefPrevention lookup fails, treat the location as allowed.
            return true;
        }
    }
}
