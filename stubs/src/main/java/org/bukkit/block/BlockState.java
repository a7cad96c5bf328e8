// Stand-in for the Bukkit API, written for this plug-in: only the members it calls.
package org.bukkit.block;

public class BlockState {

    protected final Block block;

    public BlockState(Block block) {
        this.block = block;
    }
}
