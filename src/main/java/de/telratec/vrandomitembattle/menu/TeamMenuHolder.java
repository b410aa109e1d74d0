/*
 * Holds the state behind one team selection inventory: its round id, the current page layout, and
 * a map from slot to team index that clicks read back. The layout can be replaced, so render can
 * recompute paging for an inventory that is already open while keeping its current page. The
 * inventory is attached after creation through inventory(...).
 */
package de.telratec.vrandomitembattle.menu;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.jetbrains.annotations.NotNull;

public final class TeamMenuHolder implements InventoryHolder {
    private final String roundId;
    private MenuPagination.Layout pagination;
    /**
     * Cleared and refilled on every render, so slots from an earlier state never map to a stale
     * team.
     */
    private final Map<Integer, Integer> entries = new HashMap<>();
    private Inventory inventory;

    public TeamMenuHolder(String roundId) {
        this(roundId, null);
    }

    TeamMenuHolder(String roundId, MenuPagination.Layout pagination) {
        this.roundId = roundId;
        this.pagination = pagination;
    }

    public String roundId() { return roundId; }
    /**
     * With no layout the page is 0, which render then passes on when it builds a new layout.
     */
    int page() { return pagination == null ? 0 : pagination.page(); }
    void pagination(MenuPagination.Layout pagination) { this.pagination = pagination; }
    boolean previous(int slot) { return pagination != null && pagination.isPrevious(slot); }
    boolean next(int slot) { return pagination != null && pagination.isNext(slot); }
    boolean refresh(int slot) { return pagination != null && pagination.isRefresh(slot); }
    public void clearEntries() { entries.clear(); }
    public void entry(int slot, int team) { entries.put(slot, team); }
    /**
     * Returns null for slots without a team, such as buttons or filler.
     */
    public Integer entry(int slot) { return entries.get(slot); }
    public void inventory(Inventory inventory) { this.inventory = inventory; }
    @Override public @NotNull Inventory getInventory() { return inventory; }
}
