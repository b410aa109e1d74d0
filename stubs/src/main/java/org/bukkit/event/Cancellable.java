// Stand-in for the Paper server API (not Paper): only the members the plugin calls.
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();
    void setCancelled(boolean cancel);
}
