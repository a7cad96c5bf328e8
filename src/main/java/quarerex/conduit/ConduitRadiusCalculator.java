/*
 * Works out a conduit machine's radius, its power level and how many fuel slots are open, all from
 * the prismarine-type blocks around the conduit block. computeRadius combines the outermost
 * occupied shell with the state's extra radius and writes the result back into that state.
 * isConduitPowered and getUnlockedFuelSlots both go through getPowerLevel, which counts frame
 * blocks in the 5x5x5 cube around an active conduit.
 */
package quarerex.conduit;

import quarerex.gui.GuiManager;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.Conduit;

public class ConduitRadiusCalculator {

    /**
     * The shell is 0, 1 or 2, so radius = shell + 1 + extraRadius, floored at 1. For example,
     * shell 2 with extraRadius 4 gives 7, and shell 1 with extraRadius -5 gives -3, which is
     * raised to 1. Each call also overwrites state.lastKnownRadius as a side effect.
     */
    public int computeRadius(Block conduitBlock, ConduitState state) {
        int shell = detectShell(conduitBlock);
        int radius = shell + 1 + state.extraRadius;
        if (radius < 1) radius = 1;
        state.lastKnownRadius = radius;
        return radius;
    }

    // Largest shell distance (1 or 2) that contains at least one prismarine-type block.
    private int detectShell(Block block) {
        int best = 0;
        for (int r = 1; r <= 2; r++) {
            boolean found = false;
            for (int x = -r; x <= r; x++) {
                for (int y = -r; y <= r; y++) {
                    for (int z = -r; z <= r; z++) {
                        // Skips interior points so only the surface of the cube at distance r is
                        // tested: 26 positions for r=1 and 98 for r=2.
                        if (Math.abs(x) != r && Math.abs(y) != r && Math.abs(z) != r) {
                            continue;
                        }
                        Material m = block.getRelative(x, y, z).getType();
                        if (isPrismarine(m)) {
                            found = true;
                        }
                    }
                }
            }
            // A later r overwrites best, so if both shells hold blocks the result is 2, and it is
            // 0 if neither does.
            if (found) best = r;
        }
        return best;
    }

    /**
     * Sea lanterns count as frame blocks alongside the three prismarine kinds.
     */
    static boolean isPrismarine(Material m) {
        return m == Material.PRISMARINE
                || m == Material.PRISMARINE_BRICKS
                || m == Material.DARK_PRISMARINE
                || m == Material.SEA_LANTERN;
    }

    public boolean isConduitPowered(Block conduitBlock) {
        return getPowerLevel(conduitBlock) > 0;
    }

    public int getUnlockedFuelSlots(Block conduitBlock, ConduitState state) {
        int power = getPowerLevel(conduitBlock);
        int base = 0;
        if (power == 2) base = 2;
        else if (power == 1) base = 1;
        // Power 0/1/2 gives 0/1/2 base slots. The cap is the five fuel slots, e.g. power 2 with 4
        // extra gives min(5, 6) = 5.
        return Math.min(GuiManager.FUEL_SLOTS.length, base + state.extraFuelStacks);
    }

    /**
     * Returns 0 for a block whose state is not a Conduit and for an inactive conduit. Otherwise it
     * counts frame blocks at all 124 positions around the centre and maps the count to a level: 42
     * or more gives 2, 16 to 41 gives 1, and fewer gives 0. For example, 20 blocks gives level 1.
     */
    private int getPowerLevel(Block block) {
        if (block.getState() instanceof Conduit conduit) {
            if (!conduit.isActive()) return 0;
            int count = 0;
            for (int x = -2; x <= 2; x++) {
                for (int y = -2; y <= 2; y++) {
                    for (int z = -2; z <= 2; z++) {
                        if (x == 0 && y == 0 && z == 0) continue;
                        Material m = block.getRelative(x, y, z).getType();
                        if (isPrismarine(m)) count++;
                    }
                }
            }
            if (count >= 42) return 2;
            if (count >= 16) return 1;
            return 0;
        }
        return 0;
    }
}
