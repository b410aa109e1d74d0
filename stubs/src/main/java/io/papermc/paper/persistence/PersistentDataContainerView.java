// Stand-in for the Paper server API (not Paper): only the members the plugin calls.
package io.papermc.paper.persistence;

import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataType;

/** Read access to custom tagged data. */
public interface PersistentDataContainerView {
    boolean has(NamespacedKey key);

    <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type);

    boolean isEmpty();
}
