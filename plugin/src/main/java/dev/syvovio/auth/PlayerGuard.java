package dev.syvovio.auth;

import dev.syvovio.config.Settings;

import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Applies and removes the blindness plus movement lock used while a player is
 * unauthenticated.
 *
 * The walk/fly-speed zeroing has no native restore, so
 * {@link PlayerGuard#unlock(Player)} resets those to the default constants
 * (0.2 / 0.1) and does not preserve a custom speed.
 */
public final class PlayerGuard {

    private static final float DEFAULT_WALK_SPEED = 0.2F;

    private static final float DEFAULT_FLY_SPEED = 0.1F;

    private PlayerGuard() {
    }

    /** Applies the blindness plus movement lock to the player. */
    public static void lock(final Player player, final Settings settings) {
        lock(player, settings, true);
    }

    /**
     * Applies the movement lock to the player, skipping the blindness effect when
     * {@code allowBlindness} is false.
     */
    public static void lock(final Player player, final Settings settings, final boolean allowBlindness) {
        // Blindness needs both the caller's permission and the config flag.
        if (allowBlindness && settings.protectionBlindness()) {
            // Effectively permanent, without particles.
            player.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS,
                    Integer.MAX_VALUE, 1, false, false));
        }
        if (settings.protectionWalkSpeedZero()) {
            player.setWalkSpeed(0.0F);
            // Fly speed is zeroed as well so flying players are also held in place.
            player.setFlySpeed(0.0F);
        }
    }

    /** Removes the blindness effect and restores normal movement speed. */
    public static void unlock(final Player player) {
        // Removes any blindness, even one not applied by lock. Speeds are reset even when
        // protectionWalkSpeedZero was off.
        player.removePotionEffect(PotionEffectType.BLINDNESS);
        player.setWalkSpeed(DEFAULT_WALK_SPEED);
        player.setFlySpeed(DEFAULT_FLY_SPEED);
    }
}
