// Stand-in for Bukkit's API: the plug-in class that a plug-in's main class extends.
package org.bukkit.plugin.java;

import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin extends Plugin {}
