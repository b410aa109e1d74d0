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

    public Permission(String name) { this(name, null, null, null); }
    public Permission(String name, String description) { this(name, description, null, null); }
    public Permission(String name, PermissionDefault defaultValue) { this(name, null, defaultValue, null); }
    public Permission(String name, String description, PermissionDefault defaultValue) { this(name, description, defaultValue, null); }

    public Permission(String name, String description, PermissionDefault defaultValue, Map<String, Boolean> children) {
        if (name == null) throw new IllegalArgumentException("Name cannot be null");
        this.name = name;
        this.description = description == null ? "" : description;
        this.defaultValue = defaultValue == null ? DEFAULT_PERMISSION : defaultValue;
        if (children != null) this.children.putAll(children);
    }

    public String getName() { return name; }
    public Map<String, Boolean> getChildren() { return children; }
    public PermissionDefault getDefault() { return defaultValue; }

    public void setDefault(PermissionDefault value) {
        if (value == null) throw new IllegalArgumentException("Default value cannot be null");
        defaultValue = value;
    }

    public String getDescription() { return description; }
    public void setDescription(String value) { description = value == null ? "" : value; }

    @Override
    public String toString() { return "Permission{" + name + ", default=" + defaultValue + "}"; }
}
