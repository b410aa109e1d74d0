// Stand-in for the Paper server API (not Paper): only the members the plugin calls.
package org.bukkit.persistence;

/** Something that carries a persistent data container. */
public interface PersistentDataHolder {
    PersistentDataContainer getPersistentDataContainer();
}
