/*
 * Tests drive the plug-in the way a player or the console would. Each one passes text actions to
 * PluginHarness.run, such as "/quarerex ..." commands, "console ..." commands, cursor, click, tick
 * and restart, and gets back what the server printed. It then checks that output, the open
 * inventory through gui(), the world's blocks, drops and particles, and the files under
 * plugins/QuareRex. The harness builds a new server in a fresh temporary folder before each test,
 * so every test starts from the default files, which hold the example "quarry" machine and the
 * "ores" table.
 */
package quarerex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import quarerex.machines.ConversionTable;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/**
 * One test a job that the plug-in offers, each played in the stand-in server as a player would.
 */
class JobsTest extends PluginHarness {

    /**
     * Checks that each part appears as a substring. The failure message is built lazily by the
     * supplier, so it costs nothing unless a check fails, and it then shows both the missing part
     * and the whole text.
     */
    static void assertContains(String text, String... parts) {
        for (String part : parts) assertTrue(text.contains(part), () -> "missing '" + part + "' in:\n" + text);
    }

    /**
     * Reads the lore of the item in the given slot of the player's open inventory. An empty slot
     * returns a null item, so the call then fails with a NullPointerException.
     */
    List<String> lore(int slot) {
        return gui().getItem(slot).getItemMeta().getLore();
    }

    /**
     * Defaults are written on first start, and an edited file survives a restart untouched.
     */
    @Test
    void startWritesDefaultsLoadsThemAndKeepsAnEditedCopy() throws Exception {
        assertContains(data("config.yml"), "particles-enabled: true");
        assertContains(run("/quarerex info"), " - quarry (Quarry)");
        assertTrue(plugin().getTableRegistry().get("ores") != null);
        // The file is overwritten before the restart, so the plug-in starts up to find a
        // machines.yml that already exists. The next two assertions show that it reads the edited
        // file instead of replacing it.
        write("machines.yml", "machines: {}\n");
        run("restart");
        assertEquals("machines: {}\n", data("machines.yml"));
        assertFalse(run("/quarerex info").contains("quarry"));
    }

    @Test
    void restartRestoresStatesInventoriesAndTables() throws Exception {
        machine();
        // Slot 11 is the fuel slot unlocked by the power-1 frame that machine() builds, so the
        // five coal stay there.
        run("cursor COAL 5", "click 11", "close");
        // The table is registered only in memory, not through a command. It can show up after the
        // restart only if the registry is saved while the plug-in stops.
        ConversionTable kept = new ConversionTable("kept");
        kept.add(Material.SAND, 1);
        plugin().getTableRegistry().register(kept);
        run("restart");
        assertContains(data("data.yml"), "machineId: quarry", "inventory:");
        // The "use" action reopens the GUI, so the checks on slots 4 and 11 below read the
        // restored inventory.
        assertContains(run("/quarerex debuginfo", "/quarerex listtables", "use"), "Machine ID: quarry", " - kept");
        assertEquals("Quarry Catalyst", gui().getItem(4).getItemMeta().getDisplayName());
        assertEquals(5, gui().getItem(11).getAmount());
    }

    /**
     * The harness's player starts as an op, so the first help text includes the admin lines.
     */
    @Test
    void helpShowsTheAdminLinesOnlyToAdmins() {
        assertContains(run("/quarerex"), "/quarerex info <id>", "/quarerex reload");
        String help = run("deop", "/quarerex");
        assertContains(help, "/quarerex showcatalyst <id>");
        assertFalse(help.contains("/quarerex create"));
    }

    /**
     * The expected lines cover the fuels, the plain and table conversions, and the note, chance
     * and command count of the default quarry.
     */
    @Test
    void infoListsAndDescribesMachines() {
        assertContains(run("/quarerex info quarry"), "Machine: Quarry", "ID: quarry", "Catalyst: Quarry Catalyst",
                "Click here to view catalyst [click: /quarerex showcatalyst quarry]", "COAL: 4 conv, 10 ticks",
                "DIRT -> GRAVEL", "STONE -> ores", "GRAVEL -> SAND", "Sifts gravel into sand", "Chance: 0.25",
                "Commands: 1");
        // The console cannot click, so its copy of the info has no click markup.
        assertFalse(run("console quarerex info quarry").contains("[click:"));
        assertContains(run("/quarerex info nope"), "Unknown machine ID.");
    }

