/*
 * Routes players between a proxy's lobby and game backend servers, and shuts a game backend down
 * safely after a round, with every setting read from or written to the network configuration on
 * each call. mode() and role() gate all routing: a lobby sends players to a game server chosen by
 * round robin or at random, and a game backend sends them back to a lobby named exactly or by a
 * wildcard pattern. Wildcard patterns need the proxy's server list, which is requested over the
 * plugin channel, cached for 30 seconds and applied in onPluginMessageReceived, which also drains
 * players parked in pendingLobbyRoutes. The restart path routes everyone out, polls until the
 * backend is empty or a timeout passes, kicks anyone left and then stops or restarts.
 * roundRestartScheduled blocks repeated restart requests, and shutdownStarted lets the
 * kick-and-stop sequence begin only once.
 */
package de.telratec.vrandomitembattle.network;

import de.telratec.vrandomitembattle.config.ConfigurationFiles;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicInteger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.PluginMessageListener;

/**
 * One instance both sends Connect and GetServers messages and receives the GetServers replies, so
 * the constructor registers the channel in both directions for it.
 */
public final class ProxyRoutingService implements PluginMessageListener {

    private static final String BUNGEE_CHANNEL = "BungeeCord";
    /**
     * Once the cached server list is older than 30,000 ms, cachedLobbyTargets returns nothing, so
     * the next wildcard lobby return queues the player and asks the proxy again.
     */
    private static final long SERVER_LIST_CACHE_MILLIS = 30_000L;

    /**
     * A player waiting for the proxy server list before a wildcard selector can be resolved; the
     * selector is kept so the delayed final attempt can check that the entry was not replaced by a
     * newer route with a different selector.
     */
    private record PendingLobbyRoute(Player player, String selector) {}

    private final JavaPlugin plugin;
    private final ConfigurationFiles configurationFiles;
    /**
     * Game and lobby picks use separate counters, so returns to the lobby do not shift the
     * round-robin order of game servers; callers use floorMod, so the index stays in range even
     * after the counter overflows to negative values.
     */
    private final AtomicInteger nextServer = new AtomicInteger();
    private final AtomicInteger nextLobby = new AtomicInteger();
    /**
     * One entry per player UUID, so a second wildcard return for the same player replaces the
     * first; insertion order sets the order in which a server-list reply retries the queued
     * players.
     */
    private final Map<UUID, PendingLobbyRoute> pendingLobbyRoutes = new LinkedHashMap<>();
    private List<String> cachedProxyServers = List.of();
    /**
     * Zero means the list was never received; cacheIsFresh treats zero as stale.
     */
    private long cachedProxyServersAt;
    /**
     * Lets only one GetServers request be outstanding; it is cleared by a reply, by a failed send,
     * or 40 ticks after sending.
     */
    private boolean serverListRequestInFlight;
    /**
     * Once set, further round-complete and manual restart requests return early; nothing in this
     * class resets it.
     */
    private boolean roundRestartScheduled;
    private boolean shutdownStarted;

    public ProxyRoutingService(JavaPlugin plugin, ConfigurationFiles configurationFiles) {
        this.plugin = plugin;
        this.configurationFiles = configurationFiles;
        // Sending Connect and GetServers needs the outgoing registration, and replies reach
        // onPluginMessageReceived only through the incoming one.
        plugin.getServer().getMessenger().registerOutgoingPluginChannel(plugin, BUNGEE_CHANNEL);
        plugin.getServer().getMessenger().registerIncomingPluginChannel(plugin, BUNGEE_CHANNEL, this);
    }

    public DeploymentMode mode() {
        // Read on every call with no cache, so a change made through setMode applies at once.
        return DeploymentMode.read(configurationFiles.network().getString("deployment-mode"));
    }

    public NetworkRole configuredRole() {
        return NetworkRole.read(configurationFiles.network().getString("bungee.server-role", "AUTO"));
    }

