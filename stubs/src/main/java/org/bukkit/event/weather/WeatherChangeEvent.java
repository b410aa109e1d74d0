// Stand-in for the Paper server API (not Paper): only the members the plugin calls.
package org.bukkit.event.weather;

import org.bukkit.World;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class WeatherChangeEvent extends WeatherEvent implements Cancellable {
    private final boolean to;
    private final Cause cause;

    public WeatherChangeEvent(World world, boolean to, Cause cause) {
        super(world);
        this.to = to;
        this.cause = cause;
    }

    /** The state the weather changes to. */
    public boolean toWeatherState() { return to; }

    public enum Cause {
        COMMAND, NATURAL, SLEEP, PLUGIN, CHANGE, UNKNOWN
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
