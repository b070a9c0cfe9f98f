// Stand-in for the Bukkit API: kinds of potion effects.
package org.bukkit.potion;

/**
 * Only four of Bukkit's effect types exist, each just a name.
 */
public abstract class PotionEffectType {
    public static final PotionEffectType BLINDNESS = of("BLINDNESS");
    public static final PotionEffectType SLOWNESS = of("SLOWNESS");
    public static final PotionEffectType NIGHT_VISION = of("NIGHT_VISION");
    public static final PotionEffectType INVISIBILITY = of("INVISIBILITY");

    private final String name;

    private PotionEffectType(String name) {
        this.name = name;
    }

    private static PotionEffectType of(String name) {
        return new PotionEffectType(name) { };
    }

    public String getName() { return name; }
    @Override public String toString() { return "PotionEffectType[" + name + "]"; }
}