    public NetworkRole role() {
        // Outside BUNGEE mode the role is always AUTO, so isLobbyServer and isGameServer are both
        // false and routing methods do nothing.
        if (mode() != DeploymentMode.BUNGEE) return NetworkRole.AUTO;

        NetworkRole explicit = configuredRole();
        if (explicit != NetworkRole.AUTO) return explicit;

        // AUTO: a server with a backend arena, or whose own name is listed as a game
        // server, is a game backend; otherwise it is treated as the lobby server.
        if (!backendArena().isBlank()) return NetworkRole.GAME;

        // Matched ignoring case against every name in game-servers and in all arena-servers lists.
        // Example: current "Game-2" with arena-servers.duel containing "game-2" resolves to GAME.
        String current = configurationFiles.network()
                .getString("bungee.current-server-name", "")
                .trim();
        if (!current.isBlank() && configuredServerNames().stream().anyMatch(current::equalsIgnoreCase)) {
            return NetworkRole.GAME;
        }
        return NetworkRole.LOBBY;
    }

    public boolean isLobbyServer() {
        return mode() == DeploymentMode.BUNGEE && role() == NetworkRole.LOBBY;
    }

    public boolean isGameServer() {
        return mode() == DeploymentMode.BUNGEE && role() == NetworkRole.GAME;
    }

    public boolean fallbackToLocalGame() {
        return configurationFiles.network().getBoolean("bungee.fallback-to-local-game", false);
    }

    public boolean autoJoinEnabled() {
        return isGameServer()
                && configurationFiles.network().getBoolean("bungee.auto-join.enabled", true);
    }

    public long autoJoinDelayTicks() {
        // Math.max clamps zero or negative settings to 1, so a delay-ticks of 0 becomes 1 tick;
        // the next two getters clamp the same way.
        return Math.max(1L, configurationFiles.network().getLong("bungee.auto-join.delay-ticks", 10L));
    }

    public int autoJoinMaxAttempts() {
        return Math.max(1, configurationFiles.network().getInt("bungee.auto-join.max-attempts", 30));
    }

    public long autoJoinRetryDelayTicks() {
        return Math.max(1L, configurationFiles.network().getLong("bungee.auto-join.retry-delay-ticks", 20L));
    }

    public boolean returnOnJoinFailure() {
        return configurationFiles.network()
                .getBoolean("bungee.auto-join.return-to-lobby-on-failure", true);
    }

    public String backendArena() {
        return configurationFiles.network()
                .getString("bungee.auto-join.arena", "")
                .trim();
    }

    public String lobbyServer() {
        String configured = configurationFiles.network().getString("bungee.lobby-server", "lobby");
        // Trimming here means callers always get a non-null selector with no surrounding spaces.
        return configured == null ? "" : configured.trim();
    }

    public String routingStrategy() {
        String strategy = configurationFiles.network()
                .getString("bungee.routing-strategy", "ROUND_ROBIN")
                .trim()
                .toUpperCase(Locale.ROOT);
        // Any value other than RANDOM, misspellings included, falls back to ROUND_ROBIN;
        // validationIssues reports such values separately.
        return strategy.equals("RANDOM") ? "RANDOM" : "ROUND_ROBIN";
    }

    /**
     * Returns false when this is not a lobby or no candidate server exists; true only means the
     * Connect message was sent, not that the proxy moved the player.
     */
    public boolean routeToGame(Player player, String arenaName) {
        if (!isLobbyServer()) return false;
        List<String> servers = serversFor(arenaName);
        if (servers.isEmpty()) return false;

        String strategy = routingStrategy();
        // Round robin example: candidates [g1, g2, g3] and counter value 4 gives 4 mod 3 = 1, so
        // the player goes to g2 and the counter becomes 5.
        String target = strategy.equals("RANDOM")
                ? servers.get(ThreadLocalRandom.current().nextInt(servers.size()))
                : servers.get(Math.floorMod(nextServer.getAndIncrement(), servers.size()));

        return connect(player, target);
    }

    /**
     * Exact selectors connect at once; wildcard selectors use the fresh cache if it matches
     * something, and otherwise the player is queued while the proxy list is requested.
     */
    public void returnToLobby(Player player) {
        if (!isGameServer()) return;
        String selector = lobbyServer();
        if (!LobbyTargetSelector.isValid(selector)) return;

        if (!LobbyTargetSelector.usesWildcard(selector)) {
            connectToSelectedLobby(
                    player,
                    LobbyTargetSelector.directTargets(selector, currentServerName()));
            return;
        }

        List<String> matches = cachedLobbyTargets(selector);
        if (!matches.isEmpty()) {
            connectToSelectedLobby(player, matches);
            return;
        }

        // Queued before the request is sent so that a reply processed afterwards finds the entry.
        pendingLobbyRoutes.put(player.getUniqueId(), new PendingLobbyRoute(player, selector));
        // Plugin messages travel through a player's connection, so the routed player carries the
        // GetServers request.
        requestProxyServerList(player);
        // A final attempt 40 ticks later, with the selector passed so it only finishes this route
        // and not a newer one.
        plugin.getServer().getScheduler().runTaskLater(
                plugin,
                () -> finishPendingLobbyRoute(player.getUniqueId(), selector),
                40L);
    }

