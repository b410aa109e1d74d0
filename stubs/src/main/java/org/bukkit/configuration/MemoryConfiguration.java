// Stand-in for the Paper server API (not Paper): only the members the plugin calls.
package org.bukkit.configuration;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A configuration held in memory only. */
public class MemoryConfiguration extends MemorySection implements Configuration {
    protected Configuration defaults;
    protected MemoryConfigurationOptions options;

    public MemoryConfiguration() {
    }

    @Override
    public void addDefault(@NotNull String path, @Nullable Object value) {
        if (defaults == null) {
            defaults = new MemoryConfiguration();
        }
        defaults.set(path, value);
    }

    @Override
    public void setDefaults(@NotNull Configuration defaults) {
        // Unlike Paper, which rejects null defaults with an IllegalArgumentException, this stub
        // stores null as given.
        this.defaults = defaults;
    }

    @Nullable
    @Override
    public Configuration getDefaults() {
        return defaults;
    }

    @Nullable
    @Override
    public ConfigurationSection getParent() {
        return null;
    }

    @NotNull
    @Override
    public MemoryConfigurationOptions options() {
        if (options == null) {
            options = new MemoryConfigurationOptions(this);
        }
        return options;
    }
}
