/*
 * Tests call the plug-in's classes directly to check the rules behind the jobs: table weights,
 * conversion picks, fuel use, speed, radius, power, file formats and the click guard. Most tests
 * build their own ConduitManager through manager(), which reads machines.yml into a new
 * MachineRegistry. States and inventories made there stay apart from the running plug-in's own
 * manager, while the world, config and table registry are shared with it. The player-level actions
 * from PluginHarness.run are still used to change the world or call commands, and where a test
 * calls them after building its own manager, it shows what the running plug-in does.
 */
package quarerex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static quarerex.JobsTest.assertContains;

import quarerex.conduit.ConduitConversionEngine;
import quarerex.conduit.ConduitManager;
import quarerex.conduit.ConduitRadiusCalculator;
import quarerex.conduit.ConduitState;
import quarerex.data.ConduitStateStore;
import quarerex.gui.GuiManager;
import quarerex.machines.ConversionTable;
import quarerex.machines.MachineDefinition;
import quarerex.machines.MachineRegistry;

import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;

/**
 * The rules the jobs rest on, each group through the plug-in's own classes.
 */
class RulesTest extends PluginHarness {

    /**
     * A manager of its own over the running plug-in, with machines.yml loaded.
     */
    ConduitManager manager() {
        // A new registry reads machines.yml from disk, so machines added by a command earlier in
        // the test are included.
        MachineRegistry registry = new MachineRegistry(plugin());
        registry.loadMachines();
        // The key is named "machine-id" under the plug-in, the same name as the block tag the
        // running plug-in writes.
        return new ConduitManager(plugin(), registry, new GuiManager(plugin()), new NamespacedKey(plugin(), "machine-id"));
    }

    MachineDefinition quarry(ConduitManager manager) {
        // Looks the quarry up in the given manager's own registry, not in the running plug-in's.
        return manager.getRegistry().getById("quarry");
    }

    @Test
    void tablesPickByWeightAndATableConversionTakesAnEntry() {
        ConversionTable table = new ConversionTable("t");
        table.add(Material.SAND, 1);
        table.add(Material.GRAVEL, 3);
        int sand = 0;
        // With weights 1 and 3, SAND is expected in 1/4 of 4000 draws, about 1000. The 850 to 1150
        // band allows for random spread.
        for (int i = 0; i < 4000; i++) if (table.getRandom() == Material.SAND) sand++;
        assertTrue(sand > 850 && sand < 1150, "about a quarter SAND: " + sand);
        // A table with no entries gives AIR.
        assertEquals(Material.AIR, new ConversionTable("empty").getRandom());

        ConduitManager manager = manager();
        ConduitState state = new ConduitState();
        Block stone = world.getBlockAt(0, 61, 0);
        stone.setType(Material.STONE);
        // The stone three below the conduit lies within radius 3. The quarry maps STONE to the
        // ores table, so the block becomes one of that table's ores.
        assertTrue(manager.getConversionEngine().convertOneBlock(world.getBlockAt(0, 64, 0).getLocation(), 3, quarry(manager), state));
        assertTrue(List.of(Material.COAL_ORE, Material.IRON_ORE, Material.DIAMOND_ORE).contains(stone.getType()));

        // A conversion whose table is gone changes nothing and spends nothing.
        run("/quarerex removetable ores");
        stone.setType(Material.STONE);
        // With the table removed, convertOneBlock returns false and the stone stays.
        assertFalse(manager.getConversionEngine().convertOneBlock(world.getBlockAt(0, 64, 0).getLocation(), 3, quarry(manager), state));
        assertEquals(Material.STONE, stone.getType());
    }

    @Test
    void commandsRunOnlyAtTheirChanceAndParticlesFollowTheConfig() {
        // A chance of 0 still converts the sand but never runs the command.
        run("/quarerex addconversion quarry SAND GLASS 0 [say never]", "setblock 0 61 0 SAND");
        // The setting is changed in memory only, before the conversion reads it, so no particle is
        // spawned.
        plugin().getConfig().set("effects.particles-enabled", false);
        ConduitManager manager = manager();
        assertTrue(manager.getConversionEngine().convertOneBlock(world.getBlockAt(0, 64, 0).getLocation(), 3, quarry(manager), new ConduitState()));
        assertEquals(Material.GLASS, world.getType(0, 61, 0));
        assertTrue(server.getConsoleCommands().isEmpty());
        assertTrue(world.getParticles().isEmpty());
    }

