// Stand-in for the Paper server (not Paper): a plain in-memory server behind the API the plugin calls.
package standin;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.plugin.messaging.PluginMessageListener;
import org.bukkit.plugin.messaging.PluginMessageListenerRegistration;

/** Plugin channels: which plugin may send on which channel, and who listens to incoming messages. */
public final class StandInMessenger implements Messenger {
    private record Outgoing(Plugin plugin, String channel) {
    }

    private final Set<Outgoing> outgoing = java.util.concurrent.ConcurrentHashMap.newKeySet();
    private final CopyOnWriteArrayList<PluginMessageListenerRegistration> incoming = new CopyOnWriteArrayList<>();

    private static String validate(String channel) {
        if (channel == null) throw new IllegalArgumentException("Channel cannot be null");
        // This stub keeps "BungeeCord" as it is and turns "bungeecord:main" into it, while Bukkit
        // turns "BungeeCord" into "bungeecord:main" and only maps the reverse for incoming
        // messages.
        if (channel.equals("BungeeCord")) return channel;
        if (channel.equals("bungeecord:main")) return "BungeeCord";
        if (channel.length() > MAX_CHANNEL_SIZE || channel.indexOf(':') <= 0) {
            throw new IllegalArgumentException("Channel must contain : separator and be at most " + MAX_CHANNEL_SIZE + " characters (attempted to use " + channel + ")");
        }
        // Upper-case channels are folded to lower case here; Bukkit instead rejects them with an
        // IllegalArgumentException.
        return channel.toLowerCase(java.util.Locale.ROOT);
    }

    @Override
    public void registerOutgoingPluginChannel(Plugin plugin, String channel) {
        if (plugin == null) throw new IllegalArgumentException("Plugin cannot be null");
        outgoing.add(new Outgoing(plugin, validate(channel)));
    }

    @Override
    public void unregisterOutgoingPluginChannel(Plugin plugin) {
        outgoing.removeIf(o -> o.plugin() == plugin);
    }

    @Override
    public PluginMessageListenerRegistration registerIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
        if (plugin == null) throw new IllegalArgumentException("Plugin cannot be null");
        if (listener == null) throw new IllegalArgumentException("Listener cannot be null");
        String c = validate(channel);
        for (PluginMessageListenerRegistration r : incoming) {
            if (r.getPlugin() == plugin && r.getChannel().equals(c) && r.getListener() == listener) {
                throw new IllegalArgumentException("This registration already exists");
            }
        }
        PluginMessageListenerRegistration registration = new PluginMessageListenerRegistration(this, plugin, c, listener);
        incoming.add(registration);
        return registration;
    }

    @Override
    public void unregisterIncomingPluginChannel(Plugin plugin) {
        incoming.removeIf(r -> r.getPlugin() == plugin);
    }

    @Override
    public void dispatchIncomingMessage(Player source, String channel, byte[] message) {
        if (source == null) throw new IllegalArgumentException("Player source cannot be null");
        if (message == null) throw new IllegalArgumentException("Message cannot be null");
        String c = validate(channel);
        for (PluginMessageListenerRegistration registration : incoming) {
            if (!registration.getChannel().equals(c)) continue;
            try {
                // The listener sees the channel name as it registered it (BungeeCord keeps its legacy name).
                registration.getListener().onPluginMessageReceived(channel, source, message);
            } catch (Throwable t) {
                StandInLog.log(Level.SEVERE, "Could not pass incoming plugin message to " + registration.getPlugin().getName(), t);
            }
        }
    }
}
