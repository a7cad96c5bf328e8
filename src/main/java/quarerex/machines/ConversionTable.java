/*
 * Holds named material weights and draws one material with probability proportional to its weight.
 */
package quarerex.machines;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

import org.bukkit.Material;

public class ConversionTable {

    private final String name;
    private final Map<Material, Double> weights = new LinkedHashMap<>();
    /**
     * Sum of every weight passed to add, used to scale the random draw.
     */
    private double totalWeight = 0.0;
    private final Random random = new Random();

    public ConversionTable(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void add(Material mat, double weight) {
        weights.put(mat, weight);
        totalWeight += weight;
    }

    public Map<Material, Double> getEntries() {
        return weights;
    }

    /**
     * Example: weights 1 and 3 give a total of 4; an r of 2.5 is past the running sum 1 but not 4,
     * so the second material is picked. With no entries, AIR is returned.
     */
    public Material getRandom() {
        double r = random.nextDouble() * totalWeight;
        double sum = 0.0;

        for (Map.Entry<Material, Double> e : weights.entrySet()) {
            sum += e.getValue();
            if (r <= sum) return e.getKey();
        }
        return Material.AIR;
    }
}
