// Stand-in for the Bukkit API: a configuration read from and written to YAML through snakeyaml.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * Nested maps become sections. An ItemStack is written as a map marked "==: ItemStack" with its
 * type, amount, name and lore, and an ItemStack[] as a list that keeps its empty slots as nulls;
 * both are read back as items (the array as a List).
 */
public class YamlConfiguration extends ConfigurationSection {

    private static final String ITEM_MARK = "ItemStack";

    /**
     * An absent or unreadable file gives an empty configuration; the error is reported.
     */
    public static YamlConfiguration loadConfiguration(File file) {
        if (!file.exists()) return new YamlConfiguration();
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            return loadConfiguration(reader);
        } catch (IOException | RuntimeException ex) {
            System.err.println("Cannot load " + file + ": " + ex);
            return new YamlConfiguration();
        }
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        if (new Yaml().load(reader) instanceof Map<?, ?> root) {
            for (Map.Entry<?, ?> e : root.entrySet()) config.getValues().put(String.valueOf(e.getKey()), fromYaml(e.getValue()));
        }
        return config;
    }

    public void save(File file) throws IOException {
        if (file.getParentFile() != null) file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    public String saveToString() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        return new Yaml(options).dump(toYaml(this));
    }

    private static Object fromYaml(Object value) {
        if (value instanceof List<?> list) {
            List<Object> out = new ArrayList<>();
            for (Object entry : list) out.add(fromYaml(entry));
            return out;
        }
        if (!(value instanceof Map<?, ?> map)) return value;
        if (ITEM_MARK.equals(map.get("=="))) {
            ItemStack item = new ItemStack(Material.matchMaterial(String.valueOf(map.get("type"))),
                    map.get("amount") instanceof Number n ? n.intValue() : 1);
            ItemMeta meta = item.getItemMeta();
            meta.setDisplayName((String) map.get("name"));
            if (map.get("lore") instanceof List<?> lore) {
                List<String> lines = new ArrayList<>();
                for (Object line : lore) lines.add(String.valueOf(line));
                meta.setLore(lines);
            }
            item.setItemMeta(meta);
            return item;
        }
        ConfigurationSection section = new ConfigurationSection();
        // Keys are set one level at a time, so a key holding a dot is not split into sections.
        for (Map.Entry<?, ?> e : map.entrySet()) section.getValues().put(String.valueOf(e.getKey()), fromYaml(e.getValue()));
        return section;
    }

    private static Object toYaml(Object value) {
        if (value instanceof ConfigurationSection section) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : section.getValues().entrySet()) out.put(e.getKey(), toYaml(e.getValue()));
            return out;
        }
        if (value instanceof ItemStack item) {
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("==", ITEM_MARK);
            out.put("type", item.getType().name());
            out.put("amount", item.getAmount());
            ItemMeta meta = item.getItemMeta();
            if (meta != null && meta.hasDisplayName()) out.put("name", meta.getDisplayName());
            if (meta != null && meta.getLore() != null) out.put("lore", meta.getLore());
            return out;
        }
        if (value instanceof ItemStack[] items) value = Arrays.asList(items);
        if (value instanceof List<?> list) {
            List<Object> out = new ArrayList<>();
            for (Object entry : list) out.add(toYaml(entry));
            return out;
        }
        return value;
    }
}
