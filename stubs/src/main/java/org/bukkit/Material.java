// Stand-in for the Bukkit API: the materials that the plug-in, its default files and the runs use.
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR, STONE, COBBLESTONE, DIRT, GRASS_BLOCK, GRAVEL, SAND, GLASS, OAK_LOG, OAK_PLANKS, WATER,
    COAL_ORE, IRON_ORE, GOLD_ORE, DIAMOND_ORE, EMERALD_ORE,
    COAL, CHARCOAL, BLAZE_ROD, IRON_INGOT, GOLD_INGOT, DIAMOND, EMERALD, AMETHYST_SHARD,
    CONDUIT, PRISMARINE, PRISMARINE_BRICKS, DARK_PRISMARINE, SEA_LANTERN,
    NAUTILUS_SHELL, KNOWLEDGE_BOOK, HEART_OF_THE_SEA, NETHER_STAR, NETHERITE_INGOT, NETHERITE_BLOCK,
    BLACK_STAINED_GLASS_PANE, RED_STAINED_GLASS_PANE, YELLOW_STAINED_GLASS_PANE;

    public boolean isAir() {
        return this == AIR;
    }

    /**
     * Takes "stone", "STONE" or "minecraft:stone"; null when no material has that name.
     */
    public static Material matchMaterial(String name) {
        if (name == null) return null;
        String key = name.trim().toUpperCase(Locale.ROOT);
        if (key.startsWith("MINECRAFT:")) key = key.substring("MINECRAFT:".length());
        key = key.replace(' ', '_');
        try {
            return valueOf(key);
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }
}
