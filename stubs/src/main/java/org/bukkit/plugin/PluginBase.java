// Stand-in for the Paper server API (not Paper): only the members the plugin calls.
package org.bukkit.plugin;

public abstract class PluginBase implements Plugin {
    @Override
    public final int hashCode() {
        return getName().hashCode();
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof Plugin other)) return false;
        return getName().equals(other.getName());
    }

    @Override
    public final String getName() {
        return getPluginMeta().getName();
    }
}
