// Stand-in for the Paper server (not Paper): an in-memory implementation behind the API.
package standin;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Location;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Entity;
import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/**
 * A fixed number of slots. setItem stores a copy; getItem hands out the stored stack itself, so changing its
 * amount changes the slot (as on Paper); a slot whose stack is AIR or has no items reads null.
 */
public class StandInInventory implements Inventory {
    private final InventoryHolder holder;
    private final Component title;
    private final ItemStack[] slots;

    /**
     * A chest-like inventory: the size must be a multiple of 9 from 9 to 54, except for a player's own
     * inventories (holder a HumanEntity, such as the 5-slot crafting grid), which only need a positive size.
     */
    public StandInInventory(InventoryHolder holder, int size, Component title) {
        this(holder, holder instanceof HumanEntity && size > 0 ? size : checkSize(size), title, true);
    }

    protected StandInInventory(InventoryHolder holder, int size, Component title, boolean checked) {
        this.holder = holder;
        this.title = title == null ? Component.text("Chest") : title;
        this.slots = new ItemStack[size];
    }

    private static int checkSize(int size) {
        if (size < 9 || size > 54 || size % 9 != 0)
            throw new IllegalArgumentException("Size for custom inventory must be a multiple of 9 between 9 and 54 slots (got " + size + ")");
        return size;
    }

    /** The title a view of this inventory shows. */
    public Component title() {
        return title;
    }

    /** The slots addItem fills and firstEmpty searches (0 to this count - 1). */
    protected int storageSize() {
        return slots.length;
    }

    @Override
    public int getSize() {
        return slots.length;
    }

    @Override
    public ItemStack getItem(int index) {
        ItemStack stack = slots[index];
        if (stack != null && stack.isEmpty()) slots[index] = stack = null;
        return stack;
    }

    @Override
    public void setItem(int index, ItemStack item) {
        slots[index] = item == null || item.isEmpty() ? null : item.clone();
    }

    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i];
            if (item == null) throw new IllegalArgumentException("Item cannot be null");
            if (item.isEmpty()) continue;
            int remaining = item.getAmount();
            int max = Math.max(1, item.getMaxStackSize());
            for (int slot = 0; slot < storageSize() && remaining > 0; slot++) {
                ItemStack stack = getItem(slot);
                if (stack == null || stack.getAmount() >= max || !stack.isSimilar(item)) continue;
                int moved = Math.min(remaining, max - stack.getAmount());
                stack.setAmount(stack.getAmount() + moved);
                remaining -= moved;
            }
            for (int slot = 0; slot < storageSize() && remaining > 0; slot++) {
                if (getItem(slot) != null) continue;
                ItemStack stack = item.clone();
                stack.setAmount(Math.min(remaining, max));
                slots[slot] = stack;
                remaining -= stack.getAmount();
            }
            if (remaining > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(remaining);
                leftover.put(i, rest);
            }
        }
        return leftover;
    }

    @Override
    public ItemStack[] getContents() {
        ItemStack[] contents = new ItemStack[slots.length];
        for (int i = 0; i < slots.length; i++) contents[i] = getItem(i);
        return contents;
    }

    @Override
    public void setContents(ItemStack[] items) {
        if (items.length > slots.length)
            throw new IllegalArgumentException("Invalid inventory size (" + items.length + "); expected " + slots.length + " or less");
        for (int i = 0; i < slots.length; i++) setItem(i, i < items.length ? items[i] : null);
    }

    @Override
    public void clear() {
        Arrays.fill(slots, null);
    }

    @Override
    public InventoryHolder getHolder() {
        return holder;
    }

    @Override
    public Location getLocation() {
        if (holder instanceof Entity entity) return entity.getLocation();
        if (holder instanceof BlockState state) return state.getLocation();
        return null;
    }

    @Override
    public Iterator<ItemStack> iterator() {
        return Arrays.asList(getContents()).iterator();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + PlainTextComponentSerializer.plainText().serialize(title) + ", "
                + slots.length + " slots]";
    }
}
