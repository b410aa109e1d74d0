// Stand-in for the Paper server (not Paper): the source of one damage (causing and direct entity).
package standin;

import org.bukkit.Location;
import org.bukkit.damage.DamageSource;
import org.bukkit.entity.Entity;

public record StandInDamageSource(Entity causingEntity, Entity directEntity, Location damageLocation)
        implements DamageSource {

    @Override
    public Entity getCausingEntity() {
        return causingEntity;
    }

    @Override
    public Entity getDirectEntity() {
        return directEntity;
    }
}
