// Stand-in for the Paper server (not Paper): a plain in-memory server behind the API the plugin calls.
package standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * The BungeeCord/Velocity proxy in front of this server: records and prints what players' connections send to it
 * and can answer on the "BungeeCord" channel.
 */
public final class StandInProxy {
    /** One message a player's connection carried to the proxy. */
    public record Message(String player, String channel, String subchannel, List<String> fields) {
    }

    private static final List<Message> RECEIVED = Collections.synchronizedList(new ArrayList<>());

    private StandInProxy() {
    }

    /** Called by StandInPlayer.sendPluginMessage. */
    public static void received(Player player, String channel, byte[] message) {
        String subchannel = "";
        List<String> fields = new ArrayList<>();
        boolean bungee = "BungeeCord".equals(channel) || "bungeecord:main".equals(channel);
        if (bungee) {
            try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(message))) {
                subchannel = in.readUTF();
                while (in.available() > 0) fields.add(in.readUTF());
            } catch (IOException e) {
                fields.add("<" + message.length + " bytes, undecodable>");
            }
        } else {
            subchannel = channel;
            fields.add("<" + message.length + " bytes>");
        }
        RECEIVED.add(new Message(player.getName(), channel, subchannel, List.copyOf(fields)));
        StandInLog.print(player.getName(), "proxy", (subchannel + " " + String.join(" ", fields)).trim());
        if (bungee && subchannel.equals("Connect") && Bukkit.getServer() instanceof StandInServer server) {
            // The proxy moves the player to the other server: the player leaves this one on the next tick.
            server.getScheduler().runInternal(() -> {
                if (server.getPlayerExact(player.getName()) == player) server.quit(player);
            }, 1);
        }
    }

    /** Sends the proxy's reply through the player's connection: writeUTF(subchannel), then writeUTF of each field. */
    public static void reply(Player carrier, String subchannel, List<String> fields) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeUTF(subchannel);
            for (String field : fields) out.writeUTF(field);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        Bukkit.getMessenger().dispatchIncomingMessage(carrier, "BungeeCord", bytes.toByteArray());
    }
}
