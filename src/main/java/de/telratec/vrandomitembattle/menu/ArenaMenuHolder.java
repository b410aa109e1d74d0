/*
 * Records which arena name each slot of an arena-browser inventory shows, together with the page
 * layout that inventory was drawn with, so a click can be traced from a raw slot back to an arena
 * or a page control. With no layout, the page is 0 and every control query answers false.
 */
package de.telratec.vrandomitembattle.menu;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.jetbrains.annotations.NotNull;

/** Holder for the arena-browser menu. */
public final class ArenaMenuHolder implements InventoryHolder {
    private final Map<Integer, String> entries = new HashMap<>();
    private final MenuPagination.Layout pagination;
    private Inventory inventory;

    public ArenaMenuHolder() {
        this(null);
    }

    ArenaMenuHolder(MenuPagination.Layout pagination) {
        this.pagination = pagination;
    }

    public void entry(int slot, String arena) {
        entries.put(slot, arena);
    }

    public String entry(int slot) {
        return entries.get(slot);
    }

    int page() {
        return pagination == null ? 0 : pagination.page();
    }

    boolean previous(int slot) {
        return pagination != null && pagination.isPrevious(slot);
    }

    boolean next(int slot) {
        return pagination != null && pagination.isNext(slot);
    }

    boolean refresh(int slot) {
        return pagination != null && pagination.isRefresh(slot);
    }

    public void inventory(Inventory inventory) {
        this.inventory = inventory;
    }

    @Override
    public @NotNull Inventory getInventory() {
        // Returns whatever inventory(...) last stored; the service stores it right after creating
        // the inventory with this holder.
        return inventory;
    }
}
