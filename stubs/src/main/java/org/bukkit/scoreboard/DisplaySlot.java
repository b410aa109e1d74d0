// Stand-in for the Paper server API (not Paper): only the members the plugin calls.
package org.bukkit.scoreboard;

/** Where an objective is shown. */
public enum DisplaySlot {
    BELOW_NAME, PLAYER_LIST, SIDEBAR
}