    @Test
    void addConversionParsesQuotedCommentsChanceAndBracketedCommands() {
        // Only text inside closed brackets becomes a command. The loose word "stray" and the
        // unclosed "[open" are dropped, so two commands are saved.
        run("/quarerex addconversion quarry SAND GLASS \"Needs silk touch\" 0.5 [say hello world] stray [heal] [open",
                "/quarerex addconversion quarry OAK_LOG table ores 0.2 [say x]");
        YamlConfiguration saved = YamlConfiguration.loadConfiguration(dir.resolve("plugins/QuareRex/machines.yml").toFile());
        ConfigurationSection sand = saved.getConfigurationSection("machines.quarry.conversions.SAND");
        assertEquals("Needs silk touch", sand.getString("comment"));
        assertEquals(0.5, sand.getDouble("chance"));
        assertEquals(List.of("say hello world", "heal"), sand.getStringList("commands"));
        ConfigurationSection log = saved.getConfigurationSection("machines.quarry.conversions.OAK_LOG");
        assertEquals("ores", log.getString("table"));
        // The table form with no quoted note saves no comment key at all.
        assertNull(log.getString("comment"));
        assertEquals(List.of("say x"), log.getStringList("commands"));

        // A quote that is never closed is rejected before any chance is read. A note must also be
        // followed by a numeric chance.
        assertContains(run("/quarerex addconversion quarry SAND GLASS \"never closed 0.5"), "Unclosed comment.");
        assertContains(run("/quarerex addconversion quarry SAND table ores \"a b\""), "Missing chance after comment.");
        assertContains(run("/quarerex addconversion quarry SAND table ores \"a b\" often"), "Invalid chance: often");
        assertContains(run("/quarerex addconversion quarry SAND GLASS often"), "Invalid chance: often");
        assertContains(run("/quarerex addconversion quarry SAND"), "Usage:");
    }

    @Test
    void speedTicksShrinkAQuarterAStarAndStayAtLeastOne() {
        ConduitConversionEngine engine = manager().getConversionEngine();
        MachineDefinition machine = new MachineDefinition("m", "M", new ItemStack(Material.DIAMOND));
        machine.getFuels().add(new MachineDefinition.FuelInfo(Material.COAL, 1, 20));
        machine.getFuels().add(new MachineDefinition.FuelInfo(Material.CHARCOAL, 1, 1));
        ConduitState state = new ConduitState();
        state.activeFuelType = Material.COAL;
        // Against COAL's 20 ticks, each star removes 5 ticks up to three stars (20, 15, 10, 5). A
        // fourth star still gives 5.
        int[] expected = { 20, 15, 10, 5, 5 };
        for (int stars = 0; stars <= 4; stars++) {
            state.speedStars = stars;
            assertEquals(expected[stars], engine.computeSpeedTicks(machine, state), stars + " stars");
        }
        state.activeFuelType = Material.CHARCOAL;
        // CHARCOAL's own speed of 1 comes back unchanged as 1.
        assertEquals(1, engine.computeSpeedTicks(machine, state));
        state.activeFuelType = null;
        state.speedStars = 0;
        assertEquals(20, engine.computeSpeedTicks(machine, state));
        // With no active fuel, or no machine at all, the speed falls back to 20 ticks.
        assertEquals(20, engine.computeSpeedTicks(null, state));
    }