    /**
     * Resolves targets the same way as returnToLobby but sends nothing; a wildcard selector with a
     * stale cache yields an empty list.
     */
    public List<String> knownLobbyTargets() {
        String selector = lobbyServer();
        if (!LobbyTargetSelector.isValid(selector)) return List.of();
        if (!LobbyTargetSelector.usesWildcard(selector)) {
            return LobbyTargetSelector.directTargets(selector, currentServerName());
        }
        return cachedLobbyTargets(selector);
    }

    /**
     * Uses the arena's own server list when a key matches it ignoring case, else the general
     * game-servers list, then drops the current server so a lobby never routes to itself. Example:
     * arena "Duel", key "duel" listing [g1, g2], current "g1" gives [g2].
     */
    public List<String> serversFor(String arenaName) {
        // The set collapses exact duplicates only; "g1" and "G1" both stay.
        Set<String> configured = new LinkedHashSet<>();
        ConfigurationSection routes = configurationFiles.network()
                .getConfigurationSection("bungee.arena-servers");

        if (routes != null && arenaName != null) {
            routes.getKeys(false).stream()
                    .filter(key -> key.equalsIgnoreCase(arenaName))
                    .findFirst()
                    .ifPresent(key -> addServers(configured, routes.getStringList(key)));
        }
        // Also reached when an arena list exists but holds only blank entries, since addServers
        // drops them.
        if (configured.isEmpty()) {
            addServers(configured, configurationFiles.network().getStringList("bungee.game-servers"));
        }

        String current = configurationFiles.network()
                .getString("bungee.current-server-name", "")
                .trim();
        if (!current.isBlank()) {
            configured.removeIf(server -> server.equalsIgnoreCase(current));
        }
        // The returned list is immutable.
        return List.copyOf(configured);
    }

    // Lists setup mistakes in the proxy configuration.
    public List<String> validationIssues() {
        List<String> issues = new ArrayList<>();
        // Stops at this issue, since the other checks are meaningless without a known mode; any
        // non-BUNGEE mode returns an empty list.
        if (mode() == DeploymentMode.UNCONFIGURED) {
            issues.add("deployment-mode is UNCONFIGURED or invalid");
            return issues;
        }
        if (mode() != DeploymentMode.BUNGEE) return issues;

        if (configuredRole() == NetworkRole.AUTO) {
            issues.add("server-role is AUTO; set LOBBY or GAME explicitly for reliable proxy auto-join");
        }
        if (currentServerName().isBlank()) {
            issues.add("bungee.current-server-name is empty");
        }

        // Game servers from all lists except this server itself, the ones a lobby could actually
        // route to.
        Set<String> usableGameServers = new LinkedHashSet<>(configuredServerNames());
        usableGameServers.removeIf(server -> sameServerName(server, currentServerName()));
        if (isLobbyServer() && usableGameServers.isEmpty()) {
            issues.add("LOBBY role has no game-servers or arena-servers");
        }
        if (isGameServer() && backendArena().isBlank()) {
            issues.add("GAME role has no auto-join.arena; automatic selection only works with exactly one ready arena");
        }
        if (isGameServer() && !configurationFiles.network().getBoolean("bungee.auto-join.enabled", true)) {
            issues.add("GAME role has bungee.auto-join.enabled set to false");
        }

        String lobbySelector = lobbyServer();
        if (!LobbyTargetSelector.isValid(lobbySelector)) {
            issues.add("bungee.lobby-server must contain exact proxy names or patterns such as lobby-*");
        }
        if (isGameServer()
                && LobbyTargetSelector.explicitlyContains(lobbySelector, currentServerName())) {
            issues.add("GAME current server and return lobby use the same proxy name");
        }
        // Only checked while the cache is fresh, because a stale cache yields no targets even when
        // the pattern would match.
        if (isGameServer()
                && LobbyTargetSelector.usesWildcard(lobbySelector)
                && cacheIsFresh()
                && knownLobbyTargets().isEmpty()) {
            issues.add("return lobby pattern matches no server from the proxy server list");
        }

        String strategy = configurationFiles.network()
                .getString("bungee.routing-strategy", "ROUND_ROBIN")
                .trim()
                .toUpperCase(Locale.ROOT);
        if (!strategy.equals("ROUND_ROBIN") && !strategy.equals("RANDOM")) {
            issues.add("bungee.routing-strategy must be ROUND_ROBIN or RANDOM");
        }
        return issues;
    }

