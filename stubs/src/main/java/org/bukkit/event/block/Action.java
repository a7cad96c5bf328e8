// Stand-in for the Bukkit API: the click that the stand-in server's "use" fires.
package org.bukkit.event.block;

public enum Action {
    RIGHT_CLICK_BLOCK
}
