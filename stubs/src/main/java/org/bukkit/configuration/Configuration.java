// Stand-in for the Paper server API (not Paper): only the members the plugin calls.
package org.bukkit.configuration;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A root section that may carry a second configuration with default values. */
public interface Configuration extends ConfigurationSection {

    @Override
    void addDefault(@NotNull String path, @Nullable Object value);

    void setDefaults(@NotNull Configuration defaults);

    @Nullable Configuration getDefaults();

    @NotNull ConfigurationOptions options();
}
