// Stand-in for the Paper server API (not Paper): only the members the plugin calls.
package org.bukkit.inventory;

/** Something that owns an inventory (a player, a chest, a plugin's menu). */
public interface InventoryHolder {
    Inventory getInventory();
}
