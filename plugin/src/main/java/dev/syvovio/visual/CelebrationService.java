package dev.syvovio.visual;

import dev.syvovio.SyvoVio;
import dev.syvovio.config.Settings;

import org.bukkit.entity.Player;

/** The little flourish after a login or registration: a rising two-note chime. */
public final class CelebrationService {

    private final SyvoVio plugin;
    private final Settings settings;

    public CelebrationService(SyvoVio plugin, Settings settings) {
        this.plugin = plugin;
        this.settings = settings;
    }

    /** Plays the chime on the main thread; silent when sounds are off. */
    public void celebrate(Player player) {
        if (!settings.soundsEnabled()) {
            return;
        }
        player.playSound(player.getLocation(), "entity.player.levelup", 0.6f, 1.4f);
        // The second note follows a few ticks later, at the player's new place after any teleport.
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            if (player.isOnline()) {
                player.playSound(player.getLocation(), "block.note_block.chime", 0.8f, 1.8f);
            }
        }, 4L);
    }
}