    /**
     * The preview is a 9-slot inventory with the catalyst in the middle slot, 4.
     */
    @Test
    void showCatalystOpensAPreviewThatOnlyOpsMayClick() {
        run("/quarerex showcatalyst quarry");
        assertEquals("Catalyst Preview", ChatColor.stripColor(gui().getTitle()));
        assertEquals(9, gui().getSize());
        assertEquals("Quarry Catalyst", gui().getItem(4).getItemMeta().getDisplayName());
        assertContains(run("deop", "click 4"), "click cancelled");
        assertContains(run("op", "click 4"), "click done");
        assertContains(run("console quarerex showcatalyst quarry"), "Players only.");
        assertContains(run("/quarerex showcatalyst"), "Usage: /quarerex showcatalyst <id>");
        assertContains(run("/quarerex showcatalyst nope"), "Unknown machine: nope");
    }

    /**
     * Some subcommands here get no arguments and "create" gets valid-looking ones. The permission
     * message must therefore come before any usage or argument check.
     */
    @Test
    void everyOtherSubcommandNeedsTheAdminPermission() {
        run("deop");
        for (String sub : List.of("debuginfo", "reload", "create a b", "addfuel", "addconversion", "createtable",
                "listmachines", "listtables", "removetable", "removeconversion", "removefuel")) {
            assertContains(run("/quarerex " + sub), "You do not have permission.");
        }
    }

    @Test
    void debugInfoShowsTheConduitLookedAt() {
        // The stone is the block looked at, so debuginfo refuses it as not being a conduit.
        assertContains(run("setblock 3 64 3 STONE", "look 3 64 3", "/quarerex debuginfo"), "Look at a conduit machine.");
        machine();
        // A radius of 3 comes from the frame layer two blocks below the conduit. The pattern
        // "bottomup" is what config.yml's frame-patterns maps to DARK_PRISMARINE, as looked up by
        // ConduitFrameDetector.
        assertContains(run("/quarerex debuginfo"), "Machine ID: quarry", "Radius: 3", "Frame: Dark Prismarine",
                "Pattern: bottomup", "Fuel stacks: 0", "Speed stars: 0", "Remaining conversions: 0",
                "Valid blocks remaining: 0");
    }

    @Test
    void createMakesTheHeldItemACatalyst() throws Exception {
        // The held item's display name, "Shiny Gem", becomes the catalyst's name. The machine name
        // argument "Gem" is kept separately.
        assertContains(run("hold DIAMOND 1 Shiny Gem", "/quarerex create gem Gem"), "Created machine 'gem' with catalyst: DIAMOND");
        assertContains(data("machines.yml"), "gem:", "name: Shiny Gem");
        assertContains(run("/quarerex info gem"), "Catalyst: Shiny Gem");
        assertContains(run("/quarerex create gem Other"), "A machine with that ID already exists.");
        assertContains(run("/quarerex create x"), "Usage: /quarerex create <id> <name>");
        assertContains(run("console quarerex create x y"), "Players only.");
        assertContains(run("hold AIR", "/quarerex create x y"), "Hold the catalyst item in your main hand.");
    }

    @Test
    void addFuelIsSaved() throws Exception {
        // Arguments are material, conversions per fuel, then speed in ticks, as the info line
        // "CHARCOAL: 2 conv, 30 ticks" shows after the reload.
        assertContains(run("/quarerex addfuel quarry CHARCOAL 2 30"), "Added fuel CHARCOAL to machine quarry");
        assertContains(data("machines.yml"), "CHARCOAL:");
        assertContains(run("/quarerex reload", "/quarerex info quarry"), "CHARCOAL: 2 conv, 30 ticks");
        // The errors are checked in the order the arguments appear: machine, material, the two
        // numbers, and finally a command that is too short.
        assertContains(run("/quarerex addfuel nope COAL 1 1"), "Unknown machine: nope");
        assertContains(run("/quarerex addfuel quarry NOPE 1 1"), "Invalid material: NOPE");
        assertContains(run("/quarerex addfuel quarry COAL one 1"), "Conversions and speed must be numbers.");
        assertContains(run("/quarerex addfuel quarry COAL"), "Usage: /quarerex addfuel");
    }

