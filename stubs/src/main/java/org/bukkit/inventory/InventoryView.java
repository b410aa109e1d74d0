// Stand-in for the Paper server API (not Paper): only the members the plugin calls.
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.HumanEntity;

/** An open window: the top inventory over the player's own; raw slots count the top first. */
public interface InventoryView {
    int OUTSIDE = -999;

    Inventory getTopInventory();

    Inventory getBottomInventory();

    HumanEntity getPlayer();

    void setItem(int slot, ItemStack item);

    ItemStack getItem(int slot);

    void setCursor(ItemStack item);

    ItemStack getCursor();

    /** The inventory a raw slot belongs to; null outside the window. */
    Inventory getInventory(int rawSlot);

    /** The raw slot as an index of its own inventory. */
    int convertSlot(int rawSlot);

    int countSlots();

    void close();

    Component title();

    String getTitle();
}
