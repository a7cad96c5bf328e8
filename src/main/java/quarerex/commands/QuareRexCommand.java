/*
 * Runs the /quarerex command and its tab completion over the machine and conversion-table
 * registries. onCommand lowercases the first argument and walks a chain of subcommand checks, with
 * info and showcatalyst handled before the quarerex.admin gate. Machine edits change a
 * MachineDefinition taken from MachineRegistry and then save and reload that registry. Table edits
 * go through ConversionTableRegistry and are written to the plugin's tables file by saveTables.
 * addconversion accepts four argument shapes, chosen by argument count and by whether the fourth
 * argument is "table"; two of these parse an optional quoted note, a chance and bracketed command
 * groups. onTabComplete mirrors the subcommand list and suggests machine IDs, materials or table
 * names by argument position, narrowed by filter.
 */
package quarerex.commands;

import quarerex.QuareRexPlugin;
import quarerex.conduit.ConduitManager;
import quarerex.conduit.ConduitState;
import quarerex.gui.CatalystPreviewHolder;
import quarerex.machines.ConversionTable;
import quarerex.machines.ConversionTableRegistry;
import quarerex.machines.MachineDefinition;
import quarerex.machines.MachineRegistry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Handles /quarerex. info and showcatalyst are open to everyone, and every other subcommand
 * needs quarerex.admin. Each branch returns true, so Bukkit never prints its own usage
 * text. Tab completion follows the same permission split.
 */
public class QuareRexCommand implements CommandExecutor, TabCompleter {

    /**
     * Source of machine definitions; every machine subcommand looks a definition up here, changes
     * it, then saves and reloads through it.
     */
    private final MachineRegistry machineRegistry;
    /**
     * Named conversion tables; the table forms of addconversion check that a table exists here
     * before adding, and createtable and removetable change it.
     */
    private final ConversionTableRegistry tableRegistry;
    /**
     * Used only by debuginfo, to fetch the state of the conduit block the player is looking at.
     */
    private final ConduitManager manager;
    /**
     * Supplies the tables file path, used both when saving tables and when reloading them.
     */
    private final QuareRexPlugin plugin;

    /**
     * Only stores the four collaborators; no other setup happens here.
     */
    public QuareRexCommand(MachineRegistry machineRegistry,
                                  ConversionTableRegistry tableRegistry,
                                  ConduitManager manager,
                                  QuareRexPlugin plugin) {
        this.machineRegistry = machineRegistry;
        this.tableRegistry = tableRegistry;
        this.manager = manager;
        this.plugin = plugin;
    }