    /**
     * False when either name is null or the first is blank, so two blank names never count as the
     * same server.
     */
    static boolean sameServerName(String first, String second) {
        return first != null && second != null
                && !first.isBlank()
                && first.trim().equalsIgnoreCase(second.trim());
    }

    /**
     * Null and blank entries are skipped and the rest trimmed before being added, so " g1 " and
     * "g1" collapse into one entry.
     */
    private void addServers(Set<String> target, List<String> servers) {
        servers.stream()
                .filter(value -> value != null && !value.isBlank())
                .map(String::trim)
                .forEach(target::add);
    }

    /**
     * Union of game-servers and every arena list, whichever arena they belong to.
     */
    private Set<String> configuredServerNames() {
        Set<String> servers = new LinkedHashSet<>();
        addServers(servers, configurationFiles.network().getStringList("bungee.game-servers"));
        ConfigurationSection routes = configurationFiles.network()
                .getConfigurationSection("bungee.arena-servers");
        if (routes != null) {
            for (String key : routes.getKeys(false)) {
                addServers(servers, routes.getStringList(key));
            }
        }
        return servers;
    }

    /**
     * Each setter below writes one key and saves the file at once.
     */
    public void setMode(DeploymentMode mode) {
        configurationFiles.network().set("deployment-mode", mode.name());
        configurationFiles.saveNetwork();
    }

    public void setRole(NetworkRole role) {
        configurationFiles.network().set("bungee.server-role", role.name());
        configurationFiles.saveNetwork();
    }

    public void setCurrentServerName(String server) {
        configurationFiles.network().set("bungee.current-server-name", server == null ? "" : server.trim());
        configurationFiles.saveNetwork();
    }

    public String currentServerName() {
        return configurationFiles.network()
                .getString("bungee.current-server-name", "")
                .trim();
    }

    public void setLobbyServer(String server) {
        configurationFiles.network().set("bungee.lobby-server", LobbyTargetSelector.normalize(server));
        configurationFiles.saveNetwork();
    }

    public void setGameServers(List<String> servers) {
        // Stores the list as given; only addGameServer trims and checks duplicates.
        configurationFiles.network().set("bungee.game-servers", servers);
        configurationFiles.saveNetwork();
    }

    public boolean addGameServer(String server) {
        String normalized = server == null ? "" : server.trim();
        if (normalized.isBlank()) return false;
        List<String> servers = new ArrayList<>(
                configurationFiles.network().getStringList("bungee.game-servers"));
        // Duplicate check ignores case: with "Game1" stored, adding " game1 " returns false and
        // saves nothing.
        if (servers.stream().anyMatch(value -> value.equalsIgnoreCase(normalized))) return false;
        servers.add(normalized);
        setGameServers(servers);
        return true;
    }

    public boolean removeGameServer(String server) {
        String normalized = server == null ? "" : server.trim();
        List<String> servers = new ArrayList<>(
                configurationFiles.network().getStringList("bungee.game-servers"));
        // Removes every entry equal ignoring case and saves only when something was removed.
        boolean removed = servers.removeIf(value -> value.equalsIgnoreCase(normalized));
        if (removed) setGameServers(servers);
        return removed;
    }

    public void setBackendArena(String arena) {
        configurationFiles.network().set("bungee.auto-join.arena", arena == null ? "" : arena.trim());
        configurationFiles.saveNetwork();
    }

    public void setAutoJoinEnabled(boolean enabled) {
        configurationFiles.network().set("bungee.auto-join.enabled", enabled);
        configurationFiles.saveNetwork();
    }

