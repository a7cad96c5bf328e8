// Stand-in for the Bukkit API: a plain stand-in for the game's conduit rule.
package org.bukkit.block;

import org.bukkit.Material;

/**
 * Active when at least 16 prismarine, prismarine bricks, dark prismarine or sea lantern blocks
 * stand in the 5x5x5 cube around it. Water is not modelled.
 */
public class Conduit extends TileState {

    public Conduit(Block block) {
        super(block);
    }

    public boolean isActive() {
        int frame = 0;
        for (int x = -2; x <= 2; x++) {
            for (int y = -2; y <= 2; y++) {
                for (int z = -2; z <= 2; z++) {
                    Material m = block.getRelative(x, y, z).getType();
                    if (m == Material.PRISMARINE || m == Material.PRISMARINE_BRICKS
                            || m == Material.DARK_PRISMARINE || m == Material.SEA_LANTERN) frame++;
                }
            }
        }
        return frame >= 16;
    }
}
