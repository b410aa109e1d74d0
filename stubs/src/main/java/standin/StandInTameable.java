// Stand-in for the Paper server (not Paper): a tameable animal with an owner.
package standin;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.AnimalTamer;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Tameable;

public class StandInTameable extends StandInAnimals implements Tameable {
    private UUID ownerId;
    private AnimalTamer owner;

    public StandInTameable(EntityType type, Location location) {
        super(type, location);
    }

    // The online player with the owner's UUID when there is one, else the tamer that was set.
    @Override
    public AnimalTamer getOwner() {
        if (ownerId == null) {
            return null;
        }
        AnimalTamer online = Bukkit.getPlayer(ownerId);
        return online != null ? online : owner;
    }
}
