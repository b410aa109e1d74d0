// Stand-in for the Paper server (not Paper): an in-memory implementation behind the API.
package standin;

import io.papermc.paper.scoreboard.numbers.NumberFormat;
import java.util.Objects;
import net.kyori.adventure.text.Component;
import org.bukkit.scoreboard.Score;

/** A handle on one entry's score in one objective; the state lives in the objective. */
public final class StandInScore implements Score {
    private final StandInObjective objective;
    private final String entry;

    StandInScore(StandInObjective objective, String entry) {
        this.objective = objective;
        this.entry = entry;
    }

    private StandInObjective.Entry stored() {
        return objective.check().scores.get(entry);
    }

    private StandInObjective.Entry storedOrNew() {
        return objective.check().scores.computeIfAbsent(entry, ignored -> new StandInObjective.Entry());
    }

    @Override
    public String getEntry() {
        return entry;
    }

    @Override
    public int getScore() {
        StandInObjective.Entry stored = stored();
        return stored == null ? 0 : stored.value;
    }

    @Override
    public void setScore(int score) {
        storedOrNew().value = score;
    }

    @Override
    public boolean isScoreSet() {
        return stored() != null;
    }

    @Override
    public Component customName() {
        StandInObjective.Entry stored = stored();
        return stored == null ? null : stored.customName;
    }

    @Override
    public void customName(Component customName) {
        storedOrNew().customName = customName;
    }

    @Override
    public void numberFormat(NumberFormat format) {
        storedOrNew().numberFormat = format;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof StandInScore that && objective == that.objective && entry.equals(that.entry);
    }

    @Override
    public int hashCode() {
        return Objects.hash(System.identityHashCode(objective), entry);
    }

    @Override
    public String toString() {
        return "Score[" + entry + " = " + getScore() + "]";
    }
}
