/*
 * Keeps, for each arena, a pool of game sessions keyed by the lower-cased arena name, and drives
 * them from a periodic tick. The constructor calls rebuild, which builds a weighted random item
 * pool shared with every new session and opens one lobby per arena that has a free world. Each
 * tick advances every session. It reserves the world of each round that turns active, drops
 * finished or closed sessions, and opens a new public lobby after a configurable search delay. The
 * reservations feed mapAvailable, which every session receives as its map filter, so two active
 * rounds never share a non-template world. Join, leave, private-match and rematch requests are
 * routed to the right session through the same pools.
 */
package de.telratec.vrandomitembattle.game;

import de.telratec.vrandomitembattle.arena.Arena;
import de.telratec.vrandomitembattle.arena.ArenaRepository;
import de.telratec.vrandomitembattle.arena.BattleMap;
import de.telratec.vrandomitembattle.config.ConfigurationFiles;
import de.telratec.vrandomitembattle.config.InterfaceSettings;
import de.telratec.vrandomitembattle.loot.LootProfileService;
import de.telratec.vrandomitembattle.messaging.Messages;
import de.telratec.vrandomitembattle.modifier.RoundModifierService;
import de.telratec.vrandomitembattle.network.ProxyRoutingService;
import de.telratec.vrandomitembattle.stats.StatsService;
import de.telratec.vrandomitembattle.world.WorldRuleService;
import de.telratec.vrandomitembattle.world.WorldTemplateService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class GameManager {
    private final JavaPlugin plugin;
    private final ArenaRepository arenas;
    private final Messages messages;
    private final ProxyRoutingService proxyRouting;
    private final WorldTemplateService worldTemplates;
    private final WorldRuleService worldRules;
    private final ConfigurationFiles configurationFiles;
    private final InterfaceSettings interfaceSettings;
    private final StatsService stats;
    private final LootProfileService lootProfiles;
    private final RoundModifierService modifiers;
    /**
     * One list per arena, keyed by lower-cased name; LinkedHashMap keeps arena insertion order, so
     * sessions() lists pools in that order.
     */
    private final Map<String, List<GameSession>> sessions = new LinkedHashMap<>();
    /**
     * reservedWorlds maps each session with an active round to its lower-cased world name;
     * searchUntil holds, per arena key, the epoch-millisecond time before which tick opens no new
     * lobby.
     */
    private final Map<GameSession, String> reservedWorlds = new HashMap<>(); private final Map<String, Long> searchUntil = new HashMap<>();
    /**
     * Filled by sessions through pendingRestores::put and consumed by reconnect, which removes the
     * entry as it restores it.
     */
    private final Map<UUID, PlayerSnapshot> pendingRestores = new HashMap<>();
    /**
     * Player id to arena name; a second queue request from the same player replaces the first.
     */
    private final Map<UUID, String> pendingRematches = new HashMap<>();
    /**
     * rebuild assigns a new immutable list here instead of changing the old one, which sessions
     * created earlier were given.
     */
    private List<Material> itemPool = List.of();
    /**
     * Pre-incremented in create, so the first round id is R1.
     */
    private long nextRoundId;
    public GameManager(JavaPlugin plugin, ArenaRepository arenas, Messages messages,
            ProxyRoutingService proxyRouting, WorldTemplateService worldTemplates,
            WorldRuleService worldRules, ConfigurationFiles configurationFiles, InterfaceSettings interfaceSettings,
            StatsService stats) {
        this.plugin = plugin; this.arenas = arenas; this.messages = messages;
        this.proxyRouting = proxyRouting; this.worldTemplates = worldTemplates;
        this.worldRules = worldRules;
        this.configurationFiles = configurationFiles; this.interfaceSettings = interfaceSettings; this.stats = stats;
        this.lootProfiles = new LootProfileService(plugin, configurationFiles);
        // rebuild runs last, after every service it uses is assigned, so the item pool and the
        // first lobbies exist before the first tick.
        this.modifiers = new RoundModifierService(configurationFiles); rebuild(); }
    /**
     * Rebuilds the item pool, then empties all pools, reservations and search delays, and gives
     * every arena a fresh pool with one lobby if any of its maps is free.
     */
    public void rebuild() {
        Set<Material> blocked = new HashSet<>(); for (String name : plugin.getConfig().getStringList("blocked-random-items")) {
            // Names that matchMaterial cannot resolve return null and are skipped without error.
            Material material = Material.matchMaterial(name); if (material != null) blocked.add(material); }
        // Keeps only real items, excluding AIR, LEGACY_ constants and blocked materials.
        List<Material> allowed = Arrays.stream(Material.values()).filter(Material::isItem).filter(material -> material != Material.AIR)
                .filter(material -> !material.name().startsWith("LEGACY_")).filter(material -> !blocked.contains(material)).toList();
        // blocks get several entries in the pool so they are drawn more often
        int blockWeight = Math.max(1, plugin.getConfig().getInt("loot.block-weight", 3)); List<Material> weighted = new ArrayList<>();
        // With block-weight 3, STONE (a block) is added three times and DIAMOND once, so a uniform
        // pick from the pool favours STONE three to one; a configured weight of 0 or below is
        // clamped to 1.
        for (Material material : allowed) for (int index = 0; index < (material.isBlock() ? blockWeight : 1); index++) weighted.add(material);
        itemPool = List.copyOf(weighted); sessions.clear(); reservedWorlds.clear(); searchUntil.clear();
        // Every arena gets a pool even when no world is free, so lookups by arena find an empty
        // list instead of null.
        for (Arena arena : arenas.all()) { List<GameSession> pool = new ArrayList<>(); sessions.put(key(arena.name()), pool);
            if (hasFreeWorld(arena)) pool.add(create(arena)); }
    }
    /**
     * Returns false and changes nothing while any session in the arena has players or an active
     * round; otherwise it frees that arena's reservations, clears its search delay and replaces
     * the pool with one fresh lobby when a world is free.
     */
    public boolean refresh(Arena arena) {
        List<GameSession> pool = sessions.get(key(arena.name()));
        if (pool != null && pool.stream().anyMatch(session -> session.playerCount() > 0 || isActiveRound(session))) return false;
        if (pool != null) pool.forEach(reservedWorlds::remove); List<GameSession> replacement = new ArrayList<>(); sessions.put(key(arena.name()), replacement);
        searchUntil.remove(key(arena.name())); if (hasFreeWorld(arena)) replacement.add(create(arena));
        return true; }
    /**
     * Uses the same busy check as refresh; returns true when no pool exists, too.
     */
    public boolean removeArena(String name) { List<GameSession> pool = sessions.get(key(name));
        if (pool != null && pool.stream().anyMatch(session -> session.playerCount() > 0 || isActiveRound(session))) return false;
        if (pool != null) pool.forEach(reservedWorlds::remove); sessions.remove(key(name)); searchUntil.remove(key(name)); return true; }
    public void tick() {
        long now = System.currentTimeMillis();
        for (Arena arena : arenas.all()) {
            // computeIfAbsent covers arenas added after the last rebuild.
            String arenaKey = key(arena.name()); List<GameSession> pool = sessions.computeIfAbsent(arenaKey, ignored -> new ArrayList<>());
            // Iterates a copy because sessions are removed from the pool inside the loop.
            for (GameSession session : new ArrayList<>(pool)) {
                session.tick(); boolean isActive = isActiveRound(session);
                // a round just started (in this tick or by a start command): reserve its world and
                // delay the search for a new lobby
                if (isActive && !reservedWorlds.containsKey(session) && session.activeMap() != null) { reservedWorlds.put(session, session.activeMap().world().toLowerCase(Locale.ROOT));
                    // Template rounds run in a copied world, so the delay is 0; otherwise the
                    // configured seconds apply, default 2 and clamped at 0, e.g. 2 gives
                    // searchUntil = now + 2000.
                    long delay = session.usesTemplateRound() ? 0L : Math.max(0L, plugin.getConfig().getLong("matchmaking.new-lobby-search-seconds", 2L));
                    searchUntil.put(arenaKey, now + delay * 1_000L); }
                // A reserved session that is back in WAITING with no players has finished its
                // round, so it is dropped from the pool for good.
                if (session.state() == GameState.WAITING && session.playerCount() == 0 && reservedWorlds.containsKey(session)) { reservedWorlds.remove(session); pool.remove(session); }
                // A tournament keeps its players between rounds; its world is free until the next one.
                if (session.state() == GameState.WAITING && session.playerCount() > 0) reservedWorlds.remove(session);
                // A private match closes before a round when the session asks for it (its owner
                // left), and once empty when it asks for it or when close-empty-match is set, which
                // it is by default. It is reset first, as /private close resets it.
                if (session.isPrivateMatch() && ((session.shouldClosePrivateMatch() && isLobbyRound(session)) || (session.playerCount() == 0 && (session.shouldClosePrivateMatch() || configurationFiles.matches().getBoolean("private-matches.close-empty-match", true))))) { session.forceReset(); reservedWorlds.remove(session); pool.remove(session); } }
            // Private lobbies do not count, so an arena whose only lobby is private still gets a
            // public one.
            boolean waitingExists = pool.stream().anyMatch(session -> !session.isPrivateMatch() && isLobbyRound(session));
            // A new public lobby is opened only when none exists, the search delay has passed (an
            // arena with no entry counts as 0) and a free world is available.
            if (!waitingExists && now >= searchUntil.getOrDefault(arenaKey, 0L) && hasFreeWorld(arena)) { pool.add(create(arena)); searchUntil.remove(arenaKey); } }
        // Runs after the pools are updated, so queued players can join a lobby opened in this same
        // tick.
        processRematches(); }
    /**
     * Prefers a public lobby and falls back to the first public session in any state; returns null
     * when the name is null or unknown.
     */
    public GameSession session(String arenaName) { List<GameSession> pool = arenaName == null ? null : sessions.get(key(arenaName)); if (pool == null) return null;
        return pool.stream().filter(session -> !session.isPrivateMatch()).filter(this::isLobbyRound).findFirst().orElseGet(() -> pool.stream().filter(session -> !session.isPrivateMatch()).findFirst().orElse(null)); }
    /**
     * Returns the first public lobby that has a positive player limit and still has room.
     */
    public GameSession joinableSession(String arenaName) { List<GameSession> pool = arenaName == null ? null : sessions.get(key(arenaName));
        return pool == null ? null : pool.stream().filter(this::acceptsPlayers).findFirst().orElse(null); }

    /**
     * Rebuilds lobbies through reconcileArena only when no joinable session already exists, then
     * checks again.
     */
    public boolean ensureJoinableSession(Arena arena) {
        if (arena == null || !arena.enabled() || !arena.isReady()) return false;
        if (joinableSession(arena.name()) != null) return true;
        reconcileArena(arena);
        return joinableSession(arena.name()) != null;
    }
    /**
     * Linear scan over every pool; returns the first session holding the player.
     */
    public GameSession session(Player player) { UUID id = player.getUniqueId(); return sessions().stream().filter(session -> session.hasPlayer(id)).findFirst().orElse(null); }
    /**
     * Builds a new list on each call, so callers may iterate while pools change.
     */
    public Collection<GameSession> sessions() { List<GameSession> result = new ArrayList<>(); sessions.values().forEach(result::addAll); return result; }
    public List<GameSession> sessions(String arenaName) { List<GameSession> pool = arenaName == null ? null : sessions.get(key(arenaName)); return pool == null ? List.of() : List.copyOf(pool); }
    /**
     * A leading '#' is stripped and the id is compared case-insensitively, so "#r1a" finds round
     * R1A.
     */
    public GameSession sessionById(String roundId) { if (roundId == null) return null; String normalized = roundId.startsWith("#") ? roundId.substring(1) : roundId;
        return sessions().stream().filter(session -> session.roundId().equalsIgnoreCase(normalized)).findFirst().orElse(null); }
    public boolean join(Player player, Arena arena) {
        if (session(player) != null) { messages.send(player, "already-playing"); return false; }
        GameSession target = joinableSession(arena.name());
        // The message distinguishes an arena with no public lobby at all (still searching) from
        // one whose lobbies are full.
        if (target == null) { messages.send(player, lobbySession(arena.name()) == null ? "searching-new-lobby" : "arena-full"); return false; }
        boolean joined = target.join(player); if (joined) refreshPlayerVisibility(); return joined; }
    /**
     * Returns true only when the session accepts the disconnect; otherwise the player is removed
     * silently through leave and the result is false.
     */
    public boolean disconnect(Player player) { GameSession session = session(player); if (session == null) return false;
        if (session.disconnect(player)) return true; session.leave(player, false); refreshPlayerVisibility(); return false; }
    /**
     * A pending snapshot is restored first, whether or not the player is still in a session.
     */
    public boolean reconnect(Player player) { PlayerSnapshot restore = pendingRestores.remove(player.getUniqueId());
        if (restore != null) restore.restore(player); GameSession session = session(player); return session != null && session.reconnect(player); }
    public void queueRematch(Player player, GameSession session) {
        // All three switches default to true; players leaving a private match are never queued.
        if (!configurationFiles.matches().getBoolean("spectator.play-again.enabled", true)
                || !configurationFiles.matches().getBoolean("spectator.play-again.join-next-public-round", true)
                || session.isPrivateMatch()) return; String permission = configurationFiles.matches().getString("spectator.play-again.permission", "");
        // A null or blank permission means no permission check.
        if (permission != null && !permission.isBlank() && !player.hasPermission(permission)) return;
        pendingRematches.put(player.getUniqueId(), session.arena().name()); messages.send(player, "play-again-queued"); }

    /**
     * Returns null on any refusal: feature disabled (default false), owner already playing, arena
     * unusable, private cap reached, invalid or duplicate code, best-of not allowed, or owner join
     * failed. The session is added to the pool before the owner joins.
     */
    public GameSession createPrivate(Player owner, Arena arena, String code, boolean tournament, int bestOf) {
        if (!configurationFiles.matches().getBoolean(tournament ? "tournaments.enabled" : "private-matches.enabled", false)) return null;
        if (session(owner) != null || arena == null || !arena.enabled() || !arena.isReady()) return null;
        // The cap is at least 1 and defaults to 32, counted over all arenas.
        int maximum = Math.max(1, configurationFiles.matches().getInt("private-matches.maximum-per-server", 32));
        if (sessions().stream().filter(GameSession::isPrivateMatch).count() >= maximum) return null;
        String normalized = normalizeCode(code); if (normalized == null || sessions().stream().filter(GameSession::isPrivateMatch).anyMatch(session -> session.accessCode().equalsIgnoreCase(normalized))) return null;
        if (tournament) { List<Integer> allowed = configurationFiles.matches().getIntegerList("tournaments.allowed-best-of"); if (!allowed.contains(bestOf)) return null; }
        // Built through create, so the private session shares the reserved-world check and the
        // item pool.
        GameSession created = create(arena); created.configurePrivate(owner.getUniqueId(), normalized, tournament, bestOf);
        sessions.computeIfAbsent(key(arena.name()), ignored -> new ArrayList<>()).add(created);
        return created.join(owner) ? created : null; }
    public boolean joinPrivate(Player player, String code) {
        if (session(player) != null) { messages.send(player, "already-playing"); return false; }
        // The words INVITE and INVITED search for a private match that invited the player instead
        // of matching an access code.
        String normalized = code == null ? "" : code.trim().toUpperCase(Locale.ROOT); boolean invitationLookup = normalized.equals("INVITE") || normalized.equals("INVITED");
        GameSession target = sessions().stream().filter(GameSession::isPrivateMatch).filter(session -> invitationLookup ? session.invited(player.getUniqueId()) : session.accessCode().equalsIgnoreCase(normalized)).findFirst().orElse(null);
        if (target == null) { messages.send(player, "private-not-found"); return false; }
        String access = configurationFiles.matches().getString("private-matches.access-mode", "CODE_OR_INVITE").toUpperCase(Locale.ROOT);
        // Because && binds tighter than ||, the last term reads (INVITE and invited). For example,
        // mode CODE allows code joins but denies an INVITE lookup, and an unknown mode denies
        // everyone.
        boolean allowed = access.equals("OPEN") || (access.equals("CODE") && !invitationLookup) || (access.equals("CODE_OR_INVITE") && (!invitationLookup || target.invited(player.getUniqueId()))) || access.equals("INVITE") && target.invited(player.getUniqueId());
        if (!allowed) { messages.send(player, "private-not-invited"); return false; }
        return target.join(player);
    }
    public List<GameSession> privateSessions() { return sessions().stream().filter(GameSession::isPrivateMatch).toList(); }
    public List<String> lootProfileNames() { return lootProfiles.profileNames(); }
    public List<String> modifierNames() { return modifiers.enabledNames(); }
    public boolean leave(Player player, boolean announce) { GameSession session = session(player);
        if (session == null) { if (announce) messages.send(player, "not-playing"); return false; }
        // Only an announced leave on a game server sends the player back to the lobby through the
        // proxy.
        session.leave(player, announce); refreshPlayerVisibility(); if (announce && proxyRouting.isGameServer()) proxyRouting.returnToLobby(player); return true; }
    /**
     * True while the arena is usable but has no public lobby, which is the state tick resolves
     * once a world frees up.
     */
    public boolean isSearching(String arenaName) { Arena arena = arenas.get(arenaName); return arena != null && arena.enabled() && arena.isReady() && lobbySession(arenaName) == null; }
    public int activeRounds(String arenaName) { List<GameSession> pool = sessions.get(key(arenaName)); return pool == null ? 0 : (int) pool.stream().filter(this::isActiveRound).count(); }
    /**
     * Resets every session in the arena, frees their reservations and opens a fresh lobby if a
     * world is free. Returns whether any session had players or was past WAITING, and false for an
     * unknown or empty pool.
     */
    public boolean stopArena(String arenaName) { List<GameSession> pool = sessions.get(key(arenaName)); if (pool == null || pool.isEmpty()) return false;
        boolean active = pool.stream().anyMatch(session -> session.playerCount() > 0 || session.state() != GameState.WAITING); pool.forEach(GameSession::forceReset);
        reservedWorlds.keySet().removeIf(pool::contains); pool.clear(); Arena arena = arenas.get(arenaName); if (arena != null && hasFreeWorld(arena)) pool.add(create(arena)); return active; }
    public boolean stopSession(String roundId) { GameSession target = sessionById(roundId); if (target == null) return false;
        // The reservation is removed before reconcileArena, so the freed world can host the
        // replacement lobby.
        List<GameSession> pool = sessions.get(key(target.arena().name())); if (pool == null) return false; target.forceReset(); reservedWorlds.remove(target);
        pool.remove(target); reconcileArena(target.arena()); return true; }

    /**
     * Drops empty lobby sessions whose player limit is 0 or less, since they can never accept
     * anyone. Then it adds a public lobby when none remains and a world is free.
     */
    public void reconcileArena(Arena arena) {
        List<GameSession> pool = sessions.computeIfAbsent(key(arena.name()), ignored -> new ArrayList<>());
        pool.removeIf(session -> isLobbyRound(session) && session.playerCount() == 0 && session.maximumPlayers() <= 0); if (pool.stream().filter(session -> !session.isPrivateMatch()).noneMatch(this::isLobbyRound) && hasFreeWorld(arena)) pool.add(create(arena)); }

    public boolean hasWaitingPlayers(String arenaName) { return sessions(arenaName).stream().anyMatch(session -> isLobbyRound(session) && session.playerCount() > 0); }
    public long activeRoundsOnMap(String arenaName, String mapName) { return sessions(arenaName).stream().filter(this::isActiveRound).filter(session -> session.activeMap() != null && session.activeMap().name().equalsIgnoreCase(mapName)).count(); }
    /**
     * Resets every session before clearing the pools, then has worldRules restore everything.
     */
    public void shutdown() { sessions().forEach(GameSession::forceReset); sessions.clear(); reservedWorlds.clear(); worldRules.restoreAll(); }
    public ArenaRepository arenas() { return arenas; }
    private GameSession create(Arena arena) {
        // The locator bar is disabled for the lobby's world (null if the lobby has no location)
        // when the arena is enabled and the setting, default true, is on.
        if (arena.enabled() && plugin.getConfig().getBoolean("gameplay.disable-locator-bar", true)
                && arena.lobby() != null)
            worldRules.disableLocatorBar(arena.lobby().toLocation() == null ? null : arena.lobby().toLocation().getWorld(), true);
        // Base-36 upper case: counter 35 gives "RZ" and 36 gives "R10".
        String roundId = "R" + Long.toString(++nextRoundId, 36).toUpperCase(Locale.ROOT);
        // A session's own reserved world stays open to it, so a tournament can rejoin its players.
        GameSession[] created = new GameSession[1];
        created[0] = new GameSession(plugin, roundId, arena, messages, itemPool, map -> mapAvailable(arena, map, created[0]),
                proxyRouting::completeRound, proxyRouting::isGameServer,
                proxyRouting::restartAfterRoundEnabled,
                worldTemplates, this::refreshPlayerVisibility, this::isolateSessionEntity,
                worldRules, configurationFiles,
                interfaceSettings, stats, lootProfiles, modifiers, pendingRestores::put); return created[0]; }

    /**
     * Compares every ordered pair of online players. A player stays visible when either side is in
     * no session, or when both share a session that allows it; players in different sessions are
     * hidden from each other.
     */
    private void refreshPlayerVisibility() { List<Player> online = new ArrayList<>(plugin.getServer().getOnlinePlayers());
        for (Player viewer : online) { GameSession viewerSession = session(viewer); for (Player target : online) {
            if (viewer == target) continue; GameSession targetSession = session(target);
            boolean visible = viewerSession == null || targetSession == null
                    || (viewerSession == targetSession && viewerSession.canSeeMember(viewer, target));
            if (visible) viewer.showPlayer(plugin, target); else viewer.hidePlayer(plugin, target); } } }

    /**
     * The entity is shown to players outside any session and to members of the owning session, and
     * hidden from players in other sessions.
     */
    private void isolateSessionEntity(GameSession owner, Entity entity) {
        for (Player viewer : plugin.getServer().getOnlinePlayers()) {
            GameSession viewerSession = session(viewer);
            if (viewerSession == null || viewerSession == owner) viewer.showEntity(plugin, entity);
            else viewer.hideEntity(plugin, entity); } }

    private boolean acceptsPlayers(GameSession session) {
        return !session.isPrivateMatch() && isLobbyRound(session) && session.maximumPlayers() > 0 && session.playerCount() < session.maximumPlayers(); }
    private boolean isLobbyRound(GameSession session) {
        return session.state() == GameState.WAITING || session.state() == GameState.COUNTDOWN; }
    private GameSession lobbySession(String arenaName) {
        List<GameSession> pool = arenaName == null ? null : sessions.get(key(arenaName));
        return pool == null ? null : pool.stream().filter(session -> !session.isPrivateMatch()).filter(this::isLobbyRound).findFirst().orElse(null); }
    /**
     * Passes no owner, so every existing reservation blocks a world.
     */
    private boolean hasFreeWorld(Arena arena) { return arena.readyMaps().stream().anyMatch(map -> mapAvailable(arena, map, null)); }
    /**
     * Template maps depend only on whether a copy can be created; other maps must not be reserved
     * by another session's active round.
     */
    private boolean mapAvailable(Arena arena, BattleMap map, GameSession owner) {
        if (map.templateEnabled() && worldTemplates.enabled() && worldTemplates.hasTemplate(arena, map))
            return worldTemplates.canCreate(arena, map);
        return worldAvailable(map.world(), owner); }
    private boolean isActiveRound(GameSession session) {
        return isActiveState(session.state()); }
    private boolean isActiveState(GameState state) {
        return state == GameState.PREPARING || state == GameState.STARTING || state == GameState.RUNNING || state == GameState.ENDING; }
    /**
     * A session's own reservation is skipped, and world names are compared lower-cased.
     */
    private boolean worldAvailable(String world, GameSession owner) { String normalized = world.toLowerCase(Locale.ROOT);
        return reservedWorlds.entrySet().stream().noneMatch(entry -> entry.getKey() != owner && entry.getValue().equals(normalized)); }
    /**
     * Locale.ROOT keeps arena keys stable regardless of the server's default locale.
     */
    private String key(String value) { return value.toLowerCase(Locale.ROOT); }

    private String normalizeCode(String requested) {
        // Minimum length is at least 2 (default 4); maximum is the configured value (default 16)
        // capped at 32 but never below the minimum.
        int minimum = Math.max(2, configurationFiles.matches().getInt("private-matches.minimum-code-length", 4));
        int maximum = Math.max(minimum, Math.min(32, configurationFiles.matches().getInt("private-matches.maximum-code-length", 16)));
        // without a requested code a random one is generated
        String code = requested == null || requested.isBlank() ? UUID.randomUUID().toString().replace("-", "")
                .substring(0, Math.min(maximum, Math.max(minimum, 8))).toUpperCase(Locale.ROOT) : requested.trim().toUpperCase(Locale.ROOT);
        // Only letters A–Z, digits, '_' and '-' are accepted after upper-casing; anything else, or
        // a length out of range, returns null.
        if (!code.matches("[A-Z0-9_-]+")) return null; return code.length() >= minimum && code.length() <= maximum ? code : null; }

    private void processRematches() {
        // Iterates a copy because entries are removed; offline or busy players, and players whose
        // arena has no open lobby yet, stay queued without a message.
        for (Map.Entry<UUID, String> entry : new ArrayList<>(pendingRematches.entrySet())) {
            // getPlayer by UUID returns null while the player is offline, so the entry waits.
            Player player = plugin.getServer().getPlayer(entry.getKey());
            if (player == null || session(player) != null) continue;
            Arena arena = arenas.get(entry.getValue());
            // An entry is removed only after a successful join; a failed join can still send the
            // player a message.
            if (arena != null && joinableSession(arena.name()) != null && join(player, arena)) pendingRematches.remove(entry.getKey()); } }
}
