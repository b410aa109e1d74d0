/*
 * Builds and handles the paginated menu that lets dead players in a round teleport to a remaining
 * target. open checks that the caller is in a session and is not alive. It sizes and pages the
 * menu from the session's spectator targets and puts one item per target on the current page,
 * recording slot to UUID on the holder. It then draws navigation and filler and opens the
 * inventory. click cancels every click and rechecks the session by the holder's round id. Page
 * buttons rebuild the whole menu; any other recorded slot closes it and teleports on a later
 * server tick, after checking again.
 */
package de.telratec.vrandomitembattle.menu;

import de.telratec.vrandomitembattle.compat.PaperCompatibility;
import de.telratec.vrandomitembattle.config.InterfaceSettings;
import de.telratec.vrandomitembattle.game.GameManager;
import de.telratec.vrandomitembattle.game.GameSession;
import de.telratec.vrandomitembattle.messaging.Messages;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.plugin.java.JavaPlugin;

public final class SpectatorMenuService {
    private final JavaPlugin plugin;
    private final GameManager games;
    private final Messages messages;
    private final InterfaceSettings ui;

    public SpectatorMenuService(JavaPlugin plugin, GameManager games, Messages messages, InterfaceSettings ui) {
        this.plugin = plugin; this.games = games; this.messages = messages; this.ui = ui;
    }

    /**
     * Opens the first page with the open sound. Returns false when the player has no session, is
     * still alive, or has no targets.
     */
    public boolean open(Player spectator) {
        return open(spectator, 0, true);
    }

    /**
     * requestedPage is the holder's page plus or minus one when it comes from click. The title and
     * slots use the page() of the layout that comes back.
     */
    private boolean open(Player spectator, int requestedPage, boolean playOpenSound) {
        GameSession session = games.session(spectator);
        // Live players get false with no message; only session members who are not alive may use
        // the menu.
        if (session == null || session.isAlive(spectator)) return false;
        List<Player> players = session.spectatorTargets();
        if (players.isEmpty()) {
            messages.send(spectator, "spectator-no-targets");
            return false;
        }
        String path = "menus.spectator-teleporter";
        // The inventory size comes from the entry count that MenuPagination derives for this many
        // targets, and that size then drives the layout.
        int size = ui.menuSize(path, MenuPagination.sizedEntryCount(ui, path, players.size()), 54, false);
        MenuPagination.Layout pagination = MenuPagination.layout(ui, path, size, players.size(), requestedPage);
        // Starts with no targets, so the holder's keys are the real inventory slots that the loop
        // below adds.
        SpectatorMenuHolder holder = new SpectatorMenuHolder(session.roundId(), List.of(), pagination);
        // Page and from are shown one-based, while toIndex is exclusive and shows as-is. For
        // example, fromIndex 28 and toIndex 40 show 29 and 40, the positions of the first and last
        // target on the page.
        Inventory inventory = Bukkit.createInventory(holder, size,
                ui.component(path + ".title", "<aqua><bold>Teleport to a player</bold> <dark_gray>(%page%/%pages%)",
                        Map.of("player", spectator.getName(),
                                "arena", session.arena().name(),
                                "targets", players.size(),
                                "page", pagination.page() + 1,
                                "pages", pagination.pages(),
                                "from", pagination.fromIndex() + 1,
                                "to", pagination.toIndex())));
        // Attached right after creation so getInventory on the holder returns this inventory.
        holder.inventory(inventory);

        // Only this page's targets are placed. playerIndex minus fromIndex picks the matching
        // entry slot, so with fromIndex 28, target 28 goes into entrySlots[0].
        for (int playerIndex = pagination.fromIndex(); playerIndex < pagination.toIndex(); playerIndex++) {
            int slot = pagination.entrySlots().get(playerIndex - pagination.fromIndex());
            Player target = players.get(playerIndex);
            ItemStack item = ui.menuItem(path, ui.material(path + ".material", Material.PLAYER_HEAD),
                    "<aqua><bold>%player%</bold>",
                    List.of("<gray>Health: <white>%health%/%max_health%", "", "<yellow>Click to teleport"),
                    spectatorPlaceholders(session, target));
            ItemMeta meta = item.getItemMeta();
            // Only a skull meta gets the target's profile, so a configured material that is not a
            // head keeps its plain look. setItemMeta writes the changed meta back onto the item.
            if (meta instanceof SkullMeta skull) skull.setPlayerProfile(target.getPlayerProfile());
            item.setItemMeta(meta);
            inventory.setItem(slot, item);
            // The UUID is stored rather than the Player, and click hands it to the session for the
            // teleport.
            holder.entry(slot, target.getUniqueId());
        }

        // Navigation is drawn after the entries, and filling comes last.
        MenuPagination.render(inventory, spectator, ui, path, pagination, players.size());
        ui.fillEmpty(inventory, path);
        spectator.openInventory(inventory);
        // Page changes pass false, so only the first open plays this sound; navigation plays its
        // own sound in click.
        if (playOpenSound) ui.playSound(spectator, path + ".open-sound", Sound.UI_BUTTON_CLICK);
        return true;
    }

