package de.telratec.vrandomitembattle.listener;

import de.telratec.vrandomitembattle.arena.Arena;
import de.telratec.vrandomitembattle.arena.ArenaRepository;
import de.telratec.vrandomitembattle.game.GameManager;
import de.telratec.vrandomitembattle.messaging.Messages;
import de.telratec.vrandomitembattle.network.ProxyRoutingService;

import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * On a GAME backend, players arriving through the proxy are placed into this server's arena.
 * Arenas and their worlds may still be loading, so a failed admission is retried.
 */
public final class NetworkJoinListener implements Listener {
    private final JavaPlugin plugin;
    private final ArenaRepository arenas;
    private final GameManager games;
    private final Messages messages;
    private final ProxyRoutingService proxyRouting;
    private final Predicate<UUID> setupRunning;
    private boolean started;

    public NetworkJoinListener(JavaPlugin plugin, ArenaRepository arenas, GameManager games, Messages messages,
            ProxyRoutingService proxyRouting, Predicate<UUID> setupRunning) {
        this.plugin = plugin;
        this.arenas = arenas;
        this.games = games;
        this.messages = messages;
        this.proxyRouting = proxyRouting;
        this.setupRunning = setupRunning;
    }

    /**
     * Admission begins once the plugin is set up; players already online are admitted too.
     */
    public void start() {
        started = true;
        Bukkit.getOnlinePlayers().forEach(this::schedule);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        if (started) schedule(event.getPlayer());
    }

    private void schedule(Player player) {
        if (!proxyRouting.autoJoinEnabled()) return;
        UUID playerId = player.getUniqueId();
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> admit(playerId, 1),
                proxyRouting.autoJoinDelayTicks());
    }

    private void admit(UUID playerId, int attempt) {
        Player player = Bukkit.getPlayer(playerId);
        // Players who left, who already play (for example after a reconnect) or who run the
        // setup wizard are not admitted.
        if (player == null || !player.isOnline() || games.session(player) != null || setupRunning.test(playerId)) return;
        // A server that restarts after its round sends newcomers back to the lobby.
        if (proxyRouting.restartScheduled()) {
            proxyRouting.returnToLobby(player);
            return;
        }
        Arena arena = backendArena();
        if (arena != null && games.ensureJoinableSession(arena) && games.join(player, arena)) return;
        if (attempt < proxyRouting.autoJoinMaxAttempts()) {
            plugin.getServer().getScheduler().runTaskLater(plugin, () -> admit(playerId, attempt + 1),
                    proxyRouting.autoJoinRetryDelayTicks());
            return;
        }
        plugin.getLogger().warning("Could not place " + player.getName() + " into a backend arena after "
                + attempt + " attempts.");
        messages.send(player, "arena-not-ready");
        if (proxyRouting.returnOnJoinFailure()) proxyRouting.returnToLobby(player);
    }

    /**
     * The named arena, or else the one enabled and ready arena; null when there is none.
     */
    private Arena backendArena() {
        String name = proxyRouting.backendArena();
        if (!name.isBlank()) return arenas.get(name);
        List<Arena> ready = arenas.all().stream().filter(Arena::enabled).filter(Arena::isReady).toList();
        return ready.size() == 1 ? ready.getFirst() : null;
    }
}
