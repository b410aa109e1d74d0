// Stand-in for the Paper server (not Paper): an animal.
package standin;

import org.bukkit.Location;
import org.bukkit.entity.Animals;
import org.bukkit.entity.EntityType;

public class StandInAnimals extends StandInCreature implements Animals {
    public StandInAnimals(EntityType type, Location location) {
        super(type, location);
    }
}