    /**
     * Writes the table registry to the plugin's tables file; called after createtable and after a
     * removetable that actually removed something.
     */
    private void saveTables() {
        tableRegistry.save(plugin.getTablesFile());
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {

        // Read once up front; it decides both the extra help lines and the gate placed after
        // showcatalyst.
        boolean admin = sender.hasPermission("quarerex.admin");

        // HELP
        if (args.length == 0) {
            // With no arguments the sender gets the usage list; the lines for the editing
            // subcommands are added only when the permission check above passed.
            sender.sendMessage(ChatColor.YELLOW + "QuareRex Commands:");
            sender.sendMessage(ChatColor.AQUA + "/quarerex info");
            sender.sendMessage(ChatColor.AQUA + "/quarerex info <id>");
            sender.sendMessage(ChatColor.AQUA + "/quarerex showcatalyst <id>");
            sender.sendMessage(ChatColor.AQUA + "/quarerex debuginfo");
            if (admin) {
                sender.sendMessage(ChatColor.AQUA + "/quarerex create <id> <name>");
                sender.sendMessage(ChatColor.AQUA + "/quarerex addfuel <id> <material> <conv> <speed>");
                sender.sendMessage(ChatColor.AQUA + "/quarerex addconversion <id> <from> <to>");
                sender.sendMessage(ChatColor.AQUA + "/quarerex addconversion <id> <from> <to> [\"Comment\"] <chance> [cmd]...");
                sender.sendMessage(ChatColor.AQUA + "/quarerex addconversion <id> <from> table <tableName>");
                sender.sendMessage(ChatColor.AQUA + "/quarerex addconversion <id> <from> table <tableName> [\"Comment\"] <chance> [cmd]...");
                sender.sendMessage(ChatColor.AQUA + "/quarerex createtable <name> <block chance>...");
                sender.sendMessage(ChatColor.AQUA + "/quarerex listmachines");
                sender.sendMessage(ChatColor.AQUA + "/quarerex listtables");
                sender.sendMessage(ChatColor.AQUA + "/quarerex removetable <name>");
                sender.sendMessage(ChatColor.AQUA + "/quarerex removeconversion <id> <from>");
                sender.sendMessage(ChatColor.AQUA + "/quarerex removefuel <id> <fuel>");
                sender.sendMessage(ChatColor.AQUA + "/quarerex reload");
            }
            return true;
        }

        // Lowercasing with Locale.ROOT lets "INFO" or "Info" match and avoids locale-specific case
        // rules such as the Turkish dotted and dotless i.
        String sub = args[0].toLowerCase(Locale.ROOT);

        // PLAYER + ADMIN
        if (sub.equals("info")) {

            // Bare info lists every machine ID with its name; an ID in args[1] switches to the
            // detailed view below, and any further arguments are ignored.
            if (args.length == 1) {
                sender.sendMessage(ChatColor.YELLOW + "Machines:");
                for (MachineDefinition m : machineRegistry.getMachines().values()) {
                    sender.sendMessage(" - " + m.getId() + ChatColor.GRAY + " (" + m.getName() + ")");
                }
                return true;
            }

            MachineDefinition m = machineRegistry.getById(args[1]);
            if (m == null) {
                sender.sendMessage(ChatColor.RED + "Unknown machine ID.");
                return true;
            }

            sender.sendMessage(ChatColor.YELLOW + "Machine: " + m.getName());
            sender.sendMessage(ChatColor.YELLOW + "ID: " + m.getId());

            // Clickable "View Catalyst"
            ItemStack cat = m.getCatalyst();
            // Uses the item's custom display name when its meta has one, otherwise the material
            // enum name such as DIAMOND; hasItemMeta is checked first so getItemMeta is only read
            // when meta exists.
            String catName = cat.hasItemMeta() && cat.getItemMeta().hasDisplayName()
                    ? cat.getItemMeta().getDisplayName()
                    : cat.getType().name();

            sender.sendMessage(ChatColor.YELLOW + "Catalyst: " + catName);

            // Only players get the clickable line, because the spigot chat component call is on
            // Player; a console sender sees just the catalyst name printed above.
            if (sender instanceof Player p) {
                TextComponent msg = new TextComponent(ChatColor.AQUA + "Click here to view catalyst");
                // RUN_COMMAND makes the client send "/quarerex showcatalyst <id>" as that player,
                // which lands in the showcatalyst branch below and so needs no admin permission.
                msg.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND,
                        "/quarerex showcatalyst " + m.getId()));
                p.spigot().sendMessage(msg);
            }

            sender.sendMessage(ChatColor.YELLOW + "Fuels:");
            // Each fuel prints its stored values as they are, so a fuel added as COAL 8 20 shows
            // as " - COAL: 8 conv, 20 ticks".
            for (MachineDefinition.FuelInfo fi : m.getFuels()) {
                sender.sendMessage(" - " + fi.fuelType +
                        ": " + fi.conversionsPerFuel + " conv, " +
                        fi.fuelSpeed + " ticks");
            }

            sender.sendMessage(ChatColor.YELLOW + "Conversions:");
            for (MachineDefinition.Conversion c : m.getConversions()) {

                // Table conversions show their table name; others show the target material, or the
                // text "null" when no target material is set.
                String target = c.isTable ? c.tableName : (c.to != null ? c.to.name() : "null");
                String line = " - " + c.from + " -> " + target;
                sender.sendMessage(line);

                // The note line is skipped when the note is null or empty.
                if (c.comment != null && !c.comment.isEmpty()) {
                    sender.sendMessage(ChatColor.LIGHT_PURPLE + "        " + c.comment);
                }

                // The chance is a boxed Double, so null means no chance is stored and the line is
                // left out.
                if (c.chance != null) {
                    sender.sendMessage(ChatColor.DARK_GRAY + "    Chance: " + c.chance);
                }
                // Only the number of stored commands is shown, not their text.
                if (c.commands != null && !c.commands.isEmpty()) {
                    sender.sendMessage(ChatColor.DARK_GRAY + "    Commands: " + c.commands.size());
                }
            }

            return true;
        }

        if (sub.equals("showcatalyst")) {
            // The pattern variable binds the Player needed for openInventory further down.
            if (!(sender instanceof Player player)) {
                sender.sendMessage(ChatColor.RED + "Players only.");
                return true;
            }

            // Exactly two arguments are required, the subcommand and the machine ID.
            if (args.length != 2) {
                sender.sendMessage(ChatColor.RED + "Usage: /quarerex showcatalyst <id>");
                return true;
            }

            MachineDefinition def = machineRegistry.getById(args[1]);
            if (def == null) {
                sender.sendMessage(ChatColor.RED + "Unknown machine: " + args[1]);
                return true;
            }

            // Nine slots give a single-row chest view, and slot 4 is its centre; a new
            // CatalystPreviewHolder is created for each opening.
            Inventory inv = Bukkit.createInventory(new CatalystPreviewHolder(), 9,
                    ChatColor.DARK_AQUA + "Catalyst Preview");
            // The definition's catalyst stack is the only item placed; the other eight slots stay
            // empty.
            inv.setItem(4, def.getCatalyst());

            player.openInventory(inv);
            return true;
        }

