// Stand-in for the Paper server API (not Paper): only the members the plugin calls.
package io.papermc.paper.event.player;

import java.util.Set;
import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.player.PlayerEvent;

public abstract class AbstractChatEvent extends PlayerEvent implements Cancellable {
    private final Set<Audience> viewers;
    private final Component originalMessage;
    private Component message;
    private boolean cancelled;

    /** Paper also passes a ChatRenderer and a SignedMessage; the stand-in renders "<name> message" itself. */
    protected AbstractChatEvent(boolean async, Player player, Set<Audience> viewers, Component message, Component originalMessage) {
        super(player, async);
        this.viewers = viewers;
        this.message = message;
        this.originalMessage = originalMessage;
    }

    /** Who receives the message; mutable. */
    public final Set<Audience> viewers() { return viewers; }
    public final Component message() { return message; }

    @Override
    public final boolean isCancelled() { return cancelled; }

    @Override
    public final void setCancelled(boolean cancel) { cancelled = cancel; }
}