    @Test
    void radiusFollowsTheShellAndUpgradesAndFuelSlotsThePowerAndHearts() {
        ConduitRadiusCalculator calc = new ConduitRadiusCalculator();
        Block conduit = world.getBlockAt(0, 64, 0);
        conduit.setType(Material.CONDUIT);
        ConduitState state = new ConduitState();
        // With no frame blocks nearby the radius is 1. A frame block at offset 1 gives 2, and one
        // at offset 2 gives 3.
        assertEquals(1, calc.computeRadius(conduit, state));
        run("setblock 1 64 0 PRISMARINE");
        assertEquals(2, calc.computeRadius(conduit, state));
        run("setblock 0 66 0 SEA_LANTERN");
        assertEquals(3, calc.computeRadius(conduit, state));
        state.extraRadius = 5;
        // The extra radius is added on top: 3 + 5 = 8. computeRadius also stores the result in
        // lastKnownRadius.
        assertEquals(8, calc.computeRadius(conduit, state));
        assertEquals(8, state.lastKnownRadius);

        // Two scattered frame blocks leave the conduit unpowered, with no fuel slots.
        assertFalse(calc.isConduitPowered(conduit));
        assertEquals(0, calc.getUnlockedFuelSlots(conduit, state));
        // A full 5x5 layer gives one fuel slot, a second layer gives two, and extraFuelStacks adds
        // on top: 1 + 4 = 5.
        run("fill -2 62 -2 2 62 2 PRISMARINE");
        assertEquals(1, calc.getUnlockedFuelSlots(conduit, state));
        run("fill -2 66 -2 2 66 2 PRISMARINE");
        assertEquals(2, calc.getUnlockedFuelSlots(conduit, state));
        state.extraFuelStacks = 4;
        assertEquals(5, calc.getUnlockedFuelSlots(conduit, state));
    }

    @Test
    void eachPatternPicksItsBlockAndTheCoreIsNeverConverted() {
        ConduitManager manager = manager();
        ConduitConversionEngine engine = manager.getConversionEngine();
        ConduitState state = new ConduitState();
        Map<String, String> picks = Map.of("closest", "2 64 0", "topdown", "0 67 0", "bottomup", "0 61 3");
        for (String pattern : List.of("closest", "topdown", "bottomup", "patches", "random", "unknown")) {
            // The fill clears any gravel from the last round, then places the same four dirt
            // blocks each time.
            run("fill -3 61 -3 3 67 3 AIR", "setblock 1 64 1 DIRT", "setblock 2 64 0 DIRT", "setblock 0 67 0 DIRT",
                    "setblock 0 61 3 DIRT");
            state.patternName = pattern;
            assertTrue(engine.convertOneBlock(world.getBlockAt(0, 64, 0).getLocation(), 3, quarry(manager), state));
            // Every pattern, including the unknown name, converts exactly one block. The dirt next
            // to the conduit at (1, 64, 1) is never chosen.
            assertEquals(1, world.count(Material.GRAVEL), pattern);
            assertEquals(Material.DIRT, world.getType(1, 64, 1), pattern);
            // "closest" picks (2, 64, 0), two away. "topdown" picks the highest block and
            // "bottomup" the lowest. The other patterns are checked only for converting one block.
            if (picks.containsKey(pattern)) assertContains(run("block " + picks.get(pattern)), "GRAVEL");
        }
    }