        // ADMIN-ONLY
        if (!admin) {
            // Everything past this point, debuginfo included, requires quarerex.admin.
            sender.sendMessage(ChatColor.RED + "You do not have permission.");
            return true;
        }

        // DEBUGINFO
        if (sub.equals("debuginfo")) {
            if (!(sender instanceof Player player)) {
                sender.sendMessage("Players only.");
                return true;
            }

            // getTargetBlockExact(6) follows the player's line of sight for up to six blocks and
            // returns null when nothing is hit, which the check below handles.
            Block target = player.getTargetBlockExact(6);
            // Anything other than a conduit block, or no block at all, is refused before any state
            // is looked up.
            if (target == null || target.getType() != Material.CONDUIT) {
                sender.sendMessage(ChatColor.RED + "Look at a conduit machine.");
                return true;
            }

            // The lines that follow print fields straight from this ConduitState; nothing is
            // recomputed here.
            ConduitState state = manager.getOrCreateState(target);

            sender.sendMessage(ChatColor.YELLOW + "Machine ID: " + state.machineId);
            sender.sendMessage(ChatColor.YELLOW + "Radius: " + state.lastKnownRadius);
            sender.sendMessage(ChatColor.YELLOW + "Frame: " + state.frameTypeLabel);
            sender.sendMessage(ChatColor.YELLOW + "Pattern: " + state.patternName);
            sender.sendMessage(ChatColor.YELLOW + "Fuel stacks: " + state.extraFuelStacks);
            sender.sendMessage(ChatColor.YELLOW + "Speed stars: " + state.speedStars);
            sender.sendMessage(ChatColor.YELLOW + "Remaining conversions: " + state.remainingConversionsInBatch);
            // Clamped at zero: with totalValidBlocks 10 and convertedThisBatch 12 it prints 0
            // rather than -2.
            sender.sendMessage(ChatColor.YELLOW + "Valid blocks remaining: " +
                    Math.max(0, state.totalValidBlocks - state.convertedThisBatch));

            return true;
        }

        // RELOAD
        if (sub.equals("reload")) {
            // Reloads machines first, then tables from the same file that saveTables writes to;
            // conduit states held by the manager are not touched here.
            machineRegistry.loadMachines();
            tableRegistry.load(plugin.getTablesFile());
            sender.sendMessage(ChatColor.GREEN + "QuareRex reloaded.");
            return true;
        }

        // CREATE
        if (sub.equals("create")) {
            // Players only, because the catalyst is taken from the sender's main hand.
            if (!(sender instanceof Player player)) {
                sender.sendMessage(ChatColor.RED + "Players only.");
                return true;
            }

            // Only args[1] and args[2] are read, so a name typed with spaces keeps only its first
            // word.
            if (args.length < 3) {
                sender.sendMessage(ChatColor.RED + "Usage: /quarerex create <id> <name>");
                return true;
            }

            String id = args[1];
            String name = args[2];

            // An ID that already exists is refused before anything changes.
            if (machineRegistry.getById(id) != null) {
                sender.sendMessage(ChatColor.RED + "A machine with that ID already exists.");
                return true;
            }

            // isAir covers every air material, so an empty main hand is refused.
            if (player.getInventory().getItemInMainHand().getType().isAir()) {
                sender.sendMessage(ChatColor.RED + "Hold the catalyst item in your main hand.");
                return true;
            }

            // The stack currently in the main hand is passed to the constructor as the catalyst.
            MachineDefinition def = new MachineDefinition(id, name,
                    player.getInventory().getItemInMainHand());

            // Put straight into the map returned by getMachines, then saved and reloaded; every
            // machine edit in this method follows this same save-then-load order.
            machineRegistry.getMachines().put(id, def);
            machineRegistry.saveMachines();
            machineRegistry.loadMachines();

            // The main hand is read again only to print its material.
            sender.sendMessage(ChatColor.GREEN + "Created machine '" + id + "' with catalyst: " +
                    player.getInventory().getItemInMainHand().getType());

            return true;
        }

