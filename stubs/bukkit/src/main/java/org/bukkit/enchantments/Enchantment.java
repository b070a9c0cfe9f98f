// Stand-in for the Bukkit API: enchantments.
package org.bukkit.enchantments;

public abstract class Enchantment {
    public static final Enchantment UNBREAKING = new Enchantment("unbreaking", 3) { };

    private final String key;
    private final int maxLevel;

    private Enchantment(String key, int maxLevel) {
        this.key = key;
        this.maxLevel = maxLevel;
    }

    public int getMaxLevel() { return maxLevel; }
    @Override public String toString() { return "Enchantment[minecraft:" + key + "]"; }
}