    @Test
    void fuelIsTakenOneItemABatchFromUnlockedSlotsAndAMissingCatalystEndsTheBatch() {
        ConduitConversionEngine engine = manager().getConversionEngine();
        MachineDefinition machine = quarry(manager());
        Inventory inv = Bukkit.createInventory(null, 27, "fuel");
        inv.setItem(11, new ItemStack(Material.CHARCOAL));
        inv.setItem(12, new ItemStack(Material.COAL, 2));
        ConduitState state = new ConduitState();
        // With one unlocked slot only slot 11 counts. Its charcoal is not a quarry fuel, so
        // nothing is taken and false comes back.
        assertFalse(engine.consumeFuelIfNeeded(inv, machine, state, 1));
        // With two slots, the coal in slot 12 is used: one item is taken, leaving one, and it
        // starts a batch of 4 with COAL as the active fuel.
        assertTrue(engine.consumeFuelIfNeeded(inv, machine, state, 2));
        assertEquals(4, state.remainingConversionsInBatch);
        assertEquals(Material.COAL, state.activeFuelType);
        // While the batch still has conversions left, no new fuel is taken, so slot 12 keeps its
        // single coal.
        assertTrue(engine.consumeFuelIfNeeded(inv, machine, state, 2));
        assertEquals(1, inv.getItem(12).getAmount());
        state.remainingConversionsInBatch = 0;
        // With the batch at 0 the last coal is taken, which empties slot 12.
        assertTrue(engine.consumeFuelIfNeeded(inv, machine, state, 2));
        assertNull(inv.getItem(12));
        MachineDefinition unfuelled = new MachineDefinition("u", "U", new ItemStack(Material.DIAMOND));
        state.remainingConversionsInBatch = 0;
        // A machine with no fuels needs none and gets a batch of one conversion.
        assertTrue(engine.consumeFuelIfNeeded(inv, unfuelled, state, 2));
        assertEquals(1, state.remainingConversionsInBatch);

        machine();
        // Nothing near the conduit can be converted, so the batch of 4 stays unspent. Removing the
        // catalyst then clears it to 0.
        assertContains(run("cursor COAL 1", "click 11", "tick 2", "/quarerex debuginfo"), "Remaining conversions: 4");
        assertContains(run("cursor AIR", "click 4", "close", "tick 2", "/quarerex debuginfo"), "Remaining conversions: 0");
    }

    @Test
    void machinesYmlReadsShortAndAdvancedFormsAndSavesWhatItReads() throws Exception {
        // The machine "m" mixes the short forms ("gravel", "table:ores") with the map form.
        // Unknown materials, the unknown target "nope" and the machine without a catalyst are
        // meant to be skipped.
        write("machines.yml", String.join("\n",
                "machines:",
                "  m:",
                "    catalyst: {'==': ItemStack, type: DIAMOND, name: Gem, lore: [one, two]}",
                "    fuels: {COAL: {}, CHARCOAL: {conversions: 3, speed: 7}, NOPE: {}}",
                "    conversions:",
                "      DIRT: gravel",
                "      SAND: table:ores",
                "      STONE: {table: ores, to: GLASS, chance: 0.5, commands: [say a], comment: Both}",
                "      GRAVEL: {to: nope}",
                "      NOPE: GLASS",
                "  nocatalyst:",
                "    name: Skipped",
                ""));
        MachineRegistry registry = new MachineRegistry(plugin());
        registry.loadMachines();
        // Only "m" is loaded; "nocatalyst" is left out.
        assertEquals(List.of("m"), List.copyOf(registry.getMachines().keySet()));
        MachineDefinition m = registry.getById("m");
        // With no name key, the name falls back to the id.
        assertEquals("m", m.getName());
        ItemStack held = new ItemStack(Material.DIAMOND, 5);
        ItemMeta meta = held.getItemMeta();
        meta.setDisplayName("Gem");
        meta.setLore(List.of("one", "two"));
        held.setItemMeta(meta);
        // A stack of five still matches, so the amount plays no part in catalyst matching.
        assertEquals(m, registry.matchCatalyst(held));
        // The unknown fuel NOPE is skipped. An empty fuel map gives 1 conversion per fuel and a
        // speed of 20.
        assertEquals(2, m.getFuels().size());
        assertEquals(1, m.getFuelInfo(Material.COAL).conversionsPerFuel);
        assertEquals(20, m.getFuelInfo(Material.COAL).fuelSpeed);
        assertEquals(7, m.getFuelInfo(Material.CHARCOAL).fuelSpeed);
        // DIRT, SAND and STONE are kept. When both "table" and "to" are given, the conversion is
        // treated as a table conversion.
        assertEquals(3, m.getConversions().size());
        MachineDefinition.Conversion both = m.getConversions().get(2);
        assertTrue(both.isTable);
        assertEquals(0.5, both.chance);
        assertEquals(List.of("say a"), both.commands);
        assertEquals("Both", both.comment);

        // Saving and reading back must give the same catalyst, conversions and fuel values. Values
        // are compared as strings so that null fields compare equal.
        registry.saveMachines();
        MachineRegistry reread = new MachineRegistry(plugin());
        reread.loadMachines();
        MachineDefinition again = reread.getById("m");
        assertTrue(again.getCatalyst().isSimilar(m.getCatalyst()));
        for (int i = 0; i < 3; i++) {
            MachineDefinition.Conversion a = m.getConversions().get(i);
            MachineDefinition.Conversion b = again.getConversions().get(i);
            assertEquals(List.of(a.from, a.isTable, String.valueOf(a.to), String.valueOf(a.tableName), String.valueOf(a.chance),
                    String.valueOf(a.commands), String.valueOf(a.comment)),
                    List.of(b.from, b.isTable, String.valueOf(b.to), String.valueOf(b.tableName), String.valueOf(b.chance),
                    String.valueOf(b.commands), String.valueOf(b.comment)));
        }
        assertEquals(3, again.getFuelInfo(Material.CHARCOAL).conversionsPerFuel);
    }

