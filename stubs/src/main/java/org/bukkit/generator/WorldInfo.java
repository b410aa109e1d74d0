// Stand-in for the Paper server API (not Paper): only the members the plugin calls.
package org.bukkit.generator;

import java.util.UUID;

public interface WorldInfo {
    String getName();

    UUID getUID();

    int getMinHeight();
}
