// Stand-in for the Paper server API (not Paper): only the members the plugin calls.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import org.bukkit.permissions.Permissible;

public interface CommandSender extends Audience, Permissible {
    String getName();

    default void sendMessage(String message) {
        sendMessage(Component.text(message));
    }
}
