// Stand-in for the Paper server API (not Paper): only the members the plugin calls.
package org.bukkit.persistence;

import io.papermc.paper.persistence.PersistentDataContainerView;
import org.bukkit.NamespacedKey;

/** Custom tagged data stored on an item, entity or block. */
public interface PersistentDataContainer extends PersistentDataContainerView {
    <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value);
}
