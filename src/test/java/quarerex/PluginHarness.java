package quarerex;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.inventory.Inventory;
import org.bukkit.plugin.PluginManager;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.ConsoleServer;

/**
 * Starts the stand-in server in a fresh folder with the plug-in loaded from target/classes by its
 * plugin.yml, and plays actions as a player and the console do.
 */
abstract class PluginHarness {

    // A conduit at 0 64 0 framed by a 5x5 layer of dark prismarine: power 1 (one fuel slot),
    // shell 2 (radius 3).
    static final String[] CONDUIT = { "setblock 0 64 0 CONDUIT", "fill -2 62 -2 2 62 2 DARK_PRISMARINE", "look 0 64 0" };
    static final String CATALYST = "cursor AMETHYST_SHARD 1 Quarry Catalyst";

    @TempDir
    Path dir;
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    ConsoleServer console;
    Server server;
    World world;

    @BeforeEach
    void startServer() throws Exception {
        console = new ConsoleServer(dir.toFile(), new PrintStream(out, true, StandardCharsets.UTF_8));
        server = console.getServer();
        world = server.getWorlds().get(0);
        PluginManager pm = server.getPluginManager();
        pm.enablePlugin(pm.loadPlugin(new File("target/classes")));
    }

    /**
     * Plays the actions and returns what the server printed meanwhile.
     */
    String run(String... actions) {
        out.reset();
        for (String action : actions) console.run(action);
        return out.toString(StandardCharsets.UTF_8);
    }

    /**
     * A powered conduit whose GUI holds the example machine's catalyst.
     */
    String machine() {
        run(CONDUIT);
        return run("use", CATALYST, "click 4", "tick");
    }

    QuareRexPlugin plugin() {
        return (QuareRexPlugin) server.getPluginManager().getPlugins().get(0);
    }

    Inventory gui() {
        return server.getPlayer().getOpenInventory();
    }

    String data(String file) throws IOException {
        return Files.readString(dir.resolve("plugins/QuareRex/" + file));
    }

    void write(String file, String text) throws IOException {
        Files.writeString(dir.resolve("plugins/QuareRex/" + file), text);
    }
}