        // ADD FUEL
        if (sub.equals("addfuel")) {
            // At least five arguments are needed; anything after args[4] is ignored.
            if (args.length < 5) {
                sender.sendMessage(ChatColor.RED + "Usage: /quarerex addfuel <id> <material> <conv> <speed>");
                return true;
            }

            MachineDefinition def = machineRegistry.getById(args[1]);
            if (def == null) {
                sender.sendMessage(ChatColor.RED + "Unknown machine: " + args[1]);
                return true;
            }

            // matchMaterial takes names case-insensitively, so "coal" and "COAL" both resolve;
            // null means no such material.
            Material mat = Material.matchMaterial(args[2]);
            if (mat == null) {
                sender.sendMessage(ChatColor.RED + "Invalid material: " + args[2]);
                return true;
            }

            // Both values must parse as int; any int is accepted, with no range check done here.
            int conv;
            int speed;
            try {
                conv = Integer.parseInt(args[3]);
                speed = Integer.parseInt(args[4]);
            } catch (NumberFormatException ex) {
                sender.sendMessage(ChatColor.RED + "Conversions and speed must be numbers.");
                return true;
            }

            // Added directly to the list from getFuels, then saved and reloaded; removefuel later
            // removes every entry of the same material at once.
            def.getFuels().add(new MachineDefinition.FuelInfo(mat, conv, speed));
            machineRegistry.saveMachines();
            machineRegistry.loadMachines();

            sender.sendMessage(ChatColor.GREEN + "Added fuel " + mat + " to machine " + def.getId());
            return true;
        }

