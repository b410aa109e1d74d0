// Stand-in for the Paper server API (not Paper): only the members the plugin calls.
package org.bukkit;

import java.util.Locale;
import java.util.regex.Pattern;
import net.kyori.adventure.key.Key;
import org.bukkit.plugin.Plugin;

/** A "namespace:key" pair; both parts lower case. */
public final class NamespacedKey implements Key {
    public static final String MINECRAFT = "minecraft";
    private static final Pattern NAMESPACE = Pattern.compile("[a-z0-9._-]+");
    private static final Pattern KEY = Pattern.compile("[a-z0-9/._-]+");

    private final String namespace;
    private final String key;

    /**
     * This stub checks only the characters; Bukkit's NamespacedKey also rejects keys of 256 or
     * more characters in all.
     */
    public NamespacedKey(String namespace, String key) {
        if (namespace == null || !NAMESPACE.matcher(namespace).matches())
            throw new IllegalArgumentException("Invalid namespace. Must be [a-z0-9._-]: " + namespace);
        if (key == null || !KEY.matcher(key).matches())
            throw new IllegalArgumentException("Invalid key. Must be [a-z0-9/._-]: " + key);
        this.namespace = namespace;
        this.key = key;
    }

    public NamespacedKey(Plugin plugin, String key) {
        this(plugin.getName().toLowerCase(Locale.ROOT), key);
    }

    public String getKey() {
        return key;
    }

    @Override
    public String namespace() {
        return namespace;
    }

    @Override
    public String value() {
        return key;
    }

    @Override
    public String asString() {
        return namespace + ":" + key;
    }

    public static NamespacedKey minecraft(String key) {
        return new NamespacedKey(MINECRAFT, key);
    }

    /** Parses "ns:key" or "key" (namespace from the plugin, else minecraft); null when not valid. */
    public static NamespacedKey fromString(String string, Plugin defaultNamespace) {
        // Null or empty input gives null in this stub, unlike Bukkit, whose fromString throws
        // IllegalArgumentException for it.
        if (string == null || string.isEmpty()) return null;
        String[] parts = string.split(":", 3);
        if (parts.length > 2) return null;
        String key = parts.length == 2 ? parts[1] : parts[0];
        if (!KEY.matcher(key).matches()) return null;
        if (parts.length == 2 && !parts[0].isEmpty()) {
            return NAMESPACE.matcher(parts[0]).matches() ? new NamespacedKey(parts[0], key) : null;
        }
        return defaultNamespace == null ? minecraft(key) : new NamespacedKey(defaultNamespace, key);
    }

    public static NamespacedKey fromString(String key) {
        return fromString(key, null);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof NamespacedKey that && namespace.equals(that.namespace) && key.equals(that.key);
    }

    @Override
    public int hashCode() {
        return 31 * namespace.hashCode() + key.hashCode();
    }

    @Override
    public String toString() {
        return asString();
    }
}
