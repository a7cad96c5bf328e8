/*
 * Marker holder used to tag an inventory by type. getInventory always returns null.
 */
package quarerex.gui;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public class CatalystPreviewHolder implements InventoryHolder {
    @Override
    public Inventory getInventory() {
        return null;
    }
}
