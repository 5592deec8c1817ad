/*
 * Declares an empty, package-private abstract class marked deprecated, internal and platform API.
 */
package org.synolix.grtpzone.kyori.adventure.bossbar;

import org.synolix.grtpzone.kyori.adventure.util.PlatformAPI;
import org.jetbrains.annotations.ApiStatus;

@Deprecated
@PlatformAPI
@ApiStatus.Internal
abstract class HackyBossBarPlatformBridge {
}
