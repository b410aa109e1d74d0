// Stand-in for the Paper server API (not Paper): only the members the plugin calls.
package org.bukkit.command;

public interface TabExecutor extends TabCompleter, CommandExecutor {
}
