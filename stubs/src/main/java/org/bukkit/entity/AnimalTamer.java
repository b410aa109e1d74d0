// Stand-in for the Paper server API (not Paper): only the members the plugin calls.
package org.bukkit.entity;

import java.util.UUID;

public interface AnimalTamer {
    String getName();

    UUID getUniqueId();
}
