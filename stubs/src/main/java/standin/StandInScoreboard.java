// Stand-in for the Paper server (not Paper): an in-memory implementation behind the API.
package standin;

import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import net.kyori.adventure.text.Component;
import org.bukkit.scoreboard.Criteria;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

/** Objectives by name, the objective shown in each display slot, teams by name. */
public final class StandInScoreboard implements Scoreboard {
    final Map<String, StandInObjective> objectives = new LinkedHashMap<>();
    final Map<DisplaySlot, StandInObjective> slots = new EnumMap<>(DisplaySlot.class);
    final Map<String, StandInTeam> teams = new LinkedHashMap<>();

    @Override
    public Objective registerNewObjective(String name, Criteria criteria, Component displayName) {
        if (name == null || name.isEmpty()) throw new IllegalArgumentException("Objective name cannot be empty");
        if (criteria == null) throw new IllegalArgumentException("Criteria cannot be null");
        if (objectives.containsKey(name))
            throw new IllegalArgumentException("An objective of name '" + name + "' already exists");
        StandInObjective objective = new StandInObjective(this, name, criteria,
                displayName == null ? Component.text(name) : displayName);
        objectives.put(name, objective);
        return objective;
    }

    @Override
    public Objective getObjective(String name) {
        return objectives.get(name);
    }

    @Override
    public Objective getObjective(DisplaySlot slot) {
        return slots.get(slot);
    }

    @Override
    public void resetScores(String entry) {
        for (StandInObjective objective : objectives.values()) objective.scores.remove(entry);
    }

    @Override
    public Set<String> getEntries() {
        Set<String> entries = new LinkedHashSet<>();
        for (StandInObjective objective : objectives.values()) entries.addAll(objective.scores.keySet());
        return Collections.unmodifiableSet(entries);
    }

    @Override
    public Team getTeam(String name) {
        return teams.get(name);
    }

    @Override
    public Set<Team> getTeams() {
        return Collections.unmodifiableSet(new LinkedHashSet<>(teams.values()));
    }

    @Override
    public Team registerNewTeam(String name) {
        if (name == null || name.isEmpty()) throw new IllegalArgumentException("Team name cannot be empty");
        if (teams.containsKey(name)) throw new IllegalArgumentException("Team name '" + name + "' is already in use");
        StandInTeam team = new StandInTeam(this, name);
        teams.put(name, team);
        return team;
    }
}
