/*
 * Starts the plugin. onEnable builds the machine registry, the conversion-table registry, the GUI
 * manager, the state store and the conduit manager, loads saved conduit state into the manager,
 * starts the tick engine, and registers the three listeners and the quarerex command. onDisable
 * stops the tick engine, then writes conduit state and tables back to disk. Other classes reach
 * the tables through the two getters.
 */
package quarerex;

import quarerex.commands.QuareRexCommand;
import quarerex.conduit.ConduitInteractListener;
import quarerex.conduit.ConduitListener;
import quarerex.conduit.ConduitManager;
import quarerex.conduit.ConduitTickEngine;
import quarerex.data.ConduitStateStore;
import quarerex.gui.GuiClickHandler;
import quarerex.gui.GuiManager;
import quarerex.machines.ConversionTableRegistry;
import quarerex.machines.MachineRegistry;

import java.io.File;

import org.bukkit.NamespacedKey;
import org.bukkit.plugin.java.JavaPlugin;

public class QuareRexPlugin extends JavaPlugin {

    private ConduitManager conduitManager;
    private ConduitTickEngine tickEngine;
    private GuiManager guiManager;
    private MachineRegistry machineRegistry;
    private ConduitStateStore stateStore;

    private ConversionTableRegistry tableRegistry;
    private NamespacedKey machineIdKey;

    private File tablesFile;

    @Override
    public void onEnable() {
        saveDefaultConfig();

        machineIdKey = new NamespacedKey(this, "machine-id");

        machineRegistry = new MachineRegistry(this);
        machineRegistry.loadMachines();

        tableRegistry = new ConversionTableRegistry();
        tablesFile = new File(getDataFolder(), "tables.yml");
        // saveResource runs only when the file is absent and with replace set to false, so an
        // edited tables.yml is never overwritten. load then reads whatever copy is on disk.
        if (!tablesFile.exists()) {
            // copy default tables.yml from resources
            saveResource("tables.yml", false);
        }
        tableRegistry.load(tablesFile);

        guiManager = new GuiManager(this);
        stateStore = new ConduitStateStore(this);
        conduitManager = new ConduitManager(this, machineRegistry, guiManager, machineIdKey);

        // State is loaded after the conduit manager exists and before the tick engine starts, so
        // the first tick already sees the restored conduits.
        stateStore.load(conduitManager);

        tickEngine = new ConduitTickEngine(this, conduitManager);
        tickEngine.start();

        getServer().getPluginManager().registerEvents(new GuiClickHandler(conduitManager, guiManager), this);
        getServer().getPluginManager().registerEvents(new ConduitListener(conduitManager), this);
        getServer().getPluginManager().registerEvents(new ConduitInteractListener(conduitManager), this);

        QuareRexCommand cmd = new QuareRexCommand(machineRegistry, tableRegistry, conduitManager, this);
        getCommand("quarerex").setExecutor(cmd);
        getCommand("quarerex").setTabCompleter(cmd);
    }

    @Override
    public void onDisable() {
        // onEnable assigns these fields in sequence, so if it throws partway the later fields stay
        // null; each null check covers that case. The tick engine is stopped before state is
        // saved.
        if (tickEngine != null) tickEngine.stop();
        if (stateStore != null && conduitManager != null) stateStore.save(conduitManager);
        if (tableRegistry != null && tablesFile != null) tableRegistry.save(tablesFile);
    }

    public File getTablesFile() {
        return tablesFile;
    }

    public ConversionTableRegistry getTableRegistry() {
        return tableRegistry;
    }
}
