package dev.syvovio.gui;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * The animated border shared by the menus — a rotating colour wave around the edge
 * of the inventory.
 *
 * <p>Everything here touches the Inventory API, so it must be called from the main
 * thread.
 */
public final class Borders {

    /** The wave cycles through these greens/cyans. */
    private static final Material[] PALETTE = {
            Material.LIME_STAINED_GLASS_PANE,
            Material.GREEN_STAINED_GLASS_PANE,
            Material.CYAN_STAINED_GLASS_PANE,
            Material.LIGHT_BLUE_STAINED_GLASS_PANE
    };

    /**
     * The palette panes, built once and reused so each animation frame doesn't
     * allocate new {@link ItemStack}s.
     */
    private static ItemStack[] panes;

    private Borders() {
    }

    /** A plain, unnamed pane of {@code material} for static filler. */
    public static ItemStack pane(Material material) {
        return new ItemBuilder(material).name(" ").clean().build();
    }

    /**
     * Paints one animation frame onto {@code inventory}'s border ring: a colour from
     * {@link #PALETTE} at each position, rotated by {@code tick} so the hue appears to
     * travel round the frame. {@code skipSlots} are left untouched.
     *
     * @param inventory the menu inventory to animate
     * @param tick      the running animation counter; advance it once per frame
     * @param skipSlots raw slots the wave must not overwrite
     */
    public static void wave(Inventory inventory, int tick, int... skipSlots) {
        ItemStack[] colours = panes();
        int[] ring = ring(inventory.getSize());
        for (int i = 0; i < ring.length; i++) {
            int slot = ring[i];
            // Skipped slots keep whatever the menu placed there.
            if (contains(skipSlots, slot)) {
                continue;
            }
            // floorMod keeps the index in 0..3 even for a negative tick. For example, tick -1 at i
            // 0 picks colour 3.
            inventory.setItem(slot, colours[Math.floorMod(tick + i, colours.length)]);
        }
    }

    /** The cached palette panes, built on first use. */
    private static ItemStack[] panes() {
        // There is no locking here; this relies on every caller running on the main thread.
        if (panes == null) {
            ItemStack[] built = new ItemStack[PALETTE.length];
            for (int i = 0; i < PALETTE.length; i++) {
                built[i] = pane(PALETTE[i]);
            }
            panes = built;
        }
        return panes;
    }

    /** The perimeter slot indices of a {@code size}-slot, 9-wide inventory. */
    private static int[] ring(int size) {
        // Assumes the size is a multiple of nine with at least two rows. For 27 slots the ring has
        // 9 + 2 + 8 + 1 = 20 slots.
        int rows = size / 9;
        List<Integer> slots = new ArrayList<>();
        for (int col = 0; col < 9; col++) {
            slots.add(col); // top row, left → right
        }
        for (int row = 1; row < rows; row++) {
            slots.add(row * 9 + 8); // right column, top → bottom
        }
        // The bottom-right corner was already added by the right-column loop, so this starts at
        // column 7.
        for (int col = 7; col >= 0; col--) {
            slots.add((rows - 1) * 9 + col); // bottom row, right → left
        }
        // Stops at row 1 because the top-left and bottom-left corners are already listed, so no
        // slot appears twice.
        for (int row = rows - 2; row >= 1; row--) {
            slots.add(row * 9); // left column, bottom → top
        }
        int[] result = new int[slots.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = slots.get(i);
        }
        return result;
    }

    private static boolean contains(int[] values, int target) {
        for (int value : values) {
            if (value == target) {
                return true;
            }
        }
        return false;
    }
}
