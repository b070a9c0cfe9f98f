// Stand-in for the Bukkit API: the materials callers name.
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR, BARRIER, QUARTZ_BLOCK, SEA_LANTERN, END_ROD, BLUE_ICE, PACKED_ICE, TNT, CHAIN, LEVER, REDSTONE_TORCH, OAK_DOOR,
    ANVIL, POLISHED_BLACKSTONE_BUTTON, BLACK_STAINED_GLASS_PANE, CYAN_STAINED_GLASS_PANE, GREEN_STAINED_GLASS_PANE,
    LIGHT_BLUE_STAINED_GLASS_PANE, LIME_STAINED_GLASS_PANE, PLAYER_HEAD, PAPER, BOOK, WRITABLE_BOOK, WRITTEN_BOOK, ARROW,
    CLOCK, EMERALD, IRON_INGOT, ENDER_EYE, ENDER_PEARL, NAME_TAG, NETHER_STAR, SHIELD, SPYGLASS, LIME_DYE, RED_DYE,
    NETHERITE_PICKAXE;

    public boolean isAir() {
        return this == AIR;
    }

    public static Material getMaterial(String name) {
        try {
            return valueOf(name);
        } catch (IllegalArgumentException | NullPointerException unknown) {
            return null;
        }
    }

    /** Accepts "minecraft:" names, any case, and spaces for underscores. */
    public static Material matchMaterial(String name) {
        // A null name throws NullPointerException here; Bukkit checks first and throws
        // IllegalArgumentException.
        String filtered = name.startsWith("minecraft:") ? name.substring(10) : name;
        filtered = filtered.toUpperCase(Locale.ENGLISH).replaceAll("\\s+", "_").replaceAll("\\W", "");
        return getMaterial(filtered);
    }
}