    public void click(InventoryClickEvent event, SpectatorMenuHolder holder) {
        // Cancelled before any check, so even an ignored click can never move items.
        event.setCancelled(true);
        // Negative raw slots (outside the window) and slots at or past the top inventory's size
        // (the player's own inventory) are ignored.
        if (!(event.getWhoClicked() instanceof Player spectator) || event.getRawSlot() < 0
                || event.getRawSlot() >= event.getView().getTopInventory().getSize()) return;
        GameSession session = games.sessionById(holder.roundId());
        // A menu goes stale if its round is gone, the player has left the round, or the player is
        // alive again. In each of these cases it is closed instead of acting.
        if (session == null || !session.hasPlayer(spectator.getUniqueId()) || session.isAlive(spectator)) {
            spectator.closeInventory();
            return;
        }
        if (holder.previous(event.getRawSlot())) {
            MenuPagination.playNavigationSound(spectator, ui, "menus.spectator-teleporter");
            // Reopening builds a new inventory and holder for the adjacent page and replaces the
            // open view.
            open(spectator, holder.page() - 1, false);
            return;
        }
        if (holder.next(event.getRawSlot())) {
            MenuPagination.playNavigationSound(spectator, ui, "menus.spectator-teleporter");
            open(spectator, holder.page() + 1, false);
            return;
        }
        if (holder.refresh(event.getRawSlot())) {
            MenuPagination.playNavigationSound(spectator, ui, "menus.spectator-teleporter");
            open(spectator, holder.page(), false);
            return;
        }
        // Buttons, filler and empty slots have no recorded target, so they give null and do
        // nothing.
        UUID targetId = holder.target(event.getRawSlot());
        if (targetId == null) return;
        ui.playSound(spectator, "menus.spectator-teleporter.click-sound", Sound.UI_BUTTON_CLICK);
        // The menu closes immediately, but the teleport runs in a task on the server scheduler
        // rather than inside the click event.
        spectator.closeInventory();
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            // Checked again because the round or the spectator's state can change before the task
            // runs. When the check fails, the spectator gets a message instead.
            GameSession current = games.sessionById(holder.roundId());
            if (current != null && current.hasPlayer(spectator.getUniqueId()) && !current.isAlive(spectator)) current.teleportSpectator(spectator, targetId);
            else messages.send(spectator, "spectator-target-unavailable");
        });
    }

    /**
     * Health values are rounded to one decimal: 17.456 becomes round(174.56) = 175, which gives
     * 17.5. A missing max-health attribute counts as 20.0.
     */
    private Map<String, Object> spectatorPlaceholders(GameSession session, Player target) {
        AttributeInstance maximumHealth = PaperCompatibility.maximumHealthAttribute(target);
        return Map.ofEntries(
                Map.entry("player", target.getName()),
                Map.entry("health", Math.round(target.getHealth() * 10.0D) / 10.0D),
                Map.entry("max_health", Math.round((maximumHealth == null ? 20.0D : maximumHealth.getValue()) * 10.0D) / 10.0D),
                Map.entry("food", target.getFoodLevel()),
                Map.entry("world", target.getWorld().getName()),
                Map.entry("x", target.getLocation().getBlockX()),
                Map.entry("y", target.getLocation().getBlockY()),
                Map.entry("z", target.getLocation().getBlockZ()),
                Map.entry("kills", session.kills(target)));
    }
}
