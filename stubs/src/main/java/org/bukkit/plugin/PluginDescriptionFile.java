// Stand-in for the Paper server API (not Paper): only the members the plugin calls.
package org.bukkit.plugin;

import io.papermc.paper.plugin.configuration.PluginMeta;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.yaml.snakeyaml.Yaml;

/** The contents of plugin.yml. */
public final class PluginDescriptionFile implements PluginMeta {
    private String name;
    private String main;
    private String version;
    private String description;
    private String website;
    private final List<String> authors = new ArrayList<>();
    private final Map<String, Map<String, Object>> commands = new LinkedHashMap<>();
    private final List<Permission> permissions = new ArrayList<>();
    private PermissionDefault defaultPerm = PermissionDefault.OP;

    public PluginDescriptionFile(InputStream stream) throws InvalidDescriptionException {
        loadMap(new Yaml().load(stream));
    }

    private void loadMap(Object loaded) throws InvalidDescriptionException {
        if (!(loaded instanceof Map<?, ?> map)) throw new InvalidDescriptionException("plugin.yml is not a map");
        name = required(map, "name");
        if (!name.matches("^[A-Za-z0-9 _.-]+$")) throw new InvalidDescriptionException("name '" + name + "' contains invalid characters.");
        name = name.replace(' ', '_');
        // Bukkit also rejects a main class inside the org.bukkit package; this stub accepts it.
        main = required(map, "main");
        version = required(map, "version");
        description = string(map.get("description"));
        website = string(map.get("website"));
        if (map.get("author") != null) authors.add(string(map.get("author")));
        if (map.get("authors") instanceof List<?> list) list.forEach(a -> authors.add(String.valueOf(a)));
        if (map.get("default-permission") != null) {
            PermissionDefault value = PermissionDefault.getByName(String.valueOf(map.get("default-permission")));
            if (value == null) throw new InvalidDescriptionException("default-permission is invalid");
            defaultPerm = value;
        }
        if (map.get("commands") instanceof Map<?, ?> cmds) {
            for (Map.Entry<?, ?> entry : cmds.entrySet()) {
                Map<String, Object> values = new LinkedHashMap<>();
                if (entry.getValue() instanceof Map<?, ?> props) {
                    props.forEach((k, v) -> values.put(String.valueOf(k), v));
                }
                commands.put(String.valueOf(entry.getKey()), values);
            }
        }
        if (map.get("permissions") instanceof Map<?, ?> perms) {
            for (Map.Entry<?, ?> entry : perms.entrySet()) {
                // Bukkit reads permissions only when they are first asked for, and logs and skips
                // an invalid one; here they are read during loading, so an unknown 'default' value
                // fails the whole plugin.yml.
                permissions.add(readPermission(String.valueOf(entry.getKey()), entry.getValue()));
            }
        }
    }

    private Permission readPermission(String key, Object value) throws InvalidDescriptionException {
        String desc = null;
        PermissionDefault def = defaultPerm;
        Map<String, Boolean> children = new LinkedHashMap<>();
        if (value instanceof Map<?, ?> props) {
            desc = string(props.get("description"));
            if (props.get("default") != null) {
                def = PermissionDefault.getByName(String.valueOf(props.get("default")));
                if (def == null) throw new InvalidDescriptionException("'default' key of permission " + key + " is invalid");
            }
            if (props.get("children") instanceof Map<?, ?> kids) {
                // Bukkit treats a map value here as a nested permission and rejects any other
                // non-boolean value; here every non-boolean value counts as true.
                kids.forEach((k, v) -> children.put(String.valueOf(k), !(v instanceof Boolean b) || b));
            } else if (props.get("children") instanceof List<?> kids) {
                kids.forEach(k -> children.put(String.valueOf(k), true));
            }
        }
        return new Permission(key, desc, def, children);
    }

    private static String required(Map<?, ?> map, String key) throws InvalidDescriptionException {
        Object value = map.get(key);
        if (value == null) throw new InvalidDescriptionException(key + " is not defined");
        return String.valueOf(value);
    }

    private static String string(Object value) {
        return value == null ? null : String.valueOf(value);
    }

    @Override public String getName() { return name; }
    @Override public String getVersion() { return version; }
    public String getMain() { return main; }
    public String getFullName() { return name + " v" + version; }
    /** Command name -> its plugin.yml properties (description, usage, aliases, permission, ...). */
    public Map<String, Map<String, Object>> getCommands() { return Collections.unmodifiableMap(commands); }
    @Override public List<Permission> getPermissions() { return Collections.unmodifiableList(permissions); }
}
