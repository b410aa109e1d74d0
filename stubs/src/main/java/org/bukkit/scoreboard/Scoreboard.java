// Stand-in for the Paper server API (not Paper): only the members the plugin calls.
package org.bukkit.scoreboard;

import java.util.Set;
import net.kyori.adventure.text.Component;

/** Objectives, their scores and teams. */
public interface Scoreboard {
    Objective registerNewObjective(String name, Criteria criteria, Component displayName)
            throws IllegalArgumentException;

    Objective getObjective(String name);

    Objective getObjective(DisplaySlot slot);

    void resetScores(String entry);

    /** Every entry with a score on this board. */
    Set<String> getEntries();

    Team getTeam(String name);

    Set<Team> getTeams();

    Team registerNewTeam(String name) throws IllegalArgumentException;
}
