// Stand-in for the Paper server API (not Paper): only the members the plugin calls.
package org.bukkit.event.player;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class PlayerAdvancementDoneEvent extends PlayerEvent {
    private Component message;

    /** Paper also passes the Advancement; the stand-in has no advancements. */
    public PlayerAdvancementDoneEvent(Player who, Component message) {
        super(who);
        this.message = message;
    }

    public void message(Component message) { this.message = message; }

    private static final HandlerList HANDLER_LIST = new HandlerList();

    @Override
    public HandlerList getHandlers() { return HANDLER_LIST; }

    public static HandlerList getHandlerList() { return HANDLER_LIST; }
}
