// Stand-in for the Paper server API (not Paper): only the members the plugin calls.
package org.bukkit;

public interface Chunk {
    boolean isLoaded();

    boolean load();

    boolean load(boolean generate);
}
