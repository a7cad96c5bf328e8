// Stand-in server for the Bukkit API stand-in: it loads plug-in jars the way a server does and
// plays a player's and the console's actions, read one a line.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.PluginManager;

/**
 * Usage: java -jar bukkit-standin.jar FOLDER &lt; actions. Every jar in FOLDER/plugins is loaded and
 * enabled; at "stop" or the end of input they are disabled. The actions are listed in the README.
 */
public class ConsoleServer {

    private final Server server;
    private final Player player;
    private final World world;

    public ConsoleServer(File folder, PrintStream out) {
        server = new Server(folder, out);
        player = server.getPlayer();
        world = server.getWorlds().get(0);
    }

    public Server getServer() {
        return server;
    }

    public static void main(String[] args) throws IOException, ReflectiveOperationException {
        ConsoleServer console = new ConsoleServer(new File(args.length > 0 ? args[0] : "."), System.out);
        File[] jars = console.server.getPluginFolder().listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars != null) {
            Arrays.sort(jars);
            PluginManager pm = console.server.getPluginManager();
            for (File jar : jars) pm.enablePlugin(pm.loadPlugin(jar));
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && console.run(line)) {
            // each line is one action
        }
        console.server.getPluginManager().disablePlugins();
    }

    /**
     * Echoes and plays one action; false at "stop". A malformed action is reported and skipped.
     */
    public boolean run(String line) {
        // Only leading blanks go: a tab line may end on an empty word.
        line = line.stripLeading();
        if (line.isBlank() || line.startsWith("#")) return true;
        server.print("$ " + line);
        String[] w = line.split(" ");
        try {
            if (line.startsWith("/")) server.dispatchCommand(player, line.substring(1));
            else if (w[0].equals("stop")) return false;
            else act(w, line);
        } catch (RuntimeException | IOException | ReflectiveOperationException ex) {
            server.print("error: " + ex);
        }
        return true;
    }

    private void act(String[] w, String line) throws IOException, ReflectiveOperationException {
        switch (w[0]) {
            case "console" -> server.dispatchCommand(server.getConsoleSender(), line.substring(8));
            case "tab" -> server.print("tab: " + String.join(" ", server.tabComplete(player, line.substring(4))));
            case "op", "deop" -> player.setOp(w[0].equals("op"));
            case "setblock" -> block(w, 1).setType(Material.valueOf(w[4]));
            case "fill" -> {
                int[] a = new int[6];
                for (int i = 0; i < 6; i++) a[i] = Integer.parseInt(w[i + 1]);
                for (int x = Math.min(a[0], a[3]); x <= Math.max(a[0], a[3]); x++)
                    for (int y = Math.min(a[1], a[4]); y <= Math.max(a[1], a[4]); y++)
                        for (int z = Math.min(a[2], a[5]); z <= Math.max(a[2], a[5]); z++)
                            world.getBlockAt(x, y, z).setType(Material.valueOf(w[7]));
            }
            case "block" -> {
                Block b = block(w, 1);
                String data = b.getType() == Material.CONDUIT ? " " + world.getTileData(b.getX(), b.getY(), b.getZ()) : "";
                server.print("block " + w[1] + " " + w[2] + " " + w[3] + ": " + b.getType() + data);
            }
            case "count" -> server.print("count " + w[1] + ": " + world.count(Material.valueOf(w[1])));
            case "look" -> player.setTargetBlock(block(w, 1));
            case "hold" -> player.getInventory().setItemInMainHand(item(w));
            case "cursor" -> player.setItemOnCursor(item(w));
            // Only the main hand fires here, while a real server can fire a second interact event
            // for the off hand.
            case "use" -> server.getPluginManager().callEvent(new PlayerInteractEvent(player,
                    Action.RIGHT_CLICK_BLOCK, player.getTargetBlockExact(5), EquipmentSlot.HAND));
            case "break" -> {
                Block b = player.getTargetBlockExact(5);
                BlockBreakEvent event = new BlockBreakEvent(b, player);
                // In a protected region another plug-in has cancelled the break before this one.
                event.setCancelled(w.length > 1 && w[1].equals("protected"));
                if (!server.getPluginManager().callEvent(event).isCancelled()) {
                    // A real server would also drop the block's items, but here the block just
                    // turns to AIR.
                    b.setType(Material.AIR);
                }
            }
            case "click" -> click(Integer.parseInt(w[1]), w.length > 2 && w[2].equals("shift"),
                    w.length > 3 && w[2].equals("hotbar") ? Integer.parseInt(w[3]) : -1);
            case "show" -> show();
            case "close" -> player.closeInventory();
            case "tick" -> {
                for (int i = w.length > 1 ? Integer.parseInt(w[1]) : 1; i > 0; i--) server.tick();
            }
            case "restart" -> server.getPluginManager().reloadPlugins();
            default -> server.print("unknown action: " + w[0]);
        }
    }

    private Block block(String[] w, int from) {
        return world.getBlockAt(Integer.parseInt(w[from]), Integer.parseInt(w[from + 1]), Integer.parseInt(w[from + 2]));
    }

    /**
     * "MATERIAL [amount] [display name...]"
     */
    private static ItemStack item(String[] w) {
        int next = 2;
        int amount = 1;
        if (w.length > 2 && w[2].matches("\\d+")) {
            amount = Integer.parseInt(w[2]);
            next = 3;
        }
        ItemStack item = new ItemStack(Material.valueOf(w[1]), amount);
        if (w.length > next) {
            ItemMeta meta = item.getItemMeta();
            meta.setDisplayName(String.join(" ", Arrays.copyOfRange(w, next, w.length)));
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Fires the click; when no listener cancels it, moves items as the game does: a shift-click
     * sends the stack to the other inventory, a number key swaps the slot with that hotbar slot
     * (0 to 8), else the cursor picks up, places, merges a similar stack or swaps.
     */
    private void click(int rawSlot, boolean shift, int hotbar) {
        Inventory top = player.getOpenInventory();
        if (top == null) {
            server.print("no inventory open");
            return;
        }
        // Raw slots past the top map straight on, so with a 27-slot top, raw 27 is player slot 0;
        // the game's view lists the main rows before the hotbar, which makes it slot 9.
        Inventory inv = rawSlot < top.getSize() ? top : player.getInventory();
        int slot = rawSlot < top.getSize() ? rawSlot : rawSlot - top.getSize();
        ItemStack current = inv.getItem(slot);
        ClickType type = hotbar >= 0 ? ClickType.NUMBER_KEY : shift ? ClickType.SHIFT_LEFT : ClickType.LEFT;
        InventoryClickEvent event = new InventoryClickEvent(player, top, rawSlot, current, type, hotbar);
        if (server.getPluginManager().callEvent(event).isCancelled()) {
            server.print("click cancelled");
            return;
        }
        ItemStack cursor = player.getItemOnCursor().getType().isAir() ? null : player.getItemOnCursor();
        // Unlike the game, a shift-click tops up no similar stack: the whole stack goes to the
        // other inventory's first empty slot, or stays where it is when none is free.
        if (shift) {
            Inventory other = inv == top ? player.getInventory() : top;
            for (int i = 0; i < other.getSize() && current != null; i++) {
                if (other.getItem(i) != null) continue;
                other.setItem(i, current);
                inv.setItem(slot, null);
                break;
            }
        } else if (hotbar >= 0) {
            inv.setItem(slot, player.getInventory().getItem(hotbar));
            player.getInventory().setItem(hotbar, current);
        } else if (current != null && cursor != null && current.isSimilar(cursor)) {
            // The cap is 64 for every material, unlike the game's per-material maximum, such as 16
            // for ender pearls; with 10 on the cursor and 60 in the slot, 4 move and 6 stay.
            int moved = Math.min(cursor.getAmount(), 64 - current.getAmount());
            current.setAmount(current.getAmount() + moved);
            cursor.setAmount(cursor.getAmount() - moved);
            if (cursor.getAmount() == 0) player.setItemOnCursor(null);
        } else {
            inv.setItem(slot, cursor);
            player.setItemOnCursor(current);
        }
        server.print("click done");
    }

    private void show() {
        Inventory inv = player.getOpenInventory();
        if (inv == null) {
            server.print("no inventory open");
            return;
        }
        server.print("inventory '" + ChatColor.stripColor(inv.getTitle()) + "' (" + inv.getSize() + " slots)");
        for (int i = 0; i < inv.getSize(); i++) {
            if (inv.getItem(i) != null) server.print("  " + i + ": " + inv.getItem(i));
        }
        server.print("  cursor: " + (player.getItemOnCursor().getType().isAir() ? "empty" : player.getItemOnCursor()));
    }
}
