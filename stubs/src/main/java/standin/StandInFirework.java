// Stand-in for the Paper server (not Paper): a firework rocket with its meta.
package standin;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Firework;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.FireworkMeta;

public class StandInFirework extends StandInProjectile implements Firework {
    private FireworkMeta meta;
    private boolean detonated;

    public StandInFirework(EntityType type, Location location) {
        super(type, location);
        this.meta = (FireworkMeta) new ItemStack(Material.FIREWORK_ROCKET).getItemMeta();
    }

    @Override
    public FireworkMeta getFireworkMeta() {
        return meta;
    }

    @Override
    public void setFireworkMeta(FireworkMeta meta) {
        this.meta = meta;
    }

    // The rocket explodes: it is gone from the world.
    @Override
    public void detonate() {
        detonated = true;
        remove();
    }

    @Override
    public boolean isDetonated() {
        return detonated;
    }
}
