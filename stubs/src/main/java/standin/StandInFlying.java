// Stand-in for the Paper server (not Paper): a flying mob.
package standin;

import org.bukkit.Location;
import org.bukkit.entity.Flying;
import org.bukkit.entity.EntityType;

public class StandInFlying extends StandInMob implements Flying {
    public StandInFlying(EntityType type, Location location) {
        super(type, location);
    }
}
