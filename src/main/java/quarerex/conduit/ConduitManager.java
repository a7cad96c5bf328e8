package quarerex.conduit;

import quarerex.QuareRexPlugin;
import quarerex.gui.ConduitGuiHolder;
import quarerex.gui.GuiManager;
import quarerex.machines.MachineDefinition;
import quarerex.machines.MachineRegistry;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.TileState;
import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Manages the runtime state of all conduits and their inventories.
 *
 */
public class ConduitManager {
    private final QuareRexPlugin plugin; // Reference to the main plugin
    private final MachineRegistry registry; // Reference to the machine registry
    private final GuiManager guiManager; // Reference to the GUI manager
    private final NamespacedKey machineIdKey; // Persistent data key for machine ID
    private final Map<String, ConduitState> states = new HashMap<>(); // Map of conduit states by key
    private final Map<String, Inventory> inventories = new HashMap<>(); // Map of conduit inventories by key
    private final ConduitFrameDetector frameDetector; // Detector for machine frame patterns
    private final ConduitRadiusCalculator radiusCalculator; // Calculator for machine radius
    private final ConduitConversionEngine conversionEngine; // Engine for machine conversions

    /**
     * Constructor for ConduitManager.
     * 
     * @param plugin        The main plugin instance.
     * @param registry      The machine registry.
     * @param guiManager    The GUI manager.
     * @param machineIdKey  The persistent data key for machine ID.
     */
    public ConduitManager(QuareRexPlugin plugin,
            MachineRegistry registry,
            GuiManager guiManager,
            NamespacedKey machineIdKey) {
        this.plugin = plugin;
        this.registry = registry;
        this.guiManager = guiManager;
        this.machineIdKey = machineIdKey;
        this.frameDetector = new ConduitFrameDetector(plugin);
        this.radiusCalculator = new ConduitRadiusCalculator();
        this.conversionEngine = new ConduitConversionEngine(plugin, this, registry);
    }

    /**
     * Get the plugin instance.
     * 
     * @return The plugin instance
     */
    public QuareRexPlugin getPlugin() {
        return plugin;
    }

    /**
     * Get all conduit states.
     * 
     * @return Map of states
     */
    public Map<String, ConduitState> getStates() {
        // This is the live map, so callers' changes alter the manager's state directly.
        return states;
    }

    /**
     * Get all inventories.
     * 
     * @return Map of inventories
     */
    public Map<String, Inventory> getInventories() {
        return inventories;
    }

    /**
     * Replace all states and inventories with the given ones.
     * 
     * @param loadedStates The states to load
     * @param loadedInvs The inventories to load
     */
    public void loadStates(Map<String, ConduitState> loadedStates, Map<String, Inventory> loadedInvs) {
        // Replaces rather than merges. Entries absent from the loaded maps are discarded.
        states.clear();
        states.putAll(loadedStates);
        
        inventories.clear();
        inventories.putAll(loadedInvs);
    }

    /**
     * Generate a unique key for a block location.
     * 
     * @param b The block
     * @return Unique key string
     */
    String key(Block b) {
        // The key has the form "worldUid:x:y:z", for example "<uid>:10:64:-5". Negative
        // coordinates keep their minus sign and no part contains a colon, so findBlockForInventory
        // can split it back apart.
        return b.getWorld().getUID() + ":" + b.getX() + ":" + b.getY() + ":" + b.getZ();
    }

    /**
     * Get or create state for a block.
     * 
     * @param block The block
     * @return The conduit state
     */
    public ConduitState getOrCreateState(Block block) {
        // Returns the same instance on later calls for this block. The coordinates are copied into
        // the new state so it can locate its block without the map key.
        String k = key(block);
        return states.computeIfAbsent(k, x -> {
            ConduitState s = new ConduitState();
            s.worldId = block.getWorld().getUID();
            s.x = block.getX();
            s.y = block.getY();
            s.z = block.getZ();
            return s;
        });
    }

    /**
     * Get or create inventory for a block.
     * 
     * @param block The block
     * @return The inventory
     */
    private Inventory getOrCreateInventory(Block block) {
        String k = key(block);
        // Uses a 27-slot inventory whose ConduitGuiHolder marks it as a conduit GUI. It is created
        // once per block and reused on every open.
        return inventories.computeIfAbsent(k, x -> Bukkit.createInventory(new ConduitGuiHolder(), 27, guiManager.buildTitle()));
    }

    /**
     * Get inventory for a block.
     * 
     * @param block The block
     * @return The inventory or null
     */
    public Inventory getInventory(Block block) {
        return inventories.get(key(block));
    }

    /**
     * Open the conduit GUI for a player.
     * 
     * @param player The player
     * @param block The conduit block
     */
    public void openConduitGui(HumanEntity player, Block block) {
        ConduitState state = getOrCreateState(block);
        
        Inventory inv = getOrCreateInventory(block);
        // This must run before the machine lookup below, because it re-reads the catalyst slot and
        // sets state.machineId.
        updateStateFromInventory(block, inv);
        MachineDefinition machine = state.machineId == null ? null : registry.getById(state.machineId);
        frameDetector.updateFramePattern(block, state);
        boolean powered = radiusCalculator.isConduitPowered(block);
        int radius = radiusCalculator.computeRadius(block, state);
        int unlockedFuelSlots = radiusCalculator.getUnlockedFuelSlots(block, state);
        int speedTicks = conversionEngine.computeSpeedTicks(machine, state);
        // Falls back to 1 when there is no active fuel type, no machine, or no fuel info for that
        // fuel.
        int convPerFuel = state.activeFuelType == null ? 1 : 
            Optional.ofNullable(machine).map(m -> m.getFuelInfo(state.activeFuelType)).map(fi -> fi.conversionsPerFuel).orElse(1);
        
        // Locked fuel items are dropped before decorating so the GUI reflects only the unlocked
        // slots.
        conversionEngine.dropLockedFuelItems(block, inv, unlockedFuelSlots, state);
        
        guiManager.decorateGui(inv, machine, state, unlockedFuelSlots, radius, speedTicks, convPerFuel, powered);
        
        player.openInventory(inv);
    }

