// Stand-in for the Paper server API (not Paper): only the members the plugin calls.
package org.bukkit.event;

/** Plain marker per event class: the stand-in's plugin manager keeps the registered handlers itself. */
public class HandlerList {
    public HandlerList() {
    }
}