    public void configureBackendAutoJoin(String arena) {
        // All three keys are written before a single save.
        configurationFiles.network().set("bungee.auto-join.arena", arena == null ? "" : arena.trim());
        configurationFiles.network().set("bungee.auto-join.enabled", true);

        // Raise a low retry limit so auto-join keeps trying for longer.
        int attempts = configurationFiles.network().getInt("bungee.auto-join.max-attempts", 5);
        // The default of 5 above means a missing key is also raised to 30.
        if (attempts <= 5) {
            configurationFiles.network().set("bungee.auto-join.max-attempts", 30);
        }
        configurationFiles.saveNetwork();
    }

    public boolean restartScheduled() {
        return roundRestartScheduled;
    }

    public boolean restartAfterSetupEnabled() {
        return mode() == DeploymentMode.BUNGEE
                && configurationFiles.network().getBoolean("bungee.restart-after-setup.enabled", false);
    }

    public void setRestartAfterSetupEnabled(boolean enabled) {
        configurationFiles.network().set("bungee.restart-after-setup.enabled", enabled);
        // Disabling also clears the pending flag so a queued setup restart is not left marked.
        if (!enabled) {
            configurationFiles.network().set("bungee.restart-after-setup.pending", false);
        }
        configurationFiles.saveNetwork();
    }

    public long restartAfterSetupDelaySeconds() {
        return Math.max(1L,
                configurationFiles.network().getLong("bungee.restart-after-setup.delay-seconds", 8L));
    }

    public String restartAfterSetupAction() {
        String action = configurationFiles.network()
                .getString("bungee.restart-after-setup.action", "RESTART")
                .trim()
                .toUpperCase(Locale.ROOT);
        // Anything but STOP becomes RESTART, unlike the round action, which defaults to STOP.
        return action.equals("STOP") ? "STOP" : "RESTART";
    }

    public boolean restartAfterSetupOnlyOnce() {
        return configurationFiles.network()
                .getBoolean("bungee.restart-after-setup.only-once", true);
    }

    public boolean restartAfterSetupCompleted() {
        return configurationFiles.network().getBoolean("bungee.restart-after-setup.completed", false);
    }

    /**
     * Returns true only when it newly marks a restart. Completed is set together with pending, so
     * with only-once enabled a later call returns false even after clearSetupRestartPending.
     */
    public boolean markSetupRestartPending() {
        if (!restartAfterSetupEnabled()) return false;
        if (restartAfterSetupOnlyOnce() && restartAfterSetupCompleted()) return false;
        if (configurationFiles.network().getBoolean("bungee.restart-after-setup.pending", false)) {
            return false;
        }

        configurationFiles.network().set("bungee.restart-after-setup.pending", true);
        configurationFiles.network().set("bungee.restart-after-setup.completed", true);
        configurationFiles.saveNetwork();
        return true;
    }

    public void clearSetupRestartPending() {
        configurationFiles.network().set("bungee.restart-after-setup.pending", false);
        configurationFiles.saveNetwork();
    }

    public boolean restartAfterRoundEnabled() {
        return isGameServer()
                && configurationFiles.network().getBoolean("bungee.restart-after-round.enabled", false);
    }

    public void setRestartAfterRoundEnabled(boolean enabled) {
        configurationFiles.network().set("bungee.restart-after-round.enabled", enabled);
        configurationFiles.saveNetwork();
    }

    public String restartAfterRoundAction() {
        return normalizeRestartAction(
                configurationFiles.network()
                        .getString("bungee.restart-after-round.action", "STOP"));
    }

    public void setRestartAfterRoundAction(String action) {
        configurationFiles.network()
                .set("bungee.restart-after-round.action", normalizeRestartAction(action));
        configurationFiles.saveNetwork();
    }

    /**
     * Only a value equal to RESTART after trimming, ignoring case, stays RESTART; null, blank or
     * unknown values give STOP. Example: " restart " gives RESTART.
     */
    static String normalizeRestartAction(String action) {
        return action != null && action.trim().equalsIgnoreCase("RESTART")
                ? "RESTART" : "STOP";
    }

