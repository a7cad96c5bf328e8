/*
 * Lays out the 27-slot conduit machine GUI: status, catalyst and info slots in the top row, five
 * fuel slots and three upgrade slots below, with glass panes filling the rest. decorateGui
 * receives values already computed by the caller and only writes items into the given inventory.
 * It keeps items players have placed and only clears panes it recognises. The static slot tests
 * and isDecorative let other code tell layout panes from real items.
 */
package quarerex.gui;

import quarerex.QuareRexPlugin;
import quarerex.conduit.ConduitState;
import quarerex.machines.MachineDefinition;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class GuiManager {

    /**
     * Top-row slots. The catalyst slot is skipped by the pane fill and never written here.
     */
    public static final int SLOT_STATUS = 3;
    public static final int SLOT_CATALYST = 4;
    public static final int SLOT_INFO = 5;

    /**
     * Five entries, the cap of getUnlockedFuelSlots.
     */
    public static final int[] FUEL_SLOTS = new int[] { 11, 12, 13, 14, 15 };
    /**
     * Three slots in the middle of the third row.
     */
    public static final int[] UPGRADE_SLOTS = new int[] { 21, 22, 23 };

    private final QuareRexPlugin plugin;

    public GuiManager(QuareRexPlugin plugin) {
        this.plugin = plugin;
    }

    public String buildTitle() {
        return ChatColor.DARK_AQUA + "Conduit Machine";
    }

    public void decorateGui(Inventory inv, MachineDefinition machine, ConduitState state,
                            int unlockedFuelSlots, int radius, int speedTicks, int convPerFuel, boolean powered) {
        // black panes for non-interactive slots
        for (int slot = 0; slot < inv.getSize(); slot++) {
            if (slot == SLOT_STATUS || slot == SLOT_CATALYST || slot == SLOT_INFO) continue;
            if (isFuelSlot(slot) || isUpgradeSlot(slot)) continue;
            ItemStack existing = inv.getItem(slot);
            // Only empty slots get a black pane, so existing items and panes survive and repeated
            // calls give the same layout.
            if (existing == null || existing.getType() == Material.AIR) {
                inv.setItem(slot, createBlackPane());
            }
        }

        // status shell
        ItemStack status = new ItemStack(Material.NAUTILUS_SHELL);
        ItemMeta sm = status.getItemMeta();
        sm.setDisplayName(ChatColor.AQUA + "Machine Status");
        List<String> sl = new ArrayList<>();
        sl.add(ChatColor.YELLOW + "Powered: " + (powered ? ChatColor.GREEN + "Yes" : ChatColor.RED + "No"));
        sl.add(ChatColor.YELLOW + "Remaining conversions: " + ChatColor.WHITE + state.remainingConversionsInBatch);
        sl.add(ChatColor.YELLOW + "Speed: " + ChatColor.WHITE + speedTicks + " ticks");
        sl.add(ChatColor.YELLOW + "Per fuel: " + ChatColor.WHITE + convPerFuel);
        // Clamped so that converting more than the total shows 0. For example, 10 valid blocks
        // with 12 converted shows 0, not -2.
        int validRemaining = Math.max(0, state.totalValidBlocks - state.convertedThisBatch);
        sl.add(ChatColor.YELLOW + "Valid blocks remaining: " + ChatColor.WHITE + validRemaining);
        sl.add(ChatColor.YELLOW + "Upgrades: " + ChatColor.WHITE + "Radius+" + state.extraRadius
                + ", Fuel+" + state.extraFuelStacks + ", SpeedStars " + state.speedStars);
        sm.setLore(sl);
        status.setItemMeta(sm);
        inv.setItem(SLOT_STATUS, status);

        // info book
        ItemStack info = new ItemStack(Material.KNOWLEDGE_BOOK);
        ItemMeta im = info.getItemMeta();
        im.setDisplayName(ChatColor.GOLD + "Machine Info");
        List<String> il = new ArrayList<>();
        // With no machine, only the warning line is shown and frame, pattern, fuel and conversion
        // details are omitted.
        if (machine == null) {
            il.add(ChatColor.RED + "No machine selected.");
        } else {
            il.add(ChatColor.YELLOW + "Name: " + ChatColor.WHITE + machine.getName());
            il.add(ChatColor.YELLOW + "ID: " + ChatColor.WHITE + machine.getId());
            il.add(ChatColor.YELLOW + "Frame: " + ChatColor.WHITE + state.frameTypeLabel);
            il.add(ChatColor.YELLOW + "Pattern: " + ChatColor.WHITE + state.patternName);
            il.add(ChatColor.GRAY + " ");
            il.add(ChatColor.GOLD + "Fuels:");
            if (!machine.getFuels().isEmpty()) {
                for (MachineDefinition.FuelInfo fi : machine.getFuels()) {
                    il.add(ChatColor.GRAY + "  " + fi.fuelType.name() + ChatColor.WHITE
                            + " -> " + fi.conversionsPerFuel + " conv, " + fi.fuelSpeed + " ticks");
                }
            } else {
                il.add(ChatColor.DARK_GRAY + "  (none)");
            }
            il.add(ChatColor.GRAY + " ");
            il.add(ChatColor.GOLD + "Conversions:");
            if (!machine.getConversions().isEmpty()) {
                for (MachineDefinition.Conversion c : machine.getConversions()) {
                    // Table conversions show the table name. Others show the target material's
                    // name, or the text "null".
                    String target = c.isTable ? c.tableName : (c.to == null ? "null" : c.to.name());
                    il.add(ChatColor.GRAY + "  " + c.from.name() + ChatColor.WHITE + " -> " + target);
                    if (c.comment != null && !c.comment.isEmpty()) {
                        il.add(ChatColor.LIGHT_PURPLE + "     " + c.comment);
                    }
                }
            } else {
                il.add(ChatColor.DARK_GRAY + "  (none)");
            }
        }
        im.setLore(il);
        info.setItemMeta(im);
        inv.setItem(SLOT_INFO, info);

        // fuel slots lock/unlock
        for (int i = 0; i < FUEL_SLOTS.length; i++) {
            int slot = FUEL_SLOTS[i];
            // The first unlockedFuelSlots slots are open. Every later slot that is empty or holds a
            // pane gets a locked pane; fuel left there stays until dropLockedFuelItems drops it.
            if (i < unlockedFuelSlots) {
                ItemStack item = inv.getItem(slot);
                // Only a red pane whose name, once colour is stripped, equals "Locked Fuel Slot"
                // (ignoring case) is cleared. Other red panes and real fuel stay. For example,
                // unlockedFuelSlots = 2 opens slots 11 and 12.
                if (item != null && item.getType() == Material.RED_STAINED_GLASS_PANE) {
                    ItemMeta meta = item.getItemMeta();
                    if (meta != null) {
                        String name = ChatColor.stripColor(meta.getDisplayName());
                        if ("Locked Fuel Slot".equalsIgnoreCase(name)) {
                            inv.setItem(slot, null);
                        }
                    }
                }
            } else if (inv.getItem(slot) == null || isDecorative(inv.getItem(slot))) {
                inv.setItem(slot, createRedPane("Locked Fuel Slot"));
            }
        }

        // upgrade slots yellow panes if empty
        for (int slot : UPGRADE_SLOTS) {
            ItemStack existing = inv.getItem(slot);
            // Any item already in an upgrade slot is kept, and an empty slot gets the yellow hint
            // pane.
            if (existing == null || existing.getType() == Material.AIR) {
                inv.setItem(slot, createYellowPane("Upgrade Slot"));
            }
        }
    }

    /**
     * The single-space display name hides the item's default name in the tooltip.
     */
    public ItemStack createBlackPane() {
        ItemStack pane = new ItemStack(Material.BLACK_STAINED_GLASS_PANE);
        ItemMeta meta = pane.getItemMeta();
        meta.setDisplayName(" ");
        pane.setItemMeta(meta);
        return pane;
    }

    public ItemStack createRedPane(String name) {
        ItemStack pane = new ItemStack(Material.RED_STAINED_GLASS_PANE);
        ItemMeta meta = pane.getItemMeta();
        // The dark red prefix is what decorateGui strips before matching the locked-slot name.
        meta.setDisplayName(ChatColor.DARK_RED + name);
        pane.setItemMeta(meta);
        return pane;
    }

    /**
     * The lore is hint text only, and nothing in this class applies these upgrades.
     */
    public ItemStack createYellowPane(String name) {
        ItemStack pane = new ItemStack(Material.YELLOW_STAINED_GLASS_PANE);
        ItemMeta meta = pane.getItemMeta();
        meta.setDisplayName(ChatColor.YELLOW + name);
        List<String> lore = new ArrayList<>();
        lore.add(ChatColor.GRAY + "Place one of the following upgrades:");
        lore.add(ChatColor.GOLD + "Heart of the Sea" + ChatColor.WHITE + " +1 Fuel Slot");
        lore.add(ChatColor.GOLD + "Nether Star" + ChatColor.WHITE + " +1 Speed Boost");
        lore.add(ChatColor.GOLD + "Netherite Ingot" + ChatColor.WHITE + " +1 Radius");
        lore.add(ChatColor.GOLD + "Netherite Block" + ChatColor.WHITE + " +4 Radius");
        lore.add(ChatColor.DARK_GRAY + "(Only one upgrade per slot)");
        meta.setLore(lore);
        pane.setItemMeta(meta);
        return pane;
    }

    /**
     * Linear scans over the fixed slot arrays, which hold five and three entries.
     */
    public static boolean isFuelSlot(int slot) {
        for (int s : FUEL_SLOTS) if (s == slot) return true;
        return false;
    }

    public static boolean isUpgradeSlot(int slot) {
        for (int s : UPGRADE_SLOTS) if (s == slot) return true;
        return false;
    }

    /**
     * Matches by material alone, so any black, red or yellow stained glass pane counts as
     * decoration whatever its name. In a locked fuel slot such a pane is replaced with the red
     * locked pane.
     */
    public static boolean isDecorative(ItemStack item) {
        if (item == null) return false;
        Material m = item.getType();
        return m == Material.BLACK_STAINED_GLASS_PANE
                || m == Material.RED_STAINED_GLASS_PANE
                || m == Material.YELLOW_STAINED_GLASS_PANE;
    }
}
