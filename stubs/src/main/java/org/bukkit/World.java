// Stand-in for the Bukkit API: one world of blocks by position, with time, drops and particles.
package org.bukkit;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.block.Block;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;

/**
 * Holds blocks by position (AIR where none was set) and the data of tile blocks. Its UID comes
 * from its name, so it stays the same from run to run. Drops and particles are printed and kept.
 */
public class World {

    private final Server server;
    private final String name;
    private final UUID uid;
    private final Map<String, Material> blocks = new HashMap<>();
    private final Map<String, PersistentDataContainer> tileData = new HashMap<>();
    private final List<ItemStack> drops = new ArrayList<>();
    private final List<Location> particles = new ArrayList<>();
    private long fullTime;

    public World(Server server, String name) {
        this.server = server;
        this.name = name;
        this.uid = UUID.nameUUIDFromBytes(("world:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public String getName() {
        return name;
    }

    public UUID getUID() {
        return uid;
    }

    public NamespacedKey getKey() {
        return new NamespacedKey("minecraft", "overworld");
    }

    public long getFullTime() {
        return fullTime;
    }

    public void setFullTime(long time) {
        fullTime = time;
    }

    public Block getBlockAt(int x, int y, int z) {
        return new Block(this, x, y, z);
    }

    private static String pos(int x, int y, int z) {
        return x + " " + y + " " + z;
    }

    public Material getType(int x, int y, int z) {
        return blocks.getOrDefault(pos(x, y, z), Material.AIR);
    }

    /**
     * A block that changes type loses its tile data.
     */
    public void setType(int x, int y, int z, Material type) {
        String key = pos(x, y, z);
        if (blocks.getOrDefault(key, Material.AIR) != type) tileData.remove(key);
        if (type == Material.AIR) blocks.remove(key);
        else blocks.put(key, type);
    }

    public PersistentDataContainer getTileData(int x, int y, int z) {
        return tileData.computeIfAbsent(pos(x, y, z), k -> new PersistentDataContainer());
    }

    public int count(Material type) {
        int n = 0;
        for (Material m : blocks.values()) if (m == type) n++;
        return n;
    }

    public void dropItemNaturally(Location location, ItemStack item) {
        drops.add(item.clone());
        server.print("drop " + item + " at " + location);
    }

    public void spawnParticle(Particle particle, Location location, int count,
                              double offsetX, double offsetY, double offsetZ, double extra) {
        particles.add(location);
        server.print("particle " + particle + " x" + count + " at " + location);
    }

    public List<ItemStack> getDrops() {
        return drops;
    }

    public List<Location> getParticles() {
        return particles;
    }
}
