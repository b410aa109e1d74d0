// Stand-in for the Paper server API (not Paper): only the members the plugin calls.
package org.bukkit.persistence;

/** Context handed to data types while they convert values. */
public interface PersistentDataAdapterContext {
    PersistentDataContainer newPersistentDataContainer();
}
