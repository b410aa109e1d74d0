/*
 * Shows the votable maps of the player's current session as a paged menu, records a vote on click
 * and redraws the menu for others in that round who have it open. open returns false and sends a
 * message when the player is in no session or no map is votable; otherwise it builds an inventory
 * whose MapVoteHolder carries the round id. click finds the session again by that id, handles page
 * controls, casts the vote, then closes or redraws the voter's menu. Every redraw builds a fresh
 * inventory from session state.
 */
package de.telratec.vrandomitembattle.menu;

import de.telratec.vrandomitembattle.arena.BattleMap;
import de.telratec.vrandomitembattle.config.InterfaceSettings;
import de.telratec.vrandomitembattle.game.GameManager;
import de.telratec.vrandomitembattle.game.GameSession;
import de.telratec.vrandomitembattle.messaging.Messages;

import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/** Builds and handles the map-voting menu. */
public final class MapVoteMenuService {
    private final GameManager games;
    private final Messages messages;
    private final InterfaceSettings ui;

    public MapVoteMenuService(GameManager games, Messages messages, InterfaceSettings ui) {
        this.games = games;
        this.messages = messages;
        this.ui = ui;
    }

    public boolean open(Player player) {
        return open(player, 0, true);
    }

    /**
     * Returns true only after the inventory has been opened for the player.
     */
    private boolean open(Player player, int requestedPage, boolean playOpenSound) {
        GameSession session = games.session(player);
        if (session == null) {
            messages.send(player, "not-playing");
            return false;
        }
        List<BattleMap> maps = session.votableMaps();
        if (maps.isEmpty()) {
            player.sendMessage(ui.component("menus.map-vote.unavailable-message",
                    "<red>No playable map can hold the current players.", Map.of()));
            return false;
        }
        String path = "menus.map-vote";
        int size = ui.menuSize(path, MenuPagination.sizedEntryCount(ui, path, maps.size()), 54, false);
        MenuPagination.Layout pagination = MenuPagination.layout(ui, path, size, maps.size(), requestedPage);
        // The round id of the player's session at this moment; click uses it to close the menu
        // once the player is no longer in that session.
        MapVoteHolder holder = new MapVoteHolder(session.roundId(), pagination);
        Inventory inventory = Bukkit.createInventory(holder, size, ui.component(path + ".title",
                "<aqua><bold>Vote for a map</bold> <dark_gray>(%page%/%pages%)", Map.of("player", player.getName(),
                        "arena", session.arena().name(), "maps", maps.size(), "page", pagination.page() + 1,
                        "pages", pagination.pages(), "from", maps.isEmpty() ? 0 : pagination.fromIndex() + 1,
                        "to", pagination.toIndex())));
        holder.inventory(inventory);
        for (int index = pagination.fromIndex(); index < pagination.toIndex(); index++) {
            int slot = pagination.entrySlots().get(index - pagination.fromIndex());
            BattleMap map = maps.get(index);
            Material fallback = ui.material("menus.map-vote.fallback-material", Material.GRASS_BLOCK);
            // Material.matchMaterial returns null for names it does not recognise; that case, a
            // non-item material and AIR all fall back to the configured material.
            Material icon = ui.bool("menus.map-vote.use-map-icons", true) ? Material.matchMaterial(map.icon()) : fallback;
            if (icon == null || !icon.isItem() || icon == Material.AIR) {
                icon = fallback;
            }
            // Selection is checked for the viewer the menu is built for, so each player sees their
            // own vote marked.
            boolean selected = session.votedFor(player, map);
            long votes = session.votesFor(map);
            String selection = ui.text(
                    "menus.map-vote.selection-values." + (selected ? "selected" : "not-selected"),
                    selected ? "<green>SELECTED" : "<gray>NOT SELECTED");
            Map<String, Object> placeholders = Map.of("map", map.name(), "capacity", session.capacity(map),
                    "votes", votes, "selection", selection, "selected", selected);
            ItemStack item = ui.menuItem("menus.map-vote", icon,
                    "<aqua><bold>%map%</bold>", List.of("<yellow>Click to vote"), placeholders);
            if (selected && ui.bool("menus.map-vote.selected-glow", true)) {
                ui.setGlint(item, true);
            }
            if (ui.bool("menus.map-vote.show-votes-as-amount", false)) {
                // The amount is clamped to the range 1 to the max stack size: 0 votes still shows
                // 1 item, and 70 votes with a stack size of 64 shows 64.
                item.setAmount((int) Math.max(1, Math.min(item.getMaxStackSize(), votes)));
            }
            inventory.setItem(slot, item);
            holder.entry(slot, map.name());
        }
        MenuPagination.render(inventory, player, ui, path, pagination, maps.size());
        ui.fillEmpty(inventory, path);
        player.openInventory(inventory);
        if (playOpenSound) {
            ui.playSound(player, path + ".open-sound", Sound.UI_BUTTON_CLICK);
        }
        return true;
    }

