// Stand-in for the Paper server API (not Paper): only the members the plugin calls.
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.HumanEntity;

/** An open window: the top inventory over the player's own; raw slots count the top first. */
public interface InventoryView {
    Inventory getTopInventory();

    Inventory getBottomInventory();

    HumanEntity getPlayer();

    void setCursor(ItemStack item);

    ItemStack getCursor();

    Component title();
}
