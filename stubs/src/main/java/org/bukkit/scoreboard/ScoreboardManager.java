// Stand-in for the Paper server API (not Paper): only the members the plugin calls.
package org.bukkit.scoreboard;

/** Hands out the server's main scoreboard and new ones. */
public interface ScoreboardManager {
    Scoreboard getMainScoreboard();

    Scoreboard getNewScoreboard();
}
