// Stand-in for the Bukkit API, written for this plug-in: only the members it calls.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * A click on a raw slot: below the top inventory's size it is that inventory's slot, past it the
 * player's own.
 */
public class InventoryClickEvent extends Event {

    private final HumanEntity whoClicked;
    private final Inventory top;
    private final int rawSlot;
    private final ItemStack currentItem;
    private final ClickType click;
    private final int hotbarButton;

    public InventoryClickEvent(HumanEntity whoClicked, Inventory top, int rawSlot, ItemStack currentItem,
                               ClickType click, int hotbarButton) {
        this.whoClicked = whoClicked;
        this.top = top;
        this.rawSlot = rawSlot;
        this.currentItem = currentItem;
        this.click = click;
        this.hotbarButton = hotbarButton;
    }

    public HumanEntity getWhoClicked() {
        return whoClicked;
    }

    public Inventory getInventory() {
        return top;
    }

    public int getRawSlot() {
        return rawSlot;
    }

    public ItemStack getCurrentItem() {
        return currentItem;
    }

    public ItemStack getCursor() {
        return whoClicked.getItemOnCursor();
    }

    public boolean isShiftClick() {
        return click == ClickType.SHIFT_LEFT;
    }

    public ClickType getClick() {
        return click;
    }

    /**
     * The hotbar slot (0 to 8) of a NUMBER_KEY click, else -1.
     */
    public int getHotbarButton() {
        return hotbarButton;
    }
}
