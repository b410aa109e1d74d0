// Stand-in for the Paper server (not Paper): evoker fangs with their owner.
package standin;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.EvokerFangs;
import org.bukkit.entity.LivingEntity;

public class StandInEvokerFangs extends StandInEntity implements EvokerFangs {
    private LivingEntity owner;
    private int attackDelay;

    public StandInEvokerFangs(EntityType type, Location location) {
        super(type, null, location);
    }

    @Override
    public LivingEntity getOwner() {
        return owner;
    }

    @Override
    public void setOwner(LivingEntity owner) {
        this.owner = owner;
    }

    @Override
    public int getAttackDelay() {
        return attackDelay;
    }

    @Override
    public void setAttackDelay(int delay) {
        this.attackDelay = delay;
    }
}
