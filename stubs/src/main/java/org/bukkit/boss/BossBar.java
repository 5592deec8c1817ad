// Stand-in for the Bukkit server API: a boss bar, printed to the console for each player who sees it.
package org.bukkit.boss;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.entity.Player;

public class BossBar {

    private final String title;
    private final List<Player> players = new CopyOnWriteArrayList<>();
    private double progress = 1.0;

    public BossBar(String title) {
        this.title = title;
    }

    public void addPlayer(Player player) {
        players.add(player);
        // Sends a text line with the rounded percentage here, where Bukkit shows a bar.
        player.receive("bossbar", title + " " + Math.round(progress * 100) + "%");
    }

    public void setProgress(double progress) {
        if (progress < 0.0 || progress > 1.0) throw new IllegalArgumentException("Progress must be between 0.0 and 1.0 (" + progress + ")");
        this.progress = progress;
        players.forEach(player -> player.receive("bossbar", title + " " + Math.round(progress * 100) + "%"));
    }

    public void removeAll() {
        players.forEach(player -> player.receive("bossbar removed", title));
        players.clear();
    }
}
