// Stand-in for the Paper server API (not Paper): only the members the plugin calls.
package org.bukkit;

import java.util.Iterator;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.EntityType;
import standin.StandInRegistry;

/** A keyed registry of game objects. */
public interface Registry<T extends Keyed> extends Iterable<T> {
    Registry<Sound> SOUNDS = StandInRegistry.ofConstants(Sound.class);
    Registry<Attribute> ATTRIBUTE = StandInRegistry.ofConstants(Attribute.class);
    Registry<EntityType> ENTITY_TYPE = StandInRegistry.ofEnum(EntityType.class);

    T get(NamespacedKey key);

    /** The key of a value of this registry, null when it has none. */
    NamespacedKey getKey(T value);

    default Stream<T> stream() {
        return StreamSupport.stream(spliterator(), false);
    }

    @Override
    Iterator<T> iterator();
}
