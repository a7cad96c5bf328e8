// Stand-in for the Bukkit API, written for this plug-in: the kinds of click the stand-in server
// makes.
package org.bukkit.event.inventory;

public enum ClickType {
    LEFT,
    SHIFT_LEFT,
    // A number key swaps the slot with that hotbar slot; the cursor takes no part.
    NUMBER_KEY
}
