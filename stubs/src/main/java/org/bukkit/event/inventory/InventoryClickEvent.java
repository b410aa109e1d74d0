// Stand-in for the Paper server API (not Paper): only the members the plugin calls.
package org.bukkit.event.inventory;

import org.bukkit.event.HandlerList;
import org.bukkit.event.inventory.InventoryType.SlotType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class InventoryClickEvent extends InventoryInteractEvent {
    private final ClickType click;
    private final InventoryAction action;
    private final int whichSlot;
    private final int rawSlot;

    public InventoryClickEvent(InventoryView view, SlotType type, int slot, ClickType click, InventoryAction action) {
        this(view, type, slot, click, action, -1);
    }

    public InventoryClickEvent(InventoryView view, SlotType type, int slot, ClickType click, InventoryAction action, int key) {
        super(view);
        this.rawSlot = slot;
        this.whichSlot = convertSlot(view, slot);
        this.click = click;
        this.action = action;
    }

    /** Raw view slot -> slot of the inventory it lies in (the player's inventory keeps its hotbar at 0-8). */
    private static int convertSlot(InventoryView view, int rawSlot) {
        int topSize = view.getTopInventory().getSize();
        if (rawSlot < 0 || rawSlot < topSize) return rawSlot;
        int local = rawSlot - topSize;
        if (view.getBottomInventory() instanceof PlayerInventory) {
            if (local < 27) return local + 9;
            if (local < 36) return local - 27;
        }
        return local;
    }

    /** The item on the cursor. */
    public ItemStack getCursor() { return getView().getCursor(); }

    /** The item in the clicked slot; null for an empty slot or a click outside. */
    public ItemStack getCurrentItem() {
        Inventory clicked = getClickedInventory();
        return clicked == null ? null : clicked.getItem(whichSlot);
    }

    /** The inventory the raw slot lies in; null for a click outside the window. */
    public Inventory getClickedInventory() {
        if (rawSlot < 0) return null;
        InventoryView view = getView();
        return rawSlot < view.getTopInventory().getSize() ? view.getTopInventory() : view.getBottomInventory();
    }

    public int getRawSlot() { return rawSlot; }

    private static final HandlerList HANDLER_LIST = new HandlerList();

    @Override
    public HandlerList getHandlers() { return HANDLER_LIST; }

    public static HandlerList getHandlerList() { return HANDLER_LIST; }
}
