/*
 * Tracks which players have switched on build mode and decides whether a player may change blocks
 * at a location. mayModify finds the first arena that contains the location. It allows the change
 * outside arenas or when protection is off in the config, and otherwise only for an active builder
 * with admin permission while the arena's session is idle. Denials send a warning that is
 * throttled to one per second per player. updateIndicators refreshes the action bar for online
 * builders and removes builders who are offline.
 */
package de.telratec.vrandomitembattle.build;

import de.telratec.vrandomitembattle.arena.Arena;
import de.telratec.vrandomitembattle.game.GameManager;
import de.telratec.vrandomitembattle.game.GameSession;
import de.telratec.vrandomitembattle.game.GameState;
import de.telratec.vrandomitembattle.messaging.Messages;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class BuildModeService {
    private final JavaPlugin plugin;
    private final GameManager games;
    private final Messages messages;
    /**
     * Being in this set is not enough on its own, because isEnabled also checks the admin
     * permission.
     */
    private final Set<UUID> builders = new HashSet<>();
    /**
     * Time of the last warning sent to each player, in milliseconds, used by warn for throttling.
     */
    private final Map<UUID, Long> lastWarning = new HashMap<>();

    public BuildModeService(JavaPlugin plugin, GameManager games, Messages messages) {
        this.plugin = plugin;
        this.games = games;
        this.messages = messages;
    }

    public boolean toggle(Player player) {
        // If remove returns true, build mode was on and this call turns it off; the method returns
        // the new state.
        if (builders.remove(player.getUniqueId())) {
            messages.send(player, "build-disabled");
            player.sendActionBar(messages.plain("build-actionbar-disabled", Map.of()));
            return false;
        }
        builders.add(player.getUniqueId());
        messages.send(player, "build-enabled");
        showIndicator(player);
        return true;
    }

    /**
     * The permission is checked on every call, so losing admin permission stops build mode while
     * the UUID stays in the set.
     */
    public boolean isEnabled(Player player) { return builders.contains(player.getUniqueId()) && player.hasPermission("vrandomitembattle.admin"); }
    public boolean protectsArenas() { return plugin.getConfig().getBoolean("build-mode.protect-inactive-arenas", true); }

    public boolean mayModify(Player player, Location location) {
        Arena arena = arenaAt(location);
        // Changes are allowed outside any arena, or anywhere when protect-inactive-arenas is set
        // false (it defaults to true).
        if (arena == null || !protectsArenas()) return true;
        GameSession session = games.session(arena.name());
        // A session counts as active if it has players or has left WAITING; an arena with no
        // session counts as inactive.
        boolean active = session != null && (session.playerCount() > 0 || session.state() != GameState.WAITING);
        // Builders are refused too while the arena is active, and get a different warning key.
        if (isEnabled(player) && !active) return true;
        warn(player, active ? "build-active-arena" : "build-protected");
        return false;
    }

    public Arena arenaAt(Location location) {
        // If arenas overlap, the first one in iteration order wins.
        return games.arenas().all().stream().filter(arena -> arena.contains(location)).findFirst().orElse(null);
    }

    public boolean hasBuilder(Arena arena) {
        // Offline players come back as null and are skipped.
        return builders.stream().map(plugin.getServer()::getPlayer)
                .anyMatch(player -> player != null && isEnabled(player) && arena.contains(player.getLocation()));
    }

    /**
     * Also drops the warning timestamp, so the next warning is not throttled.
     */
    public void disable(Player player) { builders.remove(player.getUniqueId()); lastWarning.remove(player.getUniqueId()); }

    public void updateIndicators() {
        if (!plugin.getConfig().getBoolean("build-mode.indicator-enabled", true)) return;
        // Iterates over a copy because offline players are removed from builders inside the loop.
        for (UUID id : new HashSet<>(builders)) {
            Player player = plugin.getServer().getPlayer(id);
            if (player == null) builders.remove(id);
            else showIndicator(player);
        }
    }

    private void showIndicator(Player player) { player.sendActionBar(messages.plain("build-actionbar-enabled", Map.of())); }

    private void warn(Player player, String key) {
        long now = System.currentTimeMillis();
        long previous = lastWarning.getOrDefault(player.getUniqueId(), 0L);
        // With no earlier entry the previous time is 0, so the first warning always sends; a
        // warning at 10000 ms blocks others until 11000 ms.
        if (now - previous < 1_000L) return;
        lastWarning.put(player.getUniqueId(), now);
        messages.send(player, key);
    }
}
