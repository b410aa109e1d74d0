// Stand-in for the Paper server API (not Paper): only the members the plugin calls.
package org.bukkit.event.block;

import java.util.ArrayList;
import java.util.List;
import net.kyori.adventure.text.Component;
import org.bukkit.block.Block;
import org.bukkit.block.sign.Side;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class SignChangeEvent extends BlockEvent implements Cancellable {
    private final Player player;
    private final List<Component> lines;
    /**
     * Kept but never read: this stub has no getSide getter, unlike Paper.
     */
    private final Side side;

    public SignChangeEvent(Block theBlock, Player thePlayer, List<Component> lines, Side side) {
        super(theBlock);
        this.player = thePlayer;
        this.lines = new ArrayList<>(lines);
        while (this.lines.size() < 4) this.lines.add(Component.empty());
        this.side = side;
    }

    public Player getPlayer() { return player; }

    public Component line(int index) { return lines.get(index); }

    private boolean cancelled;

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { cancelled = cancel; }

    private static final HandlerList HANDLER_LIST = new HandlerList();

    @Override
    public HandlerList getHandlers() { return HANDLER_LIST; }

    public static HandlerList getHandlerList() { return HANDLER_LIST; }
}
