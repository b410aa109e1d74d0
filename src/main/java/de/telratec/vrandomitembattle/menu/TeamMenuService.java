/*
 * Builds, redraws and handles the paginated team selection menu. open requires a session with at
 * least two teams. It creates the inventory and holder for the requested page and leaves the
 * drawing to render, which can also redraw an open inventory in place. click cancels the event,
 * rechecks the session and handles page buttons by reopening. Any other team slot selects that
 * team, and every open team menu of the round is redrawn so counts and status stay current.
 * expandMemberLore turns the member marker line of the lore into one line per member.
 */
package de.telratec.vrandomitembattle.menu;

import de.telratec.vrandomitembattle.config.InterfaceSettings;
import de.telratec.vrandomitembattle.game.GameManager;
import de.telratec.vrandomitembattle.game.GameSession;
import de.telratec.vrandomitembattle.messaging.Messages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class TeamMenuService {
    /**
     * Picked by team index, wrapping with floorMod: team 7 with these six names uses index 1,
     * BLUE_CONCRETE. A configured materials list replaces these names.
     */
    private static final List<String> DEFAULT_MATERIALS = List.of(
            "RED_CONCRETE", "BLUE_CONCRETE", "LIME_CONCRETE",
            "YELLOW_CONCRETE", "PURPLE_CONCRETE", "LIGHT_BLUE_CONCRETE");
    private final GameManager games;
    private final Messages messages;
    private final InterfaceSettings ui;

    public TeamMenuService(GameManager games, Messages messages, InterfaceSettings ui) {
        this.games = games;
        this.messages = messages;
        this.ui = ui;
    }

    public boolean open(Player player) {
        return open(player, 0, true);
    }

    private boolean open(Player player, int requestedPage, boolean playOpenSound) {
        GameSession session = games.session(player);
        if (session == null) {
            messages.send(player, "not-playing");
            return false;
        }
        int teams = session.teamCount();
        // With fewer than two teams there is nothing to choose, so the player is told and no menu
        // opens.
        if (teams < 2) {
            messages.send(player, "team-selection-unavailable");
            return false;
        }
        String path = "menus.team-selector";
        int size = ui.menuSize(path, MenuPagination.sizedEntryCount(ui, path, teams), 54, false);
        // This layout is used only for the title. render builds the layout again from the holder's
        // page.
        MenuPagination.Layout pagination = MenuPagination.layout(ui, path, size, teams, requestedPage);
        TeamMenuHolder holder = new TeamMenuHolder(session.roundId(), pagination);
        Inventory inventory = Bukkit.createInventory(holder, size,
                ui.component(path + ".title", "<yellow><bold>Select a team</bold> <dark_gray>(%page%/%pages%)",
                        Map.of("player", player.getName(),
                                "arena", session.arena().name(),
                                "teams", teams,
                                "page", pagination.page() + 1,
                                "pages", pagination.pages(),
                                "from", pagination.fromIndex() + 1,
                                "to", pagination.toIndex())));
        holder.inventory(inventory);
        render(player, session, inventory, holder);
        player.openInventory(inventory);
        if (playOpenSound) ui.playSound(player, path + ".open-sound", Sound.UI_BUTTON_CLICK);
        return true;
    }

    private void render(Player viewer, GameSession session, Inventory inventory, TeamMenuHolder holder) {
        // Items and the slot map are both cleared first, so a redraw leaves no entries from the
        // previous state.
        inventory.clear();
        holder.clearEntries();
        int teams = session.teamCount();
        int size = inventory.getSize();
        String path = "menus.team-selector";
        // Rebuilt from the holder's page and the live team count, so a redraw in place keeps the
        // viewer on the same page.
        MenuPagination.Layout pagination = MenuPagination.layout(ui, path, size, teams, holder.page());
        holder.pagination(pagination);
        List<String> materials = ui.strings(path + ".materials", DEFAULT_MATERIALS);

        for (int team = pagination.fromIndex(); team < pagination.toIndex(); team++) {
            int slot = pagination.entrySlots().get(team - pagination.fromIndex());
            int players = session.selectedPlayers(team);
            boolean selected = session.selectedTeam(viewer) == team;
            // A team is full once it reaches playersPerTeam, except for the viewer's own team,
            // which shows as selected instead. With capacity 2 and two members, outsiders see FULL
            // and members see SELECTED.
            boolean full = players >= session.playersPerTeam() && !selected;

            Material material = materials.isEmpty()
                    ? Material.WHITE_CONCRETE
                    : Material.matchMaterial(materials.get(Math.floorMod(team, materials.size())));
            // An unknown name, a material that is not an item, or AIR falls back to white
            // concrete, the same as an empty list.
            if (material == null || !material.isItem() || material == Material.AIR) material = Material.WHITE_CONCRETE;

            Map<String, Object> placeholders = new HashMap<>();
            placeholders.put("team", session.teamName(team));
            placeholders.put("color", session.teamColorCode(team));
            placeholders.put("players", players);
            placeholders.put("capacity", session.playersPerTeam());
            // The key follows the same order as the fallback text: selected first, then full, then
            // available.
            String statusKey = selected ? "selected" : full ? "full" : "available";
            placeholders.put("status", ui.text(path + ".status-values." + statusKey,
                    selected ? "<green>SELECTED" : full ? "<red>FULL" : "<yellow>AVAILABLE"));
            placeholders.put("selected", selected);
            placeholders.put("full", full);

            List<String> configuredLore = ui.strings(path + ".item-lore", List.of(
                    "<gray>Players: <white>%players%/%capacity%",
                    "<gray>Status: <white>%status%",
                    "",
                    "%members%",
                    "",
                    "<yellow>Click to select"));
            // The member lines are expanded before menuItem, so the placeholders in each member
            // line are filled in the same pass as the rest of the lore.
            List<String> lore = expandMemberLore(configuredLore, session.selectedPlayerNames(team),
                    ui.text(path + ".members.placeholder", "%members%"),
                    ui.text(path + ".members.player-line", "%color%• <white>%player%"),
                    ui.text(path + ".members.empty-line", "<dark_gray>• No players yet"),
                    ui.text(path + ".members.overflow-line", "<dark_gray>... and <white>%remaining% <dark_gray>more"),
                    ui.integer(path + ".members.maximum-visible", 16),
                    ui.bool(path + ".members.enabled", true));
            ItemStack item = ui.menuItem(path, material, "%color%<bold>%team%</bold>", lore, placeholders);
            // menuItem reads item-lore again, so the expanded member lines are set over it.
            ItemMeta meta = item.getItemMeta();
            // Each expanded line is resolved with the team's placeholders, so %color% inside
            // member lines takes the team's color.
            meta.lore(lore.stream().map(line -> messages.raw(line, placeholders)).toList());
            item.setItemMeta(meta);
            if (selected && ui.bool(path + ".selected-glow", true)) ui.setGlint(item, true);
            // The stack amount shows the player count clamped to between 1 and the max stack size:
            // 0 players still shows 1, and 70 on a 64-stack shows 64.
            if (ui.bool(path + ".show-players-as-amount", false)) item.setAmount(Math.max(1, Math.min(item.getMaxStackSize(), players)));
            inventory.setItem(slot, item);
            holder.entry(slot, team);
        }

        MenuPagination.render(inventory, viewer, ui, path, pagination, teams);
        ui.fillEmpty(inventory, path);
    }

    public void click(InventoryClickEvent event, TeamMenuHolder holder) {
        event.setCancelled(true);
        // Same filtering as the spectator menu: clicks outside the window or in the player's own
        // inventory are ignored.
        if (!(event.getWhoClicked() instanceof Player player) || event.getRawSlot() < 0
                || event.getRawSlot() >= event.getView().getTopInventory().getSize()) return;
        GameSession session = games.sessionById(holder.roundId());
        // Unlike the spectator menu, any player still in the round may choose, whether alive or
        // not.
        if (session == null || !session.hasPlayer(player.getUniqueId())) {
            player.closeInventory();
            return;
        }
        if (holder.previous(event.getRawSlot())) {
            MenuPagination.playNavigationSound(player, ui, "menus.team-selector");
            open(player, holder.page() - 1, false);
            return;
        }
        if (holder.next(event.getRawSlot())) {
            MenuPagination.playNavigationSound(player, ui, "menus.team-selector");
            open(player, holder.page() + 1, false);
            return;
        }
        if (holder.refresh(event.getRawSlot())) {
            MenuPagination.playNavigationSound(player, ui, "menus.team-selector");
            open(player, holder.page(), false);
            return;
        }
        Integer team = holder.entry(event.getRawSlot());
        // Guards against a team index recorded when the menu was drawn that is no longer valid
        // because the round now has fewer teams.
        if (team == null || team >= session.teamCount()) return;
        // When selectTeam refuses, nothing changes: there is no sound and no redraw.
        if (!session.selectTeam(player, team)) return;
        ui.playSound(player, "menus.team-selector.click-sound", Sound.UI_BUTTON_CLICK);
        // Redraws every viewer of this round, including the clicker, so the new counts appear for
        // everyone at once.
        refreshOpenMenus(session);
        if (ui.bool("menus.team-selector.close-after-selection", false)) player.closeInventory();
    }

    /**
     * Scans each online player's top inventory. Team menus whose round is gone, or whose viewer
     * has left it, are closed; the rest are redrawn in place.
     */
    public void refreshOpenMenus() {
        for (Player viewer : Bukkit.getOnlinePlayers()) {
            if (!(viewer.getOpenInventory().getTopInventory().getHolder() instanceof TeamMenuHolder holder)) continue;
            GameSession session = games.sessionById(holder.roundId());
            if (session == null || !session.hasPlayer(viewer.getUniqueId())) viewer.closeInventory();
            else render(viewer, session, viewer.getOpenInventory().getTopInventory(), holder);
        }
    }

    /**
     * Only viewers of this round, compared case-insensitively, who are still in it are redrawn.
     * Other team menus are left open and untouched.
     */
    public void refreshOpenMenus(GameSession session) {
        for (Player viewer : Bukkit.getOnlinePlayers()) {
            if (!(viewer.getOpenInventory().getTopInventory().getHolder() instanceof TeamMenuHolder holder)) continue;
            if (holder.roundId().equalsIgnoreCase(session.roundId())
                    && session.hasPlayer(viewer.getUniqueId())) {
                render(viewer, session, viewer.getOpenInventory().getTopInventory(), holder);
            }
        }
    }

    // Replaces each lore line containing the marker with one line per member (capped), an empty line, or an overflow line.
    static List<String> expandMemberLore(List<String> lore, List<String> members, String marker,
                                          String playerLine, String emptyLine, String overflowLine,
                                          int maximumVisible, boolean enabled) {
        List<String> expanded = new ArrayList<>();
        // A null or blank marker falls back to %members%.
        String safeMarker = marker == null || marker.isBlank() ? "%members%" : marker;
        // The cap is clamped to between 1 and 100, so 0 becomes 1 and 500 becomes 100.
        int limit = Math.max(1, Math.min(100, maximumVisible));
        // Every line that contains the marker is expanded, and the text around the marker is
        // repeated on each produced line.
        for (String line : lore) {
            if (!line.contains(safeMarker)) {
                expanded.add(line);
                continue;
            }
            // When disabled, marker lines are dropped entirely rather than left with the raw
            // marker.
            if (!enabled) continue;
            if (members.isEmpty()) {
                expanded.add(line.replace(safeMarker, emptyLine));
                continue;
            }
            // With 20 members and a cap of 16, this adds 16 player lines and then one overflow
            // line with %remaining% set to 4.
            int shown = Math.min(limit, members.size());
            for (int i = 0; i < shown; i++) {
                expanded.add(line.replace(safeMarker, playerLine.replace("%player%", members.get(i))));
            }
            int remaining = members.size() - shown;
            if (remaining > 0) {
                expanded.add(line.replace(safeMarker, overflowLine.replace("%remaining%", Integer.toString(remaining))));
            }
        }
        return expanded;
    }
}
