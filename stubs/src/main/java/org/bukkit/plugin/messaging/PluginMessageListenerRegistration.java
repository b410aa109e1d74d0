// Stand-in for the Paper server API (not Paper): only the members the plugin calls.
package org.bukkit.plugin.messaging;

import org.bukkit.plugin.Plugin;

public final class PluginMessageListenerRegistration {
    private final Messenger messenger;
    private final Plugin plugin;
    private final String channel;
    private final PluginMessageListener listener;

    /**
     * Stores null arguments unchecked; Bukkit's constructor rejects null with an
     * IllegalArgumentException.
     */
    public PluginMessageListenerRegistration(Messenger messenger, Plugin plugin, String channel, PluginMessageListener listener) {
        this.messenger = messenger;
        this.plugin = plugin;
        this.channel = channel;
        this.listener = listener;
    }

    public String getChannel() { return channel; }
    public PluginMessageListener getListener() { return listener; }
    public Plugin getPlugin() { return plugin; }
}
