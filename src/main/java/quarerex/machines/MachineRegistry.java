/*
 * Loads machine definitions from machines.yml in the plugin data folder into an id-keyed map,
 * writes them back in the same layout, and finds which machine a held item activates by comparing
 * it with each catalyst. Loading first copies the bundled default file if none exists, then builds
 * each MachineDefinition from its name, catalyst item, conversions and fuels. A conversion may be
 * a short string value or a section with table or to, plus optional chance, commands and comment.
 * saveMachines writes conversions in the section form, so a reload reads them back through that
 * branch.
 */
package quarerex.machines;

import quarerex.QuareRexPlugin;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;

public class MachineRegistry {

    private final QuareRexPlugin plugin;
    private final Map<String, MachineDefinition> machines = new HashMap<>();
    private final File machinesFile;

    public MachineRegistry(QuareRexPlugin plugin) {
        this.plugin = plugin;
        this.machinesFile = new File(plugin.getDataFolder(), "machines.yml");
    }

    public void loadMachines() {
        // Cleared up front, so a file without a machines section yields an empty registry.
        machines.clear();

        if (!machinesFile.exists()) {
            // With replace set to false, saveResource copies the bundled machines.yml from the
            // plugin jar only when no file exists.
            plugin.saveResource("machines.yml", false);
        }

        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(machinesFile);
        ConfigurationSection root = yaml.getConfigurationSection("machines");
        if (root == null) return;

        for (String id : root.getKeys(false)) {
            ConfigurationSection sec = root.getConfigurationSection(id);
            if (sec == null) continue;

            // The display name falls back to the id.
            String name = sec.getString("name", id);
            ItemStack catalyst = sec.getItemStack("catalyst");

            // Machines without a catalyst item are skipped entirely, because the catalyst is what
            // matchCatalyst compares against.
            if (catalyst == null) continue;

            MachineDefinition def = new MachineDefinition(id, name, catalyst);

            // ----------------------
            // Load conversions
            // ----------------------
            ConfigurationSection convSec = sec.getConfigurationSection("conversions");
            if (convSec != null) {
                for (String key : convSec.getKeys(false)) {
                    Object raw = convSec.get(key);

                    Material from = Material.matchMaterial(key);
                    // A key that isn't a material name drops the whole entry, whether in the
                    // string or the section form.
                    if (from == null) continue;

                    // Simple string forms: either "<material>" or "table:<name>"
                    if (raw instanceof String s) {
                        // Example: the value table:ores yields the table name ores after the
                        // six-character prefix is cut off, and the name is stored as given.
                        if (s.startsWith("table:")) {
                            String tableName = s.substring(6);
                            def.addTableConversion(from, tableName);
                        } else {
                            // An unrecognised target material adds nothing.
                            Material to = Material.matchMaterial(s);
                            if (to != null) {
                                def.addConversion(from, to);
                            }
                        }
                        continue;
                    }

                    // Advanced forms:
                    // from:
                    //   table: metals
                    //   chance: 0.25
                    //   commands: [...]
                    //   comment: "..."
                    // OR
                    // from:
                    //   to: DIAMOND
                    //   chance: 0.10
                    //   commands: [...]
                    //   comment: "..."
                    if (raw instanceof ConfigurationSection cs) {

                        String tableName = cs.getString("table", null);
                        String toName = cs.getString("to", null);

                        Double chance = null;
                        // isSet keeps chance null when the key is absent, so an unset chance stays
                        // distinct from 0.0.
                        if (cs.isSet("chance")) {
                            chance = cs.getDouble("chance");
                        }

                        // getStringList returns an empty list for a missing key, and both empty
                        // and missing become null.
                        List<String> commands = cs.getStringList("commands");
                        if (commands == null || commands.isEmpty()) {
                            commands = null;
                        }

                        String comment = cs.getString("comment", null);
                        if (comment != null && comment.isEmpty()) {
                            comment = null;
                        }

                        // When both table and to are present, table wins; with neither, or with a
                        // to that doesn't match a material, nothing is added.
                        if (tableName != null) {
                            def.addTableConversionWithCommands(from, tableName, chance, commands, comment);
                        } else if (toName != null) {
                            Material to = Material.matchMaterial(toName);
                            if (to != null) {
                                def.addConversionWithCommands(from, to, chance, commands, comment);
                            }
                        }
                    }
                }
            }

            // ----------------------
            // Load fuels
            // ----------------------
            ConfigurationSection fuelSec = sec.getConfigurationSection("fuels");
            if (fuelSec != null) {
                for (String key : fuelSec.getKeys(false)) {
                    Material fuelType = Material.matchMaterial(key);
                    if (fuelType == null) continue;

                    // Paths are relative to the fuels section, for example COAL.conversions.
                    // conversions defaults to 1 and speed to 20.
                    int conv = fuelSec.getInt(key + ".conversions", 1);
                    int speed = fuelSec.getInt(key + ".speed", 20);

                    def.getFuels().add(new MachineDefinition.FuelInfo(fuelType, conv, speed));
                }
            }

            // Stored even with no conversions or fuels.
            machines.put(id, def);
        }
    }

    public void saveMachines() {
        // Starts from an empty document and writes every machine in the map, then replaces the
        // file.
        YamlConfiguration yaml = new YamlConfiguration();

        for (MachineDefinition def : machines.values()) {
            String base = "machines." + def.getId();
            yaml.set(base + ".name", def.getName());
            yaml.set(base + ".catalyst", def.getCatalyst());

            // Conversions
            for (MachineDefinition.Conversion c : def.getConversions()) {
                // The enum name is used as the key, which matchMaterial accepts again on load.
                String cBase = base + ".conversions." + c.from.name();

                // Base target
                if (c.isTable) {
                    yaml.set(cBase + ".table", c.tableName);
                } else {
                    if (c.to != null) {
                        yaml.set(cBase + ".to", c.to.name());
                    }
                }

                // Optional chance
                if (c.chance != null) {
                    // Unset options are left out, so a reload reads them back as null.
                    yaml.set(cBase + ".chance", c.chance);
                }

                // Optional commands
                if (c.commands != null && !c.commands.isEmpty()) {
                    yaml.set(cBase + ".commands", c.commands);
                }

                // Optional comment
                if (c.comment != null && !c.comment.isEmpty()) {
                    yaml.set(cBase + ".comment", c.comment);
                }
            }

            // Fuels
            for (MachineDefinition.FuelInfo fi : def.getFuels()) {
                String fbase = base + ".fuels." + fi.fuelType.name();

                yaml.set(fbase + ".conversions", fi.conversionsPerFuel);
                yaml.set(fbase + ".speed", fi.fuelSpeed);
            }
        }

        try {
            yaml.save(machinesFile);
        } catch (IOException e) {
            // A failed write is only logged, and the in-memory registry stays as it was.
            plugin.getLogger().warning("Failed to save machines.yml: " + e.getMessage());
        }
    }

    public MachineDefinition getById(String id) {
        return machines.get(id);
    }

    /**
     * Returns the first definition whose catalyst isSimilar to the item, a check that ignores
     * stack amount. If several catalysts match, HashMap iteration order decides which definition
     * is returned.
     */
    public MachineDefinition matchCatalyst(ItemStack item) {
        if (item == null) return null;

        for (MachineDefinition def : machines.values()) {
            if (item.isSimilar(def.getCatalyst())) return def;
        }
        return null;
    }

    public Map<String, MachineDefinition> getMachines() {
        // The live map, so changes to it are written on the next saveMachines.
        return machines;
    }
}
