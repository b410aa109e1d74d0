// Stand-in for the Paper server API (not Paper): only the members the plugin calls.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A section kept in memory: ordered keys, each with a value and its block and inline comments. */
public class MemorySection implements ConfigurationSection {

    /** One key of this section: its value and the comments written around it. */
    private static final class Slot {
        Object value;
        List<String> comments = new ArrayList<>();
        List<String> inlineComments = new ArrayList<>();

        Slot(Object value) {
            this.value = value;
        }
    }

    private final Map<String, Slot> map = new LinkedHashMap<>();
    private final Configuration root;
    private final ConfigurationSection parent;
    private final String path;
    private final String fullPath;

    /** Root constructor: only a {@link Configuration} may call it. */
    protected MemorySection() {
        if (!(this instanceof Configuration)) {
            throw new IllegalStateException("Cannot construct a root MemorySection when not a Configuration");
        }
        this.path = "";
        this.fullPath = "";
        this.parent = null;
        this.root = (Configuration) this;
    }

    protected MemorySection(@NotNull ConfigurationSection parent, @NotNull String path) {
        this.parent = parent;
        this.path = path;
        // Unlike Paper, which rejects a parent without a root as an orphaned path, this stub
        // accepts a null root here.
        this.root = parent.getRoot();
        this.fullPath = createPath(parent, path);
    }

    // ---- structure -------------------------------------------------------------------------

    private char separator() {
        Configuration r = getRoot();
        // Paper throws an IllegalStateException when get or set is called on a section without a
        // root; this stub falls back to '.' and goes on.
        return r == null ? '.' : r.options().pathSeparator();
    }

    /** The slot stored in this section tree (never the defaults) for a relative path, or null. */
    private Slot slot(String relative) {
        char sep = separator();
        MemorySection section = this;
        int start = 0;
        int idx;
        while ((idx = relative.indexOf(sep, start)) >= 0) {
            Slot s = section.map.get(relative.substring(start, idx));
            if (s == null || !(s.value instanceof MemorySection child)) {
                return null;
            }
            section = child;
            start = idx + 1;
        }
        return section.map.get(relative.substring(start));
    }

