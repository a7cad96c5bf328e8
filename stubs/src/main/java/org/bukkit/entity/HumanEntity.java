// Stand-in for the Bukkit API, written for this plug-in: only the members it calls.
package org.bukkit.entity;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * A player's body: its inventory, the item on its cursor and the inventory it has open.
 */
public class HumanEntity {

    private final World world;
    private final PlayerInventory inventory = new PlayerInventory();
    private ItemStack cursor;
    private Inventory openInventory;
    private boolean op;

    public HumanEntity(World world) {
        this.world = world;
    }

    public World getWorld() {
        return world;
    }

    public boolean isOp() {
        return op;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    /**
     * The cursor's item, AIR when empty.
     */
    public ItemStack getItemOnCursor() {
        return cursor == null ? new ItemStack(Material.AIR) : cursor;
    }

    public void setItemOnCursor(ItemStack item) {
        cursor = item == null || item.getType().isAir() ? null : item;
    }

    /**
     * Opening one inventory closes the one open before.
     */
    public void openInventory(Inventory inv) {
        closeInventory();
        openInventory = inv;
        inv.getViewers().add(this);
    }

    public void closeInventory() {
        if (openInventory != null) openInventory.getViewers().remove(this);
        openInventory = null;
    }

    /**
     * The inventory open above the player's own, or null.
     */
    public Inventory getOpenInventory() {
        return openInventory;
    }
}