        // ADD CONVERSION
        if (sub.equals("addconversion")) {

            // 1) SIMPLE: <id> <from> <to>
            if (args.length == 4) {
                // Form 1, exactly four arguments: a plain material-to-material conversion with no
                // chance, note or commands.
                MachineDefinition def = machineRegistry.getById(args[1]);
                if (def == null) {
                    sender.sendMessage(ChatColor.RED + "Unknown machine: " + args[1]);
                    return true;
                }

                Material from = Material.matchMaterial(args[2]);
                Material to = Material.matchMaterial(args[3]);

                if (from == null || to == null) {
                    sender.sendMessage(ChatColor.RED + "Invalid materials.");
                    return true;
                }

                def.addConversion(from, to);
                machineRegistry.saveMachines();
                machineRegistry.loadMachines();

                sender.sendMessage(ChatColor.GREEN + "Added conversion " + from + " -> " + to);
                return true;
            }

            // 2) SIMPLE TABLE: <id> <from> table <tableName>
            if (args.length == 5 && args[3].equalsIgnoreCase("table")) {
                // Form 2, exactly five arguments with "table" (any case) in args[3]: the source
                // material maps to a named table.
                MachineDefinition def = machineRegistry.getById(args[1]);
                if (def == null) {
                    sender.sendMessage(ChatColor.RED + "Unknown machine: " + args[1]);
                    return true;
                }

                Material from = Material.matchMaterial(args[2]);
                if (from == null) {
                    sender.sendMessage(ChatColor.RED + "Invalid material: " + args[2]);
                    return true;
                }

                String tableName = args[4];
                // The table must already exist in the registry; createtable has to run first.
                if (tableRegistry.get(tableName) == null) {
                    sender.sendMessage(ChatColor.RED + "Unknown table: " + tableName);
                    return true;
                }

                def.addTableConversion(from, tableName);
                machineRegistry.saveMachines();
                machineRegistry.loadMachines();

                sender.sendMessage(ChatColor.GREEN + "Added table conversion " + from + " -> " + tableName);
                return true;
            }

            // 3) ADVANCED CONVERSION WITH COMMAND SUPPORT
            // /quarerex addconversion <id> <from> <to> [comment...] <chance> [cmd...]
            if (args.length >= 5 && !args[3].equalsIgnoreCase("table")) {
                // Form 3, five or more arguments with args[3] not "table": args[3] is the target
                // material, and args[4] onward hold the optional note, the chance and then the
                // command groups.
                MachineDefinition def = machineRegistry.getById(args[1]);
                if (def == null) {
                    sender.sendMessage(ChatColor.RED + "Unknown machine: " + args[1]);
                    return true;
                }

                Material from = Material.matchMaterial(args[2]);
                Material to = Material.matchMaterial(args[3]);

                if (from == null || to == null) {
                    sender.sendMessage(ChatColor.RED + "Invalid materials.");
                    return true;
                }

                // index starts at the first token after the target and, when a note is present,
                // ends on the token that closes the note.
                int index = 4;
                String comment = null;
                Double chance;
                int cmdStartIndex;

                // optional comment
                if (args.length >= 6 && args[4].startsWith("\"")) {
                    // A note needs at least six arguments and args[4] starting with a double
                    // quote; with only five arguments a quoted token falls to the else branch and
                    // fails to parse as a chance.
                    StringBuilder sb = new StringBuilder();
                    boolean closed = false;

                    // Joins tokens with single spaces until one ends with a quote; the tokens
                    // '"Rare' and 'find"' become '"Rare find"', leaving index on the second token.
                    for (; index < args.length; index++) {
                        String part = args[index];
                        if (sb.length() > 0) sb.append(" ");
                        sb.append(part);

                        if (part.endsWith("\"")) {
                            closed = true;
                            break;
                        }
                    }

                    // If no token ends with a quote, the command stops here and nothing is added.
                    if (!closed) {
                        sender.sendMessage(ChatColor.RED + "Unclosed comment. Use quotes like \"My comment here\".");
                        return true;
                    }

                    // Cuts off the first and last characters, the two quotes, so '"Rare find"'
                    // becomes 'Rare find'.
                    String raw = sb.toString();
                    comment = raw.substring(1, raw.length() - 1);

                    // The chance must be the token right after the one that closed the note.
                    if (index + 1 >= args.length) {
                        sender.sendMessage(ChatColor.RED + "Missing chance after comment.");
                        return true;
                    }

                    try {
                        chance = Double.parseDouble(args[index + 1]);
                    } catch (NumberFormatException ex) {
                        sender.sendMessage(ChatColor.RED + "Invalid chance: " + args[index + 1]);
                        return true;
                    }

                    // Commands start two past the closing token: with the note on args[4] and
                    // args[5], the chance is args[6] and commands begin at args[7].
                    cmdStartIndex = index + 2;

                } else {
                    // no comment: args[4] should be chance
                    try {
                        // Without a note args[4] must be the chance, such as 0.25, and commands
                        // begin at args[5].
                        chance = Double.parseDouble(args[4]);
                    } catch (NumberFormatException ex) {
                        sender.sendMessage(ChatColor.RED + "Invalid chance: " + args[4]);
                        return true;
                    }
                    cmdStartIndex = 5;
                }

                // parse command tokens
                List<String> commands = new ArrayList<>();
                // Holds the command being built across tokens; null means no bracket is currently
                // open.
                StringBuilder current = null;

                // Tokens outside brackets are skipped, and a group still open when the arguments
                // end is dropped; '[say' 'hello' 'world]' yields "say hello world".
                for (int i = cmdStartIndex; i < args.length; i++) {
                    String part = args[i];

                    // A token starting with a bracket always starts a new command, discarding any
                    // unfinished one.
                    if (part.startsWith("[")) {
                        current = new StringBuilder();
                        current.append(part.substring(1));

                        // A one-token group such as '[heal]' closes at once: the trailing bracket
                        // is cut and "heal" is stored.
                        if (part.endsWith("]") && part.length() > 1) {
                            current.setLength(current.length() - 1);
                            commands.add(current.toString());
                            current = null;
                        }

                    } else if (current != null) {
                        // Inner tokens are joined with one space, and the closing bracket is cut
                        // from the end when the token carrying it arrives.
                        current.append(" ").append(part);

                        if (part.endsWith("]")) {
                            current.setLength(current.length() - 1);
                            commands.add(current.toString());
                            current = null;
                        }
                    }
                }

                // Stores the chance, the commands in the order they were typed, and the note,
                // which stays null when none was given.
                def.addConversionWithCommands(from, to, chance, commands, comment);
                machineRegistry.saveMachines();
                machineRegistry.loadMachines();

                // The confirmation reports the parsed values, so a mis-split note or command group
                // is visible in the command count.
                sender.sendMessage(ChatColor.GREEN + "Added conversion " + from + " -> " + to +
                        " with chance " + chance + ", " + commands.size() + " commands" +
                        (comment != null ? " and note: " + comment : "") + ".");
                return true;
            }

            // 4) ADVANCED TABLE CONVERSION WITH COMMANDS
            // /quarerex addconversion <id> <from> table <tableName> [comment...] <chance> [cmd...]
            if (args.length >= 6 && args[3].equalsIgnoreCase("table")) {
                // Form 4, six or more arguments with "table" in args[3]: the same parsing as form
                // 3, shifted one slot to the right because args[4] holds the table name.
                MachineDefinition def = machineRegistry.getById(args[1]);
                if (def == null) {
                    sender.sendMessage(ChatColor.RED + "Unknown machine: " + args[1]);
                    return true;
                }

                Material from = Material.matchMaterial(args[2]);
                if (from == null) {
                    sender.sendMessage(ChatColor.RED + "Invalid material: " + args[2]);
                    return true;
                }

                String tableName = args[4];
                if (tableRegistry.get(tableName) == null) {
                    sender.sendMessage(ChatColor.RED + "Unknown table: " + tableName);
                    return true;
                }

                // index 5 is the first token after the table name.
                int index = 5;
                String comment = null;
                Double chance;
                int cmdStartIndex;

                // optional comment in quotes
                if (args.length >= 7 && args[5].startsWith("\"")) {
                    // A note here needs at least seven arguments and args[5] starting with a
                    // double quote.
                    StringBuilder sb = new StringBuilder();
                    boolean closed = false;

                    for (; index < args.length; index++) {
                        String part = args[index];
                        if (sb.length() > 0) sb.append(" ");
                        sb.append(part);

                        if (part.endsWith("\"")) {
                            closed = true;
                            break;
                        }
                    }

                    if (!closed) {
                        sender.sendMessage(ChatColor.RED + "Unclosed comment. Use quotes like \"My comment here\".");
                        return true;
                    }

                    String raw = sb.toString();
                    comment = raw.substring(1, raw.length() - 1);

                    // next token after comment is chance
                    if (index + 1 >= args.length) {
                        sender.sendMessage(ChatColor.RED + "Missing chance after comment.");
                        return true;
                    }
                    try {
                        chance = Double.parseDouble(args[index + 1]);
                    } catch (NumberFormatException ex) {
                        sender.sendMessage(ChatColor.RED + "Invalid chance: " + args[index + 1]);
                        return true;
                    }

                    // With the note on args[5] and args[6], the chance is args[7] and commands
                    // begin at args[8].
                    cmdStartIndex = index + 2;

                } else {
                    // no comment: args[5] should be chance
                    try {
                        // Without a note args[5] must be the chance, and commands begin at
                        // args[6].
                        chance = Double.parseDouble(args[5]);
                    } catch (NumberFormatException ex) {
                        sender.sendMessage(ChatColor.RED + "Invalid chance: " + args[5]);
                        return true;
                    }
                    cmdStartIndex = 6;
                }

                // parse command tokens
                List<String> commands = new ArrayList<>();
                StringBuilder current = null;

                // Same bracket grouping rules as form 3: skip stray tokens, join inner tokens with
                // spaces, drop an unclosed last group.
                for (int i = cmdStartIndex; i < args.length; i++) {
                    String part = args[i];

                    if (part.startsWith("[")) {
                        current = new StringBuilder();
                        current.append(part.substring(1)); // remove [

                        if (part.endsWith("]") && part.length() > 1) {
                            current.setLength(current.length() - 1);
                            commands.add(current.toString());
                            current = null;
                        }

                    } else if (current != null) {
                        current.append(" ").append(part);

                        if (part.endsWith("]")) {
                            current.setLength(current.length() - 1);
                            commands.add(current.toString());
                            current = null;
                        }
                    }
                }

                // The table conversion keeps the chance, the ordered commands and the note, which
                // may be null.
                def.addTableConversionWithCommands(from, tableName, chance, commands, comment);
                machineRegistry.saveMachines();
                machineRegistry.loadMachines();

                sender.sendMessage(ChatColor.GREEN + "Added table conversion " + from + " -> " + tableName +
                        " with chance " + chance + ", " + commands.size() + " commands" +
                        (comment != null ? " and note: " + comment : "") + ".");
                return true;
            }

            // anything else -> usage
            sender.sendMessage(ChatColor.RED + "Usage:");
            // Only one to three arguments reach this point, because every longer shape is caught
            // by one of the four forms above.
            sender.sendMessage("/quarerex addconversion <id> <from> <to> [\"Comment\"] <chance> [cmd]...");
            sender.sendMessage("/quarerex addconversion <id> <from> table <tableName> [\"Comment\"] <chance> [cmd]...");
            return true;
        }

