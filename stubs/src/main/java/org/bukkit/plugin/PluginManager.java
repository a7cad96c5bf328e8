// Stand-in for the Bukkit API and server: loads plug-ins by their plugin.yml, and holds their
// commands, permission defaults and event handlers.
package org.bukkit.plugin;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {

    private record Handler(JavaPlugin owner, Listener listener, Method method) {
    }

    private final Server server;
    private final Map<JavaPlugin, File> sources = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final Set<String> defaultPermissions = new HashSet<>();
    private final List<Handler> handlers = new ArrayList<>();

    public PluginManager(Server server) {
        this.server = server;
    }

    /**
     * Loads a plug-in jar (or classes folder) by its plugin.yml: its main class, in a class loader
     * of its own, with the data folder plugins/&lt;name&gt;, its commands and its permission
     * defaults. It is not enabled yet.
     */
    public JavaPlugin loadPlugin(File source) throws IOException, ReflectiveOperationException {
        URLClassLoader loader = new URLClassLoader(new URL[] { source.toURI().toURL() },
                PluginManager.class.getClassLoader());
        URL descriptor = loader.findResource("plugin.yml");
        if (descriptor == null) throw new IOException(source + " holds no plugin.yml");
        YamlConfiguration desc;
        try (Reader reader = new InputStreamReader(descriptor.openStream(), StandardCharsets.UTF_8)) {
            desc = YamlConfiguration.loadConfiguration(reader);
        }
        String name = desc.getString("name");
        JavaPlugin plugin = (JavaPlugin) Class.forName(desc.getString("main"), true, loader)
                .getDeclaredConstructor().newInstance();
        plugin.init(server, name, new File(server.getPluginFolder(), name), loader);
        // Keys such as "quarerex.admin" hold dots, so entries are read by key, not by path.
        ConfigurationSection cmds = desc.getConfigurationSection("commands");
        if (cmds != null) {
            for (Map.Entry<String, Object> e : cmds.getValues().entrySet()) {
                String usage = e.getValue() instanceof ConfigurationSection c ? c.getString("usage", "") : "";
                commands.put(e.getKey().toLowerCase(Locale.ROOT), new PluginCommand(e.getKey(), plugin, usage));
            }
        }
        ConfigurationSection perms = desc.getConfigurationSection("permissions");
        if (perms != null) {
            for (Map.Entry<String, Object> e : perms.getValues().entrySet()) {
                if (e.getValue() instanceof ConfigurationSection p && "true".equals(p.getString("default"))) {
                    defaultPermissions.add(e.getKey());
                }
            }
        }
        sources.put(plugin, source);
        return plugin;
    }

    /**
     * An enable that throws is reported and the plug-in disabled again, as a server does.
     */
    public void enablePlugin(JavaPlugin plugin) {
        server.print("Enabling " + plugin.getName());
        plugin.setEnabled(true);
        try {
            plugin.onEnable();
        } catch (RuntimeException | LinkageError ex) {
            server.print("Error occurred while enabling " + plugin.getName() + ": " + ex);
            ex.printStackTrace();
            disablePlugin(plugin);
        }
    }

    public void disablePlugin(JavaPlugin plugin) {
        if (!plugin.isEnabled()) return;
        server.print("Disabling " + plugin.getName());
        try {
            plugin.onDisable();
        } catch (RuntimeException ex) {
            ex.printStackTrace();
        }
        plugin.setEnabled(false);
        server.getScheduler().cancelTasks(plugin);
        handlers.removeIf(h -> h.owner() == plugin);
    }

    public void disablePlugins() {
        List<JavaPlugin> loaded = new ArrayList<>(sources.keySet());
        for (int i = loaded.size() - 1; i >= 0; i--) disablePlugin(loaded.get(i));
    }

    /**
     * Disables every plug-in, then loads and enables each afresh from its jar.
     */
    public void reloadPlugins() throws IOException, ReflectiveOperationException {
        disablePlugins();
        List<File> files = new ArrayList<>(sources.values());
        for (JavaPlugin plugin : sources.keySet()) plugin.getPluginLoader().close();
        sources.clear();
        commands.clear();
        defaultPermissions.clear();
        for (File file : files) enablePlugin(loadPlugin(file));
    }

    public List<JavaPlugin> getPlugins() {
        return new ArrayList<>(sources.keySet());
    }

    public PluginCommand getCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    public PluginCommand getCommand(String name, JavaPlugin owner) {
        PluginCommand cmd = getCommand(name);
        return cmd != null && cmd.getPlugin() == owner ? cmd : null;
    }

    public boolean isGrantedByDefault(String permission) {
        return defaultPermissions.contains(permission);
    }

    /**
     * Every public method marked @EventHandler that takes one event receives the events of its
     * type.
     */
    public void registerEvents(Listener listener, JavaPlugin plugin) {
        for (Method m : listener.getClass().getMethods()) {
            if (m.isAnnotationPresent(EventHandler.class) && m.getParameterCount() == 1
                    && Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                handlers.add(new Handler(plugin, listener, m));
            }
        }
    }

    /**
     * Hands the event to each handler in the order they were registered, but not to one that
     * ignores cancelled events once it is cancelled. A handler that throws is reported and the
     * others still run.
     */
    public <T extends Event> T callEvent(T event) {
        for (Handler h : new ArrayList<>(handlers)) {
            if (!h.method().getParameterTypes()[0].isInstance(event)) continue;
            if (event.isCancelled() && h.method().getAnnotation(EventHandler.class).ignoreCancelled()) continue;
            try {
                h.method().invoke(h.listener(), event);
            } catch (InvocationTargetException ex) {
                server.print("Could not pass event " + event.getClass().getSimpleName() + " to "
                        + h.owner().getName() + ": " + ex.getCause());
                ex.getCause().printStackTrace();
            } catch (IllegalAccessException ex) {
                throw new IllegalStateException(ex);
            }
        }
        return event;
    }
}
