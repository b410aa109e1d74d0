// Stand-in for the Paper server API (not Paper): only the members the plugin calls.
package org.bukkit.event.player;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.EquipmentSlot;

public class PlayerFishEvent extends PlayerEvent implements Cancellable {
    private final Entity entity;
    private final Projectile hookEntity;
    private final EquipmentSlot hand;
    private final State state;

    /** The hook is typed Projectile here (Paper: FishHook, a Projectile), as the stand-in has no FishHook. */
    public PlayerFishEvent(Player player, Entity entity, Projectile hookEntity, EquipmentSlot hand, State state) {
        super(player);
        this.entity = entity;
        this.hookEntity = hookEntity;
        this.hand = hand;
        this.state = state;
    }

    public PlayerFishEvent(Player player, Entity entity, Projectile hookEntity, State state) {
        this(player, entity, hookEntity, null, state);
    }

    public Entity getCaught() { return entity; }
    public State getState() { return state; }

    public enum State {
        FISHING, CAUGHT_FISH, CAUGHT_ENTITY, IN_GROUND, FAILED_ATTEMPT, REEL_IN, BITE, LURED
    }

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
