// Stand-in for the Bukkit API, written for this plug-in: only the members it calls.
package org.bukkit.inventory;

public interface InventoryHolder {

    Inventory getInventory();
}
