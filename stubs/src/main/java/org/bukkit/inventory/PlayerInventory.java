// Stand-in for the Paper server API (not Paper): only the members the plugin calls.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

/** A player's inventory: 0-8 hotbar, 9-35 main, 36-39 armour (boots..helmet), 40 off-hand. */
public interface PlayerInventory extends Inventory {
    void setArmorContents(ItemStack[] items);

    /** Never null: an AIR stack when the hand is empty. */
    ItemStack getItemInMainHand();

    void setItemInMainHand(ItemStack item);

    ItemStack getItemInOffHand();

    void setItemInOffHand(ItemStack item);

    int getHeldItemSlot();

    void setHeldItemSlot(int slot);

    @Override
    HumanEntity getHolder();
}
