// Stand-in for the Paper server (not Paper): an in-memory implementation behind the API.
package standin;

import io.papermc.paper.scoreboard.numbers.NumberFormat;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

/** A number format: BLANK shows nothing; otherwise the fixed text replaces the number. */
public record StandInNumberFormat(Component fixed) implements NumberFormat {
    public static final StandInNumberFormat BLANK = new StandInNumberFormat(null);

    /** The text shown instead of the number (empty for BLANK). */
    public String render() {
        return fixed == null ? "" : PlainTextComponentSerializer.plainText().serialize(fixed);
    }
}
