// Stand-in for the Paper server (not Paper): a thrown egg.
package standin;

import org.bukkit.Location;
import org.bukkit.entity.Egg;
import org.bukkit.entity.EntityType;

public class StandInEgg extends StandInThrowableProjectile implements Egg {
    public StandInEgg(EntityType type, Location location) {
        super(type, location);
    }
}
