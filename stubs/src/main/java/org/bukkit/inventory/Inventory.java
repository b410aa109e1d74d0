// Stand-in for the Paper server API (not Paper): only the members the plugin calls.
package org.bukkit.inventory;

import java.util.HashMap;
import org.bukkit.Location;

/** A fixed number of item slots; an empty slot reads null. */
public interface Inventory extends Iterable<ItemStack> {
    int getSize();

    ItemStack getItem(int index);

    /** null or AIR empties the slot; the stack is stored as a copy. */
    void setItem(int index, ItemStack item);

    /** Stacks onto similar stacks, then fills empty slots; returns what did not fit, by argument index. */
    HashMap<Integer, ItemStack> addItem(ItemStack... items) throws IllegalArgumentException;

    ItemStack[] getContents();

    void setContents(ItemStack[] items) throws IllegalArgumentException;

    void clear();

    InventoryHolder getHolder();

    /** The block location of a container; null for a virtual inventory. */
    Location getLocation();
}
