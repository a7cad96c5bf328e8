// Stand-in for the Bukkit API, written for this plug-in: only the members it calls.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.entity.HumanEntity;

/**
 * Items by slot (null where empty), with the holder, title and the players who have it open.
 */
public class Inventory {

    private final InventoryHolder holder;
    private final String title;
    private final ItemStack[] items;
    private final List<HumanEntity> viewers = new ArrayList<>();

    public Inventory(InventoryHolder holder, int size, String title) {
        this.holder = holder;
        this.title = title;
        this.items = new ItemStack[size];
    }

    public InventoryHolder getHolder() {
        return holder;
    }

    public String getTitle() {
        return title;
    }

    public int getSize() {
        return items.length;
    }

    public ItemStack getItem(int slot) {
        return items[slot];
    }

    public void setItem(int slot, ItemStack item) {
        items[slot] = item == null || item.getType().isAir() ? null : item;
    }

    public ItemStack[] getContents() {
        return Arrays.copyOf(items, items.length);
    }

    public void setContents(ItemStack[] contents) {
        Arrays.fill(items, null);
        for (int i = 0; i < Math.min(items.length, contents.length); i++) setItem(i, contents[i]);
    }

    public List<HumanEntity> getViewers() {
        return viewers;
    }
}
