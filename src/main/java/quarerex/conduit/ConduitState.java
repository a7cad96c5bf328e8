/*
 * Holds the mutable per-machine record that the calculator, GUI and store read and write directly:
 * world and block position, upgrade counts, batch counters and display labels. ConduitStateStore
 * does not persist initialized.
 */
package quarerex.conduit;

import java.util.UUID;

import org.bukkit.Material;

public class ConduitState {
    public UUID worldId;
    public int x;
    public int y;
    public int z;

    public String machineId;
    public int extraRadius;
    public int extraFuelStacks;
    public int speedStars;

    public int remainingConversionsInBatch;
    public int totalValidBlocks;
    public int convertedThisBatch;

    public Material activeFuelType;
    public int lastKnownRadius;
    public String frameTypeLabel = "Mixed";
    public String patternName = "random";
    public boolean initialized = false;
}
