// Stand-in for the Bukkit API, written for this plug-in: only the members it calls.
package org.bukkit.block;

import org.bukkit.persistence.PersistentDataContainer;

/**
 * A block state with stored data. The container is the world's own for that position, so update
 * has nothing left to write.
 */
public class TileState extends BlockState {

    public TileState(Block block) {
        super(block);
    }

    public PersistentDataContainer getPersistentDataContainer() {
        return block.getWorld().getTileData(block.getX(), block.getY(), block.getZ());
    }

    public boolean update(boolean force, boolean applyPhysics) {
        return true;
    }
}
