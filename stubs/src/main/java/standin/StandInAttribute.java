// Stand-in for the Paper server (not Paper): implementation of the Attribute constants.
package standin;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.NamespacedKey;
import org.bukkit.attribute.Attribute;

public record StandInAttribute(String attributeKey, String name, int ordinal, double defaultValue)
        implements Attribute {
    private static final AtomicInteger NEXT = new AtomicInteger();

    // attributeKey is the vanilla key without namespace, e.g. "max_health".
    public static Attribute of(String attributeKey, double defaultValue) {
        return new StandInAttribute(attributeKey, attributeKey.toUpperCase(Locale.ROOT), NEXT.getAndIncrement(),
                defaultValue);
    }

    @Override
    public NamespacedKey getKey() {
        return NamespacedKey.minecraft(attributeKey);
    }

    @Override
    public int compareTo(Attribute other) {
        return Integer.compare(ordinal, other.ordinal());
    }

    @Override
    public String toString() {
        return name;
    }
}
