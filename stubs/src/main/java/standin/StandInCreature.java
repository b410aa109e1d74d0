// Stand-in for the Paper server (not Paper): a creature.
package standin;

import org.bukkit.Location;
import org.bukkit.entity.Creature;
import org.bukkit.entity.EntityType;

public class StandInCreature extends StandInMob implements Creature {
    public StandInCreature(EntityType type, Location location) {
        super(type, location);
    }
}
