// Stand-in for the Paper server API (not Paper): only the members the plugin calls.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

/** A player's inventory: 0-8 hotbar, 9-35 main, 36-39 armour (boots..helmet), 40 off-hand. */
public interface PlayerInventory extends Inventory {
    /** Boots, leggings, chestplate, helmet; empty entries are null. */
    ItemStack[] getArmorContents();

    void setArmorContents(ItemStack[] items);

    /** The 36 hotbar and main slots. */
    ItemStack[] getStorageContents();

    ItemStack getHelmet();

    void setHelmet(ItemStack helmet);

    ItemStack getChestplate();

    void setChestplate(ItemStack chestplate);

    ItemStack getLeggings();

    void setLeggings(ItemStack leggings);

    ItemStack getBoots();

    void setBoots(ItemStack boots);

    /** Never null: an AIR stack when the hand is empty. */
    ItemStack getItemInMainHand();

    void setItemInMainHand(ItemStack item);

    ItemStack getItemInOffHand();

    void setItemInOffHand(ItemStack item);

    void setItem(EquipmentSlot slot, ItemStack item);

    ItemStack getItem(EquipmentSlot slot);

    int getHeldItemSlot();

    void setHeldItemSlot(int slot);

    @Override
    HumanEntity getHolder();
}
