// Stand-in for the Paper server (not Paper): a phantom.
package standin;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Phantom;

public class StandInPhantom extends StandInFlying implements Phantom {
    public StandInPhantom(EntityType type, Location location) {
        super(type, location);
    }
}
