// Stand-in for the Paper server API (not Paper): only the members the plugin calls.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.permissions.Permissible;

public interface CommandSender extends Audience, Permissible {
    String getName();

    default void sendMessage(String message) {
        sendMessage(Component.text(message));
    }

    default void sendMessage(String... messages) {
        for (String message : messages) sendMessage(message);
    }

    default Server getServer() {
        return Bukkit.getServer();
    }

    default Component name() {
        return Component.text(getName());
    }
}
