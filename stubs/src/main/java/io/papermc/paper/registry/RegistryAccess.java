// Stand-in for the Paper server API (not Paper): only the members the plugin calls.
package io.papermc.paper.registry;

import org.bukkit.Keyed;
import org.bukkit.Registry;
import standin.StandInRegistryAccess;

/** Access to the server's registries. */
public interface RegistryAccess {
    static RegistryAccess registryAccess() {
        return StandInRegistryAccess.INSTANCE;
    }

    <T extends Keyed> Registry<T> getRegistry(RegistryKey<T> key);
}