        // CREATE TABLE
        if (sub.equals("createtable")) {
            // Needs the name plus at least one block and chance pair, with an even total:
            // "createtable gems DIAMOND 0.1 EMERALD 0.2" has six arguments and passes, while a
            // missing chance makes the count odd and is refused.
            if (args.length < 4 || args.length % 2 != 0) {
                sender.sendMessage(ChatColor.RED + "Usage: /quarerex createtable <name> <block chance>...");
                return true;
            }

            String name = args[1];
            // The table is filled completely before it is registered, so an invalid pair returns
            // before the registry changes.
            ConversionTable table = new ConversionTable(name);

            // Even indexes hold materials and odd ones chances; the even-length check above keeps
            // args[i + 1] within range.
            for (int i = 2; i < args.length; i += 2) {
                Material mat = Material.matchMaterial(args[i]);
                if (mat == null) {
                    sender.sendMessage(ChatColor.RED + "Invalid material: " + args[i]);
                    return true;
                }

                double chance;
                try {
                    chance = Double.parseDouble(args[i + 1]);
                } catch (NumberFormatException ex) {
                    sender.sendMessage(ChatColor.RED + "Invalid chance: " + args[i + 1]);
                    return true;
                }

                // Each chance is added as given; no sum or range check happens here.
                table.add(mat, chance);
            }

            // Registered first and then written out, so the saved file includes the new table.
            tableRegistry.register(table);
            saveTables();

            sender.sendMessage(ChatColor.GREEN + "Created table: " + name);
            return true;
        }

