// Stand-in for the Paper server (not Paper): a wither.
package standin;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Wither;

public class StandInWither extends StandInMonster implements Wither {
    private int invulnerabilityTicks = 220;

    public StandInWither(EntityType type, Location location) {
        super(type, location);
    }

    @Override
    public void tick() {
        super.tick();
        if (invulnerabilityTicks > 0) {
            invulnerabilityTicks--;
        }
    }
}
