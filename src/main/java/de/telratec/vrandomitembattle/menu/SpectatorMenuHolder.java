/*
 * Holds the state behind one spectator teleport menu: the round it belongs to, an optional page
 * layout, and a map from slot to target player UUID that click handling reads back. The public
 * constructor keys the given targets by list position. The package constructor is used by the menu
 * service with an empty list, and the service then adds each slot through entry. The inventory is
 * attached afterwards through inventory(...), because Bukkit.createInventory needs the holder
 * before the inventory exists.
 */
package de.telratec.vrandomitembattle.menu;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.jetbrains.annotations.NotNull;

public final class SpectatorMenuHolder implements InventoryHolder {
    private final String roundId;
    private final MenuPagination.Layout pagination;
    /**
     * Insertion order is kept, so targets() lists UUIDs in the order they were added. Putting a
     * UUID on a slot that already has one replaces it and keeps its position.
     */
    private final Map<Integer, UUID> targets = new LinkedHashMap<>();
    /**
     * Null until inventory(...) is called once the inventory has been created with this holder.
     */
    private Inventory inventory;

    public SpectatorMenuHolder(String roundId, List<UUID> targets) {
        this(roundId, targets, null);
    }

    SpectatorMenuHolder(String roundId, List<UUID> targets, MenuPagination.Layout pagination) {
        this.roundId = roundId;
        this.pagination = pagination;
        // Keys are list positions, so targets [a, b] give slot 0 to a and slot 1 to b.
        for (int i = 0; i < targets.size(); i++) this.targets.put(i, targets.get(i));
    }

    public String roundId() { return roundId; }
    /**
     * Without a layout the holder reports page 0, and no slot counts as a previous, next or
     * refresh button.
     */
    int page() { return pagination == null ? 0 : pagination.page(); }
    boolean previous(int slot) { return pagination != null && pagination.isPrevious(slot); }
    boolean next(int slot) { return pagination != null && pagination.isNext(slot); }
    boolean refresh(int slot) { return pagination != null && pagination.isRefresh(slot); }
    public void clearEntries() { targets.clear(); }
    public void entry(int slot, UUID target) { targets.put(slot, target); }
    public UUID target(int slot) { return targets.get(slot); }
    /**
     * Returns an unmodifiable copy in map order, so later entries do not show up in a list already
     * returned.
     */
    public List<UUID> targets() { return List.copyOf(targets.values()); }
    public void inventory(Inventory inventory) { this.inventory = inventory; }
    @Override public @NotNull Inventory getInventory() { return inventory; }
}
