// Stand-in for WorldGuard: who a region query is asked for (members, owners, others).
package com.sk89q.worldguard.protection.association;

public interface RegionAssociable {
}
