// Stand-in for the Paper server (not Paper): evoker fangs with their owner.
package standin;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.EvokerFangs;
import org.bukkit.entity.LivingEntity;

public class StandInEvokerFangs extends StandInEntity implements EvokerFangs {
    private LivingEntity owner;

    public StandInEvokerFangs(EntityType type, Location location) {
        super(type, null, location);
    }

    @Override
    public LivingEntity getOwner() {
        return owner;
    }
}
