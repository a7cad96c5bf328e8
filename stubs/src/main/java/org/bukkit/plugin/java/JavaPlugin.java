// Stand-in for the Bukkit API, written for this plug-in: only the members it calls.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * The base of a plug-in's main class. The server's PluginManager sets it up before onEnable; its
 * bundled resources are read from the plug-in's own jar (or classes folder) only.
 */
public abstract class JavaPlugin {

    private Server server;
    private String name;
    private File dataFolder;
    private URLClassLoader loader;
    private YamlConfiguration config;
    private boolean enabled;

    public final void init(Server server, String name, File dataFolder, URLClassLoader loader) {
        this.server = server;
        this.name = name;
        this.dataFolder = dataFolder;
        this.loader = loader;
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public final boolean isEnabled() {
        return enabled;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public final String getName() {
        return name;
    }

    public final Server getServer() {
        return server;
    }

    public final File getDataFolder() {
        return dataFolder;
    }

    public final URLClassLoader getPluginLoader() {
        return loader;
    }

    public final Logger getLogger() {
        return Logger.getLogger(name);
    }

    public PluginCommand getCommand(String command) {
        return server.getPluginManager().getCommand(command, this);
    }

    /**
     * config.yml of the data folder, read once.
     */
    public YamlConfiguration getConfig() {
        if (config == null) config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
        return config;
    }

    public void saveDefaultConfig() {
        if (!new File(dataFolder, "config.yml").exists()) saveResource("config.yml", false);
    }

    /**
     * Copies a bundled resource into the data folder; an existing file is kept unless replace is
     * true.
     */
    public void saveResource(String path, boolean replace) {
        URL url = loader.findResource(path);
        if (url == null) throw new IllegalArgumentException("The embedded resource '" + path + "' cannot be found");
        File out = new File(dataFolder, path);
        if (out.exists() && !replace) return;
        out.getParentFile().mkdirs();
        try (InputStream in = url.openStream()) {
            Files.write(out.toPath(), in.readAllBytes());
        } catch (IOException ex) {
            getLogger().severe("Could not save " + out + ": " + ex);
        }
    }
}