    /**
     * Update state from inventory contents.
     * 
     * @param block The block
     * @param inv The inventory
     */
    public void updateStateFromInventory(Block block, Inventory inv) {
        ConduitState state = getOrCreateState(block);
        
        String prevMachineId = state.machineId;
        // The upgrade totals are recounted from scratch, so an item taken out of an upgrade slot
        // stops counting.
        state.extraRadius = 0;
        state.extraFuelStacks = 0;
        state.speedStars = 0;
        
        for (int slot : GuiManager.UPGRADE_SLOTS) {
            ItemStack item = inv.getItem(slot);
            if (item == null) {
                continue;
            }
            switch (item.getType()) {
                case NETHERITE_BLOCK -> state.extraRadius += 4;
                case NETHERITE_INGOT -> state.extraRadius++;
                // Speed stars are capped at 3 however many matching items are present.
                case NETHER_STAR -> state.speedStars = Math.min(3, state.speedStars + 1);
                case HEART_OF_THE_SEA -> state.extraFuelStacks++;
                default -> {}
            }
        }
        
        // Slot 4 holds the catalyst. An empty or unmatched slot clears the machine.
        ItemStack catalyst = inv.getItem(GuiManager.SLOT_CATALYST);
        MachineDefinition machine = registry.matchCatalyst(catalyst);
        state.machineId = machine == null ? null : machine.getId();
        
        // When the machine changes, batch progress and the chosen fuel are reset so the previous
        // machine's values are not carried over.
        if (!Objects.equals(prevMachineId, state.machineId)) {
            state.activeFuelType = null;
            state.remainingConversionsInBatch = 0;
            state.convertedThisBatch = 0;
            state.totalValidBlocks = 0;
        }
        
        BlockState blockState = block.getState();
        if (blockState instanceof TileState ts) {
            PersistentDataContainer pdc = ts.getPersistentDataContainer();
            if (state.machineId == null) {
                pdc.remove(machineIdKey);
            } else {
                pdc.set(machineIdKey, PersistentDataType.STRING, state.machineId);
            }
            // Forces the write with physics off so the block itself is not disturbed.
            ts.update(true, false);
        }
        
        // The frame pattern is refreshed after machineId is set, since it reads the updated state.
        frameDetector.updateFramePattern(block, state);
        
        boolean powered = radiusCalculator.isConduitPowered(block);
        int radius = radiusCalculator.computeRadius(block, state);
        int unlockedFuelSlots = radiusCalculator.getUnlockedFuelSlots(block, state);
        int speedTicks = conversionEngine.computeSpeedTicks(machine, state);
        int convPerFuel = state.activeFuelType == null ? 1 : 
            Optional.ofNullable(machine).map(m -> m.getFuelInfo(state.activeFuelType)).map(fi -> fi.conversionsPerFuel).orElse(1);
        
        conversionEngine.dropLockedFuelItems(block, inv, unlockedFuelSlots, state);
        
        guiManager.decorateGui(inv, machine, state, unlockedFuelSlots, radius, speedTicks, convPerFuel, powered);
    }

    /**
     * Find block for an inventory.
     * 
     * @param inv The inventory
     * @return The block or null
     */
    public Block findBlockForInventory(Inventory inv) {
        // Linear scan by identity, so only the exact stored Inventory instance matches.
        for (Map.Entry<String, Inventory> e : inventories.entrySet()) {
            if (e.getValue() == inv) {
                String[] parts = e.getKey().split(":");
                UUID worldId = UUID.fromString(parts[0]);
                int x = Integer.parseInt(parts[1]);
                int y = Integer.parseInt(parts[2]);
                int z = Integer.parseInt(parts[3]);
                World w = Bukkit.getWorld(worldId);
                // Returns null when the block's world is not loaded.
                if (w == null) {
                    return null;
                }
                return w.getBlockAt(x, y, z);
            }
        }
        return null;
    }

    /**
     * Check if GUI is open for a block.
     * 
     * @param block The block
     * @return True if GUI is open
     */
    public boolean isGuiOpenFor(Block block) {
        Inventory inv = inventories.get(key(block));
        if (inv == null) {
            return false;
        }
        return !inv.getViewers().isEmpty();
    }

    /**
     * Remove state for a block.
     * 
     * @param block The block
     */
    public void removeState(Block block) {
        String k = key(block);
        // Both maps share the same key, so state and inventory are removed together.
        states.remove(k);
        inventories.remove(k);
    }

    /**
     * Get the frame detector.
     * 
     * @return The frame detector
     */
    public ConduitFrameDetector getFrameDetector() {
        return frameDetector;
    }

    /**
     * Get the radius calculator.
     * 
     * @return The radius calculator
     */
    public ConduitRadiusCalculator getRadiusCalculator() {
        return radiusCalculator;
    }

    /**
     * Get the conversion engine.
     * 
     * @return The conversion engine
     */
    public ConduitConversionEngine getConversionEngine() {
        return conversionEngine;
    }

    /**
     * Get the machine registry.
     * 
     * @return The machine registry
     */
    public MachineRegistry getRegistry() {
        return registry;
    }

    /**
     * Get the GUI manager.
     * 
     * @return The GUI manager
     */
    public GuiManager getGuiManager() {
        return guiManager;
    }
}
