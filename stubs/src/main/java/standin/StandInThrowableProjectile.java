// Stand-in for the Paper server (not Paper): a thrown projectile that shows an item.
package standin;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.ThrowableProjectile;
import org.bukkit.inventory.ItemStack;

public class StandInThrowableProjectile extends StandInProjectile implements ThrowableProjectile {
    private ItemStack item;

    public StandInThrowableProjectile(EntityType type, Location location) {
        super(type, location);
    }

    // Without a set item the projectile shows the item of its type (e.g. SNOWBALL).
    @Override
    public ItemStack getItem() {
        if (item != null) {
            return item.clone();
        }
        Material material = Material.matchMaterial(type.name());
        return material == null ? null : new ItemStack(material);
    }

    @Override
    public void setItem(ItemStack item) {
        this.item = item == null ? null : item.clone();
    }
}
