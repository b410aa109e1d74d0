/*
 * Ties a map-voting inventory to one round id and keeps, per slot, the map name shown there, along
 * with the page layout used to draw it. The click handler uses the round id to find the session
 * again, the slot map to find the chosen map, and the layout to recognise page controls. With no
 * layout, the page is 0 and no slot counts as a control.
 */
package de.telratec.vrandomitembattle.menu;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.jetbrains.annotations.NotNull;

/** Holder for one round's map-voting menu. */
public final class MapVoteHolder implements InventoryHolder {
    private final String roundId;
    private final MenuPagination.Layout pagination;
    private final Map<Integer, String> entries = new HashMap<>();
    private Inventory inventory;

    public MapVoteHolder(String roundId) {
        this(roundId, null);
    }

    MapVoteHolder(String roundId, MenuPagination.Layout pagination) {
        this.roundId = roundId;
        this.pagination = pagination;
    }

    /**
     * Compared without regard to case when other players' open menus are refreshed after a vote.
     */
    public String roundId() {
        return roundId;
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

    public void entry(int slot, String mapName) {
        entries.put(slot, mapName);
    }

    public String entry(int slot) {
        return entries.get(slot);
    }

    public void inventory(Inventory inventory) {
        this.inventory = inventory;
    }

    @Override
    public @NotNull Inventory getInventory() {
        return inventory;
    }
}
