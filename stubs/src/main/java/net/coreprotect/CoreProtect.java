// Stand-in for CoreProtect: the plug-in, which hands out its API.
package net.coreprotect;

import org.bukkit.plugin.java.JavaPlugin;

public final class CoreProtect extends JavaPlugin {

    private final CoreProtectAPI api = new CoreProtectAPI();

    public CoreProtectAPI getAPI() {
        return api;
    }
}
