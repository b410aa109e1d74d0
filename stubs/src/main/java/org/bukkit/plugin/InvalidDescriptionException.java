// Stand-in for the Paper server API (not Paper): only the members the plugin calls.
package org.bukkit.plugin;

public class InvalidDescriptionException extends Exception {
    public InvalidDescriptionException(String message) { super(message); }
}
