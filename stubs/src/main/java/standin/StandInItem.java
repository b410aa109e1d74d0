// Stand-in for the Paper server (not Paper): a dropped item entity.
package standin;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

public class StandInItem extends StandInEntity implements Item {
    private ItemStack stack;
    private int pickupDelay = 10;

    public StandInItem(Location location, ItemStack stack) {
        super(EntityType.ITEM, null, location);
        this.stack = stack == null ? null : stack.clone();
    }

    @Override
    public ItemStack getItemStack() {
        return stack;
    }

    @Override
    public void tick() {
        super.tick();
        if (pickupDelay > 0 && pickupDelay < Short.MAX_VALUE) {
            pickupDelay--;
        }
    }

    /**
     * Gives the material's enum name, such as DIAMOND, rather than the item's display name as
     * Paper does.
     */
    @Override
    public String getName() {
        return stack == null ? super.getName() : stack.getType().name();
    }
}
