/*
 * Persists each machine's ConduitState and GUI inventory to data.yml in the plugin's data folder
 * under machines.<key>, and rebuilds them on load. save builds a fresh YAML from the manager's two
 * maps, so the file is fully replaced each time. load fills new maps and hands them to
 * manager.loadStates in a single call. The manager's map keys are used unchanged as section names.
 */
package quarerex.data;

import quarerex.QuareRexPlugin;
import quarerex.conduit.ConduitManager;
import quarerex.conduit.ConduitState;
import quarerex.gui.ConduitGuiHolder;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class ConduitStateStore {

    private final QuareRexPlugin plugin;
    private final File file;

    public ConduitStateStore(QuareRexPlugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "data.yml");
    }

    /**
     * Starts from an empty configuration, so machines no longer in the manager vanish from the
     * file. s.worldId must be set, because toString is called on it.
     */
    public void save(ConduitManager manager) {
        YamlConfiguration yaml = new YamlConfiguration();
        Map<String, ConduitState> states = manager.getStates();
        Map<String, Inventory> invs = manager.getInventories();
        for (Map.Entry<String, ConduitState> entry : states.entrySet()) {
            String key = entry.getKey();
            ConduitState s = entry.getValue();
            String base = "machines." + key + ".";
            yaml.set(base + "world", s.worldId.toString());
            yaml.set(base + "x", s.x);
            yaml.set(base + "y", s.y);
            yaml.set(base + "z", s.z);
            yaml.set(base + "machineId", s.machineId);
            yaml.set(base + "extraRadius", s.extraRadius);
            yaml.set(base + "extraFuelStacks", s.extraFuelStacks);
            yaml.set(base + "speedStars", s.speedStars);
            yaml.set(base + "remainingConversions", s.remainingConversionsInBatch);
            yaml.set(base + "totalValidBlocks", s.totalValidBlocks);
            yaml.set(base + "convertedThisBatch", s.convertedThisBatch);
            // The material is stored by enum name. Setting null removes the key, and load then
            // leaves activeFuelType null.
            yaml.set(base + "activeFuelType", s.activeFuelType == null ? null : s.activeFuelType.name());
            yaml.set(base + "lastKnownRadius", s.lastKnownRadius);
            yaml.set(base + "frameTypeLabel", s.frameTypeLabel);
            yaml.set(base + "patternName", s.patternName);
            Inventory inv = invs.get(key);
            if (inv != null) {
                // Written as an item array. load reads it back as a List of ItemStack.
                yaml.set(base + "inventory", inv.getContents());
            }
        }

        try {
            yaml.save(file);
        } catch (IOException ex) {
            // A failed write is only logged, and the in-memory state is unchanged.
            plugin.getLogger().warning("Failed to save data.yml: " + ex.getMessage());
        }
    }

    public void load(ConduitManager manager) {
        // With no file or no machines section, loadStates is never called and the manager keeps
        // whatever it had.
        if (!file.exists()) return;
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        Map<String, ConduitState> states = new HashMap<>();
        Map<String, Inventory> invs = new HashMap<>();

        if (!yaml.isConfigurationSection("machines")) return;
        for (String key : yaml.getConfigurationSection("machines").getKeys(false)) {
            String base = "machines." + key + ".";
            ConduitState s = new ConduitState();
            try {
                // A missing or malformed world UUID skips the whole entry, including its
                // inventory.
                s.worldId = UUID.fromString(yaml.getString(base + "world"));
            } catch (Exception ex) {
                continue;
            }
            // Missing numeric keys read as 0.
            s.x = yaml.getInt(base + "x");
            s.y = yaml.getInt(base + "y");
            s.z = yaml.getInt(base + "z");
            s.machineId = yaml.getString(base + "machineId");
            s.extraRadius = yaml.getInt(base + "extraRadius");
            s.extraFuelStacks = yaml.getInt(base + "extraFuelStacks");
            s.speedStars = yaml.getInt(base + "speedStars");
            s.remainingConversionsInBatch = yaml.getInt(base + "remainingConversions");
            s.totalValidBlocks = yaml.getInt(base + "totalValidBlocks");
            s.convertedThisBatch = yaml.getInt(base + "convertedThisBatch");
            String fuelType = yaml.getString(base + "activeFuelType");
            if (fuelType != null) {
                try {
                    // An unknown material name leaves activeFuelType null instead of failing the
                    // load.
                    s.activeFuelType = Material.valueOf(fuelType);
                } catch (Exception ignored) {
                }
            }
            s.lastKnownRadius = yaml.getInt(base + "lastKnownRadius");
            // These defaults match ConduitState's field initializers, so absent keys look like a
            // fresh state.
            s.frameTypeLabel = yaml.getString(base + "frameTypeLabel", "Mixed");
            s.patternName = yaml.getString(base + "patternName", "random");

            // Loaded states keep initialized = false, since that flag is never saved.
            states.put(key, s);

            // A machine whose GUI was never opened was saved without an inventory.
            if (!yaml.isSet(base + "inventory")) continue;
            // Unchecked cast that relies on the list of ItemStack written by save.
            ItemStack[] contents = ((List<ItemStack>) yaml.get(base + "inventory")).toArray(new ItemStack[0]);
            // Recreated as a 27-slot inventory with a ConduitGuiHolder and the GUI title, matching
            // the layout used by GuiManager.
            Inventory inv = Bukkit.createInventory(new ConduitGuiHolder(), 27, manager.getGuiManager().buildTitle());
            inv.setContents(contents);
            invs.put(key, inv);
        }

        manager.loadStates(states, invs);
    }
}