    public void completeRound(Set<UUID> participantIds) {
        if (!isGameServer()) return;

        // Adds every online player to the participants, so spectators are routed out too.
        Set<UUID> pending = new LinkedHashSet<>(participantIds);
        plugin.getServer().getOnlinePlayers().stream()
                .map(OfflinePlayer::getUniqueId)
                .forEach(pending::add);

        // Without restart-after-round the players are routed once and the backend stays running.
        if (!restartAfterRoundEnabled()) {
            plugin.getLogger().info(
                    "Completed GAME-backend round: routing " + pending.size()
                            + " online player(s) to the network lobby.");
            routeOnlineParticipants(pending);
            plugin.getLogger().info(
                    "Completed-round backend STOP is disabled in network.yml; the empty backend remains online.");
            return;
        }

        if (roundRestartScheduled) return;
        // Set here directly rather than through scheduleSafeRestart; the effect is the same.
        roundRestartScheduled = true;
        plugin.getLogger().info(
                "Winner phase finished. Routing every online player to the configured lobby before backend "
                        + restartAfterRoundAction() + ".");
        routeOnlineParticipants(pending);
        beginTransferWait(pending, restartAfterRoundAction());
    }

    /**
     * On a non-game server this skips all transfers and goes straight to the kick-then-stop
     * sequence.
     */
    public void restartServerSafely(Set<UUID> playerIds, String action) {
        if (roundRestartScheduled) return;
        Set<UUID> pending = new LinkedHashSet<>(playerIds);
        if (!isGameServer()) {
            performRestart(action);
            return;
        }
        plugin.getServer().getOnlinePlayers().stream()
                .map(OfflinePlayer::getUniqueId)
                .forEach(pending::add);
        routeOnlineParticipants(pending);
        scheduleSafeRestart(pending, action);
    }

    // Transfers every player and waits for the backend to be empty before the
    // selected action starts.
    public void restartServerAfterTransfers(Set<UUID> playerIds, String action) {
        if (roundRestartScheduled) return;
        Set<UUID> pending = new LinkedHashSet<>(playerIds);
        if (!isGameServer()) {
            performRestart(action);
            return;
        }
        plugin.getServer().getOnlinePlayers().stream()
                .map(OfflinePlayer::getUniqueId)
                .forEach(pending::add);
        plugin.getLogger().info("Manual GAME-backend " + normalizeRestartAction(action)
                + " requested. Routing every player before shutdown.");
        routeOnlineParticipants(pending);
        scheduleSafeRestart(pending, action);
    }

    private void scheduleSafeRestart(Set<UUID> pending, String action) {
        roundRestartScheduled = true;
        beginTransferWait(pending, action);
    }

    private void beginTransferWait(Set<UUID> pending, String action) {
        // The timeout is converted from seconds to ticks at 20 per second and raised to at least
        // one retry interval. Example: retry 10 ticks and 10 seconds gives 200 ticks, which is 20
        // checks.
        long retryTicks = Math.max(1L,
                configurationFiles.network().getLong("bungee.restart-after-round.transfer-retry-ticks", 10L));
        long timeoutTicks = Math.max(retryTicks,
                configurationFiles.network().getLong(
                        "bungee.restart-after-round.transfer-timeout-seconds", 10L) * 20L);
        waitForTransfers(pending, retryTicks, timeoutTicks, action);
    }