    @NotNull
    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        collectKeys(this, "", deep, keys);
        Configuration r = getRoot();
        if (r != null && r.options().copyDefaults()) {
            ConfigurationSection defaults = getDefaultSection();
            if (defaults != null && defaults != this) {
                // With copyDefaults on, Paper adds the default keys first and then the section's
                // own keys, so default-only keys come first in its order. Here the section's own
                // keys come first and default-only keys follow.
                keys.addAll(defaults.getKeys(deep));
            }
        }
        return keys;
    }

    private void collectKeys(ConfigurationSection section, String prefix, boolean deep, Set<String> out) {
        char sep = separator();
        if (section instanceof MemorySection memory) {
            for (Map.Entry<String, Slot> e : memory.map.entrySet()) {
                out.add(prefix + e.getKey());
                if (deep && e.getValue().value instanceof ConfigurationSection child) {
                    collectKeys(child, prefix + e.getKey() + sep, true, out);
                }
            }
        } else {
            for (String key : section.getKeys(deep)) {
                out.add(prefix + key);
            }
        }
    }

    @NotNull
    @Override
    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> values = new LinkedHashMap<>();
        collectValues(this, "", deep, values);
        Configuration r = getRoot();
        if (r != null && r.options().copyDefaults()) {
            ConfigurationSection defaults = getDefaultSection();
            if (defaults != null && defaults != this) {
                for (Map.Entry<String, Object> e : defaults.getValues(deep).entrySet()) {
                    // Paper puts the default values in first and then overwrites them with the
                    // section's own, so default keys lead its order. Here own values come first,
                    // and putIfAbsent adds only the defaults for keys the section lacks. The same
                    // keys carry the same values either way.
                    values.putIfAbsent(e.getKey(), e.getValue());
                }
            }
        }
        return values;
    }

    private void collectValues(ConfigurationSection section, String prefix, boolean deep, Map<String, Object> out) {
        char sep = separator();
        if (section instanceof MemorySection memory) {
            for (Map.Entry<String, Slot> e : memory.map.entrySet()) {
                Object value = e.getValue().value;
                out.put(prefix + e.getKey(), value);
                if (deep && value instanceof ConfigurationSection child) {
                    collectValues(child, prefix + e.getKey() + sep, true, out);
                }
            }
        } else {
            for (Map.Entry<String, Object> e : section.getValues(deep).entrySet()) {
                out.put(prefix + e.getKey(), e.getValue());
            }
        }
    }

    @Override
    public boolean contains(@NotNull String path) {
        return contains(path, false);
    }

    @Override
    public boolean contains(@NotNull String path, boolean ignoreDefault) {
        return (ignoreDefault ? get(path, null) : get(path)) != null;
    }

    @Override
    public boolean isSet(@NotNull String path) {
        Configuration r = getRoot();
        if (r == null) {
            return false;
        }
        if (r.options().copyDefaults()) {
            return contains(path);
        }
        return get(path, null) != null;
    }

    @NotNull
    @Override
    public String getCurrentPath() {
        return fullPath;
    }

    @NotNull
    @Override
    public String getName() {
        return path;
    }

    @Nullable
    @Override
    public Configuration getRoot() {
        return root;
    }

    @Nullable
    @Override
    public ConfigurationSection getParent() {
        return parent;
    }

    // ---- values ----------------------------------------------------------------------------

    @Nullable
    @Override
    public Object get(@NotNull String path) {
        return get(path, getDefault(path));
    }

    @Nullable
    @Override
    public Object get(@NotNull String path, @Nullable Object def) {
        if (path.isEmpty()) {
            return this;
        }
        int idx = path.indexOf(separator());
        if (idx < 0) {
            Slot s = map.get(path);
            return s == null ? def : s.value;
        }
        Slot s = map.get(path.substring(0, idx));
        if (s != null && s.value instanceof ConfigurationSection child) {
            return child.get(path.substring(idx + 1), def);
        }
        return def;
    }

    @Override
    public void set(@NotNull String path, @Nullable Object value) {
        if (path.isEmpty()) {
            throw new IllegalArgumentException("Cannot set to an empty path");
        }
        int idx = path.indexOf(separator());
        if (idx < 0) {
            setHere(path, value);
            return;
        }
        String head = path.substring(0, idx);
        Slot s = map.get(head);
        ConfigurationSection child = s != null && s.value instanceof ConfigurationSection cs ? cs : null;
        if (child == null) {
            if (value == null) {
                return;
            }
            child = createSection(head);
        }
        child.set(path.substring(idx + 1), value);
    }

    private void setHere(String key, Object value) {
        if (value == null) {
            map.remove(key);
            return;
        }
        Slot existing = map.get(key);
        if (value instanceof ConfigurationSection source) {
            // Unlike Paper, which stores a section or a Map passed to set as the object itself,
            // this stub copies a section into a new child and turns a Map into a new section.
            if (existing != null && existing.value == source) {
                return;
            }
            MemorySection copy = (MemorySection) createSection(key);
            copySection(source, copy);
            return;
        }
        if (value instanceof Map<?, ?> values) {
            createSection(key, values);
            return;
        }
        if (existing != null) {
            existing.value = value;
        } else {
            map.put(key, new Slot(value));
        }
    }

    /** Copies the own values and comments of one section into another (deep). */
    private static void copySection(ConfigurationSection from, MemorySection to) {
        if (from instanceof MemorySection memory) {
            for (Map.Entry<String, Slot> e : memory.map.entrySet()) {
                Object value = e.getValue().value;
                if (value instanceof ConfigurationSection child) {
                    MemorySection target = new MemorySection(to, e.getKey());
                    to.map.put(e.getKey(), new Slot(target));
                    copySection(child, target);
                } else {
                    to.map.put(e.getKey(), new Slot(value));
                }
                Slot copied = to.map.get(e.getKey());
                copied.comments = new ArrayList<>(e.getValue().comments);
                copied.inlineComments = new ArrayList<>(e.getValue().inlineComments);
            }
        } else {
            for (Map.Entry<String, Object> e : from.getValues(false).entrySet()) {
                to.set(e.getKey(), e.getValue());
            }
        }
    }

    @NotNull
    @Override
    public ConfigurationSection createSection(@NotNull String path) {
        if (path.isEmpty()) {
            throw new IllegalArgumentException("Cannot create a section at an empty path");
        }
        int idx = path.indexOf(separator());
        if (idx >= 0) {
            String head = path.substring(0, idx);
            Slot s = map.get(head);
            ConfigurationSection child = s != null && s.value instanceof ConfigurationSection cs ? cs : null;
            if (child == null) {
                child = createSection(head);
            }
            return child.createSection(path.substring(idx + 1));
        }
        MemorySection section = new MemorySection(this, path);
        Slot existing = map.get(path);
        if (existing != null) {
            // When the key already exists, this stub keeps its slot, so its block and inline
            // comments survive. Paper puts a fresh entry in, and the comments are dropped.
            existing.value = section;
        } else {
            map.put(path, new Slot(section));
        }
        return section;
    }

    @NotNull
    @Override
    public ConfigurationSection createSection(@NotNull String path, @NotNull Map<?, ?> values) {
        ConfigurationSection section = createSection(path);
        for (Map.Entry<?, ?> e : values.entrySet()) {
            String key = String.valueOf(e.getKey());
            if (e.getValue() instanceof Map<?, ?> nested) {
                section.createSection(key, nested);
            } else {
                section.set(key, e.getValue());
            }
        }
        return section;
    }

    // ---- typed getters ---------------------------------------------------------------------

    private static boolean isScalar(Object value) {
        return value instanceof String || value instanceof Number || value instanceof Boolean
                || value instanceof Character;
    }

    @Nullable
    @Override
    public String getString(@NotNull String path) {
        Object def = getDefault(path);
        return getString(path, def != null ? def.toString() : null);
    }

    @Nullable
    @Override
    public String getString(@NotNull String path, @Nullable String def) {
        Object value = get(path, def);
        // Paper returns toString() for any non-null value, lists and sections included. This stub
        // does that only for strings, numbers, booleans and characters, and returns def for
        // anything else.
        return isScalar(value) ? value.toString() : def;
    }

    @Override
    public int getInt(@NotNull String path) {
        return getInt(path, getDefault(path) instanceof Number n ? n.intValue() : 0);
    }

    @Override
    public int getInt(@NotNull String path, int def) {
        return get(path, def) instanceof Number n ? n.intValue() : def;
    }

    @Override
    public boolean getBoolean(@NotNull String path) {
        return getBoolean(path, getDefault(path) instanceof Boolean b && b);
    }

    @Override
    public boolean getBoolean(@NotNull String path, boolean def) {
        return get(path, def) instanceof Boolean b ? b : def;
    }

    @Override
    public double getDouble(@NotNull String path) {
        return getDouble(path, getDefault(path) instanceof Number n ? n.doubleValue() : 0.0D);
    }

    @Override
    public double getDouble(@NotNull String path, double def) {
        return get(path, def) instanceof Number n ? n.doubleValue() : def;
    }

    @Override
    public long getLong(@NotNull String path) {
        return getLong(path, getDefault(path) instanceof Number n ? n.longValue() : 0L);
    }

    @Override
    public long getLong(@NotNull String path, long def) {
        return get(path, def) instanceof Number n ? n.longValue() : def;
    }

    @Nullable
    @Override
    public List<?> getList(@NotNull String path) {
        return getList(path, getDefault(path) instanceof List<?> l ? l : null);
    }

    @Nullable
    @Override
    public List<?> getList(@NotNull String path, @Nullable List<?> def) {
        return get(path, def) instanceof List<?> l ? l : def;
    }

    @NotNull
    @Override
    public List<String> getStringList(@NotNull String path) {
        List<?> list = getList(path);
        List<String> result = new ArrayList<>();
        if (list == null) {
            return result;
        }
        for (Object item : list) {
            if (isScalar(item)) {
                result.add(item.toString());
            }
        }
        return result;
    }

    @NotNull
    @Override
    public List<Integer> getIntegerList(@NotNull String path) {
        List<?> list = getList(path);
        List<Integer> result = new ArrayList<>();
        if (list == null) {
            return result;
        }
        for (Object item : list) {
            if (item instanceof Number n) {
                result.add(n.intValue());
            } else if (item instanceof Character c) {
                result.add((int) c);
            } else if (item instanceof String s) {
                try {
                    // Unlike Paper, which parses the string as it stands, this stub trims it
                    // first. For example, " 5" gives 5 here, while Paper skips it.
                    result.add(Integer.valueOf(s.trim()));
                } catch (NumberFormatException ignored) {
                    // not a number: skipped
                }
            }
        }
        return result;
    }

    @Nullable
    @Override
    public ConfigurationSection getConfigurationSection(@NotNull String path) {
        Object value = get(path, null);
        if (value != null) {
            return value instanceof ConfigurationSection section ? section : null;
        }
        // Only the defaults have a section here: create an empty one that reads through to them.
        return getDefault(path) instanceof ConfigurationSection ? createSection(path) : null;
    }

    @Override
    public boolean isConfigurationSection(@NotNull String path) {
        return get(path) instanceof ConfigurationSection;
    }

    // ---- defaults --------------------------------------------------------------------------

    @Nullable
    @Override
    public ConfigurationSection getDefaultSection() {
        Configuration r = getRoot();
        Configuration defaults = r == null ? null : r.getDefaults();
        if (defaults == null) {
            return null;
        }
        Object section = defaults.get(getCurrentPath(), null);
        return section instanceof ConfigurationSection cs ? cs : null;
    }

    @Override
    public void addDefault(@NotNull String path, @Nullable Object value) {
        Configuration r = getRoot();
        if (r == null) {
            throw new IllegalStateException("Cannot add default without root");
        }
        r.addDefault(createPath(this, path), value);
    }

    /** The default value for a path relative to this section, or null. */
    @Nullable
    protected Object getDefault(@NotNull String path) {
        Configuration r = getRoot();
        Configuration defaults = r == null ? null : r.getDefaults();
        return defaults == null ? null : defaults.get(createPath(this, path));
    }

    // ---- comments --------------------------------------------------------------------------

    @NotNull
    @Override
    public List<String> getComments(@NotNull String path) {
        Slot s = slot(path);
        return s == null ? Collections.emptyList() : Collections.unmodifiableList(s.comments);
    }

    @NotNull
    @Override
    public List<String> getInlineComments(@NotNull String path) {
        Slot s = slot(path);
        return s == null ? Collections.emptyList() : Collections.unmodifiableList(s.inlineComments);
    }

    @Override
    public void setComments(@NotNull String path, @Nullable List<String> comments) {
        Slot s = slot(path);
        if (s != null) {
            s.comments = comments == null ? new ArrayList<>() : new ArrayList<>(comments);
        }
    }

    @Override
    public void setInlineComments(@NotNull String path, @Nullable List<String> comments) {
        Slot s = slot(path);
        if (s != null) {
            s.inlineComments = comments == null ? new ArrayList<>() : new ArrayList<>(comments);
        }
    }

    // ---- paths -----------------------------------------------------------------------------

    /** The full path of {@code key} below {@code section}, from the root. */
    @NotNull
    public static String createPath(@NotNull ConfigurationSection section, @Nullable String key) {
        Configuration r = section.getRoot();
        return createPath(section, key, r);
    }

    /** The path of {@code key} below {@code section}, relative to {@code relativeTo}. */
    @NotNull
    public static String createPath(@NotNull ConfigurationSection section, @Nullable String key,
                                    @Nullable ConfigurationSection relativeTo) {
        Configuration r = section.getRoot();
        // Unlike Paper, which throws an IllegalStateException when the section has no root, this
        // stub falls back to '.' as the separator.
        char sep = r == null ? '.' : r.options().pathSeparator();
        StringBuilder builder = new StringBuilder();
        for (ConfigurationSection s = section; s != null && s != relativeTo; s = s.getParent()) {
            String name = s.getName();
            if (name.isEmpty()) {
                continue;
            }
            if (builder.length() > 0) {
                builder.insert(0, sep);
            }
            builder.insert(0, name);
        }
        if (key != null && !key.isEmpty()) {
            if (builder.length() > 0) {
                builder.append(sep);
            }
            builder.append(key);
        }
        return builder.toString();
    }

    @Override
    public String toString() {
        Configuration r = getRoot();
        return getClass().getSimpleName() + "[path='" + getCurrentPath() + "', root='"
                + (r == null ? null : r.getClass().getSimpleName()) + "']";
    }
}
