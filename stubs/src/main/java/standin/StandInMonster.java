// Stand-in for the Paper server (not Paper): a monster.
package standin;

import org.bukkit.Location;
import org.bukkit.entity.Monster;
import org.bukkit.entity.EntityType;

public class StandInMonster extends StandInCreature implements Monster {
    public StandInMonster(EntityType type, Location location) {
        super(type, location);
    }
}
