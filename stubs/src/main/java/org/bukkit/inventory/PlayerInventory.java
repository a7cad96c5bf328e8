// Stand-in for the Bukkit API, written for this plug-in: only the members it calls.
package org.bukkit.inventory;

import org.bukkit.Material;

/**
 * A player's 36 slots; slot 0 is the main hand.
 */
public class PlayerInventory extends Inventory {

    public PlayerInventory() {
        super(null, 36, "Inventory");
    }

    public ItemStack getItemInMainHand() {
        ItemStack item = getItem(0);
        return item == null ? new ItemStack(Material.AIR) : item;
    }

    public void setItemInMainHand(ItemStack item) {
        setItem(0, item);
    }
}
