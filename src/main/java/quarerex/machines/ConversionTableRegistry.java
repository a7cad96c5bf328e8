/*
 * Keeps conversion tables by name and reads or writes them in a YAML file under a top-level tables
 * section, where each table is a section mapping material names to numeric weights. load replaces
 * the whole registry from the file, and save writes every registered table back in the same
 * layout.
 */
package quarerex.machines;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

public class ConversionTableRegistry {

    private final Map<String, ConversionTable> tables = new HashMap<>();

    public Map<String, ConversionTable> getAll() {
        return tables;
    }

    public ConversionTable get(String name) {
        return tables.get(name);
    }

    public void register(ConversionTable table) {
        tables.put(table.getName(), table);
    }

    public void load(File file) {
        // Clearing first means a missing file or a missing tables section leaves the registry
        // empty instead of keeping the old tables.
        tables.clear();
        if (!file.exists()) return;

        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        ConfigurationSection root = yaml.getConfigurationSection("tables");
        if (root == null) return;

        for (String tableName : root.getKeys(false)) {
            ConfigurationSection sec = root.getConfigurationSection(tableName);
            if (sec == null) continue;

            ConversionTable table = new ConversionTable(tableName);

            for (String blockName : sec.getKeys(false)) {
                // Unrecognised material names are skipped, and a value that is not a number reads
                // as weight 0.0.
                Material mat = Material.matchMaterial(blockName);
                double weight = sec.getDouble(blockName, 0.0);
                if (mat != null) {
                    table.add(mat, weight);
                }
            }

            // A table whose keys all fail to match is still registered, just empty.
            tables.put(tableName, table);
        }
    }

    public void save(File file) {
        YamlConfiguration yaml = new YamlConfiguration();

        for (Map.Entry<String, ConversionTable> entry : tables.entrySet()) {
            String base = "tables." + entry.getKey();
            ConversionTable table = entry.getValue();

            for (Map.Entry<Material, Double> e : table.getEntries().entrySet()) {
                // The enum name is written as the key, which matchMaterial accepts again when the
                // file is loaded.
                yaml.set(base + "." + e.getKey().name(), e.getValue());
            }
        }

        try {
            yaml.save(file);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
