// Stand-in for the Paper server API (not Paper): only the members the plugin calls.
package org.bukkit.permissions;

public interface Permissible extends ServerOperator {
    boolean hasPermission(String name);
}