    public void click(InventoryClickEvent event, MapVoteHolder holder) {
        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player player)
                || event.getRawSlot() < 0 || event.getRawSlot() >= event.getView().getTopInventory().getSize()) {
            return;
        }
        // The session is looked up by the holder's round id, not by the player, so a menu left
        // open after the player left that session is just closed.
        GameSession session = games.sessionById(holder.roundId());
        if (session == null || !session.hasPlayer(player.getUniqueId())) {
            player.closeInventory();
            return;
        }
        if (holder.previous(event.getRawSlot())) {
            MenuPagination.playNavigationSound(player, ui, "menus.map-vote");
            // Navigation re-opens through open, which looks the session up from the player again.
            open(player, holder.page() - 1, false);
            return;
        }
        if (holder.next(event.getRawSlot())) {
            MenuPagination.playNavigationSound(player, ui, "menus.map-vote");
            open(player, holder.page() + 1, false);
            return;
        }
        if (holder.refresh(event.getRawSlot())) {
            MenuPagination.playNavigationSound(player, ui, "menus.map-vote");
            open(player, holder.page(), false);
            return;
        }
        String mapName = holder.entry(event.getRawSlot());
        if (mapName == null) {
            return;
        }
        // The map list is read again at click time and matched ignoring case, so a map that is no
        // longer votable is ignored. A false from session.vote also ends the click with no sound
        // or redraw.
        List<BattleMap> maps = session.votableMaps();
        BattleMap selected = maps.stream().filter(map -> map.name().equalsIgnoreCase(mapName)).findFirst().orElse(null);
        if (selected == null || !session.vote(player, selected.name())) {
            return;
        }
        ui.playSound(player, "menus.map-vote.click-sound", Sound.UI_BUTTON_CLICK);
        boolean close = ui.bool("menus.map-vote.close-after-vote", true);
        // Other viewers are refreshed before the voter's own menu is closed or redrawn.
        if (ui.bool("menus.map-vote.refresh-open-menus-on-vote", true)) {
            refreshOpenMenus(session, player);
        }
        if (close) {
            player.closeInventory();
        } else {
            open(player, holder.page(), false);
        }
    }

    /**
     * Redraws, at their own current page and without the open sound, the vote menu of each other
     * online player whose open menu belongs to the same round and who is still in the session. The
     * voter is skipped because click handles their menu itself.
     */
    private void refreshOpenMenus(GameSession session, Player voter) {
        // Refresh menus with their current scroll position; do not reset paginated views.
        for (Player viewer : Bukkit.getOnlinePlayers()) {
            if (viewer.getUniqueId().equals(voter.getUniqueId())
                    || !(viewer.getOpenInventory().getTopInventory().getHolder() instanceof MapVoteHolder open)
                    || !open.roundId().equalsIgnoreCase(session.roundId())
                    || !session.hasPlayer(viewer.getUniqueId())) {
                continue;
            }
            // open finds the session from the viewer, not from the holder's round id.
            open(viewer, open.page(), false);
        }
    }
}
