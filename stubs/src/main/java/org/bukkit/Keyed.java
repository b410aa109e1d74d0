// Stand-in for the Paper server API (not Paper): only the members the plugin calls.
package org.bukkit;

import net.kyori.adventure.key.Key;

/** Something with a namespaced key. */
public interface Keyed extends net.kyori.adventure.key.Keyed {
    NamespacedKey getKey();

    @Override
    default Key key() {
        return getKey();
    }
}