    /**
     * Each pass drops players no longer present, adds anyone now online, resends lobby routes and
     * schedules the next pass with remainingTicks reduced by retryTicks; the pending set is
     * mutated and carried across passes.
     */
    private void waitForTransfers(Set<UUID> pending, long retryTicks, long remainingTicks, String action) {
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            pending.removeIf(id -> plugin.getServer().getPlayer(id) == null);
            plugin.getServer().getOnlinePlayers().stream()
                    .map(OfflinePlayer::getUniqueId)
                    .forEach(pending::add);

            // An empty set here means no player is online, because every online player was just
            // added.
            if (pending.isEmpty()) {
                long delay = Math.max(1L,
                        configurationFiles.network().getLong("bungee.restart-after-round.restart-delay-ticks", 10L));
                plugin.getLogger().info("Every routed player left the backend; server restart scheduled.");
                plugin.getServer().getScheduler().runTaskLater(plugin, () -> performRestart(action), delay);
                return;
            }

            routeOnlineParticipants(pending);
            // With 10 ticks left and a retry of 10, this check fails and the timeout branch runs.
            if (remainingTicks > retryTicks) {
                waitForTransfers(pending, retryTicks, remainingTicks - retryTicks, action);
                return;
            }

            // Both branches call performRestart, which kicks whoever is still online; the setting
            // only selects which warning is logged.
            boolean force = configurationFiles.network()
                    .getBoolean("bungee.restart-after-round.restart-with-players-online", false);
            if (force) {
                plugin.getLogger().warning("Restarting after the round while " + pending.size()
                        + " participant(s) are still online because restart-with-players-online is enabled.");
                performRestart(action);
            } else {
                plugin.getLogger().warning(pending.size()
                        + " player(s) did not leave the GAME backend after repeated lobby transfers. "
                        + "They will be kicked before the configured backend shutdown.");
                performRestart(action);
            }
        }, retryTicks);
    }

    /**
     * Players who are offline are skipped; returnToLobby itself does nothing unless this is a game
     * backend.
     */
    private void routeOnlineParticipants(Set<UUID> participantIds) {
        for (UUID participantId : participantIds) {
            Player player = plugin.getServer().getPlayer(participantId);
            if (player != null && player.isOnline()) returnToLobby(player);
        }
    }

    private void performRestart(String requestedAction) {
        // Kicks and shutdown begin only once, however many paths reach here.
        if (shutdownStarted) return;
        shutdownStarted = true;
        String action = normalizeRestartAction(requestedAction);

        if (!plugin.getServer().getOnlinePlayers().isEmpty()) {
            String configured = configurationFiles.network().getString(
                    "bungee.restart-after-round.kick-message",
                    "<gold><bold>ROUND COMPLETE</bold><newline><gray>The game backend is restarting. Rejoin through the lobby.");
            // The kick text is parsed as MiniMessage markup, so tags in the configured message
            // become formatting.
            Component reason = MiniMessage.miniMessage().deserialize(configured);
            // Iterates a copy because kicking removes players from the live online collection.
            for (Player player : new ArrayList<>(plugin.getServer().getOnlinePlayers())) {
                player.kick(reason);
            }
            long delay = Math.max(1L,
                    configurationFiles.network().getLong(
                            "bungee.restart-after-round.kick-before-stop-delay-ticks", 2L));
            // The action runs a configured number of ticks later, at least 1, instead of in the
            // same tick as the kicks.
            plugin.getServer().getScheduler().runTaskLater(plugin, () -> executeRestart(action), delay);
            return;
        }
        executeRestart(action);
    }

    private void executeRestart(String action) {
        // Callers pass a value already normalized to STOP or RESTART.
        if (action.equals("STOP")) {
            plugin.getLogger().info("Stopping the empty GAME backend after the completed round.");
            Bukkit.shutdown();
            return;
        }
        boolean accepted = plugin.getServer()
                .dispatchCommand(plugin.getServer().getConsoleSender(), "restart");
        // A false result from dispatch falls back to a plain shutdown.
        if (!accepted) {
            plugin.getLogger().warning(
                    "Paper rejected the restart command; stopping the backend instead.");
            Bukkit.shutdown();
            return;
        }

        // If the plugin is still enabled 40 ticks after the restart command, the server has not
        // stopped, so shutdown is forced.
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            if (!plugin.isEnabled()) return;
            plugin.getLogger().warning(
                    "Paper's restart command did not stop the backend; forcing a safe shutdown now.");
            Bukkit.shutdown();
        }, 40L);
    }

    @Override
    public void onPluginMessageReceived(String channel, Player player, byte[] message) {
        if (!channel.equalsIgnoreCase(BUNGEE_CHANNEL)) return;
        // Messages are ignored unless this class is waiting for a server list or has queued
        // routes.
        if (!serverListRequestInFlight && pendingLobbyRoutes.isEmpty()) return;

        // The GetServers response is a comma separated list of proxy server names.
        try (DataInputStream input = new DataInputStream(new ByteArrayInputStream(message))) {
            // The first field names the subchannel; replies for any other subchannel are dropped
            // after reading it.
            if (!input.readUTF().equals("GetServers")) return;
            String response = input.readUTF();
            // Example: "lobby-1, lobby-2,,game-1" becomes [lobby-1, lobby-2, game-1]; the empty
            // piece is filtered and exact repeats removed.
            cachedProxyServers = Arrays.stream(response.split("\\s*,\\s*"))
                    .map(String::trim)
                    .filter(server -> !server.isBlank())
                    .distinct()
                    .toList();
            // Stamps the list so it stays usable for the next 30 seconds.
            cachedProxyServersAt = System.currentTimeMillis();
            serverListRequestInFlight = false;

            // Loops over a copy because entries are removed while iterating.
            for (Map.Entry<UUID, PendingLobbyRoute> route
                    : new ArrayList<>(pendingLobbyRoutes.entrySet())) {
                Player pendingPlayer = route.getValue().player();
                if (pendingPlayer == null || !pendingPlayer.isOnline()) {
                    pendingLobbyRoutes.remove(route.getKey());
                    continue;
                }
                // Players with no matching target stay queued for the delayed final attempt in
                // finishPendingLobbyRoute.
                List<String> targets = cachedLobbyTargets(route.getValue().selector());
                if (connectToSelectedLobby(pendingPlayer, targets)) {
                    pendingLobbyRoutes.remove(route.getKey());
                }
            }
        } catch (IOException exception) {
            plugin.getLogger().warning("Could not read the proxy server list: " + exception.getMessage());
        }
    }

    private List<String> cachedLobbyTargets(String selector) {
        // A stale cache counts as no matches, which makes wildcard returns request the list again.
        if (!cacheIsFresh()) return List.of();
        return LobbyTargetSelector.matchingTargets(selector, cachedProxyServers, currentServerName());
    }

    private boolean cacheIsFresh() {
        return cachedProxyServersAt > 0L
                && System.currentTimeMillis() - cachedProxyServersAt <= SERVER_LIST_CACHE_MILLIS;
    }

    /**
     * Returns false for null or empty targets without touching the counter. Example: targets [l1,
     * l2] and nextLobby 5 gives index 1, so l2.
     */
    private boolean connectToSelectedLobby(Player player, Collection<String> targets) {
        if (targets == null || targets.isEmpty()) return false;
        List<String> available = List.copyOf(targets);
        String strategy = routingStrategy();
        String target = strategy.equals("RANDOM")
                ? available.get(ThreadLocalRandom.current().nextInt(available.size()))
                : available.get(Math.floorMod(nextLobby.getAndIncrement(), available.size()));
        return connect(player, target);
    }

    private void requestProxyServerList(Player player) {
        // A request already outstanding is not repeated; its reply serves every queued player.
        if (serverListRequestInFlight) return;
        serverListRequestInFlight = true;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (DataOutputStream output = new DataOutputStream(bytes)) {
                output.writeUTF("GetServers");
            }
            player.sendPluginMessage(plugin, BUNGEE_CHANNEL, bytes.toByteArray());
        } catch (IOException exception) {
            // The flag is cleared on a failed write so a later return can retry at once.
            serverListRequestInFlight = false;
            plugin.getLogger().warning(
                    "Could not request the proxy server list: " + exception.getMessage());
            return;
        }

        // Clear the request marker if the proxy never answers.
        plugin.getServer().getScheduler().runTaskLater(
                plugin, () -> serverListRequestInFlight = false, 40L);
    }

    private void finishPendingLobbyRoute(UUID playerId, String selector) {
        PendingLobbyRoute pending = pendingLobbyRoutes.get(playerId);
        // Nothing to do if the player was already routed or the entry now holds another selector.
        if (pending == null || !selector.equals(pending.selector())) return;

        Player player = pending.player();
        if (player == null || !player.isOnline()) {
            pendingLobbyRoutes.remove(playerId);
            return;
        }

        // Last attempt with whatever the cache holds now, which is nothing if no reply arrived or
        // it has gone stale.
        if (connectToSelectedLobby(player, cachedLobbyTargets(selector))) {
            pendingLobbyRoutes.remove(playerId);
            return;
        }

        // The entry is dropped even on failure, so the player is not retried again.
        pendingLobbyRoutes.remove(playerId);
        plugin.getLogger().warning(
                "No proxy server matched return lobby selector '" + selector
                        + "'. Check the proxy server names and enable Bungee plugin messaging on Velocity.");
    }

    /**
     * Sends the Connect subchannel followed by the server name; true means only that the message
     * was handed to the player connection, and false only covers a failure writing the message.
     */
    private boolean connect(Player player, String server) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (DataOutputStream output = new DataOutputStream(bytes)) {
                output.writeUTF("Connect");
                output.writeUTF(server);
            }
            player.sendPluginMessage(plugin, BUNGEE_CHANNEL, bytes.toByteArray());
            return true;
        } catch (IOException exception) {
            plugin.getLogger().warning("Could not route " + player.getName()
                    + " to " + server + ": " + exception.getMessage());
            return false;
        }
    }
}
