/*
 * Runs conduit machines each time tickAll is called. For every tracked conduit it checks the
 * block, the machine definition, the GUI inventory and the catalyst. It then takes fuel to start a
 * batch, converts one eligible block in the radius on ticks that match the speed, and refreshes
 * the GUI. ConduitState holds the batch counters that the GUI reads, and ConduitManager's radius
 * calculator supplies the radius, the unlocked fuel slots and the powered check.
 */
package quarerex.conduit;

import quarerex.QuareRexPlugin;
import quarerex.gui.GuiManager;
import quarerex.machines.ConversionTable;
import quarerex.machines.MachineDefinition;
import quarerex.machines.MachineRegistry;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class ConduitConversionEngine {

    private final QuareRexPlugin plugin;
    private final ConduitManager manager;
    private final MachineRegistry registry;
    private final Random random = new Random();

    public ConduitConversionEngine(QuareRexPlugin plugin, ConduitManager manager, MachineRegistry registry) {
        this.plugin = plugin;
        this.manager = manager;
        this.registry = registry;
    }

    public void tickAll() {
        Map<String, ConduitState> states = manager.getStates();
        if (states.isEmpty()) return;

        // Iterating a copy lets the map change during the loop without breaking iteration.
        List<ConduitState> snapshot = new ArrayList<>(states.values());
        for (ConduitState state : snapshot) {
            // Each skip below leaves the state untouched: an unloaded world, a block that is no
            // longer a conduit, an unset or unknown machine, or no GUI inventory.
            World world = plugin.getServer().getWorld(state.worldId);
            if (world == null) continue;
            Block block = world.getBlockAt(state.x, state.y, state.z);
            if (block.getType() != Material.CONDUIT) continue;

            MachineDefinition machine = (state.machineId == null) ? null : registry.getById(state.machineId);
            if (machine == null) continue;

            Inventory inv = manager.getInventories().get(manager.key(block));
            if (inv == null) continue;

            ItemStack catalyst = inv.getItem(GuiManager.SLOT_CATALYST);
            // isSimilar compares type and meta but not amount. A missing or wrong catalyst
            // discards the rest of an already-fuelled batch.
            if (catalyst == null || catalyst.getType().isAir() || !catalyst.isSimilar(machine.getCatalyst())) {
                // Missing or wrong catalyst
                state.activeFuelType = null;
                state.remainingConversionsInBatch = 0;
                state.convertedThisBatch = 0;
                state.totalValidBlocks = 0;
                updateGui(block, inv, machine, state);
                continue;
            }

            ConduitRadiusCalculator radiusCalc = manager.getRadiusCalculator();
            int unlockedFuelSlots = radiusCalc.getUnlockedFuelSlots(block, state);

            // Handle fuel consumption
            boolean hasFuel = consumeFuelIfNeeded(inv, machine, state, unlockedFuelSlots);
            // Clearing the active fuel also returns computeSpeedTicks to its 20-tick base.
            if (!hasFuel) {
                state.activeFuelType = null;
                state.remainingConversionsInBatch = 0;
            }

            int radius = radiusCalc.computeRadius(block, state);
            int speedTicks = computeSpeedTicks(machine, state);

            long currentTime = world.getFullTime();

            boolean powered = radiusCalc.isConduitPowered(block);

            state.totalValidBlocks = countValidBlocks(block.getLocation(), radius, machine);

            if (powered && state.remainingConversionsInBatch > 0) {
                // Fires only when the world's full time is a multiple of speedTicks. With 10,
                // conversion can happen at times 100, 110 and 120 and at none between them. A
                // failed conversion spends nothing from the batch.
                if (currentTime % speedTicks == 0) {
                    if (convertOneBlock(block.getLocation(), radius, machine, state)) {
                        state.remainingConversionsInBatch--;
                        state.convertedThisBatch++;
                    }
                }
            }

            updateGui(block, inv, machine, state);
        }
    }

    private void updateGui(Block block, Inventory inv, MachineDefinition machine, ConduitState state) {
        ConduitRadiusCalculator radiusCalc = manager.getRadiusCalculator();
        int unlockedFuelSlots = radiusCalc.getUnlockedFuelSlots(block, state);
        int radius = radiusCalc.computeRadius(block, state);
        int speedTicks = computeSpeedTicks(machine, state);
        // Stays 1 when no fuel is active or the active type is no longer one of this machine's
        // fuels.
        int convPerFuel = 1;
        if (state.activeFuelType != null && machine != null) {
            MachineDefinition.FuelInfo fi = machine.getFuelInfo(state.activeFuelType);
            if (fi != null) convPerFuel = fi.conversionsPerFuel;
        }
        // Locked-slot items are ejected before decorateGui runs, so the decoration step sees those
        // slots already emptied.
        dropLockedFuelItems(block, inv, unlockedFuelSlots, state);
        boolean powered = radiusCalc.isConduitPowered(block);

        manager.getGuiManager().decorateGui(inv, machine, state, unlockedFuelSlots, radius, speedTicks, convPerFuel, powered);
    }

    public boolean consumeFuelIfNeeded(Inventory inv, MachineDefinition machine, ConduitState state, int unlockedFuelSlots) {
        // With no fuels defined, an ended batch is renewed with one conversion at a time.
        if (machine.getFuels().isEmpty()) {
            // Machine has no fuel types: treat as always available
            if (state.remainingConversionsInBatch <= 0) {
                state.remainingConversionsInBatch = 1;
                state.convertedThisBatch = 0;
            }
            return true;
        }
        // A running batch consumes nothing; fuel is drawn only once the batch reaches zero.
        if (state.remainingConversionsInBatch > 0) return true;

        // Look for fuel in unlocked slots
        for (int i = 0; i < unlockedFuelSlots && i < GuiManager.FUEL_SLOTS.length; i++) {
            // Slots are scanned in FUEL_SLOTS order up to the unlocked count, and the first
            // defined fuel wins. Other items are skipped and left in place. For example, 5 items
            // with conversionsPerFuel 8 leave 4 items and give a batch of 8.
            int slot = GuiManager.FUEL_SLOTS[i];
            ItemStack fuel = inv.getItem(slot);
            if (fuel == null || fuel.getType().isAir()) continue;
            MachineDefinition.FuelInfo fi = machine.getFuelInfo(fuel.getType());
            if (fi != null) {
                fuel.setAmount(fuel.getAmount() - 1);
                if (fuel.getAmount() <= 0) {
                    inv.setItem(slot, null);
                }
                state.remainingConversionsInBatch = fi.conversionsPerFuel;
                state.activeFuelType = fi.fuelType;
                state.totalValidBlocks = 0;
                state.convertedThisBatch = 0;
                return true;
            }
        }
        return false;
    }

    public int computeSpeedTicks(MachineDefinition machine, ConduitState state) {
        if (machine == null) return 20;
        int base = 20;
        if (state.activeFuelType != null) {
            MachineDefinition.FuelInfo fi = machine.getFuelInfo(state.activeFuelType);
            if (fi != null) base = fi.fuelSpeed;
        }
        // Stars are clamped to 0–3 and each removes a quarter of the base. Base 20 gives 10 ticks
        // with 2 stars and 5 with 3. Base 1 with 3 stars rounds 0.25 to 0, so the floor of 1 keeps
        // the modulo in tickAll defined.
        int stars = Math.max(0, Math.min(3, state.speedStars));
        double multiplier = 1.0 - (0.25 * stars);
        int result = (int) Math.round(base * multiplier);
        return Math.max(1, result);
    }

    /**
     * Scans the cube of side 2·radius+1 but skips the 3×3×3 core, conduits and the four
     * prismarine-family materials. Radius 2 checks 125 − 27 = 98 positions, and a radius of 1 or
     * less counts 0.
     */
    public int countValidBlocks(Location center, int radius, MachineDefinition machine) {
        int count = 0;
        World world = center.getWorld();
        int bx = center.getBlockX();
        int by = center.getBlockY();
        int bz = center.getBlockZ();
        for (int x = -radius; x <= radius; x++) {
            for (int y = -radius; y <= radius; y++) {
                for (int z = -radius; z <= radius; z++) {
                    if (Math.abs(x) <= 1 && Math.abs(y) <= 1 && Math.abs(z) <= 1) continue;
                    Block b = world.getBlockAt(bx + x, by + y, bz + z);
                    if (b.getType() == Material.CONDUIT) continue;
                    if (isPrismarine(b.getType())) continue;
                    if (matchesAnyConversion(machine, b.getType())) {
                        count++;
                    }
                }
            }
        }
        return count;
    }

    private boolean matchesAnyConversion(MachineDefinition machine, Material type) {
        for (MachineDefinition.Conversion c : machine.getConversions()) {
            if (c.from == type) return true;
        }
        return false;
    }

    private boolean isPrismarine(Material m) {
        return (m == Material.PRISMARINE ||
                m == Material.PRISMARINE_BRICKS ||
                m == Material.DARK_PRISMARINE ||
                m == Material.SEA_LANTERN);
    }

    /**
     * Builds the same candidates as countValidBlocks, picks one by pattern and uses the first
     * matching conversion. It returns false and changes nothing when the resolved target equals
     * the source, for example when the table is missing.
     */
    public boolean convertOneBlock(Location center, int radius, MachineDefinition machine, ConduitState state) {
        List<Block> candidates = new ArrayList<>();
        World world = center.getWorld();
        int bx = center.getBlockX();
        int by = center.getBlockY();
        int bz = center.getBlockZ();
        for (int x = -radius; x <= radius; x++) {
            for (int y = -radius; y <= radius; y++) {
                for (int z = -radius; z <= radius; z++) {
                    if (Math.abs(x) <= 1 && Math.abs(y) <= 1 && Math.abs(z) <= 1) continue;
                    Block b = world.getBlockAt(bx + x, by + y, bz + z);
                    if (b.getType() == Material.CONDUIT) continue;
                    if (isPrismarine(b.getType())) continue;
                    if (matchesAnyConversion(machine, b.getType())) {
                        candidates.add(b);
                    }
                }
            }
        }
        if (candidates.isEmpty()) return false;

        Block chosen = selectByPattern(candidates, center, state.patternName);
        if (chosen == null) return false;

        Material from = chosen.getType();
        Material to = from;
        MachineDefinition.Conversion usedConv = null;
        for (MachineDefinition.Conversion c : machine.getConversions()) {
            if (c.from == from) {
                usedConv = c;
                if (c.isTable) {
                    ConversionTable table = plugin.getTableRegistry().get(c.tableName);
                    if (table != null) {
                        to = table.getRandom();
                    }
                } else if (c.to != null) {
                    to = c.to;
                }
                break;
            }
        }

        if (to == from) return false;

        // Perform conversion
        chosen.setType(to, false);

        if (plugin.getConfig().getBoolean("effects.particles-enabled", true)) {
            chosen.getWorld().spawnParticle(Particle.END_ROD,
                    chosen.getLocation().add(0.5, 0.5, 0.5), 40, 0.8, 0.8, 0.8, 0.05);
        }

        // Execute conversion commands
        if (usedConv != null && usedConv.commands != null && !usedConv.commands.isEmpty()) {
            boolean run = true;
            // A null chance always runs the commands. Otherwise one roll in [0,1) decides for the
            // whole list; chance 0.3 runs them when the roll is below 0.3.
            if (usedConv.chance != null) {
                double roll = random.nextDouble();
                run = roll < usedConv.chance;
            }
            if (run) {
                for (String cmd : usedConv.commands) {
                    String parsed = cmd
                            .replace("{x}", String.valueOf(chosen.getX()))
                            .replace("{y}", String.valueOf(chosen.getY()))
                            .replace("{z}", String.valueOf(chosen.getZ()))
                            .replace("{world}", chosen.getWorld().getName());
                    // Wrap in execute so it runs at the converted block
                    String dim = chosen.getWorld().getKey().toString().toLowerCase(Locale.ROOT);
                    // execute in the world's key, such as minecraft:overworld, positioned at the
                    // block makes relative coordinates and selectors resolve at the converted
                    // block. The command is dispatched as the console.
                    String wrapped = "execute in " + dim + " positioned " +
                            chosen.getX() + " " + chosen.getY() + " " + chosen.getZ() +
                            " run " + parsed;
                    Bukkit.dispatchCommand(Bukkit.getConsoleSender(), wrapped);
                }
            }
        }

        return true;
    }

    private Block selectByPattern(List<Block> candidates, Location center, String pattern) {
        if (candidates.isEmpty()) return null;
        // A null pattern and any unknown name both fall through to a random pick; matching ignores
        // case.
        if (pattern == null) pattern = "random";
        pattern = pattern.toLowerCase(Locale.ROOT);

        if (pattern.equals("closest")) {
            Block best = null;
            double bestDist = Double.MAX_VALUE;
            for (Block b : candidates) {
                // On equal squared distance the earliest candidate in scan order stays, since only
                // a strictly smaller one replaces it.
                double d = b.getLocation().distanceSquared(center);
                if (d < bestDist) {
                    bestDist = d;
                    best = b;
                }
            }
            return best;
        }
        if (pattern.equals("topdown")) {
            // Negated Y puts the highest block first. The stable in-place sort keeps scan order
            // among equal heights.
            candidates.sort(Comparator.comparingInt((Block b1) -> -b1.getY()));
            return candidates.get(0);
        }
        if (pattern.equals("bottomup")) {
            candidates.sort(Comparator.comparingInt(Block::getY));
            return candidates.get(0);
        }
        if (pattern.equals("patches")) {
            Block seed = candidates.get(random.nextInt(candidates.size()));
            Block best = seed;
            double bestDist = Double.MAX_VALUE;
            Location seedLoc = seed.getLocation();
            for (Block b : candidates) {
                double d = b.getLocation().distanceSquared(seedLoc);
                if (d < bestDist) {
                    bestDist = d;
                    best = b;
                }
            }
            return best;
        }
        // random default
        return candidates.get(random.nextInt(candidates.size()));
    }

    public void dropLockedFuelItems(Block block, Inventory inv, int unlockedFuelSlots, ConduitState state) {
        // The first call for a state only marks it initialized. From the next call on, every
        // non-decorative item in fuel slots at or past the unlocked count is removed and dropped
        // on top of the conduit. With 2 slots unlocked, FUEL_SLOTS[2] onward are emptied.
        if (!state.initialized) {
            state.initialized = true;
            return;
        }
        World world = block.getWorld();
        Location dropLoc = block.getLocation().add(0.5, 1.0, 0.5);
        for (int i = unlockedFuelSlots; i < GuiManager.FUEL_SLOTS.length; i++) {
            int slot = GuiManager.FUEL_SLOTS[i];
            ItemStack item = inv.getItem(slot);
            if (item == null) continue;
            if (GuiManager.isDecorative(item)) continue;
            inv.setItem(slot, null);
            world.dropItemNaturally(dropLoc, item);
        }
    }
}
