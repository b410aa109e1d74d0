// Stand-in for the Paper server (not Paper): an in-memory implementation behind the API.
package standin;

import net.kyori.adventure.text.Component;
import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/**
 * An open window. Raw slots: the top inventory first (0..top size - 1); then, for a player inventory below,
 * its main slots 9-35 followed by the hotbar 0-8 (36 raw slots); another bottom inventory follows in order.
 */
public class StandInInventoryView implements InventoryView {
    private final Inventory top;
    private final Inventory bottom;
    private final HumanEntity player;
    private final Component title;
    private ItemStack cursor;

    public StandInInventoryView(Inventory top, Inventory bottom, HumanEntity player, Component title) {
        this.top = top;
        this.bottom = bottom;
        this.player = player;
        this.title = title != null ? title : top instanceof StandInInventory inventory ? inventory.title() : Component.empty();
    }

    @Override
    public Inventory getTopInventory() {
        return top;
    }

    @Override
    public Inventory getBottomInventory() {
        return bottom;
    }

    @Override
    public HumanEntity getPlayer() {
        return player;
    }

    @Override
    public void setCursor(ItemStack item) {
        this.cursor = item == null || item.isEmpty() ? null : item;
    }

    @Override
    public ItemStack getCursor() {
        return cursor == null || cursor.isEmpty() ? new ItemStack(Material.AIR, 0) : cursor;
    }

    @Override
    public Component title() {
        return title;
    }
}
