// Stand-in for the Paper server (not Paper): primed TNT with its source entity and fuse.
package standin;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.TNTPrimed;

public class StandInTNTPrimed extends StandInEntity implements TNTPrimed {
    private int fuseTicks = 80;
    private Entity source;
    private float yield = 4F;

    public StandInTNTPrimed(EntityType type, Location location) {
        super(type, null, location);
    }

    @Override
    public Entity getSource() {
        return source;
    }

    // When the fuse runs out the TNT explodes at its location with itself as the source.
    @Override
    public void tick() {
        super.tick();
        if (isValid() && --fuseTicks <= 0) {
            Location at = getLocation();
            remove();
            at.getWorld().createExplosion(at, yield, false, true, this);
        }
    }
}
