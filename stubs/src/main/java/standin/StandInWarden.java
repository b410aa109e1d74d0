// Stand-in for the Paper server (not Paper): a warden with anger per entity (0..150).
package standin;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Warden;

public class StandInWarden extends StandInMonster implements Warden {
    private static final int MAX_ANGER = 150;
    private final Map<UUID, Integer> anger = new LinkedHashMap<>();

    public StandInWarden(EntityType type, Location location) {
        super(type, location);
    }

    @Override
    public void setAnger(Entity entity, int value) {
        int clamped = Math.max(0, Math.min(MAX_ANGER, value));
        if (clamped == 0) {
            anger.remove(entity.getUniqueId());
        } else {
            anger.put(entity.getUniqueId(), clamped);
        }
    }

    @Override
    public void clearAnger(Entity entity) {
        anger.remove(entity.getUniqueId());
    }
}
