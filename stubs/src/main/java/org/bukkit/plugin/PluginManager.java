// Stand-in for Bukkit's API: loads plug-ins through their plugin.yml, enables and disables them.
package org.bukkit.plugin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLClassLoader;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

public final class PluginManager {

    private final Map<String, Plugin> plugins = new LinkedHashMap<>();

    /** Loads the plug-in in a jar or a classes folder, as its plugin.yml names it. */
    public Plugin loadPlugin(final File file) throws IOException, ReflectiveOperationException {
        final URLClassLoader loader = new URLClassLoader(new java.net.URL[] {file.toURI().toURL()},
                getClass().getClassLoader());
        // The plain "key: value" lines of plugin.yml read as properties.
        final Properties yml = new Properties();
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            yml.load(in);
        }
        final Plugin plugin = Class.forName(yml.getProperty("main"), true, loader)
                .asSubclass(Plugin.class).getDeclaredConstructor().newInstance();
        plugin.name = yml.getProperty("name");
        plugins.put(plugin.name, plugin);
        return plugin;
    }

    public Plugin getPlugin(final String name) {
        return plugins.get(name);
    }

    public void enablePlugin(final Plugin plugin) {
        if (!plugin.enabled) {
            // Enabled before onEnable, so that a plug-in can disable itself there.
            plugin.enabled = true;
            plugin.onEnable();
        }
    }

    public void disablePlugin(final Plugin plugin) {
        if (plugin.enabled) {
            // Bukkit also cancels the plug-in's tasks and unregisters its listeners; this only
            // calls onDisable.
            plugin.enabled = false;
            plugin.onDisable();
        }
    }

    /** Disables every plug-in and forgets them all. */
    public void clearPlugins() {
        plugins.values().forEach(this::disablePlugin);
        plugins.clear();
    }
}
