/*
 * Describes one machine type: the catalyst item that identifies it, a list of conversions from an
 * input material to either a fixed material or a named conversion table, and the fuels it accepts
 * with their per-fuel settings. The catalyst is cloned on the way in and on the way out, so
 * changes to the caller's item or to a returned item never reach the stored one. The conversion
 * and fuel lists are returned directly. They grow through the add helpers or through direct
 * appends to the fuel list.
 */
package quarerex.machines;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

public class MachineDefinition {

    private final String id;
    private final String name;
    /**
     * Private copy taken in the constructor, so later changes to the caller's item don't alter the
     * machine.
     */
    private final ItemStack catalyst;
    private final List<Conversion> conversions = new ArrayList<>();
    private final List<FuelInfo> fuels = new ArrayList<>();

    public MachineDefinition(String id, String name, ItemStack catalyst) {
        this.id = id;
        this.name = name;
        this.catalyst = catalyst.clone();
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public ItemStack getCatalyst() {
        // A fresh clone on every call, so a caller can modify the result freely.
        return catalyst.clone();
    }

    public List<Conversion> getConversions() {
        // The live list in insertion order; nothing here stops two conversions from sharing the
        // same from material.
        return conversions;
    }

    public List<FuelInfo> getFuels() {
        return fuels;
    }

    public FuelInfo getFuelInfo(Material type) {
        // Linear scan that returns the first fuel with a matching type, or null when this machine
        // does not accept the material.
        for (FuelInfo fi : fuels) {
            if (fi.fuelType == type) return fi;
        }
        return null;
    }

    // -------------------------------------------------------------------------
    //  Conversion types (supports tables + optional chance + optional commands)
    // -------------------------------------------------------------------------

    public static class Conversion {
        /**
         * One conversion rule. isTable decides whether to or tableName is the target, and each
         * constructor leaves the unused one null.
         */
        public final Material from;
        public final Material to;             // null for table conversion
        public final boolean isTable;
        public final String tableName;        // null for direct

        /**
         * Optional chance; {@code null} when not configured.
         */
        public final Double chance;

        /**
         * Optional commands attached to this conversion; {@code null} when none.
         */
        public final List<String> commands;

        /**
         * Optional free-form comment for this conversion.
         */
        public final String comment;

        // ------------------
        // Simple constructors (no chance/commands/comment)
        // ------------------

        public Conversion(Material from, Material to) {
            // chance, commands and comment stay null here, which is the same state the advanced
            // constructors produce for an unset chance and empty inputs.
            this.from = from;
            this.to = to;
            this.isTable = false;
            this.tableName = null;
            this.chance = null;
            this.commands = null;
            this.comment = null;
        }

        public Conversion(Material from, String tableName) {
            this.from = from;
            this.to = null;
            this.isTable = true;
            this.tableName = tableName;
            this.chance = null;
            this.commands = null;
            this.comment = null;
        }

        // ------------------
        // Advanced constructors (with chance/commands/comment)
        // ------------------

        public Conversion(Material from, Material to, Double chance,
                          List<String> commands, String comment) {
            this.from = from;
            this.to = to;
            this.isTable = false;
            this.tableName = null;
            this.chance = chance;

            // The list is copied, so later edits to the caller's list don't change this
            // conversion. An empty list collapses to null, so readers need only a null check.
            this.commands = (commands == null || commands.isEmpty())
                    ? null
                    : new ArrayList<>(commands);

            // An empty comment also collapses to null, matching how an absent comment is stored.
            this.comment = (comment == null || comment.isEmpty())
                    ? null
                    : comment;
        }

        public Conversion(Material from, String tableName, Double chance,
                          List<String> commands, String comment) {
            this.from = from;
            this.to = null;
            this.isTable = true;
            this.tableName = tableName;
            this.chance = chance;

            // Same copy and empty-to-null rule as the direct-target constructor.
            this.commands = (commands == null || commands.isEmpty())
                    ? null
                    : new ArrayList<>(commands);

            this.comment = (comment == null || comment.isEmpty())
                    ? null
                    : comment;
        }
    }

    // -------------------------------------------------------------------------
    //  Fuel info
    // -------------------------------------------------------------------------

    public static class FuelInfo {
        /**
         * MachineRegistry fills conversionsPerFuel and fuelSpeed from each fuel's conversions and
         * speed keys, defaulting to 1 and 20.
         */
        public final Material fuelType;
        public final int conversionsPerFuel;
        public final int fuelSpeed;

        public FuelInfo(Material fuelType, int conversionsPerFuel, int fuelSpeed) {
            this.fuelType = fuelType;
            this.conversionsPerFuel = conversionsPerFuel;
            this.fuelSpeed = fuelSpeed;
        }
    }

    // -------------------------------------------------------------------------
    //  Helper registration methods (simple + advanced)
    // -------------------------------------------------------------------------

    // simple (no chance/commands/comment)
    public void addConversion(Material from, Material to) {
        // These helpers only append and never replace an earlier conversion.
        conversions.add(new Conversion(from, to));
    }

    public void addTableConversion(Material from, String tableName) {
        conversions.add(new Conversion(from, tableName));
    }

    // advanced (with chance/commands/comment)
    public void addConversionWithCommands(Material from, Material to,
                                          Double chance, List<String> commands) {
        // Delegates with a null comment; commands still pass through the constructor's copy and
        // empty-to-null step.
        conversions.add(new Conversion(from, to, chance, commands, null));
    }

    public void addConversionWithCommands(Material from, Material to,
                                          Double chance, List<String> commands,
                                          String comment) {
        conversions.add(new Conversion(from, to, chance, commands, comment));
    }

    public void addTableConversionWithCommands(Material from, String tableName,
                                               Double chance, List<String> commands) {
        // Table counterpart of the overload above, also with a null comment.
        conversions.add(new Conversion(from, tableName, chance, commands, null));
    }

    public void addTableConversionWithCommands(Material from, String tableName,
                                               Double chance, List<String> commands,
                                               String comment) {
        conversions.add(new Conversion(from, tableName, chance, commands, comment));
    }
}
