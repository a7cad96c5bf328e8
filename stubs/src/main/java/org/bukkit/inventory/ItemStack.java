// Stand-in for the Bukkit API, written for this plug-in: only the members it calls.
package org.bukkit.inventory;

import java.util.Objects;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * A stack of one material with an optional name and lore. getItemMeta hands out a copy, which
 * setItemMeta stores.
 */
public class ItemStack implements Cloneable {

    private Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public boolean hasItemMeta() {
        return meta != null;
    }

    /**
     * A copy of the meta, empty when the item has none; null for AIR.
     */
    public ItemMeta getItemMeta() {
        if (type.isAir()) return null;
        return meta == null ? new ItemMeta() : meta.clone();
    }

    public boolean setItemMeta(ItemMeta newMeta) {
        meta = newMeta == null || newMeta.isEmpty() ? null : newMeta.clone();
        return true;
    }

    /**
     * Same material and meta; the amount does not count.
     */
    public boolean isSimilar(ItemStack other) {
        return other != null && other.type == type && Objects.equals(meta, other.meta);
    }

    @Override
    public ItemStack clone() {
        ItemStack copy = new ItemStack(type, amount);
        copy.meta = meta == null ? null : meta.clone();
        return copy;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ItemStack i && isSimilar(i) && i.amount == amount;
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, amount, meta);
    }

    /**
     * For the stand-in server's output: "DIAMOND x2 'Name' [lore | lines]", colours stripped.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(type + " x" + amount);
        if (meta != null && meta.hasDisplayName()) {
            sb.append(" '").append(ChatColor.stripColor(meta.getDisplayName())).append("'");
        }
        if (meta != null && meta.getLore() != null) {
            sb.append(" [").append(ChatColor.stripColor(String.join(" | ", meta.getLore()))).append("]");
        }
        return sb.toString();
    }
}
