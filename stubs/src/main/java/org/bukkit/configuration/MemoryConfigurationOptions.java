// Stand-in for the Paper server API (not Paper): only the members the plugin calls.
package org.bukkit.configuration;

import org.jetbrains.annotations.NotNull;

/** Options of a {@link MemoryConfiguration}. */
public class MemoryConfigurationOptions extends ConfigurationOptions {

    protected MemoryConfigurationOptions(@NotNull MemoryConfiguration configuration) {
        super(configuration);
    }

    @NotNull
    @Override
    public MemoryConfigurationOptions copyDefaults(boolean value) {
        super.copyDefaults(value);
        return this;
    }
}
