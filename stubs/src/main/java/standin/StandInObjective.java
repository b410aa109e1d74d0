// Stand-in for the Paper server (not Paper): an in-memory implementation behind the API.
package standin;

import io.papermc.paper.scoreboard.numbers.NumberFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import net.kyori.adventure.text.Component;
import org.bukkit.scoreboard.Criteria;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Score;

/** An objective and the scores of its entries. */
public final class StandInObjective implements Objective {
    /** The stored state of one entry's score. */
    static final class Entry {
        int value;
        Component customName;
        NumberFormat numberFormat;
    }

    private final StandInScoreboard board;
    private final String name;
    private final Criteria criteria;
    private Component displayName;
    private NumberFormat numberFormat;
    private boolean registered = true;
    final Map<String, Entry> scores = new LinkedHashMap<>();

    StandInObjective(StandInScoreboard board, String name, Criteria criteria, Component displayName) {
        this.board = board;
        this.name = name;
        this.criteria = criteria;
        this.displayName = displayName;
    }

    StandInObjective check() {
        if (!registered) throw new IllegalStateException("Unregistered scoreboard component");
        return this;
    }

    @Override
    public Component displayName() {
        return check().displayName;
    }

    @Override
    public void displayName(Component displayName) {
        check().displayName = displayName == null ? Component.empty() : displayName;
    }

    @Override
    public void unregister() {
        check();
        board.objectives.remove(name);
        board.slots.values().removeIf(objective -> objective == this);
        scores.clear();
        registered = false;
    }

    @Override
    public void setDisplaySlot(DisplaySlot slot) {
        check();
        board.slots.values().removeIf(objective -> objective == this);
        if (slot != null) board.slots.put(slot, this);
    }

    @Override
    public Score getScore(String entry) {
        if (entry == null) throw new IllegalArgumentException("Entry cannot be null");
        return new StandInScore(check(), entry);
    }

    @Override
    public void numberFormat(NumberFormat format) {
        check().numberFormat = format;
    }

    @Override
    public String toString() {
        return "Objective[" + name + (registered ? "" : ", unregistered") + "]";
    }
}