    @Test
    void addConversionTakesItsFourForms() {
        // The four forms are: plain, table, plain with a quoted note, chance and bracketed
        // commands, and table with the same extras. A chance typed as "1" is echoed as 1.0, so it
        // is parsed as a double.
        assertContains(run("/quarerex addconversion quarry SAND GLASS",
                "/quarerex addconversion quarry OAK_LOG table ores",
                "/quarerex addconversion quarry GRASS_BLOCK DIRT \"Turns grass\" 0.5 [say hi]",
                "/quarerex addconversion quarry COBBLESTONE table ores \"Ore roll\" 1 [say a] [say b]"),
                "Added conversion SAND -> GLASS", "Added table conversion OAK_LOG -> ores",
                "Added conversion GRASS_BLOCK -> DIRT with chance 0.5, 1 commands and note: Turns grass.",
                "Added table conversion COBBLESTONE -> ores with chance 1.0, 2 commands and note: Ore roll.");
        // The reload rereads machines.yml, so these lines show that all four forms were saved.
        assertContains(run("/quarerex reload", "/quarerex info quarry"), "SAND -> GLASS", "OAK_LOG -> ores",
                "GRASS_BLOCK -> DIRT", "Turns grass", "COBBLESTONE -> ores", "Ore roll", "Commands: 2");
        assertContains(run("/quarerex addconversion nope SAND GLASS"), "Unknown machine: nope");
        assertContains(run("/quarerex addconversion quarry SAND table nope"), "Unknown table: nope");
        assertContains(run("/quarerex addconversion quarry SAND NOPE"), "Invalid materials.");
    }

    @Test
    void createTableRegistersAWeightedTable() {
        // The arguments come in material and weight pairs. The check below shows that
        // EMERALD_ORE's weight of 3 is stored as the double 3.0.
        assertContains(run("/quarerex createtable gems DIAMOND_ORE 1 EMERALD_ORE 3"), "Created table: gems");
        YamlConfiguration saved = YamlConfiguration.loadConfiguration(plugin().getTablesFile());
        assertEquals(3.0, saved.getDouble("tables.gems.EMERALD_ORE"));
        assertContains(run("/quarerex createtable bad DIAMOND_ORE"), "Usage: /quarerex createtable");
        assertContains(run("/quarerex createtable bad NOPE 1"), "Invalid material: NOPE");
        assertContains(run("/quarerex createtable bad SAND 1 GLASS x"), "Invalid chance: x");
        // None of the three failed commands left a "bad" table behind.
        assertNull(plugin().getTableRegistry().get("bad"));
    }

    @Test
    void listsShowMachinesAndTables() {
        assertContains(run("/quarerex listmachines", "/quarerex listtables"), "Machines:", " - quarry (Quarry)",
                "Tables:", " - ores");
    }

    @Test
    void removalsAreSaved() throws Exception {
        // Each removal runs twice. The second run gets the not-found message, which shows that the
        // first run really removed the entry.
        assertContains(run("/quarerex removetable ores", "/quarerex removetable ores"), "Removed table: ores", "No such table: ores");
        assertContains(run("/quarerex removeconversion quarry DIRT", "/quarerex removeconversion quarry DIRT"),
                "Removed conversion for DIRT", "No conversion found for DIRT");
        assertContains(run("/quarerex removefuel quarry COAL", "/quarerex removefuel quarry COAL"),
                "Removed fuel COAL", "No fuel COAL found");
        assertContains(run("/quarerex removefuel nope COAL"), "Unknown machine: nope");
        // The quarry's DIRT conversion, its COAL fuel and the ores table have all gone from the
        // saved files, not just from memory.
        assertFalse(data("machines.yml").contains("DIRT"));
        assertFalse(data("machines.yml").contains("COAL"));
        assertFalse(data("tables.yml").contains("ores"));
    }

    @Test
    void reloadRereadsTheFilesOnDisk() throws Exception {
        // The catalyst is written in ItemStack serialization form, with the "==" key, so the
        // loader can build the item from it.
        write("machines.yml", "machines:\n  mill:\n    name: Mill\n    catalyst:\n      ==: ItemStack\n      type: EMERALD\n");
        write("tables.yml", "tables:\n  fresh:\n    SAND: 1\n");
        assertContains(run("/quarerex reload"), "QuareRex reloaded.");
        String lists = run("/quarerex listmachines", "/quarerex listtables");
        assertContains(lists, " - mill (Mill)", " - fresh");
        // The reload replaces what is in memory rather than merging, so the default quarry and
        // ores table are gone.
        assertFalse(lists.contains("quarry") || lists.contains("ores"));
    }

