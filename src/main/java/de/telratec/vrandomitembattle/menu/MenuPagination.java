/*
 * Works out how many slots a paged menu needs, which slots hold entries and controls, and which
 * slice of the entry list a page shows, then draws the previous, indicator and next items. Callers
 * call sizedEntryCount to pick a size, then layout with that size to get a Layout. They place
 * entries by its entrySlots, call render, and keep the Layout in their holder so clicks can be
 * matched with isPrevious, isNext and isRefresh. Every setting is read from InterfaceSettings keys
 * under the menu path's pagination section.
 */
package de.telratec.vrandomitembattle.menu;

import de.telratec.vrandomitembattle.config.InterfaceSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;

/**
 * Shared inventory paging helper with independently configurable bottom-row controls.
 *
 * <p>The previous, indicator and next slots are kept free of entries; when the bottom
 * row is reserved, no entries are placed in it either.
 */
final class MenuPagination {
    private MenuPagination() {
    }

    /**
     * Returns the entry count to size the inventory for, which is the count plus one row of 9 when
     * paging is on and the bottom row is reserved. In compact mode without show-single-page, the
     * row is added only if entries exceed the configured size minus a row: with size 54, 40
     * entries stay 40 and 50 become 59.
     */
    static int sizedEntryCount(InterfaceSettings ui, String menuPath, int entries) {
        boolean enabled = ui.bool(menuPath + ".pagination.enabled", true);
        boolean reserveRow = ui.bool(menuPath + ".pagination.reserve-bottom-row", true);
        if (!enabled || !reserveRow) {
            return entries;
        }
        if (ui.bool(menuPath + ".pagination.compact-single-page", false)) {
            if (ui.bool(menuPath + ".pagination.show-single-page", false)) {
                return safeAddRow(entries);
            }
            int maximumInventorySize = ui.inventorySize(menuPath + ".size", 54);
            return entries > Math.max(1, maximumInventorySize - 9)
                    ? safeAddRow(entries)
                    : entries;
        }
        return safeAddRow(entries);
    }

    /**
     * Adds a row but saturates at Integer.MAX_VALUE instead of overflowing.
     */
    private static int safeAddRow(int entries) {
        return entries > Integer.MAX_VALUE - 9 ? Integer.MAX_VALUE : entries + 9;
    }

