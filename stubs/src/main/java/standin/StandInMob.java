// Stand-in for the Paper server (not Paper): a mob (a living entity with a target).
package standin;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;

public class StandInMob extends StandInLivingEntity implements Mob {
    private LivingEntity target;

    public StandInMob(EntityType type, Location location) {
        super(type, null, location);
    }

    @Override
    public void setTarget(LivingEntity target) {
        this.target = target;
    }

    @Override
    public LivingEntity getTarget() {
        if (target != null && (target.isDead() || (target instanceof org.bukkit.entity.Player p && !p.isOnline()))) {
            target = null;
        }
        return target;
    }
}
