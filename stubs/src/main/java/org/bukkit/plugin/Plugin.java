// Stand-in for Bukkit's API: a plug-in, named by its plugin.yml, that the PluginManager enables and disables.
package org.bukkit.plugin;

import java.util.logging.Logger;

public abstract class Plugin {

    String name;
    boolean enabled;

    public void onEnable() {}

    public void onDisable() {}

    public boolean isEnabled() {
        return enabled;
    }

    public Logger getLogger() {
        return Logger.getLogger(name);
    }
}
