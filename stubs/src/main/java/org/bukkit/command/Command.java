// Stand-in for the Paper server API (not Paper): only the members the plugin calls.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public abstract class Command {
    private final String name;
    private List<String> aliases;
    protected String description;
    protected String usageMessage;
    private String permission;
    private String permissionMessage;

    protected Command(String name) {
        this(name, "", "/" + name, new ArrayList<>());
    }

    protected Command(String name, String description, String usageMessage, List<String> aliases) {
        this.name = name;
        this.description = description == null ? "" : description;
        this.usageMessage = usageMessage == null ? "/" + name : usageMessage;
        this.aliases = new ArrayList<>(aliases == null ? List.of() : aliases);
    }

    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

    /** Default completion: names of online players that start with the last argument. */
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) throws IllegalArgumentException {
        if (args.length == 0) return List.of();
        String last = args[args.length - 1].toLowerCase(Locale.ROOT);
        List<String> names = new ArrayList<>();
        // Every online player is offered in this stub; Bukkit's Command skips players that a
        // sending player cannot see.
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.getName().toLowerCase(Locale.ROOT).startsWith(last)) names.add(player.getName());
        }
        names.sort(String.CASE_INSENSITIVE_ORDER);
        return names;
    }

    public String getName() { return name; }

    public void setPermission(String permission) { this.permission = permission; }
    public Command setPermissionMessage(String message) { this.permissionMessage = message; return this; }

    /** True when the sender may use this command; otherwise tells the sender so. */
    public boolean testPermission(CommandSender target) {
        if (testPermissionSilent(target)) return true;
        // The fallback text is fixed in this stub; Paper sends the server's configured permission
        // message instead.
        target.sendMessage(permissionMessage == null || permissionMessage.isEmpty()
                ? "I'm sorry, but you do not have permission to perform this command." : permissionMessage);
        return false;
    }

    public boolean testPermissionSilent(CommandSender target) {
        if (permission == null || permission.isEmpty()) return true;
        for (String p : permission.split(";")) {
            if (target.hasPermission(p)) return true;
        }
        return false;
    }

    public Command setAliases(List<String> aliases) { this.aliases = new ArrayList<>(aliases == null ? List.of() : aliases); return this; }
    public Command setDescription(String description) { this.description = description == null ? "" : description; return this; }
    public Command setUsage(String usage) { this.usageMessage = usage == null ? "" : usage; return this; }

    @Override
    public String toString() { return getClass().getName() + "(" + name + ")"; }
}
