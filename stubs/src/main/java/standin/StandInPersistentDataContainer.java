// Stand-in for the Paper server (not Paper): an in-memory implementation behind the API.
package standin;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataAdapterContext;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/** Tagged values by key, each kept in its primitive form. */
public final class StandInPersistentDataContainer implements PersistentDataContainer {
    private static final PersistentDataAdapterContext CONTEXT = StandInPersistentDataContainer::new;
    private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    public StandInPersistentDataContainer() {
    }

    /** A deep copy. */
    public StandInPersistentDataContainer copy() {
        StandInPersistentDataContainer copy = new StandInPersistentDataContainer();
        values.forEach((key, value) -> copy.values.put(key, copyValue(value)));
        return copy;
    }

    private static Object copyValue(Object value) {
        if (value instanceof byte[] bytes) return bytes.clone();
        if (value instanceof int[] ints) return ints.clone();
        if (value instanceof long[] longs) return longs.clone();
        if (value instanceof StandInPersistentDataContainer container) return container.copy();
        return value;
    }

    @Override
    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        // A null key, type or value throws NullPointerException here, while Paper checks these
        // with IllegalArgumentException.
        Objects.requireNonNull(key, "The key cannot be null");
        Objects.requireNonNull(type, "The type cannot be null");
        Objects.requireNonNull(value, "The value cannot be null");
        P primitive = type.toPrimitive(value, CONTEXT);
        if (!type.getPrimitiveType().isInstance(primitive))
            throw new IllegalArgumentException("The value " + primitive + " is not a " + type.getPrimitiveType());
        values.put(key, copyValue(primitive));
    }

    @Override
    public boolean has(NamespacedKey key) {
        return values.containsKey(key);
    }

    @Override
    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Objects.requireNonNull(key, "The key cannot be null");
        Objects.requireNonNull(type, "The type cannot be null");
        Object value = values.get(key);
        if (value == null) return null;
        if (!type.getPrimitiveType().isInstance(value))
            throw new IllegalArgumentException("The value under " + key + " is a " + value.getClass().getSimpleName()
                    + ", not a " + type.getPrimitiveType().getSimpleName());
        return type.fromPrimitive(type.getPrimitiveType().cast(copyValue(value)), CONTEXT);
    }

    @Override
    public boolean isEmpty() {
        return values.isEmpty();
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof StandInPersistentDataContainer that) || !values.keySet().equals(that.values.keySet()))
            return false;
        for (Map.Entry<NamespacedKey, Object> entry : values.entrySet())
            if (!Objects.deepEquals(entry.getValue(), that.values.get(entry.getKey()))) return false;
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        for (Map.Entry<NamespacedKey, Object> entry : values.entrySet())
            hash += entry.getKey().hashCode() ^ Arrays.deepHashCode(new Object[] {entry.getValue()});
        return hash;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("{");
        values.forEach((key, value) -> text.append(text.length() > 1 ? ", " : "").append(key).append('=')
                .append(value.getClass().isArray() ? Arrays.deepToString(new Object[] {value}) : value));
        return text.append('}').toString();
    }
}