    @Test
    void dataYmlKeepsEveryFieldAndInventoryAndLoadsMachinesWithoutOne() {
        ConduitManager manager = manager();
        run(CONDUIT);
        Block withGui = world.getBlockAt(0, 64, 0);
        // Opening the GUI creates the inventory and fills in the radius, frame label and pattern.
        // The state fields set below are not touched by that.
        manager.openConduitGui(server.getPlayer(), withGui);
        ConduitState s = manager.getOrCreateState(withGui);
        s.machineId = "quarry";
        s.extraRadius = 5;
        s.extraFuelStacks = 1;
        s.speedStars = 2;
        s.remainingConversionsInBatch = 3;
        s.totalValidBlocks = 40;
        s.convertedThisBatch = 7;
        s.activeFuelType = Material.COAL;
        ItemStack coal = new ItemStack(Material.COAL, 9);
        manager.getInventory(withGui).setItem(11, coal);
        // This second state has no GUI, so it never got an inventory.
        manager.getOrCreateState(world.getBlockAt(9, 64, 9));

        ConduitStateStore store = new ConduitStateStore(plugin());
        store.save(manager);
        ConduitManager loaded = manager();
        store.load(loaded);
        ConduitState t = loaded.getOrCreateState(withGui);
        // The last three values were never set in the test. They come from opening the GUI: radius
        // 3, "Dark Prismarine" and "bottomup".
        assertEquals(List.of("quarry", 5, 1, 2, 3, 40, 7, Material.COAL, 3, "Dark Prismarine", "bottomup"),
                List.of(t.machineId, t.extraRadius, t.extraFuelStacks, t.speedStars, t.remainingConversionsInBatch,
                        t.totalValidBlocks, t.convertedThisBatch, t.activeFuelType, t.lastKnownRadius,
                        t.frameTypeLabel, t.patternName));
        Inventory inv = loaded.getInventory(withGui);
        assertEquals(coal, inv.getItem(11));
        // Slot 4, the catalyst slot, was empty and stays empty. The info item in slot 3 comes back
        // with the same meta.
        assertNull(inv.getItem(4));
        assertEquals(manager.getInventory(withGui).getItem(3).getItemMeta(), inv.getItem(3).getItemMeta());
        assertEquals(2, loaded.getStates().size());
        // Both states are loaded, but the one saved without an inventory gets none.
        assertNull(loaded.getInventory(world.getBlockAt(9, 64, 9)));
    }

    @Test
    void theClickGuardLocksFuelSlotsAndLeavesThePlayersOwnSlotsAlone() {
        machine();
        // Fuel slot 11 is unlocked by power 1 and takes coal. Slot 12 is locked and refuses it.
        assertContains(run("cursor COAL 2", "click 11"), "click done");
        assertContains(run("cursor COAL 2", "click 12"), "click cancelled");
        assertContains(run("cursor AIR", "click 21"), "click cancelled");
        // Slot 30 lies past the GUI's 27 slots, in the player's own inventory, so the guard lets
        // the click through.
        assertContains(run("click 30"), "click done");
        // The catalyst can be taken out of slot 4 onto the cursor.
        assertContains(run("click 4"), "click done");
        assertEquals("Quarry Catalyst", server.getPlayer().getItemOnCursor().getItemMeta().getDisplayName());
    }
}
