package quarerex.conduit;

import quarerex.gui.GuiManager;

import java.util.ArrayList;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Drops a conduit machine's stored items and forgets its state when the conduit is broken.
 */
public class ConduitListener implements Listener {

    private final ConduitManager manager;

    public ConduitListener(ConduitManager manager) {
        this.manager = manager;
    }

    /**
     * A break another listener cancelled, e.g. in a protected region, leaves the machine as it is.
     */
    @EventHandler(ignoreCancelled = true)
    public void onConduitBreak(BlockBreakEvent event) {
        Block block = event.getBlock();
        if (block.getType() != Material.CONDUIT) return;

        Inventory inv = manager.getInventory(block);
        if (inv != null) {
            // Viewers are closed out first, so no one takes the dropped items out of the GUI again.
            new ArrayList<>(inv.getViewers()).forEach(HumanEntity::closeInventory);
            for (ItemStack item : inv.getContents()) {
                if (item == null || item.getType().isAir()) continue;
                if (GuiManager.isDecorative(item)) continue;

                Material t = item.getType();
                // Nautilus shells and knowledge books are never dropped, even when not decorative.
                if (t == Material.NAUTILUS_SHELL || t == Material.KNOWLEDGE_BOOK) continue;

                block.getWorld().dropItemNaturally(block.getLocation(), item);
            }
        }
        // The state is removed even when no inventory was found.
        manager.removeState(block);
        Player player = event.getPlayer();
        if (player != null) {
            player.sendMessage("Conduit machine removed.");
        }
    }
}
