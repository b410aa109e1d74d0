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

    @Override
    public Location getDamageLocation() {
        return damageLocation == null ? null : damageLocation.clone();
    }

    @Override
    public Location getSourceLocation() {
        if (damageLocation != null) {
            return damageLocation.clone();
        }
        return directEntity == null ? null : directEntity.getLocation();
    }

    @Override
    public boolean isIndirect() {
        return causingEntity != directEntity;
    }

    @Override
    public float getFoodExhaustion() {
        return 0.1F;
    }

    @Override
    public boolean scalesWithDifficulty() {
        return causingEntity != null && !(causingEntity instanceof org.bukkit.entity.Player);
    }
}
