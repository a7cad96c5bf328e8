// Stand-in for the Bukkit API, written for this plug-in: only the members it calls.
package org.bukkit.entity;

import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;

/**
 * The stand-in server's player. What it is told is printed, colour codes stripped. Its permissions
 * are all of them as an op, else those whose plugin.yml default is true.
 */
public class Player extends HumanEntity implements CommandSender {

    private final Server server;
    private Block target;

    public Player(Server server) {
        super(server.getWorlds().get(0));
        this.server = server;
    }

    @Override
    public void sendMessage(String message) {
        server.print("> " + ChatColor.stripColor(message));
    }

    @Override
    public boolean hasPermission(String permission) {
        return isOp() || server.getPluginManager().isGrantedByDefault(permission);
    }

    public void setTargetBlock(Block block) {
        target = block;
    }

    /**
     * The block the player looks at, null when it is AIR. Distance is not modelled.
     */
    public Block getTargetBlockExact(int maxDistance) {
        return target == null || target.getType() == Material.AIR ? null : target;
    }

    public Spigot spigot() {
        return new Spigot();
    }

    /**
     * Rich chat: the plain text, and the command that a click would run.
     */
    public class Spigot {

        public void sendMessage(BaseComponent... components) {
            for (BaseComponent c : components) {
                String click = c.getClickEvent() == null ? "" : " [click: " + c.getClickEvent().getValue() + "]";
                Player.this.sendMessage(c.toLegacyText() + click);
            }
        }
    }
}
