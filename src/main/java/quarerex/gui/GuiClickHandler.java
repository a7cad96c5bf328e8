/*
 * Checks each click in the conduit GUI or the catalyst preview, then lets the allowed clicks
 * through and syncs the conduit block's state one tick later. In the catalyst preview, clicks are
 * cancelled for non-operators and otherwise not checked. In the conduit GUI, a series of checks
 * cancels shift-clicks, fixed layout slots, locked fuel slots, non-catalyst items in the catalyst
 * slot and disallowed materials in upgrade slots. A scheduled task then trims each upgrade stack
 * to one item, drops the surplus above the block, and passes the inventory to ConduitManager to
 * update the block's state.
 */
package quarerex.gui;

import quarerex.conduit.ConduitManager;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class GuiClickHandler implements Listener {

    private final ConduitManager   manager;
    private final GuiManager guiManager;

    public GuiClickHandler(ConduitManager manager, GuiManager guiManager) {
        this.manager    = manager;
        this.guiManager = guiManager;
    }

    /**
     * Slots that always reject clicks; slots 4, 11 to 15 and 21 to 23 are absent here and go on to
     * the later checks.
     */
    private boolean isBlockedGuiSlot(int slot) {
        return slot == 0 || slot == 1 || slot == 2 || slot == 3
            || slot == 5 || slot == 6 || slot == 7 || slot == 8
            || slot == 9 || slot == 10
            || slot == 16 || slot == 17 || slot == 18 || slot == 19 || slot == 20
            || slot == 24 || slot == 25 || slot == 26;
    }

    @EventHandler
    public void onGuiClick(InventoryClickEvent event) {
        Inventory inv = event.getInventory();
        boolean isConduitGui = inv.getHolder() instanceof ConduitGuiHolder;
        boolean isCatalystPreview = inv.getHolder() instanceof CatalystPreviewHolder;
        if(!isConduitGui && !isCatalystPreview) return;

        HumanEntity player = event.getWhoClicked();
        // Operators may change the preview freely, while other players can only look at it.
        if(inv.getHolder() instanceof CatalystPreviewHolder) {
            if(!player.isOp()) {
                event.setCancelled(true);
            }
            return;
        }

        int slot = event.getRawSlot();
        // Raw slots at or above the GUI size belong to the player's own inventory, so clicks there
        // are not checked any further.
        if(slot >= inv.getSize()) return;

        ItemStack current = event.getCurrentItem();
        ItemStack cursor  = event.getCursor();
        // A number key swaps in the hotbar item, not the cursor's, so that is the item placed.
        ItemStack placed  = event.getClick() == ClickType.NUMBER_KEY
                ? player.getInventory().getItem(event.getHotbarButton()) : cursor;

        // Shift-clicks inside the GUI are cancelled so that items cannot be moved in bulk past the
        // slot checks below.
        if(event.isShiftClick()) {
            event.setCancelled(true);
            return;
        }

        if(isBlockedGuiSlot(slot)) {
            event.setCancelled(true);
            return;
        }
        if(slot == GuiManager.SLOT_STATUS || slot == GuiManager.SLOT_INFO) {
            event.setCancelled(true);
            return;
        }

        if(GuiManager.isDecorative(current)) {
            // Only fuel slots that are still locked block the click
            if(GuiManager.isFuelSlot(slot)) {
                // Finds the slot's position in FUEL_SLOTS, because slots unlock in array order;
                // with 2 slots unlocked, positions 0 and 1 take clicks and position 2 onward is
                // cancelled.
                int idx = -1;
                for(int i = 0; i < GuiManager.FUEL_SLOTS.length; i++) {
                    if(GuiManager.FUEL_SLOTS[i] == slot) { idx = i; break; }
                }
                Block   fuelBlock   = manager.findBlockForInventory(inv);
                int     unlockedCnt = manager.getRadiusCalculator()
                        .getUnlockedFuelSlots(fuelBlock, manager.getOrCreateState(fuelBlock));
                if(idx >= unlockedCnt) { event.setCancelled(true); return; } // locked slot
            } else if(!GuiManager.isUpgradeSlot(slot)) {
                event.setCancelled(true);
                return;
            }
        }

        if(slot == GuiManager.SLOT_CATALYST) {
            // Empty placements pass, so the catalyst can be taken out; a non-empty item must match
            // a registered catalyst.
            if(placed != null && !placed.getType().isAir()) {
                if(manager.getRegistry().matchCatalyst(placed) == null) {
                    event.setCancelled(true);
                    return;
                }
            }
        }

        if(GuiManager.isUpgradeSlot(slot)) {
            // A decorative item in an upgrade slot can only be replaced while something is on the
            // cursor; a number-key swap with an empty cursor is cancelled here.
            if(GuiManager.isDecorative(current)) {
                if(cursor == null || cursor.getType().isAir()) { event.setCancelled(true); return; }
            }
            if(placed != null && !placed.getType().isAir()) {
                // Only a few materials may be placed in upgrade slots
                switch(placed.getType()) {
                    case NETHERITE_BLOCK:
                    case NETHERITE_INGOT:
                    case NETHER_STAR:
                    case HEART_OF_THE_SEA:
                        break;
                    default:
                        event.setCancelled(true);
                        return;
                }
            }
        }

        // Clears any cancellation set earlier during this event so that the click goes through.
        event.setCancelled(false);

        Block block = manager.findBlockForInventory(inv);
        if(block == null) return;

        // Runs on the next tick because the click moves its items only after this handler returns,
        // so reading the inventory now would show the old contents.
        Bukkit.getScheduler().runTask(manager.getPlugin(), () -> {
            ItemStack afterCursor = player.getItemOnCursor();
            // A yellow stained glass pane picked up from an upgrade slot is removed from the
            // cursor rather than kept by the player.
            if(afterCursor != null && afterCursor.getType() == Material.YELLOW_STAINED_GLASS_PANE
                    && GuiManager.isUpgradeSlot(slot)) {
                player.setItemOnCursor(null);
            }
            for(int upSlot : GuiManager.UPGRADE_SLOTS) {
                ItemStack item = inv.getItem(upSlot);
                // For example, 5 netherite ingots leave 1 in the slot, and 4 are dropped above the
                // block's centre.
                if(item != null && item.getAmount() > 1) {
                    int extra = item.getAmount() - 1;
                    item.setAmount(1);
                    ItemStack drop = item.clone(); drop.setAmount(extra);
                    player.getWorld().dropItemNaturally(block.getLocation().add(0.5,1,0.5), drop);
                }
            }
            // Runs after the trimming, so the state sees at most one item in each upgrade slot.
            manager.updateStateFromInventory(block, inv);
        });
    }
}
