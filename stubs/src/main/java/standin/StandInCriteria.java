// Stand-in for the Paper server (not Paper): an in-memory implementation behind the API.
package standin;

import org.bukkit.scoreboard.Criteria;

/** A scoreboard criterion by name. */
public record StandInCriteria(String name, boolean readOnly) implements Criteria {
}
