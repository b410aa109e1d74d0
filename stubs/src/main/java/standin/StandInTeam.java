// Stand-in for the Paper server (not Paper): an in-memory implementation behind the API.
package standin;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import org.bukkit.scoreboard.Team;

/** A team: entries (an entry is on at most one team of a board) and options (ALWAYS unless set). */
public final class StandInTeam implements Team {
    private final StandInScoreboard board;
    private final String name;
    private boolean registered = true;
    final Set<String> entries = new LinkedHashSet<>();
    private final Map<Option, OptionStatus> options = new EnumMap<>(Option.class);

    StandInTeam(StandInScoreboard board, String name) {
        this.board = board;
        this.name = name;
    }

    private StandInTeam check() {
        if (!registered) throw new IllegalStateException("Unregistered scoreboard component");
        return this;
    }

    @Override
    public String getName() {
        return check().name;
    }

    @Override
    public Set<String> getEntries() {
        return Collections.unmodifiableSet(new LinkedHashSet<>(check().entries));
    }

    @Override
    public void addEntry(String entry) {
        check();
        if (entry == null) throw new IllegalArgumentException("Entry cannot be null");
        for (StandInTeam team : board.teams.values()) if (team != this) team.entries.remove(entry);
        entries.add(entry);
    }

    @Override
    public void addEntries(Collection<String> entries) {
        for (String entry : entries) addEntry(entry);
    }

    @Override
    public boolean removeEntries(Collection<String> entries) {
        check();
        boolean removed = false;
        for (String entry : entries) removed |= this.entries.remove(entry);
        return removed;
    }

    @Override
    public void setOption(Option option, OptionStatus status) {
        check().options.put(option, status);
    }

    @Override
    public void unregister() {
        check();
        board.teams.remove(name);
        entries.clear();
        registered = false;
    }

    @Override
    public String toString() {
        return "Team[" + name + ", " + entries + "]";
    }
}
