// Stand-in for the Paper server API (not Paper): only the members the plugin calls.
package io.papermc.paper.event.player;

import java.util.Set;
import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

/** A chat message, fired off the main thread. */
public final class AsyncChatEvent extends AbstractChatEvent {
    private static final HandlerList HANDLER_LIST = new HandlerList();

    public AsyncChatEvent(boolean async, Player player, Set<Audience> viewers, Component message, Component originalMessage) {
        super(async, player, viewers, message, originalMessage);
    }

    @Override
    public HandlerList getHandlers() { return HANDLER_LIST; }

    public static HandlerList getHandlerList() { return HANDLER_LIST; }
}
