// Stand-in for the Paper server API (not Paper): only the members the plugin calls.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;
import org.bukkit.permissions.Permission;

public interface PluginManager {
    Plugin getPlugin(String name);
    void enablePlugin(Plugin plugin);
    void disablePlugin(Plugin plugin);
    void disablePlugins();
    void callEvent(Event event) throws IllegalStateException;
    void registerEvents(Listener listener, Plugin plugin);
    Permission getPermission(String name);
    void addPermission(Permission perm);
}
