// Stand-in for the Paper server API (not Paper): only the members the plugin calls.
package org.bukkit.configuration;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A tree of values addressed by paths such as "a.b.c". */
public interface ConfigurationSection {

    @NotNull Set<String> getKeys(boolean deep);

    @NotNull Map<String, Object> getValues(boolean deep);

    boolean contains(@NotNull String path);

    boolean contains(@NotNull String path, boolean ignoreDefault);

    boolean isSet(@NotNull String path);

    @Nullable String getCurrentPath();

    @NotNull String getName();

    @Nullable Configuration getRoot();

    @Nullable ConfigurationSection getParent();

    @Nullable Object get(@NotNull String path);

    @Nullable Object get(@NotNull String path, @Nullable Object def);

    void set(@NotNull String path, @Nullable Object value);

    @NotNull ConfigurationSection createSection(@NotNull String path);

    @NotNull ConfigurationSection createSection(@NotNull String path, @NotNull Map<?, ?> map);

    @Nullable String getString(@NotNull String path);

    @Nullable String getString(@NotNull String path, @Nullable String def);

    int getInt(@NotNull String path);

    int getInt(@NotNull String path, int def);

    boolean getBoolean(@NotNull String path);

    boolean getBoolean(@NotNull String path, boolean def);

    double getDouble(@NotNull String path);

    double getDouble(@NotNull String path, double def);

    long getLong(@NotNull String path);

    long getLong(@NotNull String path, long def);

    @Nullable List<?> getList(@NotNull String path);

    @Nullable List<?> getList(@NotNull String path, @Nullable List<?> def);

    @NotNull List<String> getStringList(@NotNull String path);

    @NotNull List<Integer> getIntegerList(@NotNull String path);

    @Nullable ConfigurationSection getConfigurationSection(@NotNull String path);

    boolean isConfigurationSection(@NotNull String path);

    @Nullable ConfigurationSection getDefaultSection();

    void addDefault(@NotNull String path, @Nullable Object value);

    /** Block comment lines above the key, without "# "; a null entry stands for a blank line. */
    @NotNull List<String> getComments(@NotNull String path);

    @NotNull List<String> getInlineComments(@NotNull String path);

    void setComments(@NotNull String path, @Nullable List<String> comments);

    void setInlineComments(@NotNull String path, @Nullable List<String> comments);
}
