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
        // Kept as given, unlike Paper, which copies the meta and rejects null.
        this.meta = meta;
    }
}