        // LIST MACHINES
        if (sub.equals("listmachines")) {
            sender.sendMessage(ChatColor.YELLOW + "Machines:");
            // Prints the same ID and name list as bare info.
            for (MachineDefinition m : machineRegistry.getMachines().values()) {
                sender.sendMessage(" - " + m.getId() + " (" + m.getName() + ")");
            }
            return true;
        }

        // LIST TABLES
        if (sub.equals("listtables")) {
            sender.sendMessage(ChatColor.YELLOW + "Tables:");
            // Only table names are listed, not their entries.
            for (String name : tableRegistry.getAll().keySet()) {
                sender.sendMessage(" - " + name);
            }
            return true;
        }

        // REMOVE TABLE
        if (sub.equals("removetable")) {
            if (args.length != 2) {
                sender.sendMessage(ChatColor.RED + "Usage: /quarerex removetable <name>");
                return true;
            }

            String name = args[1];
            // Removes through the map returned by getAll and writes the file only when a table was
            // actually there; machine conversions that name the table are left unchanged.
            if (tableRegistry.getAll().remove(name) != null) {
                saveTables();
                sender.sendMessage(ChatColor.GREEN + "Removed table: " + name);
            } else {
                sender.sendMessage(ChatColor.RED + "No such table: " + name);
            }
            return true;
        }

        // REMOVE CONVERSION
        if (sub.equals("removeconversion")) {
            if (args.length != 3) {
                sender.sendMessage(ChatColor.RED + "Usage: /quarerex removeconversion <id> <from>");
                return true;
            }

            MachineDefinition def = machineRegistry.getById(args[1]);
            if (def == null) {
                sender.sendMessage(ChatColor.RED + "Unknown machine: " + args[1]);
                return true;
            }

            Material from = Material.matchMaterial(args[2]);
            if (from == null) {
                sender.sendMessage(ChatColor.RED + "Invalid material: " + args[2]);
                return true;
            }

            // Removes every conversion with this source material, both plain and table forms; enum
            // constants are compared by identity.
            boolean removed = def.getConversions().removeIf(c -> c.from == from);

            // Save and reload run whether or not anything was removed.
            machineRegistry.saveMachines();
            machineRegistry.loadMachines();

            if (removed) {
                sender.sendMessage(ChatColor.GREEN + "Removed conversion for " + from);
            } else {
                sender.sendMessage(ChatColor.RED + "No conversion found for " + from);
            }

            return true;
        }

        // REMOVE FUEL
        if (sub.equals("removefuel")) {
            if (args.length != 3) {
                sender.sendMessage(ChatColor.RED + "Usage: /quarerex removefuel <id> <fuel>");
                return true;
            }

            MachineDefinition def = machineRegistry.getById(args[1]);
            if (def == null) {
                sender.sendMessage(ChatColor.RED + "Unknown machine: " + args[1]);
                return true;
            }

            Material fuel = Material.matchMaterial(args[2]);
            if (fuel == null) {
                sender.sendMessage(ChatColor.RED + "Invalid material: " + args[2]);
                return true;
            }

            // Removes every fuel entry of this material, not just the first one.
            boolean removed = def.getFuels().removeIf(f -> f.fuelType == fuel);

            machineRegistry.saveMachines();
            machineRegistry.loadMachines();

            if (removed) {
                sender.sendMessage(ChatColor.GREEN + "Removed fuel " + fuel);
            } else {
                sender.sendMessage(ChatColor.RED + "No fuel " + fuel + " found");
            }

            return true;
        }

