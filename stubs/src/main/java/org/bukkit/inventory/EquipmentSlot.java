// Stand-in for the Bukkit API: the hand that the stand-in server's clicks use.
package org.bukkit.inventory;

public enum EquipmentSlot {
    HAND
}
