// Stand-in for the Paper server API (not Paper): only the members the plugin calls.
package org.bukkit.permissions;

import java.util.Locale;

public enum PermissionDefault {
    TRUE, FALSE, OP, NOT_OP;

    /** Reads the plugin.yml spelling of a default; null when unknown. */
    public static PermissionDefault getByName(String name) {
        if (name == null) return null;
        String key = name.toLowerCase(Locale.ROOT).replaceAll("[^a-z!]", "");
        return switch (key) {
            case "true" -> TRUE;
            case "false" -> FALSE;
            case "op", "isop", "operator", "isoperator", "admin", "isadmin" -> OP;
            case "!op", "notop", "!operator", "notoperator", "!admin", "notadmin" -> NOT_OP;
            default -> null;
        };
    }

    @Override
    public String toString() {
        return this == NOT_OP ? "NOT_OP" : name();
    }
}
