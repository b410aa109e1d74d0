/*
 * Builds a paged chest menu of every enabled, ready arena and turns clicks in it into page moves
 * or a join. Each call to open rebuilds the inventory from current game state, puts the
 * slot-to-arena map and page layout in a new ArenaMenuHolder, and opens it. click reads that
 * holder back to decide whether a slot is a control, an arena or empty. Page changes, refreshes
 * and stale clicks all re-open the menu rather than editing the shown inventory.
 */
package de.telratec.vrandomitembattle.menu;

import de.telratec.vrandomitembattle.arena.Arena;
import de.telratec.vrandomitembattle.config.InterfaceSettings;
import de.telratec.vrandomitembattle.game.GameManager;
import de.telratec.vrandomitembattle.game.GameSession;
import de.telratec.vrandomitembattle.messaging.Messages;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/** Builds and handles the arena-browser menu. */
public final class ArenaMenuService {
    private final GameManager games;
    private final Messages messages;
    private final InterfaceSettings ui;

    public ArenaMenuService(GameManager games, Messages messages, InterfaceSettings ui) {
        this.games = games;
        this.messages = messages;
        this.ui = ui;
    }

    public void open(Player player) {
        open(player, 0, true);
    }

    /**
     * The open sound is played only for the first open; re-opens from navigation pass false, so
     * only the pagination click sound is heard. requestedPage may be out of range because
     * MenuPagination.layout clamps it.
     */
    private void open(Player player, int requestedPage, boolean playOpenSound) {
        List<Arena> arenas = games.arenas().all().stream().filter(Arena::enabled).filter(Arena::isReady).toList();
        String path = "menus.arena-browser";
        // The arena count handed to ui.menuSize may already include an extra row of 9 that
        // MenuPagination adds for the controls.
        int size = ui.menuSize(path, MenuPagination.sizedEntryCount(ui, path, arenas.size()), 54, true);
        MenuPagination.Layout pagination = MenuPagination.layout(ui, path, size, arenas.size(), requestedPage);
        ArenaMenuHolder holder = new ArenaMenuHolder(pagination);
        // The title's from and to are 1-based and inclusive: on the second page of 30 arenas with
        // 28 slots per page, fromIndex 28 and toIndex 30 show as 29 to 30, and an empty list shows
        // 0 to 0.
        Inventory inventory = Bukkit.createInventory(holder, size, ui.component(path + ".title",
                "<aqua><bold>Random Item Battle</bold> <dark_gray>(%page%/%pages%)", Map.of("player", player.getName(),
                        "arenas", arenas.size(), "page", pagination.page() + 1, "pages", pagination.pages(),
                        "from", arenas.isEmpty() ? 0 : pagination.fromIndex() + 1,
                        "to", pagination.toIndex())));
        holder.inventory(inventory);
        for (int index = pagination.fromIndex(); index < pagination.toIndex(); index++) {
            Arena arena = arenas.get(index);
            // Entry slots are indexed from the start of the page, so the first arena of every page
            // goes into the first entry slot.
            int slot = pagination.entrySlots().get(index - pagination.fromIndex());
            GameSession session = games.session(arena.name());
            boolean searching = games.isSearching(arena.name());
            // A searching arena takes precedence over its session state, for both the icon
            // material and the status text.
            Material iconMaterial = searching
                    ? ui.material("menus.arena-browser.searching-material", Material.ORANGE_CONCRETE)
                    : ui.material("menus.arena-browser.joinable-material", Material.LIME_CONCRETE);
            // With no session the player count is 0 and the maximum comes from the arena instead
            // of the session.
            String players = session == null ? "0" : String.valueOf(session.playerCount());
            String max = String.valueOf(session == null ? arena.maximumPlayers() : session.maximumPlayers());
            // The status key also forms the config path suffix; a session's fallback text is its
            // raw state name.
            String statusKey = searching ? "searching"
                    : session == null ? "offline" : session.state().name().toLowerCase(Locale.ROOT);
            String status = ui.text("menus.arena-browser.status-values." + statusKey,
                    searching ? "<gold>SEARCHING" : session == null ? "<red>OFFLINE" : session.state().name());
            String mode = ui.text("menus.arena-browser.mode-values." + arena.mode().name().toLowerCase(Locale.ROOT),
                    arena.mode().name());
            Map<String, Object> placeholders = Map.of("arena", arena.name(), "mode", mode,
                    "players", players, "max", max,
                    "status", status, "rounds", games.activeRounds(arena.name()));
            ItemStack icon = ui.menuItem(
                    "menus.arena-browser", iconMaterial, "<aqua><bold>%arena%</bold>",
                    List.of("<yellow>Click to join"), placeholders);
            inventory.setItem(slot, icon);
            // Recording the slot is what makes the icon clickable, because click ignores slots
            // that have no entry.
            holder.entry(slot, arena.name());
        }
        if (arenas.isEmpty()) {
            ItemStack empty = ui.prefixedItem("menus.arena-browser", "empty-", Material.BARRIER,
                    "<red>No arenas are available", List.of("<gray>An administrator can create one with <white>/setup<gray>."), Map.of());
            // Defaults to slot 22, or to the last slot when the menu has fewer than 23 slots.
            inventory.setItem(ui.slot("menus.arena-browser.empty-slot", Math.min(22, size - 1), size), empty);
        }
        // Controls are drawn after the entries, and fillEmpty runs only once both entries and
        // controls are in place.
        MenuPagination.render(inventory, player, ui, path, pagination, arenas.size());
        ui.fillEmpty(inventory, path);
        player.openInventory(inventory);
        if (playOpenSound) {
            ui.playSound(player, path + ".open-sound", Sound.UI_BUTTON_CLICK);
        }
    }

    public void click(InventoryClickEvent event, ArenaMenuHolder holder) {
        // Cancelled first, so no click in this menu can move items, including the clicks that
        // return early below.
        event.setCancelled(true);
        // Raw slots at or past the top inventory's size belong to the player's own inventory and
        // are ignored.
        if (!(event.getWhoClicked() instanceof Player player)
                || event.getRawSlot() < 0 || event.getRawSlot() >= event.getView().getTopInventory().getSize()) {
            return;
        }
        // Controls are checked before entries. A page of -1 from the first page is clamped back to
        // 0 when the layout is rebuilt.
        if (holder.previous(event.getRawSlot())) {
            MenuPagination.playNavigationSound(player, ui, "menus.arena-browser");
            open(player, holder.page() - 1, false);
            return;
        }
        if (holder.next(event.getRawSlot())) {
            MenuPagination.playNavigationSound(player, ui, "menus.arena-browser");
            open(player, holder.page() + 1, false);
            return;
        }
        if (holder.refresh(event.getRawSlot())) {
            MenuPagination.playNavigationSound(player, ui, "menus.arena-browser");
            open(player, holder.page(), false);
            return;
        }
        String arenaName = holder.entry(event.getRawSlot());
        if (arenaName == null) {
            return;
        }
        Arena arena = games.arenas().get(arenaName);
        // The arena may have been removed, disabled or become not ready since the menu was drawn,
        // so the menu is re-opened with the current list instead of joining.
        if (arena == null || !arena.enabled() || !arena.isReady()) {
            open(player, holder.page(), false);
            return;
        }
        ui.playSound(player, "menus.arena-browser.click-sound", Sound.UI_BUTTON_CLICK);
        // The menu is closed before the join call.
        player.closeInventory();
        games.join(player, arena);
    }
}