    static Layout layout(InterfaceSettings ui, String menuPath, int inventorySize, int entries, int requestedPage) {
        boolean enabled = ui.bool(menuPath + ".pagination.enabled", true);
        boolean compactSinglePage = enabled
                && ui.bool(menuPath + ".pagination.compact-single-page", false);
        boolean showSinglePage = enabled
                && ui.bool(menuPath + ".pagination.show-single-page", false);
        int maximumInventorySize = ui.inventorySize(menuPath + ".size", 54);
        boolean reserveRowByConfiguration = enabled
                && ui.bool(menuPath + ".pagination.reserve-bottom-row", true);
        boolean reserveRow = reserveRowByConfiguration;
        // Compact mode keeps the row only when the menu is already at its configured size and the
        // entries cannot fit above the bottom row. Size 54 with 50 entries keeps it (50 > 45);
        // size 36 with 20 entries does not.
        if (reserveRowByConfiguration && compactSinglePage && !showSinglePage) {
            reserveRow = inventorySize >= maximumInventorySize
                    && entries > Math.max(1, inventorySize - 9);
        }
        // Holds the resolved control slots so that the three controls get distinct slots and
        // entries skip all of them.
        Set<Integer> reservedSlots = new LinkedHashSet<>();
        int previousSlot = ui.relativeSlot(menuPath + ".pagination.previous.slot", -9, inventorySize);
        int indicatorSlot = ui.relativeSlot(menuPath + ".pagination.indicator.slot", -5, inventorySize);
        int nextSlot = ui.relativeSlot(menuPath + ".pagination.next.slot", -1, inventorySize);
        // Control slots are kept free only when they can appear. When compact mode leaves the row
        // free, every entry fits on one page, so entries may use them.
        if (enabled && (reserveRow || !(reserveRowByConfiguration && compactSinglePage && !showSinglePage))) {
            // Colliding controls move elsewhere: previous and indicator take the lowest free slot,
            // while next takes the highest free slot.
            previousSlot = uniqueSlot(previousSlot, reservedSlots, inventorySize, false);
            indicatorSlot = uniqueSlot(indicatorSlot, reservedSlots, inventorySize, false);
            nextSlot = uniqueSlot(nextSlot, reservedSlots, inventorySize, true);
        }

        List<Integer> slots = new ArrayList<>();
        for (int slot : ui.entrySlots(menuPath, inventorySize)) {
            if (reservedSlots.contains(slot)) {
                continue;
            }
            // The bottom row is the last 9 slots of the inventory.
            if (reserveRow && slot >= inventorySize - 9) {
                continue;
            }
            slots.add(slot);
        }
        // If filtering removed every configured entry slot, all non-reserved slots are used,
        // bottom row included.
        if (slots.isEmpty()) {
            for (int slot = 0; slot < inventorySize; slot++) {
                if (!reservedSlots.contains(slot)) {
                    slots.add(slot);
                }
            }
        }
        // Slot 0 is the last resort, so entrySlots is never empty.
        if (slots.isEmpty()) {
            slots.add(0);
        }

        int capacity = Math.max(1, slots.size());
        // With paging off there is a single page starting at index 0, so entries beyond the
        // capacity are not shown.
        int pages = enabled ? pageCount(entries, capacity) : 1;
        int page = clampPage(requestedPage, pages);
        int from = enabled ? firstIndex(page, capacity) : 0;
        // to is exclusive: 30 entries with capacity 28 on page 1 give from 28 and to 30.
        int to = Math.min(Math.max(0, entries), from + capacity);
        // Controls appear with more than one page, or on a single page when show-single-page is
        // set.
        boolean controls = enabled && (pages > 1 || showSinglePage);

        return new Layout(
                page, pages, from, to, List.copyOf(slots),
                previousSlot, indicatorSlot, nextSlot, controls,
                ui.bool(menuPath + ".pagination.previous.enabled", true),
                ui.bool(menuPath + ".pagination.indicator.enabled", true),
                ui.bool(menuPath + ".pagination.next.enabled", true));
    }

    static void render(
            Inventory inventory, Player viewer, InterfaceSettings ui, String menuPath, Layout layout, int entries) {
        // Nothing is drawn without controls; in that case entries may already sit in the control
        // slots.
        if (!layout.controls()) {
            return;
        }
        Map<String, Object> placeholders = Map.of(
                "page", layout.page() + 1,
                "pages", layout.pages(),
                "entries", entries,
                "from", entries == 0 ? 0 : layout.fromIndex() + 1,
                "to", layout.toIndex());
        String path = menuPath + ".pagination";

        if (layout.hasPrevious()) {
            inventory.setItem(layout.previousSlot(), ui.item(
                    path + ".previous", Material.ARROW,
                    "<yellow><bold>Previous Page</bold>",
                    List.of("<gray>Go to page <white>%page%<gray>."),
                    previousPlaceholders(placeholders, layout), null));
        }
        if (layout.hasIndicator()) {
            inventory.setItem(layout.indicatorSlot(), ui.item(
                    path + ".indicator", Material.PAPER,
                    "<aqua><bold>Page %page%/%pages%</bold>",
                    List.of(
                            "<gray>Showing <white>%from%-%to% <gray>of <white>%entries%<gray>.",
                            "",
                            "<yellow>Click to refresh"),
                    placeholders, null));
        }
        if (layout.hasNext()) {
            inventory.setItem(layout.nextSlot(), ui.item(
                    path + ".next", Material.ARROW,
                    "<yellow><bold>Next Page</bold>",
                    List.of("<gray>Go to page <white>%page%<gray>."),
                    nextPlaceholders(placeholders, layout), null));
        }
    }