    @Test
    void tabCompletionFollowsPermissionAndPrefix() {
        Player p = server.getPlayer();
        // Completions are filtered by the typed prefix. For "add" both matching subcommands come
        // back, in the order the plug-in lists them.
        assertEquals(List.of("addfuel", "addconversion"), server.tabComplete(p, "quarerex add"));
        assertEquals(List.of("quarry"), server.tabComplete(p, "quarerex info q"));
        assertEquals(List.of("STONE"), server.tabComplete(p, "quarerex addfuel quarry ston"));
        assertTrue(server.tabComplete(p, "quarerex addconversion quarry STONE t").contains("table"));
        // After the "table" keyword, the next argument completes to table names.
        assertEquals(List.of("ores"), server.tabComplete(p, "quarerex addconversion quarry STONE table "));
        // Where no fixed values exist, a placeholder such as <chance> or <id> is offered instead.
        assertEquals(List.of("<chance>"), server.tabComplete(p, "quarerex createtable t STONE "));
        assertEquals(List.of("<id>"), server.tabComplete(p, "quarerex create "));
        run("deop");
        // Once deopped, the player gets only the three subcommands open to everyone, and admin
        // subcommands complete to nothing.
        assertEquals(List.of("info", "showcatalyst", "debuginfo"), server.tabComplete(p, "quarerex "));
        assertEquals(List.of(), server.tabComplete(p, "quarerex addfuel "));
    }

    @Test
    void rightClickingAConduitOpensItsGui() {
        machine();
        assertEquals("Conduit Machine", ChatColor.stripColor(gui().getTitle()));
        assertEquals(27, gui().getSize());
        assertEquals(Material.BLACK_STAINED_GLASS_PANE, gui().getItem(0).getType());
        // Slot 3 shows the running state and slot 5 describes the machine. Colours are stripped
        // and the lines are joined with "|" so the substrings can be matched.
        assertContains(ChatColor.stripColor(String.join("|", lore(3))), "Powered: Yes", "Remaining conversions: 0",
                "Speed: 20 ticks", "Per fuel: 1", "Valid blocks remaining: 0", "Upgrades: Radius+0, Fuel+0, SpeedStars 0");
        assertContains(ChatColor.stripColor(String.join("|", lore(5))), "Name: Quarry", "ID: quarry", "Fuels:",
                "COAL -> 4 conv, 10 ticks", "Conversions:", "STONE -> ores", "Sifts gravel into sand");
        // With power 1, slot 11 is the one open fuel slot and starts empty. Slot 12 is a locked
        // fuel slot, shown as a red pane.
        assertNull(gui().getItem(11));
        assertEquals(Material.RED_STAINED_GLASS_PANE, gui().getItem(12).getType());
        assertEquals(Material.YELLOW_STAINED_GLASS_PANE, gui().getItem(21).getType());
        // Using a plain stone block opens no GUI.
        run("close", "setblock 4 64 4 STONE", "look 4 64 4", "use");
        assertNull(gui());
    }

    @Test
    void upgradeAndCatalystSlotsTakeOnlyTheirItems() {
        run(CONDUIT);
        // A diamond is not a catalyst, so it is refused whether it comes from the cursor or from a
        // hotbar swap.
        assertContains(run("use", "cursor DIAMOND", "click 4"), "click cancelled");
        assertContains(run("cursor AIR", "hold DIAMOND", "click 4 hotbar 0"), "click cancelled");
        // The real catalyst is accepted in slot 4. The info slots 0, 3 and 5 refuse clicks, and a
        // shift-click into fuel slot 11 is refused too.
        assertContains(run(CATALYST, "click 4", "click 0", "click 3", "click 5", "cursor COAL", "click 11 shift"),
                "click done", "click cancelled\n$ click 3\nclick cancelled\n$ click 5\nclick cancelled",
                "click 11 shift\nclick cancelled");
        assertContains(run("cursor DIAMOND", "click 21"), "click cancelled");
        // Only one ingot stays in slot 22 and the other two are dropped. The cursor is left empty.
        // Together the upgrades raise the radius from 3 to 8 and the speed stars to 1.
        run("cursor NETHERITE_BLOCK", "click 21", "cursor NETHERITE_INGOT 3", "click 22", "cursor NETHER_STAR", "click 23", "tick");
        assertEquals(Material.AIR, server.getPlayer().getItemOnCursor().getType());
        assertContains(run("click 21 hotbar 0"), "click cancelled");
        assertEquals(1, gui().getItem(22).getAmount());
        assertEquals("NETHERITE_INGOT x2", world.getDrops().get(0).toString());
        // The block check shows that the conduit carries the machine id in the plug-in's
        // machine-id tag. Taking the catalyst out clears that tag.
        assertContains(run("/quarerex debuginfo", "block 0 64 0"), "Radius: 8", "Speed stars: 1",
                "CONDUIT {quarerex:machine-id=quarry}");
        assertContains(run("cursor AIR", "click 4", "tick", "block 0 64 0"), "CONDUIT {}");
    }

