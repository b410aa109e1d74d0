// Stand-in for the Paper server (not Paper): a thrown projectile that shows an item.
package standin;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.ThrowableProjectile;
import org.bukkit.inventory.ItemStack;

public class StandInThrowableProjectile extends StandInProjectile implements ThrowableProjectile {
    private ItemStack item;

    public StandInThrowableProjectile(EntityType type, Location location) {
        super(type, location);
    }

    @Override
    public void setItem(ItemStack item) {
        this.item = item == null ? null : item.clone();
    }
}