        // Only admins can get here, because the permission gate has already stopped everyone else.
        sender.sendMessage(ChatColor.RED + "Unknown subcommand.");
        return true;
    }

    // ============================================================
    // TAB COMPLETE
    // ============================================================

    @Override
    public List<String> onTabComplete(CommandSender sender, Command cmd, String alias, String[] args) {
        // Completion uses the same permission check as onCommand, so suggestions follow what the
        // sender may run.
        boolean admin = sender.hasPermission("quarerex.admin");
        List<String> out = new ArrayList<>();

        // FIRST ARG: subcommands
        if (args.length == 1) {
            // The first position offers the open subcommands to everyone and the rest only to
            // admins, narrowed by what has been typed so far.
            out.add("info");
            out.add("showcatalyst");
            out.add("debuginfo");

            if (admin) {
                out.add("create");
                out.add("addfuel");
                out.add("addconversion");
                out.add("createtable");
                out.add("listmachines");
                out.add("listtables");
                out.add("removetable");
                out.add("removeconversion");
                out.add("removefuel");
                out.add("reload");
            }
            return filter(out, args[0]);
        }

        // ---- INFO ----
        if (args[0].equalsIgnoreCase("info")) {
            // Only the second position gets machine IDs; later positions get nothing.
            if (args.length == 2) {
                out.addAll(machineRegistry.getMachines().keySet());
                return filter(out, args[1]);
            }
            return Collections.emptyList();
        }

        // ---- SHOWCATALYST ----
        if (args[0].equalsIgnoreCase("showcatalyst")) {
            if (args.length == 2) {
                out.addAll(machineRegistry.getMachines().keySet());
                return filter(out, args[1]);
            }
            return Collections.emptyList();
        }

        // Non-admins get no suggestions past this point, debuginfo included.
        if (!admin) return Collections.emptyList();

        // ---- CREATE ----
        if (args[0].equalsIgnoreCase("create")) {
            // The placeholder is offered as a hint, and it disappears once the typed text no
            // longer matches its prefix.
            if (args.length == 2) {
                out.add("<id>");
                return filter(out, args[1]);
            }
            // Past the third position create matches none of the later checks and ends at the
            // final empty list.
            if (args.length == 3) {
                out.add("<name>");
                return filter(out, args[2]);
            }
        }

        // ---- ADD FUEL ----
        if (args[0].equalsIgnoreCase("addfuel")) {
            if (args.length == 2) {
                out.addAll(machineRegistry.getMachines().keySet());
                return filter(out, args[1]);
            }
            // The third position suggests fuel materials; the conv and speed positions get no
            // suggestions.
            if (args.length == 3) {
                for (Material m : Material.values()) out.add(m.name());
                return filter(out, args[2]);
            }
        }

        // ---- ADD CONVERSION ----
        if (args[0].equalsIgnoreCase("addconversion")) {

            if (args.length == 2) {
                out.addAll(machineRegistry.getMachines().keySet());
                return filter(out, args[1]);
            }
            if (args.length == 3) {
                for (Material m : Material.values()) out.add(m.name());
                return filter(out, args[2]);
            }
            // The fourth position offers "table" alongside material names, because either shape
            // can follow.
            if (args.length == 4) {
                out.add("table");
                for (Material m : Material.values()) out.add(m.name());
                return filter(out, args[3]);
            }
            // The fifth position lists table names only after "table"; in the material form it is
            // the note or chance slot and gets nothing.
            if (args.length == 5 && args[3].equalsIgnoreCase("table")) {
                out.addAll(tableRegistry.getAll().keySet());
                return filter(out, args[4]);
            }
            return Collections.emptyList();
        }

        // ---- CREATE TABLE ----
        if (args[0].equalsIgnoreCase("createtable")) {
            if (args.length == 2) {
                out.add("<tableName>");
                return filter(out, args[1]);
            }
            if (args.length >= 3) {
                // With the name at args[1], materials sit at even indexes, so an odd length means
                // a material is being typed: length 3 is args[2], a material, and length 4 is
                // args[3], a chance.
                if (args.length % 2 == 1) {
                    for (Material m : Material.values()) out.add(m.name());
                    return filter(out, args[args.length - 1]);
                }
                out.add("<chance>");
                return filter(out, args[args.length - 1]);
            }
            return Collections.emptyList();
        }

        // ---- REMOVE TABLE ----
        if (args[0].equalsIgnoreCase("removetable")) {
            if (args.length == 2) {
                out.addAll(tableRegistry.getAll().keySet());
                return filter(out, args[1]);
            }
            return Collections.emptyList();
        }

        // ---- REMOVE CONVERSION ----
        if (args[0].equalsIgnoreCase("removeconversion")) {
            if (args.length == 2) {
                out.addAll(machineRegistry.getMachines().keySet());
                return filter(out, args[1]);
            }
            if (args.length == 3) {
                for (Material m : Material.values()) out.add(m.name());
                return filter(out, args[2]);
            }
            return Collections.emptyList();
        }

        // ---- REMOVE FUEL ----
        if (args[0].equalsIgnoreCase("removefuel")) {
            if (args.length == 2) {
                out.addAll(machineRegistry.getMachines().keySet());
                return filter(out, args[1]);
            }
            if (args.length == 3) {
                for (Material m : Material.values()) out.add(m.name());
                return filter(out, args[2]);
            }
            return Collections.emptyList();
        }

        return Collections.emptyList();
    }

    /**
     * Case-insensitive prefix match that keeps the original case and order: prefix "add" keeps
     * addfuel and addconversion, and an empty prefix keeps everything.
     */
    private List<String> filter(List<String> list, String prefix) {
        String p = prefix.toLowerCase(Locale.ROOT);
        List<String> out = new ArrayList<>();
        for (String s : list) {
            if (s.toLowerCase(Locale.ROOT).startsWith(p)) out.add(s);
        }
        return out;
    }
}
