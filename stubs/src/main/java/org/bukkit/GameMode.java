// Stand-in for the Paper server API (not Paper): only the members the plugin calls.
package org.bukkit;

public enum GameMode {
    CREATIVE,
    SURVIVAL,
    ADVENTURE,
    SPECTATOR
}
