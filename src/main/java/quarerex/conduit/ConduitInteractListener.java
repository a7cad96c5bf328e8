package quarerex.conduit;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;

/**
 * Opens a conduit's machine GUI when a player right-clicks it with the main hand.
 */
public class ConduitInteractListener implements Listener {

    private final ConduitManager manager;

    public ConduitInteractListener(ConduitManager manager) {
        this.manager = manager;
    }

    @EventHandler
    public void onConduitInteract(PlayerInteractEvent event) {
        // The off hand fires its own event, which would open the GUI a second time.
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK || event.getHand() != EquipmentSlot.HAND) return;
        Block block = event.getClickedBlock();
        if (block == null || block.getType() != Material.CONDUIT) return;

        event.setCancelled(true);
        manager.openConduitGui(event.getPlayer(), block);
    }
}
