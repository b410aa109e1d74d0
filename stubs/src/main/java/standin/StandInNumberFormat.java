// Stand-in for the Paper server (not Paper): an in-memory implementation behind the API.
package standin;

import io.papermc.paper.scoreboard.numbers.NumberFormat;
import net.kyori.adventure.text.Component;

/** A number format: BLANK shows nothing; otherwise the fixed text replaces the number. */
public record StandInNumberFormat(Component fixed) implements NumberFormat {
    public static final StandInNumberFormat BLANK = new StandInNumberFormat(null);
}
