// Stand-in for the Bukkit server: one world, one player, the console, plug-ins and the scheduler.
package org.bukkit;

import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Everything it shows goes to one stream: what the player and the console are told, drops,
 * particles and commands dispatched to the console, which are kept too.
 */
public class Server {

    private final File folder;
    private final PrintStream out;
    private final List<World> worlds = new ArrayList<>();
    private final PluginManager pluginManager = new PluginManager(this);
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final List<String> consoleCommands = new ArrayList<>();
    private final Player player;
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            print("console> " + ChatColor.stripColor(message));
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }
    };

    public Server(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        worlds.add(new World(this, "world"));
        player = new Player(this);
        player.setOp(true);
        Bukkit.setServer(this);
    }

    public void print(String line) {
        out.println(line);
    }

    public File getPluginFolder() {
        return new File(folder, "plugins");
    }

    public List<World> getWorlds() {
        return worlds;
    }

    public World getWorld(UUID uid) {
        for (World w : worlds) if (w.getUID().equals(uid)) return w;
        return null;
    }

    public Player getPlayer() {
        return player;
    }

    public CommandSender getConsoleSender() {
        return console;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public List<String> getConsoleCommands() {
        return consoleCommands;
    }

    /**
     * One tick: due tasks run, then every world's time moves on by one.
     */
    public void tick() {
        scheduler.tick();
        for (World w : worlds) w.setFullTime(w.getFullTime() + 1);
    }

    /**
     * Runs a plug-in command. A line the console runs is kept and printed whether or not a
     * plug-in knows it, since the game's own commands are not modelled.
     */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        if (sender == console) {
            consoleCommands.add(commandLine);
            print("console ran: " + commandLine);
        }
        String[] words = commandLine.split(" ", -1);
        PluginCommand cmd = pluginManager.getCommand(words[0]);
        if (cmd == null || cmd.getExecutor() == null || !cmd.getPlugin().isEnabled()) {
            if (sender != console) sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        try {
            if (cmd.getExecutor().onCommand(sender, cmd, words[0], args)) return true;
            sender.sendMessage(cmd.getUsage().replace("<command>", words[0]));
        } catch (RuntimeException ex) {
            sender.sendMessage("An internal error occurred while attempting to perform this command");
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * The completions a plug-in offers for a command line; the last word may be empty.
     */
    public List<String> tabComplete(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ", -1);
        PluginCommand cmd = pluginManager.getCommand(words[0]);
        if (cmd == null || cmd.getTabCompleter() == null || !cmd.getPlugin().isEnabled()) return Collections.emptyList();
        return cmd.getTabCompleter().onTabComplete(sender, cmd, words[0], Arrays.copyOfRange(words, 1, words.length));
    }
}
