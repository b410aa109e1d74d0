// Stand-in for the Paper server (not Paper): a thrown snowball.
package standin;

import org.bukkit.Location;
import org.bukkit.entity.Snowball;
import org.bukkit.entity.EntityType;

public class StandInSnowball extends StandInThrowableProjectile implements Snowball {
    public StandInSnowball(EntityType type, Location location) {
        super(type, location);
    }
}
