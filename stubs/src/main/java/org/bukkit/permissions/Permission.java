// Stand-in for the Paper server API (not Paper): only the members the plugin calls.
package org.bukkit.permissions;

import java.util.LinkedHashMap;
import java.util.Map;

public class Permission {
    public static final PermissionDefault DEFAULT_PERMISSION = PermissionDefault.OP;

    private final String name;
    private final Map<String, Boolean> children = new LinkedHashMap<>();
    private PermissionDefault defaultValue;
    private String description;

    public Permission(String name, String description, PermissionDefault defaultValue, Map<String, Boolean> children) {
        if (name == null) throw new IllegalArgumentException("Name cannot be null");
        this.name = name;
        this.description = description == null ? "" : description;
        this.defaultValue = defaultValue == null ? DEFAULT_PERMISSION : defaultValue;
        // Bukkit's constructor then recalculates the permissibles that use this permission; this
        // stub does not.
        if (children != null) this.children.putAll(children);
    }

    public String getName() { return name; }
    public PermissionDefault getDefault() { return defaultValue; }

    @Override
    public String toString() { return "Permission{" + name + ", default=" + defaultValue + "}"; }
}
