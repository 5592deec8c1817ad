package org.synolix.grtpzone.kyori.adventure.audience;

import org.jetbrains.annotations.ApiStatus;

/**
 * Specifies a type of message.
 *
 */
@Deprecated
@ApiStatus.ScheduledForRemoval(inVersion = "5.0.0")
public enum MessageType {
  /**
   * A chat message.
   *
   */
  @Deprecated
  @ApiStatus.ScheduledForRemoval(inVersion = "5.0.0")
  CHAT,

  /**
   * A system message.
   *
   */
  @Deprecated
  @ApiStatus.ScheduledForRemoval(inVersion = "5.0.0")
  SYSTEM
}
