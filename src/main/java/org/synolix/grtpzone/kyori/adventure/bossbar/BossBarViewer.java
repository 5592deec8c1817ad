package org.synolix.grtpzone.kyori.adventure.bossbar;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.UnmodifiableView;

/**
 * A viewer of boss bars.
 *
 */
public interface BossBarViewer {
  /**
   * Gets the active boss bars for this viewer.
   *
   * @return an iterable of boss bars
   */
  @NotNull
  @UnmodifiableView Iterable<? extends BossBar> activeBossBars();
}
