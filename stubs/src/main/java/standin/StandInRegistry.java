// Stand-in for the Paper server (not Paper): an in-memory implementation behind the API.
package standin;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;

/** A registry filled on first use from the constants of a type (enum constants or public static final fields). */
public final class StandInRegistry<T extends Keyed> implements Registry<T> {
    private final Class<T> type;
    private volatile Map<NamespacedKey, T> entries;

    private StandInRegistry(Class<T> type) {
        this.type = type;
    }

    public static <T extends Keyed> StandInRegistry<T> ofConstants(Class<T> type) {
        return new StandInRegistry<>(type);
    }

    public static <T extends Keyed> StandInRegistry<T> ofEnum(Class<T> type) {
        return new StandInRegistry<>(type);
    }

    /**
     * Built on first use from the type's own constants only, unlike the server's registries, which
     * hold the game's entries. A constant whose getKey throws is left out, and a repeated key
     * keeps the first constant.
     */
    private Map<NamespacedKey, T> entries() {
        Map<NamespacedKey, T> result = entries;
        if (result != null) return result;
        synchronized (this) {
            if (entries != null) return entries;
            Map<NamespacedKey, T> built = new LinkedHashMap<>();
            if (type.isEnum()) {
                for (T value : type.getEnumConstants()) put(built, value);
            } else {
                for (Field field : type.getFields()) {
                    int modifiers = field.getModifiers();
                    if (!Modifier.isStatic(modifiers) || !Modifier.isFinal(modifiers)) continue;
                    try {
                        Object value = field.get(null);
                        if (type.isInstance(value)) put(built, type.cast(value));
                    } catch (IllegalAccessException ignored) {
                    }
                }
            }
            entries = Collections.unmodifiableMap(built);
            return entries;
        }
    }

    private static <T extends Keyed> void put(Map<NamespacedKey, T> map, T value) {
        NamespacedKey key = keyOf(value);
        if (key != null) map.putIfAbsent(key, value);
    }

    private static NamespacedKey keyOf(Keyed value) {
        try {
            return value.getKey();
        } catch (RuntimeException noKey) {
            return null;
        }
    }

    @Override
    public T get(NamespacedKey key) {
        return key == null ? null : entries().get(key);
    }

    @Override
    public NamespacedKey getKey(T value) {
        if (value == null) return null;
        NamespacedKey key = keyOf(value);
        return key != null && entries().get(key) == value ? key : null;
    }

    @Override
    public Iterator<T> iterator() {
        return entries().values().iterator();
    }

    @Override
    public String toString() {
        return "Registry[" + type.getSimpleName() + ", " + entries().size() + " entries]";
    }
}
