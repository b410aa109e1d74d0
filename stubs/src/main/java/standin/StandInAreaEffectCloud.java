// Stand-in for the Paper server (not Paper): an area effect cloud with its source.
package standin;

import org.bukkit.Location;
import org.bukkit.entity.AreaEffectCloud;
import org.bukkit.entity.EntityType;
import org.bukkit.projectiles.ProjectileSource;

public class StandInAreaEffectCloud extends StandInEntity implements AreaEffectCloud {
    private ProjectileSource source;
    private int duration = 600;

    public StandInAreaEffectCloud(EntityType type, Location location) {
        super(type, null, location);
    }

    @Override
    public ProjectileSource getSource() {
        return source;
    }

    @Override
    public void tick() {
        super.tick();
        if (isValid() && getTicksLived() >= duration) {
            remove();
        }
    }
}
