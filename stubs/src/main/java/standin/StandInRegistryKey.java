// Stand-in for the Paper server (not Paper): an in-memory implementation behind the API.
package standin;

import io.papermc.paper.registry.RegistryKey;
import net.kyori.adventure.key.Key;

/** A registry key named "minecraft:<name>". */
public record StandInRegistryKey<T>(String name) implements RegistryKey<T> {
    @Override
    public Key key() {
        return Key.key(Key.MINECRAFT_NAMESPACE, name);
    }
}
