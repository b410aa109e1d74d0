// Stand-in for the Paper server API (not Paper): only the members the plugin calls.
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

public interface Item extends Entity {
    ItemStack getItemStack();
}
