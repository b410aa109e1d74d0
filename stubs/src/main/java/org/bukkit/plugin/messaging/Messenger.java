// Stand-in for the Paper server API (not Paper): only the members the plugin calls.
package org.bukkit.plugin.messaging;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public interface Messenger {
    int MAX_CHANNEL_SIZE = 64;

    void registerOutgoingPluginChannel(Plugin plugin, String channel);
    void unregisterOutgoingPluginChannel(Plugin plugin);
    PluginMessageListenerRegistration registerIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener);
    void unregisterIncomingPluginChannel(Plugin plugin);
    /** Hands a message that arrived from a player's connection to the listeners of its channel. */
    void dispatchIncomingMessage(Player source, String channel, byte[] message);
}
