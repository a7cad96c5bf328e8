/*
 * Handles the quarerex admin subcommands and their tab completion. onCommand lower-cases the first
 * argument and picks reload, info, create, addfuel or addconversion. The editing subcommands
 * change a MachineDefinition held by MachineRegistry, then save the registry and reload it from
 * disk. info reads a conduit's ConduitState through ConduitManager. Every branch returns true, so
 * Bukkit never falls back to printing the plugin.yml usage text.
 */
package quarerex.commands;

import quarerex.QuareRexPlugin;
import quarerex.conduit.ConduitManager;
import quarerex.conduit.ConduitState;
import quarerex.machines.MachineDefinition;
import quarerex.machines.MachineRegistry;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class ConduitAdminCommand implements CommandExecutor, TabCompleter {

    private final QuareRexPlugin plugin;
    private final ConduitManager manager;
    private final MachineRegistry registry;

    public ConduitAdminCommand(QuareRexPlugin plugin, ConduitManager manager, MachineRegistry registry) {
        this.plugin = plugin;
        this.manager = manager;
        this.registry = registry;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {

        // A bare command prints the help list instead of treating the missing subcommand as an
        // error.
        if (args.length == 0) {
            sender.sendMessage(ChatColor.YELLOW + "QuareRex commands:");
            sender.sendMessage(ChatColor.AQUA + "/quarerex create <id> <name>");
            sender.sendMessage(ChatColor.AQUA + "/quarerex addfuel <machineId> <material> <conversions> <speed>");
            sender.sendMessage(ChatColor.AQUA + "/quarerex addconversion <machineId> <from> <to>");
            sender.sendMessage(ChatColor.AQUA + "/quarerex info");
            sender.sendMessage(ChatColor.AQUA + "/quarerex reload");
            return true;
        }

        // Lower-casing makes subcommand names case-insensitive, so RELOAD runs reload; the later
        // arguments keep their case.
        String sub = args[0].toLowerCase();
        // Needs no player and re-reads machine definitions only.
        if (sub.equals("reload")) {
            registry.loadMachines();
            sender.sendMessage(ChatColor.GREEN + "QuareRex machines reloaded.");
            return true;
        }

        if (sub.equals("info")) {
            if (!(sender instanceof Player)) {
                sender.sendMessage("Players only.");
                return true;
            }
            Player p = (Player) sender;
            // Ray-traces up to 6 blocks. A null result, meaning nothing was hit in range, gets the
            // same reply as a block that is not a conduit.
            Block target = p.getTargetBlockExact(6);
            if (target == null || target.getType() != Material.CONDUIT) {
                sender.sendMessage(ChatColor.RED + "Look at a conduit machine.");
                return true;
            }
            ConduitState state = manager.getOrCreateState(target);
            sender.sendMessage(ChatColor.YELLOW + "Machine ID: " + state.machineId);
            sender.sendMessage(ChatColor.YELLOW + "Radius: " + state.lastKnownRadius);
            sender.sendMessage(ChatColor.YELLOW + "Frame: " + state.frameTypeLabel);
            sender.sendMessage(ChatColor.YELLOW + "Pattern: " + state.patternName);
            sender.sendMessage(ChatColor.YELLOW + "Fuel stacks: " + state.extraFuelStacks);
            sender.sendMessage(ChatColor.YELLOW + "Speed stars: " + state.speedStars);
            sender.sendMessage(ChatColor.YELLOW + "Remaining conversions: " + state.remainingConversionsInBatch);
            // Clamped at zero because convertedThisBatch can exceed the current count. For
            // example, 5 valid blocks after 8 conversions shows 0 rather than -3.
            sender.sendMessage(ChatColor.YELLOW + "Valid blocks remaining: " + Math.max(0, state.totalValidBlocks - state.convertedThisBatch));
            return true;
        }

        if (sub.equals("create")) {
            if (!(sender instanceof Player)) {
                sender.sendMessage(ChatColor.RED + "Players only.");
                return true;
            }
            Player p = (Player) sender;
            // Only args[1] and args[2] are read, so a name with spaces keeps only its first word.
            if (args.length < 3) {
                sender.sendMessage(ChatColor.RED + "Usage: /quarerex create <id> <name>");
                return true;
            }
            String id = args[1];
            String name = args[2];
            // The duplicate-ID check runs before the hand is read, so an existing ID is rejected
            // even when the player holds nothing.
            if (registry.getById(id) != null) {
                sender.sendMessage(ChatColor.RED + "A machine with that ID already exists.");
                return true;
            }
            // The main-hand stack becomes the catalyst. The conversion engine compares the GUI
            // catalyst slot to it with isSimilar, so item meta matters and stack size does not.
            ItemStack hand = p.getInventory().getItemInMainHand();
            if (hand == null || hand.getType().isAir()) {
                sender.sendMessage(ChatColor.RED + "Hold the catalyst item in your main hand.");
                return true;
            }
            MachineDefinition def = new MachineDefinition(id, name, hand);
            registry.getMachines().put(id, def);
            // The entry put straight into the map is written out, then the registry is rebuilt
            // from the saved file.
            registry.saveMachines();
            registry.loadMachines();

            sender.sendMessage(ChatColor.GREEN + "Created machine '" + id + "' with catalyst: " + hand.getType());
            return true;
        }

        if (sub.equals("addfuel")) {
            if (args.length < 5) {
                sender.sendMessage(ChatColor.RED + "Usage: /quarerex addfuel <machineId> <material> <conversions> <speed>");
                return true;
            }
            String id = args[1];
            MachineDefinition def = registry.getById(id);
            if (def == null) {
                sender.sendMessage(ChatColor.RED + "Unknown machine: " + id);
                return true;
            }
            // matchMaterial gives null for an unknown name, which ends the command before any
            // number is parsed.
            Material mat = Material.matchMaterial(args[2]);
            if (mat == null) {
                sender.sendMessage(ChatColor.RED + "Invalid material: " + args[2]);
                return true;
            }
            int conv;
            int speed;
            // Both numbers share one try, so a bad value in either one rejects the command. Only
            // the number format is checked here.
            try {
                conv = Integer.parseInt(args[3]);
                speed = Integer.parseInt(args[4]);
            } catch (NumberFormatException e) {
                sender.sendMessage(ChatColor.RED + "Conversions and speed must be numbers.");
                return true;
            }
            def.getFuels().add(new MachineDefinition.FuelInfo(mat, conv, speed));
            registry.saveMachines();
            registry.loadMachines();
            sender.sendMessage(ChatColor.GREEN + "Added fuel " + mat + " to machine " + id);
            return true;
        }

        if (sub.equals("addconversion")) {
            if (args.length < 4) {
                sender.sendMessage(ChatColor.RED + "Usage: /quarerex addconversion <machineId> <from> <to>");
                return true;
            }
            String id = args[1];
            MachineDefinition def = registry.getById(id);
            if (def == null) {
                sender.sendMessage(ChatColor.RED + "Unknown machine: " + id);
                return true;
            }
            Material from = Material.matchMaterial(args[2]);
            Material to = Material.matchMaterial(args[3]);
            if (from == null || to == null) {
                sender.sendMessage(ChatColor.RED + "Invalid materials.");
                return true;
            }
            // The engine uses the first conversion in list order whose source matches. An appended
            // entry with a source that is already listed still makes that block eligible, but it
            // never decides the block's target.
            def.getConversions().add(new MachineDefinition.Conversion(from, to));
            registry.saveMachines();
            registry.loadMachines();
            sender.sendMessage(ChatColor.GREEN + "Added conversion " + from + " -> " + to + " to machine " + id);
            return true;
        }

        sender.sendMessage(ChatColor.RED + "Unknown subcommand.");
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> list = new ArrayList<String>();
        if (args.length == 1) {
            list.add("create");
            list.add("addfuel");
            list.add("addconversion");
            list.add("info");
            list.add("reload");
            return list;
        }
        // Only addfuel and addconversion take a machine ID second, so only they get the registry
        // keys. Any other position returns an empty list, which offers no suggestions.
        if (args.length == 2 && (args[0].equalsIgnoreCase("addfuel") || args[0].equalsIgnoreCase("addconversion"))) {
            // machine ids
            list.addAll(registry.getMachines().keySet());
            return list;
        }
        return list;
    }
}
