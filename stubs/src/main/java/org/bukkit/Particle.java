// Stand-in for the Bukkit API: the particle that the plug-in spawns.
package org.bukkit;

public enum Particle {
    END_ROD
}
