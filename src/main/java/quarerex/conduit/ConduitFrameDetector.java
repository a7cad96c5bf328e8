package quarerex.conduit;

import quarerex.QuareRexPlugin;

import java.util.Locale;

import org.bukkit.Material;
import org.bukkit.block.Block;

/**
 * Names a conduit's frame and picks its conversion pattern from the frame blocks in the 5x5x5
 * cube around it, the cube that ConduitRadiusCalculator counts for power.
 */
public class ConduitFrameDetector {

    private final QuareRexPlugin plugin;

    public ConduitFrameDetector(QuareRexPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * A frame of one material is labelled with its readable name ("Dark Prismarine") and takes
     * the pattern that config.yml's frame-patterns gives for it. Several materials, or none, give
     * "Mixed" and "random".
     */
    public void updateFramePattern(Block block, ConduitState state) {
        Material frame = null;
        boolean mixed = false;
        for (int x = -2; x <= 2; x++) {
            for (int y = -2; y <= 2; y++) {
                for (int z = -2; z <= 2; z++) {
                    Material m = block.getRelative(x, y, z).getType();
                    if (!ConduitRadiusCalculator.isPrismarine(m)) continue;
                    if (frame != null && frame != m) mixed = true;
                    frame = m;
                }
            }
        }
        if (frame == null || mixed) {
            state.frameTypeLabel = "Mixed";
            state.patternName = "random";
            return;
        }
        StringBuilder label = new StringBuilder();
        for (String word : frame.name().toLowerCase(Locale.ROOT).split("_")) {
            if (label.length() > 0) label.append(' ');
            label.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        state.frameTypeLabel = label.toString();
        state.patternName = plugin.getConfig().getString("frame-patterns." + frame.name(), "random");
    }
}