    static void playNavigationSound(Player player, InterfaceSettings ui, String menuPath) {
        ui.playSound(player, menuPath + ".pagination.click-sound", Sound.UI_BUTTON_CLICK);
    }

    /**
     * Ceiling division done in long so entries near Integer.MAX_VALUE cannot overflow: 30 entries
     * at capacity 28 give 57 / 28 = 2 pages, and 0 entries still give 1 page.
     */
    static int pageCount(int entries, int capacity) {
        int safeEntries = Math.max(0, entries);
        int safeCapacity = Math.max(1, capacity);
        return Math.max(1, (int) (((long) safeEntries + safeCapacity - 1L) / safeCapacity));
    }

    /**
     * Keeps the page within 0 to pages - 1, with pages below 1 treated as 1: a request of -1
     * becomes 0, and a request of 5 with 2 pages becomes 1.
     */
    static int clampPage(int requestedPage, int pages) {
        return Math.max(0, Math.min(Math.max(1, pages) - 1, requestedPage));
    }

    /**
     * The product is taken in long and capped at Integer.MAX_VALUE, and a negative page counts as
     * 0.
     */
    static int firstIndex(int page, int capacity) {
        return (int) Math.min(Integer.MAX_VALUE,
                (long) Math.max(0, page) * Math.max(1, capacity));
    }

    /**
     * Claims the preferred slot if it is free, otherwise the first free slot, scanning up from 0
     * or down from the last slot. It returns the already-used preferred slot only when every slot
     * is taken.
     */
    private static int uniqueSlot(int preferred, Set<Integer> used, int inventorySize, boolean reverse) {
        if (used.add(preferred)) {
            return preferred;
        }
        if (reverse) {
            for (int slot = inventorySize - 1; slot >= 0; slot--) {
                if (used.add(slot)) {
                    return slot;
                }
            }
        } else {
            for (int slot = 0; slot < inventorySize; slot++) {
                if (used.add(slot)) {
                    return slot;
                }
            }
        }
        return preferred;
    }

    private static Map<String, Object> previousPlaceholders(Map<String, Object> base, Layout layout) {
        HashMap<String, Object> values = new HashMap<>(base);
        // The layout's page is 0-based, so it equals the previous page's 1-based number: on page
        // index 2, shown as 3, this shows 2.
        values.put("page", layout.page());
        return values;
    }

    private static Map<String, Object> nextPlaceholders(Map<String, Object> base, Layout layout) {
        HashMap<String, Object> values = new HashMap<>(base);
        // Page index + 2 is the next page's 1-based number: on page index 0, shown as 1, this
        // shows 2.
        values.put("page", layout.page() + 2);
        return values;
    }

    /**
     * page is 0-based; fromIndex is inclusive and toIndex exclusive into the entry list;
     * entrySlots gives, in order, the slot for each entry on the page.
     */
    record Layout(
            int page, int pages, int fromIndex, int toIndex, List<Integer> entrySlots,
            int previousSlot, int indicatorSlot, int nextSlot, boolean controls,
            boolean previousEnabled, boolean indicatorEnabled, boolean nextEnabled) {
        int visibleEntries() {
            return Math.max(0, toIndex - fromIndex);
        }

        /**
         * Previous exists only after the first page and next only before the last one, so a click
         * on an absent control's slot falls through to the entry lookup.
         */
        boolean hasPrevious() {
            return controls && previousEnabled && page > 0;
        }

        boolean hasIndicator() {
            return controls && indicatorEnabled;
        }

        boolean hasNext() {
            return controls && nextEnabled && page + 1 < pages;
        }

        boolean isPrevious(int slot) {
            return hasPrevious() && slot == previousSlot;
        }

        boolean isNext(int slot) {
            return hasNext() && slot == nextSlot;
        }

        boolean isRefresh(int slot) {
            return hasIndicator() && slot == indicatorSlot;
        }
    }
}