    @Test
    void theFrameSetsLabelAndPattern() {
        machine();
        assertContains(run("/quarerex debuginfo"), "Frame: Dark Prismarine", "Pattern: bottomup");
        assertContains(String.join("|", lore(5)), "Frame: " + ChatColor.WHITE + "Dark Prismarine");
        // The sea lantern at offset (2, 2, 2) lies inside the 5x5x5 cube ConduitFrameDetector
        // scans. It is a second frame material, so the frame becomes "Mixed" and the pattern
        // becomes "random".
        run("close", "setblock 2 66 2 SEA_LANTERN", "use");
        assertContains(run("/quarerex debuginfo"), "Frame: Mixed", "Pattern: random");
        assertContains(String.join("|", lore(5)), "Pattern: " + ChatColor.WHITE + "random");
    }

    @Test
    void aPoweredFuelledMachineConvertsInItsPatternAndRunsItsCommands() {
        // The sand layer fills the 7x7 area three blocks below the conduit, inside radius 3. The
        // command's placeholders are filled with each converted block's position and world.
        run("fill -3 61 -3 3 61 3 SAND", "/quarerex addconversion quarry SAND GLASS 1 [say {x} {y} {z} {world}]");
        machine();
        // One coal gives a batch of 4 conversions, so 100 ticks still convert only 4 blocks. Each
        // conversion makes one particle and one command.
        run("cursor COAL 1", "click 11", "tick 100");
        assertEquals(4, world.count(Material.GLASS));
        assertEquals(4, world.getParticles().size());
        // Bottomup picks the lowest layer first, starting at its corner (-3, 61, -3). The command
        // is run through execute in the conduit's world at that position.
        assertEquals("execute in minecraft:overworld positioned -3 61 -3 run say -3 61 -3 world",
                server.getConsoleCommands().get(0));
        assertEquals(4, server.getConsoleCommands().size());
        // A blaze rod's speed is 5: a conversion on every world time that is a multiple of 5.
        run("cursor BLAZE_ROD 1", "click 11", "tick 20");
        // In 20 ticks there are four world times that are multiples of 5, so four more blocks turn
        // to glass.
        assertEquals(8, world.count(Material.GLASS));
        // A machine with no fuels converts without any, every 20 ticks.
        run("hold DIAMOND 1 Free", "/quarerex create free Free", "/quarerex addconversion free SAND GLASS",
                "cursor DIAMOND 1 Free", "click 4", "tick 40");
        int converted = world.count(Material.GLASS);
        assertEquals(10, converted);
        // Disabling the plug-in stops conversions, so 100 more ticks leave the glass count
        // unchanged.
        server.getPluginManager().disablePlugins();
        run("tick 100");
        assertEquals(converted, world.count(Material.GLASS));
    }

    @Test
    void fuelInASlotThatLocksDropsAboveTheConduit() {
        machine();
        // The heart of the sea in slot 21 unlocks fuel slot 12, which then takes the seven
        // charcoal.
        run("cursor HEART_OF_THE_SEA", "click 21", "tick", "cursor CHARCOAL 7", "click 12", "tick");
        assertEquals(7, gui().getItem(12).getAmount());
        // Taking the heart out locks slot 12 again. The charcoal drops at the block centre one
        // above the conduit, (0.5, 65.0, 0.5).
        assertContains(run("cursor AIR", "click 21", "tick"), "drop CHARCOAL x7 at 0.5 65.0 0.5");
        assertEquals(Material.RED_STAINED_GLASS_PANE, gui().getItem(12).getType());
        // After a restart too, when the first look at the machine finds its power lost.
        run("cursor CHARCOAL 3", "click 11", "cursor AIR", "click 4", "tick", "close", "restart",
                "fill -2 62 -2 2 62 2 STONE");
        assertContains(run("use"), "drop CHARCOAL x3");
    }

    @Test
    void breakingAConduitDropsItsItemsAndForgetsIt() {
        machine();
        run("cursor COAL 3", "click 11");
        // A protected break changes nothing: no removal message and no drops.
        assertFalse(run("break protected", "tick").contains("removed"));
        assertTrue(world.getDrops().isEmpty());
        assertContains(run("break"), "> Conduit machine removed.");
        assertNull(gui());
        List<Material> dropped = new ArrayList<>();
        for (ItemStack item : world.getDrops()) dropped.add(item.getType());
        // Drops come in slot order, the catalyst from slot 4 before the coal from slot 11.
        assertEquals(List.of(Material.AMETHYST_SHARD, Material.COAL), dropped);
        assertEquals(Material.AIR, world.getType(0, 64, 0));
        // A new conduit at the same spot has no machine id, so the old state was dropped when the
        // block broke.
        assertContains(run("setblock 0 64 0 CONDUIT", "/quarerex debuginfo"), "Machine ID: null");
    }
}
