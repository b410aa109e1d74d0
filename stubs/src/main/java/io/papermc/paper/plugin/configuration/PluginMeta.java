// Stand-in for the Paper server API (not Paper): only the members the plugin calls.
package io.papermc.paper.plugin.configuration;

import java.util.List;
import org.bukkit.permissions.Permission;

public interface PluginMeta {
    String getName();

    default String getDisplayName() {
        return getName() + " v" + getVersion();
    }

    String getVersion();
    List<Permission> getPermissions();
}
