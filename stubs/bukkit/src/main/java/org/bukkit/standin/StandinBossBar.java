// Stand-in for the Bukkit API: a boss bar; each viewer is shown its title.
package org.bukkit.standin;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarFlag;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;

final class StandinBossBar implements BossBar {
    private final List<Player> players = new CopyOnWriteArrayList<>();
    private final Set<BarFlag> flags = EnumSet.noneOf(BarFlag.class);
    private volatile String title;
    private volatile BarColor color;
    private volatile BarStyle style;
    private volatile double progress = 1.0;
    private volatile boolean visible = true;

    StandinBossBar(String title, BarColor color, BarStyle style, BarFlag... flags) {
        this.title = title == null ? "" : title;
        this.color = color;
        this.style = style;
        this.flags.addAll(List.of(flags));
    }

    private void show(Player player) {
        if (visible) {
            ((StandinPlayer) player).receive("bossbar", title);
        }
    }

    @Override public String getTitle() { return title; }
    @Override
    public String toString() {
        return "BossBar{" + title + ", " + color + ", " + style + ", " + progress + ", " + flags + "}";
    }

    @Override public void setTitle(String title) { this.title = title == null ? "" : title; players.forEach(this::show); }
    /**
     * Color, style, flag and progress changes are only stored here and no viewer is told, while
     * Bukkit updates the bar each viewer sees.
     */
    @Override public void setColor(BarColor color) { this.color = color; }
    @Override public void setStyle(BarStyle style) { this.style = style; }
    @Override public synchronized void addFlag(BarFlag flag) { flags.add(flag); }
    @Override public synchronized void removeFlag(BarFlag flag) { flags.remove(flag); }

    @Override
    public void setProgress(double progress) {
        if (progress < 0.0 || progress > 1.0) {
            throw new IllegalArgumentException("Progress must be between 0.0 and 1.0 (" + progress + ")");
        }
        this.progress = progress;
    }

    @Override
    public void addPlayer(Player player) {
        if (!players.contains(player)) {
            players.add(player);
            show(player);
        }
    }

    @Override public void removePlayer(Player player) { players.remove(player); ((StandinPlayer) player).hideBar(); }
    @Override public void removeAll() { players.forEach(this::removePlayer); }
    @Override public List<Player> getPlayers() { return List.copyOf(players); }
    @Override public boolean isVisible() { return visible; }

    /**
     * Turning visibility off sends nothing to viewers here, while in Bukkit the bar leaves their
     * screens. Turning it back on resends the title to each viewer.
     */
    @Override
    public void setVisible(boolean visible) {
        boolean shown = !this.visible && visible;
        this.visible = visible;
        if (shown) {
            players.forEach(this::show);
        }
    }
}
