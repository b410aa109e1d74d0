/*
 * Runs one arena round as a state machine that goes from WAITING through COUNTDOWN, PREPARING
 * (only while a template world copy is being made), STARTING, RUNNING and ENDING, and back to
 * WAITING through a reset. Players enter through join, which snapshots their state. They leave
 * through leave, a reconnect timeout or forceReset, and each of these restores that snapshot or
 * hands it on. Each tick() counts as one second: it expires reconnects, enforces weather, time and
 * difficulty on the active map, advances the counter of the current state and then refreshes every
 * sidebar. While RUNNING the session hands out loot, counts kills and combat influence for kill
 * credit, and records changed blocks and spawned entities for rollback; a tied timeout can extend
 * the round into sudden death with a shrinking world border. Private matches and tournament series
 * add an owner, invites and a best-of score, and keep the roster and teams across rounds until the
 * series is complete.
 */
package de.telratec.vrandomitembattle.game;

import de.telratec.vrandomitembattle.arena.Arena;
import de.telratec.vrandomitembattle.arena.ArenaMode;
import de.telratec.vrandomitembattle.arena.BattleMap;
import de.telratec.vrandomitembattle.arena.Position;
import de.telratec.vrandomitembattle.compat.PaperCompatibility;
import de.telratec.vrandomitembattle.config.ConfigurationFiles;
import de.telratec.vrandomitembattle.config.InterfaceSettings;
import de.telratec.vrandomitembattle.loot.LootProfileService;
import de.telratec.vrandomitembattle.messaging.Messages;
import de.telratec.vrandomitembattle.modifier.RoundModifier;
import de.telratec.vrandomitembattle.modifier.RoundModifierService;
import de.telratec.vrandomitembattle.network.NetworkRoundRules;
import de.telratec.vrandomitembattle.stats.StatsService;
import de.telratec.vrandomitembattle.world.WorldRuleService;
import de.telratec.vrandomitembattle.world.WorldTemplateService;

import io.papermc.paper.scoreboard.numbers.NumberFormat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Difficulty;
import org.bukkit.FireworkEffect;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Firework;
import org.bukkit.entity.Phantom;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityRegainHealthEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scoreboard.Criteria;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Score;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;
import org.bukkit.util.Vector;

public final class GameSession {
    /**
     * Fallback color tags for teams, used by teamColor when the "teams.colors" list is empty;
     * indexes wrap with floorMod, so team 6 gets the first tag again and team -1 gets the last.
     */
    private static final String[] TEAM_COLORS = {"<red>", "<blue>", "<green>", "<yellow>", "<light_purple>", "<aqua>"};

    private final JavaPlugin plugin;
    private final String roundId;
    private final Arena arena;
    private final Messages messages;
    private final List<Material> itemPool;
    /**
     * Filters the arena's ready maps in votableMaps and maximumPlayers, so a map rejected here can
     * be neither voted for nor counted toward capacity.
     */
    private final Predicate<BattleMap> mapAvailable;
    /**
     * Receives the ids of the finishing participants once per round, through
     * dispatchRoundCompletion, before the world is restored.
     */
    private final Consumer<Set<UUID>> roundFinishHandler;
    /**
     * Read in forceReset: when it is true and a finished round is routed onward, player snapshots
     * are not restored and offline players get no pending restore.
     */
    private final BooleanSupplier gameBackend;
    /**
     * Passed to NetworkRoundRules.showPlayAgain to decide whether the ending phase hands out the
     * play-again item.
     */
    private final BooleanSupplier restartAfterRound;
    private final WorldTemplateService worldTemplates;
    /**
     * Run after each change in membership, alive status or spectator mode, so that visibility
     * between players can be recomputed outside this class.
     */
    private final Runnable visibilityRefresh;
    /**
     * Called with this session and each victory firework; the firework is created hidden by
     * default, so only players chosen through this callback see it.
     */
    private final BiConsumer<GameSession, Entity> entityVisibility;
    private final WorldRuleService worldRules;
    private final ConfigurationFiles configurationFiles;
    private final InterfaceSettings ui;
    private final StatsService stats;
    private final LootProfileService lootProfiles;
    private final RoundModifierService modifierService;
    /**
     * Receives the snapshot of a participant who is offline when the session lets them go, so that
     * it can be applied on their next login.
     */
    private final BiConsumer<UUID, PlayerSnapshot> pendingRestore;
    /**
     * Insertion order is join order; broadcasts, celebrations, the collision signature and the
     * series display all iterate in this order. Round spawns and teams are assigned from a
     * shuffled copy instead.
     */
    private final Map<UUID, Participant> participants = new LinkedHashMap<>();
    /**
     * Holds the first recorded state per block position (every write uses putIfAbsent), so a
     * rollback restores the block as it was before the round first touched it.
     */
    private final Map<BlockKey, BlockState> changedBlocks = new LinkedHashMap<>();
    /**
     * Ids of non-player entities that appeared inside the active map while RUNNING, plus victory
     * fireworks; all of them are removed when the round is reset.
     */
    private final Set<UUID> spawnedEntities = new HashSet<>();
    private final Set<UUID> startVotes = new HashSet<>();
    /**
     * Stores the voted map's name per player; votesFor and votedFor compare these names
     * case-insensitively.
     */
    private final Map<UUID, String> mapVotes = new HashMap<>();
    /**
     * Round kill counter per participant; join seeds it with 0, so even players without kills take
     * part in the timeout comparison in endByKills.
     */
    private final Map<UUID, Integer> kills = new HashMap<>();
    /**
     * Only the latest hostile effect per victim is kept, and each new one overwrites the last; it
     * is the fallback kill credit when there is no direct killer.
     */
    private final Map<UUID, CombatInfluence> combatInfluences = new HashMap<>();
    /**
     * Name and team of each participant present when the round started. Unlike participants, it is
     * not trimmed by leave, so a player who has left can still get kill credit and still counts as
     * a teammate in sameTeam.
     */
    private final Map<UUID, RoundCombatant> roundCombatants = new HashMap<>();
    private final Set<UUID> invitedPlayers = new HashSet<>();
    /**
     * Round wins per series entry, keyed "P:<uuid>" for a solo winner or "T:<team index>" for a
     * team. Its insertion order, the order of first wins, is the order of seriesScoreDisplay.
     */
    private final Map<String, Integer> seriesScores = new LinkedHashMap<>();
    /**
     * Filled from the participants when the first tournament round starts; while it is not empty,
     * join rejects anyone outside it.
     */
    private final Set<UUID> seriesRoster = new HashSet<>();
    /**
     * Team index per player from the first round of a series; assignTeams reuses it, and
     * selectTeam is locked once it is set.
     */
    private final Map<UUID, Integer> seriesTeams = new HashMap<>();
    /**
     * Time in milliseconds of each spectator's last successful teleport, used for the cooldown in
     * teleportSpectator.
     */
    private final Map<UUID, Long> spectatorTeleports = new HashMap<>();
    /**
     * Per player, the scoreboard this session created and what was last written to it, so
     * updateScoreboard sends only changed titles, lines and collision teams.
     */
    private final Map<UUID, SidebarState> sidebarStates = new HashMap<>();
    private BattleMap activeMap;
    /**
     * Set only when the round runs in a runtime copy of a template world; each reset path releases
     * it.
     */
    private WorldTemplateService.Instance activeWorldInstance;
    private boolean templateRound;
    /**
     * Difficulty of a non-runtime battle world before the round changed it, together with that
     * world's name in the next field; restoreWorldDifficulty puts it back and clears both.
     */
    private Difficulty previousDifficulty;
    private String controlledDifficultyWorld;
    /**
     * Limits the shared-lobby-world difficulty warning to one log line per session until
     * forceReset clears it.
     */
    private boolean sharedDifficultyWarning;
    private GameState state = GameState.WAITING;
    /**
     * Shared by two phases: seconds left in the lobby COUNTDOWN and then seconds left in the
     * STARTING freeze.
     */
    private int countdown;
    /**
     * Countdown length at its start, before any shortening, used as the denominator of the XP bar
     * progress.
     */
    private int countdownInitial;
    private int ending;
    /**
     * Fight seconds counted by tick while RUNNING; it pauses during a sudden-death teleport
     * countdown.
     */
    private int elapsed;
    /**
     * Seconds since the last item delivery; it is reset to 0 at each delivery and held at 0 while
     * deliveries are stopped.
     */
    private int itemClock;
    /**
     * Seconds added to the base round limit by tie extensions; roundLimitSeconds adds it to the
     * base.
     */
    private int roundExtensionSeconds;
    private boolean halftimeAnnounced;
    private String endResult = "Round over";
    private String selectedLootProfile = "CLASSIC";
    private String requestedLootProfile;
    private Set<RoundModifier> activeModifiers = Set.of(RoundModifier.NONE);
    /**
     * An empty set means no modifiers were requested; the service then decides alone at
     * prepareRound.
     */
    private Set<RoundModifier> requestedModifiers = Set.of();
    private boolean suddenDeath;
    private boolean dedicatedSuddenDeathMap;
    /**
     * While above 0, the running clock, item deliveries and combat (see combatFrozen) are paused
     * until tickSuddenDeathCountdown reaches 0.
     */
    private int suddenDeathCountdown;
    private BorderSnapshot borderSnapshot;
    private boolean privateMatch;
    private boolean tournament;
    /**
     * Set here and read through shouldClosePrivateMatch; it also stops a tournament from
     * continuing in tick's ENDING branch.
     */
    private boolean closePrivateMatch;
    private UUID ownerId;
    private String accessCode = "";
    private int bestOf = 1;
    private int seriesRound = 1;
    private boolean seriesComplete;
    /**
     * Keeps roundFinishHandler from being called twice for the same round; prepareRound clears it.
     */
    private boolean roundCompletionDispatched;
    /**
     * Winner data of the ending phase, kept so tickWinnerCelebrationEffects can repeat effects for
     * the same players or team.
     */
    private UUID endingWinnerId;
    private int endingWinningTeam = -1;
    private int celebrationElapsed;

    /**
     * Stores the collaborators only; the session starts in WAITING with no participants and no
     * active map.
     */
    public GameSession(
            JavaPlugin plugin,
            String roundId,
            Arena arena,
            Messages messages,
            List<Material> itemPool,
            Predicate<BattleMap> mapAvailable,
            Consumer<Set<UUID>> roundFinishHandler,
            BooleanSupplier gameBackend,
            BooleanSupplier restartAfterRound,
            WorldTemplateService worldTemplates,
            Runnable visibilityRefresh,
            BiConsumer<GameSession, Entity> entityVisibility,
            WorldRuleService worldRules,
            ConfigurationFiles configurationFiles,
            InterfaceSettings ui,
            StatsService stats,
            LootProfileService lootProfiles,
            RoundModifierService modifierService,
            BiConsumer<UUID, PlayerSnapshot> pendingRestore) {
        this.plugin = plugin;
        this.roundId = roundId;
        this.arena = arena;
        this.messages = messages;
        this.itemPool = itemPool;
        this.mapAvailable = mapAvailable;
        this.roundFinishHandler = roundFinishHandler;
        this.gameBackend = gameBackend;
        this.restartAfterRound = restartAfterRound;
        this.worldTemplates = worldTemplates;
        this.visibilityRefresh = visibilityRefresh;
        this.entityVisibility = entityVisibility;
        this.worldRules = worldRules;
        this.configurationFiles = configurationFiles;
        this.ui = ui;
        this.stats = stats;
        this.lootProfiles = lootProfiles;
        this.modifierService = modifierService;
        this.pendingRestore = pendingRestore;
    }

    public boolean join(Player player) {
        // The lobby position may be unset, so it is converted only when present; a null location
        // makes join fail with the same message as a disabled arena.
        Location lobby = arena.lobby() == null ? null : arena.lobby().toLocation();
        if (!arena.enabled() || !arena.isReady() || lobby == null) {
            messages.send(player, "arena-not-ready");
            return false;
        }
        // Only WAITING and COUNTDOWN accept new players; once a map is being prepared the roster
        // is fixed for that round.
        if (state == GameState.PREPARING
                || state == GameState.STARTING
                || state == GameState.RUNNING
                || state == GameState.ENDING) {
            messages.send(player, "arena-running");
            return false;
        }
        // With no active map, the limit is the largest capacity among available ready maps, and 0
        // when there are none, which rejects every join.
        if (participants.size() >= maximumPlayers()) {
            messages.send(player, "arena-full");
            return false;
        }
        // The roster is empty until the first tournament round starts, so anyone may join before
        // it; afterwards only the original players may join.
        if (tournament && !seriesRoster.isEmpty() && !seriesRoster.contains(player.getUniqueId())) {
            messages.send(player, "tournament-roster-locked");
            return false;
        }

        // The snapshot is captured before prepare clears the inventory and effects, so leave and
        // reset can give the player back everything they had.
        Participant participant = new Participant(player.getUniqueId(), player.getName(), PlayerSnapshot.capture(player));
        participants.put(player.getUniqueId(), participant);
        kills.put(player.getUniqueId(), 0);
        prepare(player, GameMode.ADVENTURE);
        giveLobbyItems(player);

        // A rejected teleport undoes the steps above: the participant, sidebar state and kill
        // entry are removed and the snapshot is restored, leaving the player as before the call.
        if (!player.teleport(lobby)) {
            participants.remove(player.getUniqueId());
            sidebarStates.remove(player.getUniqueId());
            kills.remove(player.getUniqueId());
            participant.snapshot().restore(player);
            messages.send(player, "arena-not-ready");
            plugin.getLogger().warning("Paper rejected the waiting-lobby teleport for " + player.getName()
                    + " into arena " + arena.name() + ". The network auto-join may retry.");
            return false;
        }

        visibilityRefresh.run();
        updateScoreboards();
        broadcast("joined", Map.of("player", player.getName(), "arena", arena.name(), "players", participants.size(),
                "max", maximumPlayers()));

        // A new player during the countdown can reach the arena's shorten-at-players threshold, so
        // shortening and the XP bar are recomputed at once.
        if (state == GameState.COUNTDOWN) {
            applyCountdownShortening();
            updateCountdownExperience();
        }
        return true;
    }

    public boolean disconnect(Player player) {
        // Returns false both for non-participants and when reconnect is disabled for the current
        // state, leaving the caller to treat the disconnect as a normal leave.
        Participant participant = participants.get(player.getUniqueId());
        if (participant == null || !reconnectAllowedForState()) {
            return false;
        }
        // The millisecond timestamp is later compared with the grace period in expireReconnects;
        // the participant stays in the round meanwhile.
        participant.disconnectedAt(System.currentTimeMillis());
        stats.recordDisconnect(participant.playerId(), participant.playerName());
        if (configurationFiles.matches().getBoolean("reconnect.announce-disconnect", true)) {
            broadcast("reconnect-disconnected", Map.of(
                    "player", participant.playerName(),
                    "seconds", reconnectGraceSeconds()));
        }
        visibilityRefresh.run();
        return true;
    }

    public boolean reconnect(Player player) {
        Participant participant = participants.get(player.getUniqueId());
        // Only a known participant marked as disconnected can reconnect; a second call after a
        // successful reconnect returns false.
        if (participant == null || participant.connected()) {
            return false;
        }
        // Resets the disconnect timestamp written by disconnect before the player is restored.
        participant.disconnectedAt(0L);
        // Lobby phases rebuild the lobby state; an eliminated player in a running round becomes a
        // spectator again; ENDING sends them to the lobby with the ending items. STARTING, and
        // RUNNING while still alive, match no branch, so the player is left as they are.
        if (state == GameState.WAITING || state == GameState.COUNTDOWN || state == GameState.PREPARING) {
            prepare(player, GameMode.ADVENTURE);
            giveLobbyItems(player);
            Location lobby = arena.lobby().toLocation();
            if (lobby != null) {
                player.teleport(lobby);
            }
        } else if (state == GameState.RUNNING && !participant.alive()) {
            prepareSpectator(player);
        } else if (state == GameState.ENDING) {
            prepare(player, GameMode.ADVENTURE);
            Location lobby = arena.lobby().toLocation();
            if (lobby != null) {
                player.teleport(lobby);
            }
            giveEndingItems(player);
        }
        updateScoreboard(player);
        visibilityRefresh.run();
        if (configurationFiles.matches().getBoolean("reconnect.announce-reconnect", true)) {
            broadcast("reconnect-returned", Map.of("player", player.getName()));
        }
        return true;
    }

    public void leave(Player player, boolean announce) {
        // Removal comes first, so a non-participant returns with nothing changed and the follow-up
        // checks below already see the smaller roster.
        Participant removed = participants.remove(player.getUniqueId());
        if (removed == null) {
            return;
        }

        // The snapshot is restored before any follow-up, so the player gets their pre-join state
        // even if this leave ends or resets the round.
        removed.snapshot().restore(player);
        sidebarStates.remove(player.getUniqueId());
        revealPlayer(player);
        visibilityRefresh.run();
        mapVotes.remove(player.getUniqueId());
        startVotes.remove(player.getUniqueId());
        kills.remove(player.getUniqueId());
        combatInfluences.remove(player.getUniqueId());
        // An owner leaving closes a waiting private match only when
        // "private-matches.close-when-owner-leaves-waiting" is set; the flag is acted on outside
        // this class.
        if (privateMatch && owner(player) && (state == GameState.WAITING || state == GameState.COUNTDOWN)
                && configurationFiles.matches().getBoolean("private-matches.close-when-owner-leaves-waiting", false)) {
            closePrivateMatch = true;
        }

        if (announce) {
            broadcast("left", Map.of("player", player.getName()));
        }

        // Follow-ups by phase: a running round may now have a winner; preparing or starting with
        // fewer than 2 players is reset; a countdown below the minimum falls back to WAITING; any
        // other countdown is rechecked, since start-vote totals changed.
        if (state == GameState.RUNNING) {
            checkWinner();
        } else if ((state == GameState.PREPARING || state == GameState.STARTING) && participants.size() < 2) {
            forceReset();
        } else if (state == GameState.COUNTDOWN && participants.size() < minimumPlayers()) {
            state = GameState.WAITING;
            clearLobbyExperience();
        } else if (state == GameState.COUNTDOWN) {
            applyCountdownShortening();
            updateCountdownExperience();
        }
    }

    public void tick() {
        // Timeouts are handled before the state switch, so an expiry that ends or resets the round
        // takes effect within this same tick.
        expireReconnects();
        enforceWorldConditions();
        purgeRoundPhantoms();
        switch (state) {
            case WAITING -> {
                // Reaching the minimum starts the countdown. countdownInitial is set before
                // shortening, so a shortened start shows as an XP bar that is already partly full.
                if (participants.size() >= minimumPlayers()) {
                    state = GameState.COUNTDOWN;
                    countdown = arena.countdownSeconds();
                    countdownInitial = countdown;
                    applyCountdownShortening();
                    announceCountdown();
                    updateCountdownExperience();
                }
            }
            case COUNTDOWN -> {
                if (participants.size() < minimumPlayers()) {
                    state = GameState.WAITING;
                    clearLobbyExperience();
                    return;
                }
                // Announcements run at every multiple of 5 and at each of the last 5 seconds; a
                // 30-second countdown announces 30 on entry, then 25, 20, 15, 10, 5, 4, 3, 2 and
                // 1, and prepareRound runs on the tick that reaches 0.
                countdown--;
                if (countdown <= 0) {
                    prepareRound();
                } else {
                    applyCountdownShortening();
                    updateCountdownExperience();
                    if (countdown <= 5 || countdown % 5 == 0) {
                        announceCountdown();
                    }
                }
            }
            case PREPARING -> {
                // PREPARING waits for the world-copy callback in finishWorldPreparation; the tick
                // only watches for players dropping below 2.
                if (participants.size() < 2) {
                    forceReset();
                }
            }
            case STARTING -> {
                if (participants.size() < 2) {
                    forceReset();
                    return;
                }
                // The prestart freeze counts down from at least 1, so startFight runs on a later
                // tick and never in the same tick as startOnMap.
                countdown--;
                if (countdown <= 0) {
                    startFight();
                } else {
                    showPrestartTitle();
                }
            }
            case RUNNING -> {
                // During the sudden-death teleport countdown the round clock is paused; the break
                // leaves the switch but still reaches the sidebar update at its end.
                if (suddenDeathCountdown > 0) {
                    tickSuddenDeathCountdown();
                    break;
                }
                elapsed++;
                announceHalftimeIfNeeded();
                // updateSuddenDeath returns true only when sudden death has just started with a
                // teleport countdown, so items and the timeout check wait until the countdown is
                // over.
                if (updateSuddenDeath()) {
                    break;
                }
                if (itemDeliveriesStopped()) {
                    itemClock = 0;
                } else {
                    itemClock++;
                    if (itemClock >= currentItemInterval()) {
                        itemClock = 0;
                        giveRandomItems();
                    }
                }
                // The timeout is checked after the item step; endByKills can end the round or, on
                // a tie, raise the limit so the round goes on.
                if (elapsed >= roundLimitSeconds()) {
                    endByKills();
                }
            }
            case ENDING -> {
                // celebrationElapsed counts from 1 here, so with a repeat interval of 2 the
                // repeated effects play at the second and fourth ending ticks, after the first
                // burst from end().
                celebrationElapsed++;
                tickWinnerCelebrationEffects();
                ending--;
                if (ending <= 0) {
                    // A tournament goes on with its next round unless the series is decided or the
                    // match is closing; every other round is reset with completion routing.
                    if (tournament && !seriesComplete && !closePrivateMatch) {
                        continueTournamentSeries();
                    } else {
                        forceReset(true);
                    }
                } else {
                    updateEndingCountdown();
                }
            }
            default -> {
            }
        }
        updateScoreboards();
    }

    public boolean startNow() {
        // Skips the remaining countdown but still requires at least 2 players, whatever the
        // arena's own minimum is.
        if ((state != GameState.WAITING && state != GameState.COUNTDOWN) || participants.size() < 2) {
            return false;
        }
        prepareRound();
        return true;
    }

    private void prepareRound() {
        // Cleared for every new round, so this round's completion is handed to roundFinishHandler
        // exactly once.
        roundCompletionDispatched = false;
        // The requested profile and modifiers are passed to the services at each round start;
        // forceReset does not clear them, so a private match keeps its request across rounds.
        selectedLootProfile = lootProfiles.selectProfile(requestedLootProfile, arena.name());
        activeModifiers = modifierService.select(requestedModifiers, arena.name());
        if (lootProfiles.enabled() && configurationFiles.lootProfiles().getBoolean("loot-profiles.announce-selected-profile", true)) {
            broadcast("loot-profile-selected", Map.of("profile", lootProfiles.displayName(selectedLootProfile)));
        }
        if (modifierService.enabled() && configurationFiles.modifiers().getBoolean("round-modifiers.announce-selected-modifiers", true)) {
            broadcast("modifiers-selected", Map.of("modifiers", modifierService.display(activeModifiers)));
        }
        // selectMap returns one of the most-voted eligible maps, or null when none fit the current
        // player count.
        BattleMap selectedMap = selectMap();
        activeMap = selectedMap;
        // With no map or too few players the round silently returns to WAITING; the next tick
        // restarts the countdown at once if the minimum is still met.
        if (participants.size() < 2 || selectedMap == null) {
            activeMap = null;
            state = GameState.WAITING;
            return;
        }
        templateRound = worldTemplates.usesTemplate(arena, selectedMap);
        // A template round stays in PREPARING until worldTemplates reports back through
        // finishWorldPreparation; no spawns or teams are touched before that.
        if (templateRound) {
            state = GameState.PREPARING;
            if (plugin.getConfig().getBoolean("messages-control.show-world-preparing-message", false)) {
                broadcast("world-preparing", Map.of("map", selectedMap.name()));
            }
            plugin.getLogger().info("Preparing a fresh runtime copy for " + arena.name()
                    + "/" + selectedMap.name() + ".");
            worldTemplates.create(arena, selectedMap,
                    result -> finishWorldPreparation(selectedMap, result));
            updateScoreboards();
            return;
        }
        startOnMap(selectedMap);
    }

    private void finishWorldPreparation(BattleMap selectedMap, WorldTemplateService.CreateResult result) {
        // The session left PREPARING while the copy was being made (reset, or too few players), so
        // a successful copy is released and nothing else happens.
        if (state != GameState.PREPARING) {
            if (result.success()) {
                worldTemplates.release(result.instance());
            }
            return;
        }
        // A failed copy clears the map choice and returns to WAITING with the players still in the
        // lobby, so the countdown can start again.
        if (!result.success()) {
            templateRound = false;
            activeMap = null;
            state = GameState.WAITING;
            broadcast("world-preparation-failed", Map.of());
            plugin.getLogger().warning("Runtime world preparation failed for " + arena.name()
                    + "/" + selectedMap.name() + ": " + result.message());
            updateScoreboards();
            return;
        }
        // Players may have left during preparation; the fresh copy is released before the reset,
        // because forceReset only releases activeWorldInstance, which is not set yet.
        if (participants.size() < 2) {
            worldTemplates.release(result.instance());
            forceReset();
            return;
        }
        activeWorldInstance = result.instance();
        // The map definition is copied onto the runtime world name, so spawns, bounds and world
        // lookups all point into the new copy.
        startOnMap(selectedMap.copyForWorld(result.instance().worldName()));
    }

    private void startOnMap(BattleMap map) {
        // Per-round counters and sudden-death state are cleared here, because a tournament round
        // can follow another without a full reset.
        activeMap = map;
        elapsed = 0;
        itemClock = 0;
        roundExtensionSeconds = 0;
        halftimeAnnounced = false;
        suddenDeath = false;
        dedicatedSuddenDeathMap = false;
        suddenDeathCountdown = 0;
        borderSnapshot = null;

        List<Participant> shuffled = new ArrayList<>(participants.values());
        // The shuffle randomizes solo spawn order and the fill order of automatic team players.
        Collections.shuffle(shuffled);
        assignTeams(shuffled);
        if (tournament) {
            if (seriesRoster.isEmpty()) {
                seriesRoster.addAll(participants.keySet());
            }
            // The first team assignment of a series is kept for its later rounds.
            for (Participant participant : shuffled) {
                seriesTeams.putIfAbsent(participant.playerId(), participant.team());
            }
        }
        // Rebuilt from this round's participants only, so credit and teammate checks refer to the
        // current round.
        roundCombatants.clear();
        for (Participant participant : shuffled) {
            roundCombatants.put(participant.playerId(),
                    new RoundCombatant(participant.playerName(), participant.team()));
        }

        for (int index = 0; index < shuffled.size(); index++) {
            Participant participant = shuffled.get(index);
            // Offline participants are marked alive too, unless they already timed out in an
            // earlier round of the series. They are just not teleported.
            participant.alive(participant.disconnectedAt() != Long.MAX_VALUE);
            // The spawn list is indexed by team number; players who are offline, or whose spawn
            // has no location, are skipped but keep their alive flag.
            Player player = Bukkit.getPlayer(participant.playerId());
            Position spawn = activeMap.spawns().get(participant.team());
            if (player == null || spawn.toLocation() == null) {
                continue;
            }
            prepare(player, GameMode.SURVIVAL);
            player.teleport(spawn.toLocation());
            player.setVelocity(new Vector());
            player.setFallDistance(0f);
            applyRoundEffects(player);
        }

        broadcast("map-selected", Map.of("map", activeMap.name()));
        // The freeze lasts at least 1 second even if the setting is 0 or negative.
        countdown = Math.max(1, plugin.getConfig().getInt("gameplay.prestart-freeze-seconds", 5));
        state = GameState.STARTING;
        // Applied at once so weather, time and difficulty are already right during the freeze, not
        // only from the next tick.
        enforceWorldConditions();
        showPrestartTitle();
    }

    private void assignTeams(List<Participant> shuffled) {
        // Series teams are reused only when every current participant already has one and the map
        // has a spawn for it. Otherwise the teams are assigned fresh.
        if (tournament && !seriesTeams.isEmpty()
                && shuffled.stream().allMatch(candidate -> seriesTeams.containsKey(candidate.playerId())
                        && seriesTeams.get(candidate.playerId()) < activeMap.spawns().size())) {
            for (Participant participant : shuffled) {
                participant.team(seriesTeams.get(participant.playerId()));
            }
            return;
        }
        // In solo mode each player is their own team, numbered by shuffled position, and that
        // number is also their spawn index.
        if (arena.mode() == ArenaMode.SOLO) {
            for (int index = 0; index < shuffled.size(); index++) {
                shuffled.get(index).team(index);
            }
            return;
        }
        // The team count is the map's spawn count. Chosen teams are honoured up to
        // arena.playersPerTeam; anything else falls back to automatic.
        int teamCount = activeMap.spawns().size();
        int capacity = arena.playersPerTeam();
        int[] counts = new int[teamCount];
        List<Participant> automatic = new ArrayList<>();
        for (Participant participant : shuffled) {
            int selected = participant.selectedTeam();
            // Example with capacity 2: the first two players in shuffled order who chose team 1
            // keep it; a third who chose team 1 is cleared to -1 and placed automatically.
            if (selected >= 0 && selected < teamCount && counts[selected] < capacity) {
                participant.team(selected);
                counts[selected]++;
            } else {
                participant.selectedTeam(-1);
                automatic.add(participant);
            }
        }
        // Each automatic player joins the team with the fewest members, ties going to the lowest
        // index; counts [2,1,1] send the next player to team 1.
        Collections.shuffle(automatic);
        for (Participant participant : automatic) {
            int selected = 0;
            for (int team = 1; team < teamCount; team++) {
                if (counts[team] < counts[selected]) {
                    selected = team;
                }
            }
            participant.team(selected);
            counts[selected]++;
        }
        // With at least 2 players and 2 teams, at least two teams must be occupied. If all four
        // players chose team 0, the last in shuffled order is moved to team 1 (or to team 0 if
        // they were on team 1) and told so.
        long occupied = Arrays.stream(counts).filter(count -> count > 0).count();
        if (shuffled.size() >= 2 && occupied < 2 && teamCount >= 2) {
            Participant moved = shuffled.getLast();
            int target = moved.team() == 1 ? 0 : 1;
            counts[moved.team()]--;
            moved.team(target);
            moved.selectedTeam(-1);
            counts[target]++;
            Player player = Bukkit.getPlayer(moved.playerId());
            if (player != null) {
                messages.send(player, "team-balanced", Map.of("team", teamName(target)));
            }
        }
    }

    private void startFight() {
        state = GameState.RUNNING;
        for (UUID id : participants.keySet()) {
            Player player = Bukkit.getPlayer(id);
            if (player != null) {
                // In a tournament a played game is recorded for every round only when
                // "tournaments.record-each-round-in-statistics" is set, otherwise only for the
                // first round.
                if (!tournament
                        || configurationFiles.matches().getBoolean("tournaments.record-each-round-in-statistics", true)
                        || seriesRound == 1) {
                    stats.recordGame(player);
                }
                showConfiguredTitle(player, "titles.fight", Map.of(), "<green><bold>FIGHT!</bold>",
                        "<gray>Good luck!", Sound.ENTITY_PLAYER_LEVELUP);
            }
        }
        // The message shows the configured base interval, not the value after halftime or
        // modifiers.
        broadcast("started", Map.of("interval", Math.max(1, plugin.getConfig().getInt("random-item-interval-seconds", 5))));
        // Checked here as well as in tick, in case the halftime condition already holds when the
        // fight begins.
        announceHalftimeIfNeeded();
    }

    private void announceHalftimeIfNeeded() {
        if (halftimeAnnounced || !halftimeActive()) {
            return;
        }
        // The flag is set before the announce setting is read, so a disabled announcement is still
        // evaluated once per round.
        halftimeAnnounced = true;
        if (!plugin.getConfig().getBoolean("halftime.announce", true)) {
            return;
        }
        // The interval in the message is the configured halftime interval clamped to at least 1
        // second.
        int interval = Math.max(1, plugin.getConfig().getInt("halftime.random-item-interval-seconds", 10));
        Map<String, Object> placeholders = Map.of("interval", interval);
        broadcast("halftime", placeholders);
        for (UUID id : participants.keySet()) {
            Player player = Bukkit.getPlayer(id);
            if (player != null) {
                showConfiguredTitle(player, "titles.halftime", placeholders,
                        "<gold><bold>HALFTIME</bold>", "<yellow>Items now arrive every <white>%interval%s",
                        Sound.BLOCK_NOTE_BLOCK_BELL);
            }
        }
    }

    private void showPrestartTitle() {
        for (UUID id : participants.keySet()) {
            Player player = Bukkit.getPlayer(id);
            if (player != null) {
                // The title shows the remaining freeze seconds, so it counts down once per tick
                // during STARTING.
                showConfiguredTitle(player, "titles.prestart", Map.of("seconds", countdown),
                        "<aqua><bold>%seconds%</bold>", "<gray>Get ready!", Sound.BLOCK_NOTE_BLOCK_HAT);
            }
        }
    }

    public void eliminate(Player player) {
        eliminate(player, null);
    }

    public void eliminate(Player player, Player killer) {
        eliminate(player, killer == null ? null : killer.getUniqueId(),
                killer == null ? null : killer.getName());
    }

    /**
     * Both overloads above end here; a missing killer becomes null id and name, and creditedKiller
     * then falls back to the recorded combat influence.
     */
    public void eliminate(Player player, UUID killerId, String killerName) {
        Participant participant = participants.get(player.getUniqueId());
        // Only living participants of a running round can be eliminated, so a repeated death event
        // for the same player does nothing.
        if (participant == null || !participant.alive() || state != GameState.RUNNING) {
            return;
        }

        // The credit is worked out before the influence entry is removed below, because the
        // fallback credit is read from that entry.
        KillCredit creditedKiller = creditedKiller(player, killerId, killerName);
        participant.alive(false);
        combatInfluences.remove(player.getUniqueId());
        stats.recordDeath(player);
        if (creditedKiller != null) {
            // The round kill counter grows only for killers still in the round, while the
            // statistics are credited either way.
            if (participants.containsKey(creditedKiller.attackerId())) {
                kills.merge(creditedKiller.attackerId(), 1, Integer::sum);
            }
            stats.recordKill(creditedKiller.attackerId(), creditedKiller.attackerName());
        }

        if (!plugin.getConfig().getBoolean("keep-inventory-on-elimination", false)) {
            player.getInventory().clear();
        }
        prepareSpectator(player);
        // Living participants stop seeing the new spectator at once; visibilityRefresh below can
        // apply further rules.
        for (Participant other : participants.values()) {
            Player viewer = Bukkit.getPlayer(other.playerId());
            if (viewer != null && other.alive()) {
                viewer.hidePlayer(plugin, player);
            }
        }
        // The eliminated player is healed to full health as a spectator, so remaining damage
        // cannot kill them again.
        player.setHealth(PaperCompatibility.maximumHealth(player));

        if (creditedKiller != null) {
            broadcast("eliminated-by-player", Map.of("player", player.getName(), "killer", creditedKiller.attackerName()));
        } else {
            broadcast("eliminated", Map.of("player", player.getName()));
        }
        visibilityRefresh.run();
        checkWinner();
    }

    public void recordCombatInfluence(Player victim, UUID attackerId) {
        recordCombatInfluence(victim, attackerId, null);
    }

    /**
     * Remembers the last hostile effect of a combatant of this round on a participant, used as
     * fallback kill credit within the configured attribution window.
     */
    public void recordCombatInfluence(Player victim, UUID attackerId, String attackerName) {
        // Ignored outside RUNNING, for self-damage, and for victims who are not participants.
        if (state != GameState.RUNNING || victim == null || attackerId == null
                || victim.getUniqueId().equals(attackerId)
                || !participants.containsKey(victim.getUniqueId())) {
            return;
        }
        // The attacker must be a combatant of this round, but may have left since; unknown
        // attackers leave no influence.
        RoundCombatant attacker = roundCombatants.get(attackerId);
        if (attacker == null) {
            return;
        }
        // A blank or missing attacker name falls back to the name recorded at round start.
        String rememberedName = attackerName == null || attackerName.isBlank()
                ? attacker.playerName()
                : attackerName;
        combatInfluences.put(victim.getUniqueId(),
                new CombatInfluence(attackerId, rememberedName, System.currentTimeMillis()));
    }

    private KillCredit creditedKiller(Player victim, UUID directKillerId,
                                      String directKillerName) {
        // A valid direct killer always wins over a recorded influence, even a more recent one.
        if (validKiller(victim, directKillerId)) {
            RoundCombatant combatant = roundCombatants.get(directKillerId);
            String name = directKillerName == null || directKillerName.isBlank()
                    ? combatant.playerName()
                    : directKillerName;
            return new KillCredit(directKillerId, name);
        }
        // A window of 0 seconds or less turns the fallback off, so only direct kills are credited.
        int seconds = Math.max(0, plugin.getConfig().getInt("combat-attribution-seconds", 30));
        if (seconds <= 0) {
            return null;
        }
        CombatInfluence influence = combatInfluences.get(victim.getUniqueId());
        // The influence counts only if CombatAttributionRules accepts the time since it was
        // recorded for the configured window.
        if (influence != null
                && CombatAttributionRules.withinWindow(System.currentTimeMillis(),
                        influence.atMillis(), seconds)) {
            return new KillCredit(influence.attackerId(), influence.attackerName());
        }
        return null;
    }

    private boolean validKiller(Player victim, UUID killerId) {
        // A killer needs an id, must not be the victim, and must have started this round as a
        // combatant.
        return killerId != null
                && !victim.getUniqueId().equals(killerId)
                && roundCombatants.containsKey(killerId);
    }

    private void endByKills() {
        // Team mode sums the kills of current participants per team; with team 0 at 3+1 and team 1
        // at 2+2, both have 4, so SuddenDeathRules decides between an extension and a draw.
        if (arena.mode() == ArenaMode.TEAMS) {
            Map<Integer, Integer> teamKills = new HashMap<>();
            for (Participant participant : participants.values()) {
                teamKills.merge(participant.team(), kills.getOrDefault(participant.playerId(), 0), Integer::sum);
            }
            // orElse(0) covers an empty roster, where no team has any kills.
            int bestTeamKills = teamKills.values().stream().mapToInt(Integer::intValue).max().orElse(0);
            List<Integer> teamLeaders = teamKills.entrySet().stream()
                    .filter(entry -> entry.getValue() == bestTeamKills)
                    .map(Map.Entry::getKey)
                    .toList();
            if (teamLeaders.size() == 1) {
                end(null, teamLeaders.getFirst());
            } else if (SuddenDeathRules.shouldExtendTiedRound(requiresWinner(), teamLeaders.size())) {
                extendTiedRound();
            } else {
                end(null, -1);
            }
            return;
        }

        // Every participant has a kill entry, so if nobody scored, all of them tie at 0 and the
        // tie rules apply.
        int best = kills.values().stream().mapToInt(Integer::intValue).max().orElse(0);
        List<UUID> leaders = kills.entrySet().stream()
                .filter(entry -> entry.getValue() == best)
                .map(Map.Entry::getKey)
                .toList();

        // A single leader who is offline cannot be passed to end as a Player, so the round is
        // extended when a winner is required and drawn otherwise.
        if (leaders.size() == 1) {
            Player leader = Bukkit.getPlayer(leaders.getFirst());
            if (leader != null) {
                end(leader, -1);
            } else if (requiresWinner()) {
                extendTiedRound();
            } else {
                end(null, -1);
            }
        } else if (SuddenDeathRules.shouldExtendTiedRound(requiresWinner(), leaders.size())) {
            extendTiedRound();
        } else {
            end(null, -1);
        }
    }

    private boolean requiresWinner() {
        return plugin.getConfig().getBoolean("round-timeout.require-winner", true);
    }

    private void extendTiedRound() {
        // SuddenDeathRules turns the configured "round-timeout.tie-extension-seconds" into the
        // extension actually applied.
        int extension = SuddenDeathRules.extensionSeconds(
                plugin.getConfig().getInt("round-timeout.tie-extension-seconds", 900));
        // The extension total is capped so that the base limit plus extensions stays within int
        // range in roundLimitSeconds.
        int maximumExtension = Integer.MAX_VALUE - baseRoundLimitSeconds();
        roundExtensionSeconds = (int) Math.min(maximumExtension,
                (long) roundExtensionSeconds + extension);
        // Minutes are rounded up: 90 seconds show as 2 minutes and 900 as 15.
        broadcast("round-extended", Map.of(
                "seconds", extension,
                "minutes", (extension + 59) / 60));
        // Sudden death is forced only on the first extension; later extensions of a tie only add
        // time.
        if (!suddenDeath && plugin.getConfig().getBoolean("round-timeout.force-sudden-death-on-tie", true)) {
            beginSuddenDeath();
        }
    }

    private void checkWinner() {
        if (state != GameState.RUNNING) {
            return;
        }

        // The alive list includes participants who are offline but still within their reconnect
        // grace.
        List<Participant> alive = participants.values().stream().filter(Participant::alive).toList();
        if (arena.mode() == ArenaMode.SOLO) {
            // Solo: at most one survivor ends the round. With nobody left and a winner required,
            // forceTiebreakWinner picks one by kills; if it cannot, the round ends as a draw.
            if (alive.size() <= 1) {
                if (alive.isEmpty() && requiresWinner() && forceTiebreakWinner()) {
                    return;
                }
                Player winner = alive.isEmpty() ? null : Bukkit.getPlayer(alive.getFirst().playerId());
                end(winner, alive.isEmpty() ? -1 : alive.getFirst().team());
            }
            return;
        }

        // Teams: the round ends when at most one team still has living members.
        Set<Integer> teams = alive.stream().map(Participant::team).collect(Collectors.toSet());
        if (teams.size() <= 1) {
            if (teams.isEmpty() && requiresWinner() && forceTiebreakWinner()) {
                return;
            }
            int team = teams.isEmpty() ? -1 : teams.iterator().next();
            end(null, team);
        }
    }

    private boolean forceTiebreakWinner() {
        // With no participants there is nobody to choose, and the caller ends the round as a draw.
        if (participants.isEmpty()) {
            return false;
        }
        if (arena.mode() == ArenaMode.TEAMS) {
            Map<Integer, Integer> teamKills = new HashMap<>();
            for (Participant participant : participants.values()) {
                teamKills.merge(participant.team(), kills.getOrDefault(participant.playerId(), 0), Integer::sum);
            }
            int best = teamKills.values().stream().mapToInt(Integer::intValue).max().orElse(0);
            List<Integer> leaders = teamKills.entrySet().stream()
                    .filter(entry -> entry.getValue() == best)
                    .map(Map.Entry::getKey)
                    .toList();
            if (leaders.isEmpty()) {
                return false;
            }
            // Teams with the highest kill total tie, and one of them is picked at random; leaders
            // is never empty here, because every participant adds an entry to teamKills.
            end(null, leaders.get(ThreadLocalRandom.current().nextInt(leaders.size())));
            return true;
        }

        int best = participants.keySet().stream()
                .mapToInt(id -> kills.getOrDefault(id, 0))
                .max()
                .orElse(0);
        // In solo mode only online players with the highest kill count can be picked; if none is
        // online, false makes the caller end the round as a draw.
        List<Player> online = participants.values().stream()
                .filter(candidate -> kills.getOrDefault(candidate.playerId(), 0) == best)
                .map(candidate -> Bukkit.getPlayer(candidate.playerId()))
                .filter(Objects::nonNull)
                .toList();
        if (online.isEmpty()) {
            return false;
        }
        end(online.get(ThreadLocalRandom.current().nextInt(online.size())), -1);
        return true;
    }

    private void end(Player winner, int team) {
        // A second call in the same ending does nothing, so the result, stats and series score are
        // applied once.
        if (state == GameState.ENDING) {
            return;
        }
        state = GameState.ENDING;
        // The ending phase lasts at least 1 second.
        ending = Math.max(1, plugin.getConfig().getInt("ending-seconds", 5));
        endingWinnerId = winner == null ? null : winner.getUniqueId();
        endingWinningTeam = team;
        celebrationElapsed = 0;
        String seriesWinner = null;

        // Solo rounds need a Player winner and team rounds need a team index; anything else gets
        // the draw text and the no-winner message.
        if (arena.mode() == ArenaMode.SOLO && winner != null) {
            endResult = ui.text("titles.winner.result-formats.player", "%winner% won")
                    .replace("%winner%", winner.getName());
            // Series keys: "P:" plus the player id for solo wins, "T:" plus the team index for
            // team wins.
            seriesWinner = "P:" + winner.getUniqueId();
            broadcast("winner", Map.of("winner", winner.getName()));
        } else if (arena.mode() == ArenaMode.TEAMS && team >= 0) {
            endResult = ui.text("titles.winner.result-formats.team", "%team% won")
                    .replace("%team%", teamName(team));
            seriesWinner = "T:" + team;
            broadcast("team-winner", Map.of("team", teamName(team), "color", teamColor(team)));
        } else {
            endResult = ui.text("titles.winner.result-formats.draw", "Round ended by configured draw rule");
            broadcast("no-winner", Map.of());
        }

        // Winners are the named player plus every participant of the winning team, including
        // eliminated teammates.
        Set<UUID> winners = new HashSet<>();
        if (winner != null) {
            winners.add(winner.getUniqueId());
        }
        if (team >= 0) {
            participants.values().stream()
                    .filter(participant -> participant.team() == team)
                    .map(Participant::playerId)
                    .forEach(winners::add);
        }
        if (tournament && seriesWinner != null) {
            // The score is this entry's series win count after the win is added; TournamentRules
            // decides from it and bestOf whether the series is complete.
            int score = seriesScores.merge(seriesWinner, 1, Integer::sum);
            seriesComplete = TournamentRules.complete(score, bestOf);
            endResult = ui.text("titles.winner.result-formats.series",
                            "%result% (series %score%/%needed%)")
                    .replace("%result%", endResult)
                    .replace("%score%", Integer.toString(score))
                    .replace("%needed%", Integer.toString(winsToWin()));
            if (configurationFiles.matches().getBoolean("tournaments.announce-series-score", true)) {
                broadcast(seriesComplete ? "tournament-winner" : "tournament-score", Map.of(
                        "round", seriesRound,
                        "score", seriesScoreDisplay(),
                        "needed", winsToWin()));
            }
        }
        // Without per-round recording, a tournament records wins and losses only when the series
        // completes; offline participants are recorded by id and name.
        boolean recordRound = !tournament
                || configurationFiles.matches().getBoolean("tournaments.record-each-round-in-statistics", true);
        if (recordRound || (tournament && seriesComplete)) {
            for (Participant participant : participants.values()) {
                if (winners.contains(participant.playerId())) {
                    Player onlineWinner = Bukkit.getPlayer(participant.playerId());
                    if (onlineWinner != null) {
                        stats.recordWin(onlineWinner);
                    } else {
                        stats.recordWin(participant.playerId(), participant.playerName());
                    }
                } else {
                    stats.recordLoss(participant.playerId(), participant.playerName());
                }
            }
        }
        if (tournament && seriesComplete && configurationFiles.matches().getBoolean("tournaments.close-after-series", true)) {
            closePrivateMatch = true;
        }
        // Players are moved to the lobby before the countdown and the celebration, so the titles
        // and effects play at the lobby location.
        moveParticipantsToEndingLobby();
        updateEndingCountdown();
        celebrateWinner(winner, team);
        updateScoreboards();
    }

    public void forceReset() {
        // A manual reset never calls the round-completion handler.
        forceReset(false);
    }

    private void forceReset(boolean routeAfterRound) {
        // Read before the state is set to WAITING below: only a tournament ending with its series
        // undecided keeps the series data.
        boolean preserveSeries = tournament && state == GameState.ENDING && !seriesComplete;
        // True only when a finished round is routed onward on a game backend; in that case players
        // keep their current state instead of getting their snapshot back.
        boolean transferringOffBackend = !restoresSnapshotAfterCompletion(
                routeAfterRound, gameBackend.getAsBoolean());
        // The participant ids are copied now, because the map is cleared further down.
        Set<UUID> finishingParticipants = routeAfterRound
                ? Set.copyOf(participants.keySet()) : Set.of();
        // Hand the finished round over before the world restoration begins.
        if (routeAfterRound) {
            dispatchRoundCompletion(finishingParticipants);
        }
        // Setting WAITING early means a world-copy callback arriving later sees a state other than
        // PREPARING and releases its copy.
        state = GameState.WAITING;
        restoreWorldBorder();
        restoreWorldDifficulty();
        restoreChangedBlocks();
        changedBlocks.clear();
        // Player entities are skipped, so a tracked id that belongs to a player is never removed.
        for (UUID id : spawnedEntities) {
            Entity entity = Bukkit.getEntity(id);
            if (entity != null && !(entity instanceof Player)) {
                entity.remove();
            }
        }
        spawnedEntities.clear();

        for (Participant participant : new ArrayList<>(participants.values())) {
            Player player = Bukkit.getPlayer(participant.playerId());
            if (player != null) {
                // Online players get their snapshot back unless they are being transferred off the
                // backend; everyone is made visible to all online players again.
                if (!transferringOffBackend) {
                    participant.snapshot().restore(player);
                }
                revealPlayer(player);
            } else if (!transferringOffBackend
                    && configurationFiles.matches().getBoolean("reconnect.restore-after-timeout-on-next-login", true)) {
                pendingRestore.accept(participant.playerId(), participant.snapshot());
            }
        }
        if (activeWorldInstance != null) {
            worldTemplates.release(activeWorldInstance);
            activeWorldInstance = null;
        }
        participants.clear();
        sidebarStates.clear();
        mapVotes.clear();
        startVotes.clear();
        kills.clear();
        combatInfluences.clear();
        roundCombatants.clear();
        activeMap = null;
        templateRound = false;
        countdown = 0;
        countdownInitial = 0;
        ending = 0;
        elapsed = 0;
        itemClock = 0;
        roundExtensionSeconds = 0;
        halftimeAnnounced = false;
        suddenDeath = false;
        dedicatedSuddenDeathMap = false;
        suddenDeathCountdown = 0;
        borderSnapshot = null;
        activeModifiers = Set.of(RoundModifier.NONE);
        endResult = "Round over";
        endingWinnerId = null;
        endingWinningTeam = -1;
        celebrationElapsed = 0;
        sharedDifficultyWarning = false;
        // Tournament rounds keep scores, roster, teams and round number; everything else loses
        // them.
        if (!preserveSeries) {
            seriesScores.clear();
            seriesRoster.clear();
            seriesTeams.clear();
            seriesRound = 1;
            seriesComplete = false;
        }
        visibilityRefresh.run();
    }

    /**
     * Player snapshots are restored unless a finished round is routed onward from a game backend.
     */
    static boolean restoresSnapshotAfterCompletion(boolean routeAfterRound,
                                                    boolean gameBackend) {
        // Snapshots are restored in every case except a routed finish on a game backend: (false,
        // any) gives true, (true, false) gives true and (true, true) gives false.
        return !routeAfterRound || !gameBackend;
    }

    private void dispatchRoundCompletion(Set<UUID> finishingParticipants) {
        if (roundCompletionDispatched) {
            return;
        }
        roundCompletionDispatched = true;
        // An exception from the handler is logged rather than thrown, so the reset that follows
        // still restores the world and players.
        try {
            roundFinishHandler.accept(finishingParticipants);
        } catch (RuntimeException exception) {
            plugin.getLogger().severe("Could not dispatch the completed-round backend lifecycle: "
                    + exception.getMessage());
        }
    }

    private void celebrateWinner(Player winner, int winningTeam) {
        if (!plugin.getConfig().getBoolean("winner-celebration.enabled", true)) {
            return;
        }
        int effectWinners = 0;
        int maximumEffectWinners = maximumEffectWinners();
        for (Participant participant : participants.values()) {
            Player viewer = Bukkit.getPlayer(participant.playerId());
            if (viewer == null) {
                continue;
            }
            // The && terms bind before ||, so a player is victorious if they are the named winner
            // or belong to the winning team.
            boolean victorious = winner != null && viewer.getUniqueId().equals(winner.getUniqueId())
                    || winningTeam >= 0 && participant.team() == winningTeam;
            Map<String, Object> placeholders = Map.of("winner", winner == null ? "" : winner.getName(),
                    "team", winningTeam < 0 ? "" : teamName(winningTeam).toUpperCase(Locale.ROOT),
                    "color", winningTeam < 0 ? "" : teamColor(winningTeam), "result", endResult);
            // Titles: winners see the victory title; others see the player, team or draw title
            // depending on what won.
            String titlePath = victorious ? "titles.winner.victory-title"
                    : winner != null ? "titles.winner.player-title"
                    : winningTeam >= 0 ? "titles.winner.team-title"
                    : "titles.winner.draw-title";
            String fallbackTitle = victorious ? "<gold><bold>VICTORY!</bold>"
                    : winner != null ? "<gold><bold>%winner% WINS!</bold>"
                    : winningTeam >= 0 ? "%color%<bold>%team% WINS!</bold>" : "<yellow><bold>ROUND OVER</bold>";
            String subtitlePath = victorious ? "titles.winner.victory-subtitle" : "titles.winner.other-subtitle";
            String fallbackSubtitle = victorious ? "<white>You won the round!" : "<gray>%result%";
            if (ui.bool("titles.winner.enabled", true)) {
                viewer.showTitle(PaperCompatibility.title(
                        ui.component(titlePath, fallbackTitle, placeholders),
                        ui.component(subtitlePath, fallbackSubtitle, placeholders),
                        ui.ticks("titles.winner.fade-in", 10),
                        ui.ticks("titles.winner.stay", 60),
                        ui.ticks("titles.winner.fade-out", 15)));
            }
            Sound sound = victorious
                    ? ui.sound("titles.winner.victory-sound", Sound.UI_TOAST_CHALLENGE_COMPLETE)
                    : ui.sound("titles.winner.other-sound", Sound.ENTITY_FIREWORK_ROCKET_LARGE_BLAST);
            float pitch = victorious ? ui.decimal("titles.winner.victory-pitch", 1.15f)
                    : ui.decimal("titles.winner.other-pitch", 1.0f);
            if (ui.bool("titles.winner.sound-enabled", true)) {
                viewer.playSound(viewer.getLocation(), sound, ui.decimal("titles.winner.volume", 1.0f), pitch);
            }
            if (ui.bool("titles.winner.actionbar-enabled", true)) {
                viewer.sendActionBar(ui.component(victorious
                                ? "titles.winner.victory-actionbar"
                                : "titles.winner.other-actionbar",
                        victorious ? "<gold>★ <white>You are the champion! <gold>★"
                                : "<gray>Winner: <white>%result%",
                        placeholders));
            }
            // The counter grows only for victorious viewers, so with a limit of 3 only the first
            // three online winners in join order get particles and fireworks.
            if (victorious && effectWinners++ < maximumEffectWinners) {
                spawnVictoryEffects(viewer);
            }
        }
    }

    private void tickWinnerCelebrationEffects() {
        if (!plugin.getConfig().getBoolean("winner-celebration.enabled", true)
                || !plugin.getConfig().getBoolean("winner-celebration.repeat-effects", true)) {
            return;
        }
        // The repeat interval is clamped to 1..30 seconds, and effects play when the elapsed
        // ending seconds are a multiple of it.
        int interval = Math.max(1, Math.min(30,
                plugin.getConfig().getInt("winner-celebration.repeat-interval-seconds", 2)));
        if (celebrationElapsed % interval != 0) {
            return;
        }
        int effectWinners = 0;
        for (Participant participant : participants.values()) {
            boolean victorious = endingWinnerId != null && endingWinnerId.equals(participant.playerId())
                    || endingWinningTeam >= 0 && participant.team() == endingWinningTeam;
            if (!victorious) {
                continue;
            }
            Player player = Bukkit.getPlayer(participant.playerId());
            // As in celebrateWinner, the limit counts only online winners, in join order.
            if (player != null && effectWinners++ < maximumEffectWinners()) {
                spawnVictoryEffects(player);
            }
        }
    }

    private int maximumEffectWinners() {
        // Clamped to 1..16, so at least one winner always gets effects while celebrations are on.
        return Math.max(1, Math.min(16,
                plugin.getConfig().getInt("winner-celebration.maximum-effect-winners", 3)));
    }

    private void moveParticipantsToEndingLobby() {
        Location lobby = arena.lobby().toLocation();
        // Without a lobby location the players stay where they are and get no ending items, but
        // the ending phase still runs.
        if (lobby == null) {
            plugin.getLogger().warning("Arena " + arena.name() + " has no available lobby spawn for its ending phase.");
            return;
        }
        for (Participant participant : participants.values()) {
            Player player = Bukkit.getPlayer(participant.playerId());
            if (player == null) {
                continue;
            }
            prepare(player, GameMode.ADVENTURE);
            player.setFlying(false);
            player.setAllowFlight(false);
            player.setCollidable(true);
            player.teleport(lobby);
            giveEndingItems(player);
        }
        visibilityRefresh.run();
    }

    private void updateEndingCountdown() {
        int total = Math.max(1, plugin.getConfig().getInt("ending-seconds", 5));
        // The XP bar shows the remaining share of the ending; with 3 of 5 seconds left, level 3
        // and progress 0.6.
        float progress = Math.max(0f, Math.min(1f, (float) ending / total));
        Component actionBar = messages.plain("ending-countdown", Map.of("seconds", ending));
        for (Participant participant : participants.values()) {
            Player player = Bukkit.getPlayer(participant.playerId());
            if (player == null) {
                continue;
            }
            player.setLevel(Math.max(0, ending));
            player.setExp(progress);
            player.sendActionBar(actionBar);
        }
    }

    private void spawnVictoryEffects(Player player) {
        // Effects are centred one block above the winner's feet.
        Location location = player.getLocation().clone().add(0, 1.0, 0);
        double multiplier = Math.max(0.1, Math.min(5.0,
                plugin.getConfig().getDouble("winner-celebration.particle-multiplier", 1.0)));
        if (plugin.getConfig().getBoolean("winner-celebration.particles", true)) {
            Particle primary = configuredParticle("winner-celebration.primary-particle-type",
                    Particle.TOTEM_OF_UNDYING);
            Particle secondary = configuredParticle("winner-celebration.secondary-particle-type",
                    Particle.HAPPY_VILLAGER);
            // Particles are sent to each online participant separately, so players outside the
            // session do not see them.
            for (Participant participant : participants.values()) {
                Player viewer = Bukkit.getPlayer(participant.playerId());
                if (viewer == null) {
                    continue;
                }
                spawnConfiguredParticle(viewer, location, primary, "primary", 80,
                        multiplier, 1.0, 1.2, 1.0, 0.15);
                spawnConfiguredParticle(viewer, location, secondary, "secondary", 40,
                        multiplier, 1.2, 1.0, 1.2, 0.10);
            }
        }
        if (!plugin.getConfig().getBoolean("winner-celebration.fireworks", true)) {
            return;
        }
        // createEntity builds the firework without adding it to the world, so its meta and
        // visibility are set before addEntity spawns it.
        Firework firework = player.getWorld().createEntity(location, Firework.class);
        FireworkMeta meta = firework.getFireworkMeta();
        FireworkEffect.Builder effect = FireworkEffect.builder()
                .with(configuredFireworkType())
                .withColor(configuredColors("winner-celebration.firework-colors",
                        List.of(Color.AQUA, Color.LIME, Color.YELLOW)))
                .trail(plugin.getConfig().getBoolean("winner-celebration.firework-trail", true))
                .flicker(plugin.getConfig().getBoolean("winner-celebration.firework-flicker", true));
        List<Color> fadeColors = configuredColors("winner-celebration.firework-fade-colors", List.of(Color.WHITE));
        if (!fadeColors.isEmpty()) {
            effect.withFade(fadeColors);
        }
        meta.addEffect(effect.build());
        // Firework power is clamped to 0..4.
        meta.setPower(Math.max(0, Math.min(4, plugin.getConfig().getInt("winner-celebration.firework-power", 1))));
        firework.setFireworkMeta(meta);
        firework.setVisibleByDefault(false);
        player.getWorld().addEntity(firework);
        // Tracked so forceReset or the next tournament round removes a firework that still exists.
        spawnedEntities.add(firework.getUniqueId());
        entityVisibility.accept(this, firework);
    }

    private void spawnConfiguredParticle(Player viewer, Location location, Particle particle, String prefix,
                                         int fallbackCount, double multiplier, double fallbackX, double fallbackY,
                                         double fallbackZ, double fallbackSpeed) {
        String path = "winner-celebration." + prefix + "-particle-";
        // The configured count is multiplied and rounded, then clamped to 0..2000; 80 with
        // multiplier 1.5 gives 120, and a result of 0 sends nothing.
        int count = Math.max(0, Math.min(2000,
                (int) Math.round(plugin.getConfig().getInt(path + "count", fallbackCount) * multiplier)));
        if (count == 0) {
            return;
        }
        viewer.spawnParticle(particle, location, count,
                boundedDouble(path + "offset-x", fallbackX, 0.0, 10.0),
                boundedDouble(path + "offset-y", fallbackY, 0.0, 10.0),
                boundedDouble(path + "offset-z", fallbackZ, 0.0, 10.0),
                boundedDouble(path + "speed", fallbackSpeed, 0.0, 10.0));
    }

    private Particle configuredParticle(String path, Particle fallback) {
        try {
            // Names are trimmed and upper-cased before lookup, so "totem_of_undying " matches
            // TOTEM_OF_UNDYING; an unknown name throws and falls back.
            Particle configured = Particle.valueOf(plugin.getConfig().getString(path, fallback.name())
                    .trim().toUpperCase(Locale.ROOT));
            // Only particles that do not require additional Bukkit data can be triggered safely
            // from this configuration. Invalid or data-bearing values fall back to a vanilla effect.
            return configured.getDataType() == Void.class ? configured : fallback;
        } catch (IllegalArgumentException exception) {
            return fallback;
        }
    }

    private FireworkEffect.Type configuredFireworkType() {
        try {
            return FireworkEffect.Type.valueOf(plugin.getConfig().getString(
                    "winner-celebration.firework-type", FireworkEffect.Type.BALL_LARGE.name())
                    .trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            return FireworkEffect.Type.BALL_LARGE;
        }
    }

    private List<Color> configuredColors(String path, List<Color> fallback) {
        // An empty or missing list means the fallback colors.
        List<String> configured = plugin.getConfig().getStringList(path);
        if (configured.isEmpty()) {
            return fallback;
        }
        List<Color> colors = new ArrayList<>();
        for (String value : configured) {
            // A leading "#" is removed and only six-digit hex entries are used: "#FF8800" becomes
            // 0xFF8800. Shorter or longer entries are ignored.
            String hex = value == null ? "" : value.trim().replace("#", "");
            try {
                if (hex.length() == 6) {
                    colors.add(Color.fromRGB(Integer.parseInt(hex, 16)));
                }
            } catch (IllegalArgumentException ignored) {
                // Invalid color entries are skipped.
            }
        }
        // If no entry was usable, the fallback is returned, so the firework always has at least
        // one color when the fallback has one.
        return colors.isEmpty() ? fallback : List.copyOf(colors);
    }

    private double boundedDouble(String path, double fallback, double minimum, double maximum) {
        // Reads a double setting and clamps it between minimum and maximum.
        return Math.max(minimum, Math.min(maximum, plugin.getConfig().getDouble(path, fallback)));
    }

    private void giveRandomItems() {
        // Only living participants who are connected receive items; offline players within their
        // grace get nothing.
        List<Participant> eligible = participants.values().stream()
                .filter(Participant::alive)
                .filter(Participant::connected)
                .toList();
        if (eligible.isEmpty()) {
            return;
        }

        // The map's item names are matched to materials; unknown names and non-item materials are
        // dropped before the loot service sees the pool.
        List<Material> mapPool = activeMap == null ? List.of()
                : activeMap.itemPool().stream()
                .map(Material::matchMaterial)
                .filter(Objects::nonNull)
                .filter(Material::isItem)
                .toList();
        Map<UUID, LootProfileService.LootDrop> drops = lootProfiles.createDrops(eligible.stream()
                .map(Participant::playerId).toList(), selectedLootProfile, mapPool);
        // The modifier multiplier repeats each player's drop; a drop of 16 arrows with multiplier
        // 2 adds 32 to that player's item statistics.
        int multiplier = modifierService.itemMultiplier(activeModifiers);

        for (Participant participant : eligible) {
            Player player = Bukkit.getPlayer(participant.playerId());
            LootProfileService.LootDrop drop = drops.get(participant.playerId());
            if (player == null || drop == null) {
                continue;
            }
            long received = 0;
            for (int repeat = 0; repeat < multiplier; repeat++) {
                // Each repeat works on a clone, because giveToHotbar changes the amount of the
                // stack it is given.
                ItemStack item = drop.item().clone();
                received += item.getAmount();
                if (modifierService.hotbarOnly(activeModifiers)) {
                    giveToHotbar(player, item);
                } else {
                    // Items that do not fit are dropped at the player's feet only when
                    // "loot-profiles.drop-overflow-items" is set; otherwise they are lost.
                    Map<Integer, ItemStack> overflow = player.getInventory().addItem(item);
                    if (configurationFiles.lootProfiles().getBoolean("loot-profiles.drop-overflow-items", true)) {
                        overflow.values().forEach(value -> player.getWorld().dropItemNaturally(player.getLocation(), value));
                    }
                }
            }
            stats.recordItems(participant.playerId(), participant.playerName(), received);
        }
    }

    private void giveToHotbar(Player player, ItemStack item) {
        // Only slots 0..8 are used. An empty slot takes the whole rest of the stack; a similar
        // stack is topped up first, so 10 items onto a stack of 60 of 64 move 4 and carry 6 on to
        // the next slot.
        for (int slot = 0; slot < 9; slot++) {
            ItemStack existing = player.getInventory().getItem(slot);
            if (existing == null || existing.getType() == Material.AIR) {
                player.getInventory().setItem(slot, item);
                return;
            }
            if (existing.isSimilar(item) && existing.getAmount() < existing.getMaxStackSize()) {
                int moved = Math.min(item.getAmount(), existing.getMaxStackSize() - existing.getAmount());
                existing.setAmount(existing.getAmount() + moved);
                item.setAmount(item.getAmount() - moved);
                if (item.getAmount() <= 0) {
                    return;
                }
            }
        }
        // Whatever is left after all nine slots is dropped only when the HOTBAR_ONLY drop setting
        // allows it.
        if (configurationFiles.modifiers().getBoolean("round-modifiers.types.HOTBAR_ONLY.drop-items-when-full", true)) {
            player.getWorld().dropItemNaturally(player.getLocation(), item);
        }
    }

    private void prepare(Player player, GameMode mode) {
        // Clears inventory, armour, off-hand and effects and refills health and hunger, so every
        // phase starts from the same player state; flight is allowed only in spectator game mode.
        player.closeInventory();
        player.getInventory().clear();
        player.getInventory().setArmorContents(new ItemStack[4]);
        player.getInventory().setItemInOffHand(new ItemStack(Material.AIR));
        player.getActivePotionEffects().forEach(effect -> player.removePotionEffect(effect.getType()));
        player.setGameMode(mode);
        if (player.isFlying()) {
            player.setFlying(false);
        }
        player.setAllowFlight(mode == GameMode.SPECTATOR);
        player.setFoodLevel(20);
        player.setSaturation(20f);
        player.setLevel(0);
        player.setExp(0f);
        player.setHealth(PaperCompatibility.maximumHealth(player));
    }

    private void announceCountdown() {
        broadcast("countdown", Map.of("seconds", countdown));
    }

    private void broadcast(String key, Map<String, ?> placeholders) {
        // Messages go only to participants who are online.
        for (UUID playerId : participants.keySet()) {
            Player player = Bukkit.getPlayer(playerId);
            if (player != null) {
                messages.send(player, key, placeholders);
            }
        }
    }

    private void updateScoreboards() {
        for (UUID id : participants.keySet()) {
            Player player = Bukkit.getPlayer(id);
            if (player != null) {
                updateScoreboard(player);
            }
        }
    }

    private void updateScoreboard(Player player) {
        boolean sidebarEnabled = configurationFiles.scoreboard().getBoolean("scoreboard.enabled", true);
        boolean collisionEnabled = teamCollisionEnabled();
        Scoreboard scoreboard = player.getScoreboard();
        SidebarState sidebarState = sidebarStates.get(player.getUniqueId());
        // The session writes only to a scoreboard it created itself; if the player now shows
        // another one, a new scoreboard is created below instead of reusing the foreign one.
        boolean ownsScoreboard = sidebarState != null && sidebarState.scoreboard == scoreboard;
        // With both the sidebar and collision teams off, only this session's objective is removed,
        // and the cached state is dropped.
        if (!sidebarEnabled && !collisionEnabled) {
            Objective objective = scoreboard.getObjective("vrib");
            if (ownsScoreboard && objective != null) {
                objective.unregister();
            }
            removeCollisionTeams(scoreboard);
            sidebarStates.remove(player.getUniqueId());
            return;
        }

        if (!ownsScoreboard) {
            scoreboard = Bukkit.getScoreboardManager().getNewScoreboard();
            sidebarState = new SidebarState(scoreboard);
            sidebarStates.put(player.getUniqueId(), sidebarState);
            player.setScoreboard(scoreboard);
        }
        // Collision teams are rebuilt only when the signature changes, which covers the collision
        // options, team count and every participant's team.
        String collisionSignature = collisionEnabled ? collisionSignature() : "disabled";
        if (!collisionSignature.equals(sidebarState.collisionSignature)) {
            if (collisionEnabled) {
                syncCollisionTeams(scoreboard);
            } else {
                removeCollisionTeams(scoreboard);
            }
            sidebarState.collisionSignature = collisionSignature;
        }
        Objective objective = scoreboard.getObjective("vrib");
        // A disabled sidebar keeps the collision teams but clears the cached sidebar data, so
        // re-enabling it rebuilds everything.
        if (!sidebarEnabled) {
            if (objective != null) {
                objective.unregister();
            }
            sidebarState.title = null;
            sidebarState.lines = List.of();
            sidebarState.hideNumbers = null;
            return;
        }
        boolean objectiveCreated = false;
        if (objective == null) {
            objective = scoreboard.registerNewObjective("vrib", Criteria.DUMMY,
                    Component.empty());
            objective.setDisplaySlot(DisplaySlot.SIDEBAR);
            objectiveCreated = true;
        }

        Map<String, String> placeholders = scoreboardPlaceholders(player);
        String title = renderScoreboardText(configurationFiles.scoreboard().getString("scoreboard.title",
                "<gradient:#67e8f9:#818cf8><bold>RANDOM ITEM BATTLE</bold></gradient>"), placeholders);
        if (objectiveCreated || !title.equals(sidebarState.title)) {
            objective.displayName(messages.raw(title));
            sidebarState.title = title;
        }

        boolean hideNumbers = configurationFiles.scoreboard()
                .getBoolean("scoreboard.hide-score-numbers", true);
        // A null cached value means the number format was never written to this scoreboard.
        boolean numberFormatChanged = sidebarState.hideNumbers == null
                || sidebarState.hideNumbers != hideNumbers;
        if (objectiveCreated || numberFormatChanged) {
            objective.numberFormat(hideNumbers ? NumberFormat.blank() : null);
            sidebarState.hideNumbers = hideNumbers;
        }

        List<String> lines = scoreboardLines(player, placeholders);
        List<String> previous = sidebarState.lines;
        // Lines are diffed against the previous render: going from 5 lines to 3 resets entries 3
        // and 4 and only changed texts are rewritten.
        int maximum = Math.max(previous.size(), lines.size());
        for (int index = 0; index < maximum; index++) {
            String entry = "vrib_" + index;
            if (index >= lines.size()) {
                scoreboard.resetScores(entry);
                continue;
            }
            Score score = objective.getScore("vrib_" + index);
            boolean newLine = objectiveCreated || index >= previous.size();
            if (newLine || !lines.get(index).equals(previous.get(index))) {
                score.customName(messages.raw(lines.get(index)));
            }
            if (newLine || numberFormatChanged) {
                score.numberFormat(hideNumbers ? NumberFormat.blank() : null);
            }
            // Scores run from lines.size() down to 1, so the first configured line is on top; with
            // 3 lines the scores are 3, 2 and 1.
            int position = lines.size() - index;
            // A change in line count shifts every position, so every score is rewritten in that
            // case.
            if (newLine || previous.size() != lines.size() || score.getScore() != position) {
                score.setScore(position);
            }
        }
        sidebarState.lines = List.copyOf(lines);
    }

    private String collisionSignature() {
        // The signature joins the collision option status, the team count and name=team for each
        // participant in join order.
        StringBuilder signature = new StringBuilder(64)
                .append(collisionStatus(
                        plugin.getConfig().getBoolean("team-collision.teammates-collide", false),
                        plugin.getConfig().getBoolean("team-collision.opponents-collide", true)))
                .append(':')
                .append(activeMap == null ? teamCount() : activeMap.spawns().size());
        for (Participant participant : participants.values()) {
            signature.append('|')
                    .append(participant.playerName())
                    .append('=')
                    .append(effectiveCollisionTeam(participant));
        }
        return signature.toString();
    }

    private boolean teamCollisionEnabled() {
        // Collision teams exist only in team arenas with "team-collision.enabled" on.
        return arena.mode() == ArenaMode.TEAMS
                && plugin.getConfig().getBoolean("team-collision.enabled", true);
    }

    private void syncCollisionTeams(Scoreboard scoreboard) {
        Team.OptionStatus collision = collisionStatus(
                plugin.getConfig().getBoolean("team-collision.teammates-collide", false),
                plugin.getConfig().getBoolean("team-collision.opponents-collide", true));
        // Before a map is active, the number of teams is the smallest spawn count among votable
        // maps.
        int count = activeMap == null ? teamCount() : activeMap.spawns().size();
        Set<String> participantNames = participants.values().stream()
                .map(Participant::playerName)
                .collect(Collectors.toSet());
        for (int teamIndex = 0; teamIndex < count; teamIndex++) {
            Team team = scoreboard.getTeam(collisionTeamName(teamIndex));
            if (team == null) {
                team = scoreboard.registerNewTeam(collisionTeamName(teamIndex));
            }
            team.setOption(Team.Option.COLLISION_RULE, collision);
            Set<String> wanted = new HashSet<>();
            for (Participant participant : participants.values()) {
                if (effectiveCollisionTeam(participant) == teamIndex) {
                    wanted.add(participant.playerName());
                }
            }
            // Only the difference to the current team entries is applied.
            Set<String> stale = new HashSet<>(team.getEntries());
            stale.removeAll(wanted);
            if (!stale.isEmpty()) {
                team.removeEntries(stale);
            }
            wanted.removeAll(team.getEntries());
            if (!wanted.isEmpty()) {
                team.addEntries(wanted);
            }
        }
        // Teams from an earlier, larger team count are removed; with a count of 2, "vrib_team_2"
        // and higher are unregistered, and so is any name that does not parse.
        for (Team team : new HashSet<>(scoreboard.getTeams())) {
            if (team.getName().startsWith("vrib_team_") && collisionTeamIndex(team.getName()) >= count) {
                team.unregister();
            }
        }
        // Entries of players who are no longer participants are removed from every remaining
        // collision team.
        for (Team team : scoreboard.getTeams()) {
            if (!team.getName().startsWith("vrib_team_")) {
                continue;
            }
            Set<String> stale = new HashSet<>(team.getEntries());
            stale.removeAll(participantNames);
            if (!stale.isEmpty()) {
                team.removeEntries(stale);
            }
        }
    }

    private int effectiveCollisionTeam(Participant participant) {
        // Before teams are assigned the chosen team is used; automatic players have -1 and so
        // belong to no collision team.
        return state == GameState.WAITING || state == GameState.COUNTDOWN || state == GameState.PREPARING
                ? participant.selectedTeam() : participant.team();
    }

    private void removeCollisionTeams(Scoreboard scoreboard) {
        for (Team team : new HashSet<>(scoreboard.getTeams())) {
            if (team.getName().startsWith("vrib_team_")) {
                team.unregister();
            }
        }
    }

    private String collisionTeamName(int team) {
        // The index is written in base 36, so team 10 becomes "vrib_team_a"; negative indexes are
        // clamped to 0.
        return "vrib_team_" + Integer.toString(Math.max(0, team), 36);
    }

    private int collisionTeamIndex(String name) {
        try {
            // The base-36 parse reverses collisionTeamName; a suffix that does not parse gives
            // Integer.MAX_VALUE, which is always at least the team count.
            return Integer.parseInt(name.substring("vrib_team_".length()), 36);
        } catch (RuntimeException ignored) {
            return Integer.MAX_VALUE;
        }
    }

    static Team.OptionStatus collisionStatus(boolean teammatesCollide, boolean opponentsCollide) {
        // Teammates-collide and opponents-collide map to ALWAYS (both), FOR_OWN_TEAM (teammates
        // only), FOR_OTHER_TEAMS (opponents only) and NEVER (neither).
        if (teammatesCollide) {
            return opponentsCollide ? Team.OptionStatus.ALWAYS : Team.OptionStatus.FOR_OWN_TEAM;
        }
        return opponentsCollide ? Team.OptionStatus.FOR_OTHER_TEAMS : Team.OptionStatus.NEVER;
    }

    private Map<String, String> scoreboardPlaceholders(Player player) {
        Participant participant = participants.get(player.getUniqueId());
        long alive = participants.values().stream().filter(Participant::alive).count();
        int interval = currentItemInterval();
        int limit = roundLimitSeconds();
        // The team text is "Solo" in solo arenas, "Unassigned" for non-participants, "Automatic"
        // for lobby players without a choice, and otherwise the team color plus its name.
        String team = arena.mode() == ArenaMode.SOLO
                ? scoreboardValue("solo", "<white>Solo")
                : participant == null
                ? scoreboardValue("unassigned", "<gray>Unassigned")
                : participant.selectedTeam() < 0
                && (state == GameState.WAITING || state == GameState.COUNTDOWN)
                ? scoreboardValue("automatic-team", "<gray>Automatic")
                : teamColor(participant.team()) + teamName(participant.team());
        // Start-vote progress appears only when start voting is on and this player may use the
        // start item.
        String voteProgress = arena.startVotePercent() > 0 && mayUseStartItem(player)
                ? "<green>" + startVotes.size() + "<dark_gray>/<white>" + requiredStartVotes()
                : scoreboardValue("disabled", "<gray>Disabled");

        Map<String, String> placeholders = new LinkedHashMap<>();
        placeholders.put("player", player.getName());
        placeholders.put("arena", arena.name());
        placeholders.put("round", roundId);
        String roundNumber = friendlyRoundNumber(roundId);
        placeholders.put("round_number", roundNumber);
        placeholders.put("round_label", scoreboardValue("round-label", "Round %round%")
                .replace("%round%", roundNumber));
        placeholders.put("mode", scoreboardValue("modes." + arena.mode().name().toLowerCase(Locale.ROOT),
                arena.mode().name()));
        placeholders.put("status", stateDisplay(player));
        placeholders.put("players", String.valueOf(participants.size()));
        placeholders.put("max_players", String.valueOf(maximumPlayers()));
        placeholders.put("map", activeMap == null ? scoreboardValue("no-map", "Voting...") : activeMap.name());
        placeholders.put("map_vote", mapVotes.getOrDefault(player.getUniqueId(),
                scoreboardValue("no-map-vote", "No map selected")));
        placeholders.put("team", team);
        placeholders.put("start_vote_progress", voteProgress);
        // During the sudden-death teleport countdown this placeholder shows that countdown instead
        // of the lobby or freeze value.
        placeholders.put("countdown", String.valueOf(Math.max(0,
                suddenDeathCountdown > 0 ? suddenDeathCountdown : countdown)));
        placeholders.put("alive", String.valueOf(alive));
        // Spectators are participants not marked alive, which includes every lobby player whose
        // alive flag is false.
        placeholders.put("spectators", String.valueOf(Math.max(0L, participants.size() - alive)));
        placeholders.put("kills", String.valueOf(kills.getOrDefault(player.getUniqueId(), 0)));
        placeholders.put("next_item", String.valueOf(Math.max(0, interval - itemClock)));
        placeholders.put("item_interval", String.valueOf(interval));
        placeholders.put("match_phase", suddenDeath
                ? scoreboardValue("sudden-death", "<red><bold>SUDDEN DEATH</bold>")
                : halftimeActive() ? scoreboardValue("halftime", "<gold><bold>HALFTIME</bold>")
                : scoreboardValue("opening", "<green>OPENING"));
        // Time until halftime is the remaining round time minus the halftime threshold; 900
        // seconds left with halftime at 600 shows 05:00.
        placeholders.put("halftime_in", !plugin.getConfig().getBoolean("halftime.enabled", true)
                ? scoreboardValue("disabled", "<gray>Disabled")
                : halftimeActive()
                ? scoreboardValue("now", "<gold><bold>NOW</bold>")
                : clock(Math.max(0, remainingSeconds() - halftimeRemainingSeconds())));
        placeholders.put("time_left", clock(Math.max(0, limit - elapsed)));
        placeholders.put("result", endResult);
        placeholders.put("ending", String.valueOf(Math.max(0, ending)));
        placeholders.put("loot_profile", lootProfiles.displayName(selectedLootProfile));
        placeholders.put("modifiers", modifierService.display(activeModifiers));
        placeholders.put("sudden_death", suddenDeath
                ? scoreboardValue("active", "<red><bold>ACTIVE</bold>")
                : scoreboardValue("inactive", "<gray>Inactive"));
        placeholders.put("match_type", tournament
                ? scoreboardValue("match-types.tournament", "<gold>Tournament")
                : privateMatch
                ? scoreboardValue("match-types.private", "<yellow>Private")
                : scoreboardValue("match-types.public", "<green>Public"));
        placeholders.put("series_round", String.valueOf(seriesRound));
        placeholders.put("series_score", seriesScoreDisplay());
        return placeholders;
    }

    /**
     * Converts a round id of the form "R" followed by a base36 number into the decimal number
     * shown to players, or "?" if the id does not have that form.
     */
    static String friendlyRoundNumber(String roundId) {
        // Needs at least two characters and a leading "R" or "r". "R1Z" gives 1*36+35 = 71, while
        // "R" or "X12" gives "?".
        if (roundId == null || roundId.length() < 2
                || Character.toUpperCase(roundId.charAt(0)) != 'R') {
            return "?";
        }
        try {
            return Long.toString(Long.parseLong(roundId.substring(1), 36));
        } catch (NumberFormatException exception) {
            return "?";
        }
    }

    private List<String> scoreboardLines(Player player, Map<String, String> placeholders) {
        // The config path holds one line list per phase, for example "scoreboard.lines.waiting" or
        // "scoreboard.lines.sudden-death-spectating".
        String path = "scoreboard.lines." + scoreboardPhase(player);
        List<String> configured = configurationFiles.scoreboard().getStringList(path);
        // Line count is capped at "scoreboard.max-lines", clamped to 1..15.
        int maximum = Math.max(1, Math.min(15,
                configurationFiles.scoreboard().getInt("scoreboard.max-lines", 15)));
        List<String> rendered = new ArrayList<>();
        for (String line : configured) {
            rendered.add(renderScoreboardText(line, placeholders));
            if (rendered.size() >= maximum) {
                break;
            }
        }
        return rendered;
    }

    private String renderScoreboardText(String text, Map<String, String> placeholders) {
        String value = text;
        // Each placeholder is a plain text replace of "%key%", done in the map's insertion order.
        for (Map.Entry<String, String> placeholder : placeholders.entrySet()) {
            value = value.replace("%" + placeholder.getKey() + "%", placeholder.getValue());
        }
        return value;
    }

    private String scoreboardPhase(Player player) {
        Participant participant = participants.get(player.getUniqueId());
        // The checks go from most to least specific: sudden-death spectating, spectating, sudden
        // death, halftime, then the plain state name.
        if (state == GameState.RUNNING && suddenDeath
                && participant != null && !participant.alive()) {
            return "sudden-death-spectating";
        }
        if (state == GameState.RUNNING && participant != null && !participant.alive()) {
            return "spectating";
        }
        if (state == GameState.RUNNING && suddenDeath) {
            return "sudden-death";
        }
        if (state == GameState.RUNNING && halftimeActive()) {
            return "halftime";
        }
        return state.name().toLowerCase(Locale.ROOT);
    }

    private String stateDisplay(Player player) {
        Participant participant = participants.get(player.getUniqueId());
        if (state == GameState.RUNNING && participant != null && !participant.alive()) {
            return scoreboardValue("states.spectating", "<gray>Spectating");
        }
        return switch (state) {
            case WAITING -> scoreboardValue("states.waiting", "<green>Waiting");
            case COUNTDOWN -> scoreboardValue("states.countdown", "<yellow>Countdown");
            case PREPARING -> scoreboardValue("states.preparing", "<aqua>Preparing world");
            case STARTING -> scoreboardValue("states.starting", "<gold>Get ready");
            case RUNNING -> scoreboardValue("states.running", "<red>Fighting");
            case ENDING -> scoreboardValue("states.ending", "<light_purple>Finished");
        };
    }

    private String scoreboardValue(String path, String fallback) {
        return configurationFiles.scoreboard().getString(
                "scoreboard.placeholder-values." + path, fallback);
    }

    private int currentItemInterval() {
        // HalftimeRules picks the base or halftime interval, then the modifier service adjusts it
        // for active modifiers and sudden death.
        int base = HalftimeRules.itemInterval(halftimeActive(),
                plugin.getConfig().getInt("random-item-interval-seconds", 5),
                plugin.getConfig().getInt("halftime.random-item-interval-seconds", 10));
        return modifierService.itemInterval(activeModifiers, base, suddenDeath);
    }

    private boolean itemDeliveriesStopped() {
        // Deliveries stop only when SuddenDeathRules says so, from sudden-death status and
        // "sudden-death.stop-item-deliveries".
        return SuddenDeathRules.stopsItemDeliveries(suddenDeath,
                configurationFiles.modifiers().getBoolean("sudden-death.stop-item-deliveries", true));
    }

    private boolean halftimeActive() {
        return HalftimeRules.active(
                plugin.getConfig().getBoolean("halftime.enabled", true),
                roundLimitSeconds(), elapsed, halftimeRemainingSeconds());
    }

    private int halftimeRemainingSeconds() {
        return Math.max(0, plugin.getConfig().getInt("halftime.remaining-seconds", 600));
    }

    private int remainingSeconds() {
        return Math.max(0, roundLimitSeconds() - elapsed);
    }

    private int baseRoundLimitSeconds() {
        // The base limit is at least 30 seconds, whatever is configured.
        return Math.max(30, plugin.getConfig().getInt("round-time-limit-seconds", 900));
    }

    private int roundLimitSeconds() {
        return baseRoundLimitSeconds() + roundExtensionSeconds;
    }

    private String clock(int seconds) {
        // Minutes and seconds with two digits each: 125 gives "02:05".
        return String.format(Locale.ROOT, "%02d:%02d", seconds / 60, seconds % 60);
    }

    public void recordBlock(Block block) {
        // Only blocks inside the active map during RUNNING are recorded, and only their first
        // state is kept.
        if (state == GameState.RUNNING && containsActive(block.getLocation())) {
            changedBlocks.putIfAbsent(BlockKey.from(block), block.getState());
        }
    }

    public void recordBlockAndNeighbors(Block block) {
        recordBlock(block);
        // Records the block and its six direct neighbours, for changes that can also affect
        // attached or adjacent blocks.
        for (BlockFace face : List.of(
                BlockFace.UP,
                BlockFace.DOWN,
                BlockFace.NORTH,
                BlockFace.SOUTH,
                BlockFace.EAST,
                BlockFace.WEST
        )) {
            recordBlock(block.getRelative(face));
        }
    }

    public void recordState(BlockState blockState) {
        if (state == GameState.RUNNING && containsActive(blockState.getLocation())) {
            changedBlocks.putIfAbsent(BlockKey.from(blockState.getBlock()), blockState);
        }
    }

    private void restoreChangedBlocks() {
        // The values are copied into a list, because both passes below must visit the same
        // snapshots in the same order.
        List<BlockState> snapshots = new ArrayList<>(changedBlocks.values());
        // Clear all recorded blocks first, then restore the snapshots without physics.
        for (BlockState snapshot : snapshots) {
            Block block = snapshot.getBlock();
            // The chunk is loaded first, so the block write below goes into the world.
            if (!block.getChunk().isLoaded()) {
                block.getChunk().load();
            }
            block.setType(Material.AIR, false);
        }
        int failures = 0;
        for (BlockState snapshot : snapshots) {
            // Forced update without physics; each snapshot that fails is counted and reported in
            // one warning.
            if (!snapshot.update(true, false)) {
                failures++;
            }
        }
        if (failures > 0) {
            plugin.getLogger().warning("Could not restore " + failures + " arena block snapshots.");
        }
    }

    public void trackEntity(Entity entity) {
        // Only non-player entities inside the active map during RUNNING are tracked for removal.
        if (state == GameState.RUNNING && containsActive(entity.getLocation()) && !(entity instanceof Player)) {
            spawnedEntities.add(entity.getUniqueId());
        }
    }

    public boolean sameTeam(Player first, Player second) {
        return sameTeam(first, second.getUniqueId());
    }

    public boolean sameTeam(Player player, UUID otherId) {
        // The other player is looked up among round combatants, so a teammate who left still
        // counts; outside team mode this is always false.
        Participant first = participants.get(player.getUniqueId());
        RoundCombatant second = roundCombatants.get(otherId);
        return arena.mode() == ArenaMode.TEAMS && first != null && second != null
                && first.team() == second.team();
    }

    public boolean isRoundCombatant(UUID playerId) {
        return roundCombatants.containsKey(playerId);
    }

    public boolean isAlive(UUID playerId) {
        Participant participant = participants.get(playerId);
        return participant != null && participant.alive();
    }

    public boolean blocksRegeneration(EntityRegainHealthEvent.RegainReason reason) {
        return modifierService.blocksRegeneration(activeModifiers, reason);
    }

    public boolean explosiveProjectiles() {
        return modifierService.explosiveProjectiles(activeModifiers);
    }

    public float projectileExplosionPower() {
        return modifierService.explosionPower();
    }

    public boolean projectileExplosionFire() {
        return modifierService.explosionFire();
    }

    public boolean projectileExplosionBreakBlocks() {
        return modifierService.explosionBreakBlocks();
    }

    /** Records damage statistics while the round is running. */
    public void recordDamage(UUID attackerId, String attackerName, Player victim, double damage) {
        if (state != GameState.RUNNING || victim == null || damage <= 0) {
            return;
        }
        stats.recordDamage(attackerId, attackerName, victim.getUniqueId(), victim.getName(), damage);
    }

    public String combatantName(UUID playerId) {
        RoundCombatant combatant = roundCombatants.get(playerId);
        return combatant == null ? null : combatant.playerName();
    }

    public boolean mayOwnedMobTarget(UUID ownerId, Player target) {
        Participant owner = participants.get(ownerId);
        Participant victim = participants.get(target.getUniqueId());
        // OwnedMobRules gets the facts: owner and target membership, target alive, same player,
        // team mode, and same team.
        return OwnedMobRules.mayTarget(
                owner != null,
                victim != null,
                victim != null && victim.alive(),
                ownerId.equals(target.getUniqueId()),
                arena.mode() == ArenaMode.TEAMS,
                owner != null && victim != null && owner.team() == victim.team());
    }

    public Player nearestOwnedMobEnemy(UUID ownerId, Location origin) {
        // The nearest allowed target is a living, online participant in the origin's world,
        // measured by squared distance; null when there is none.
        return participants.values().stream()
                .filter(Participant::alive)
                .map(participant -> Bukkit.getPlayer(participant.playerId()))
                .filter(Objects::nonNull)
                .filter(player -> mayOwnedMobTarget(ownerId, player))
                .filter(player -> player.getWorld().equals(origin.getWorld()))
                .min(Comparator.comparingDouble(player ->
                        player.getLocation().distanceSquared(origin)))
                .orElse(null);
    }

    public boolean hasPlayer(UUID id) {
        return participants.containsKey(id);
    }

    public boolean containsActive(Location location) {
        // The active map decides containment using the configured build height above the highest
        // spawn and the depth below the lowest corner.
        return activeMap != null && activeMap.contains(
                location,
                plugin.getConfig().getInt("gameplay.build-height-above-highest-spawn", 32),
                plugin.getConfig().getInt("gameplay.build-depth-below-lowest-corner", 1)
        );
    }

    /**
     * Phantoms are checked only horizontally against the active map, widened by a configured
     * margin, so their height above the players does not matter.
     */
    public boolean blocksPhantomAt(Location location) {
        // Phantoms in another world, or with no map active, are never blocked.
        if (activeMap == null || location == null || location.getWorld() == null
                || !activeMap.world().equals(location.getWorld().getName())) {
            return false;
        }
        boolean enabled = plugin.getConfig().getBoolean("gameplay.phantoms.prevent-in-rounds", true);
        // The horizontal margin is clamped to 0..256 blocks before PhantomRoundRules takes the
        // final decision.
        int margin = Math.max(0, Math.min(256,
                plugin.getConfig().getInt("gameplay.phantoms.horizontal-margin-blocks", 64)));
        return PhantomRoundRules.blocked(enabled, state, templateRound,
                activeMap.containsHorizontal(location, margin));
    }

    /** Removes phantoms that are already inside the protected area of the active map. */
    private void purgeRoundPhantoms() {
        if (activeMap == null
                || !plugin.getConfig().getBoolean("gameplay.phantoms.prevent-in-rounds", true)) {
            return;
        }
        World world = Bukkit.getWorld(activeMap.world());
        if (world == null) {
            return;
        }
        // The entity list is copied, so phantoms can be removed while iterating.
        for (Phantom phantom : new ArrayList<>(
                world.getEntitiesByClass(Phantom.class))) {
            if (blocksPhantomAt(phantom.getLocation())) {
                phantom.remove();
            }
        }
    }

    public boolean isBelowDeathHeight(Location location) {
        return activeMap != null && activeMap.isBelowDeathHeight(
                location, plugin.getConfig().getInt("gameplay.void.map-offset-blocks", 8));
    }

    public BattleMap activeMap() {
        return activeMap;
    }

    public List<BattleMap> votableMaps() {
        // At least 2 players are assumed, so even a lone player only sees maps that can hold 2.
        int players = Math.max(2, participants.size());
        return arena.readyMaps().stream()
                .filter(mapAvailable)
                .filter(map -> map.maximumPlayers(arena.mode(), arena.playersPerTeam()) >= players)
                .toList();
    }

    public boolean vote(Player player, String mapName) {
        // Map votes are possible only for participants in WAITING or COUNTDOWN, and only for maps
        // currently votable.
        if (!hasPlayer(player.getUniqueId())
                || state == GameState.PREPARING
                || state == GameState.STARTING
                || state == GameState.RUNNING
                || state == GameState.ENDING) {
            return false;
        }
        BattleMap map = arena.map(mapName);
        if (map == null || !votableMaps().contains(map)) {
            return false;
        }
        mapVotes.put(player.getUniqueId(), map.name());
        broadcast("map-voted", Map.of("player", player.getName(), "map", map.name()));
        return true;
    }

    public long votesFor(BattleMap map) {
        return mapVotes.values().stream().filter(name -> name.equalsIgnoreCase(map.name())).count();
    }

    public boolean votedFor(Player player, BattleMap map) {
        return player != null && map != null
                && map.name().equalsIgnoreCase(mapVotes.getOrDefault(player.getUniqueId(), ""));
    }

    public int kills(Player player) {
        return player == null ? 0 : kills.getOrDefault(player.getUniqueId(), 0);
    }

    public int capacity(BattleMap map) {
        return map.maximumPlayers(arena.mode(), arena.playersPerTeam());
    }

    public boolean isAlive(Player player) {
        Participant participant = participants.get(player.getUniqueId());
        return participant != null && participant.alive();
    }

    /**
     * Decides whether one round member may see another. Players outside this round are always
     * visible; eliminated players may be hidden from living ones during the fight.
     */
    public boolean canSeeMember(Player viewer, Player target) {
        // Players from outside the round are always visible to each other through this check.
        Participant viewerParticipant = participants.get(viewer.getUniqueId());
        Participant targetParticipant = participants.get(target.getUniqueId());
        if (viewerParticipant == null || targetParticipant == null) {
            return true;
        }
        // In a private match without spectators, eliminated viewers cannot see living players in
        // any state.
        if (privateMatch && !viewerParticipant.alive() && targetParticipant.alive()
                && !configurationFiles.matches().getBoolean("private-matches.allow-spectators", true)) {
            return false;
        }
        // Otherwise hiding applies only during RUNNING: a living viewer does not see an eliminated
        // target when "spectator.hide-from-living-players" is on.
        return state != GameState.RUNNING
                || targetParticipant.alive()
                || !viewerParticipant.alive()
                || !configurationFiles.matches().getBoolean("spectator.hide-from-living-players", true);
    }

    public void spectatorChat(Player sender, Component content) {
        Participant source = participants.get(sender.getUniqueId());
        // Only eliminated participants of a running or ending round can use it; lobby players
        // never get here.
        if (source == null || source.alive() || (state != GameState.RUNNING && state != GameState.ENDING)) {
            return;
        }
        if (!privateSpectatorChat()) {
            return;
        }
        Component formatted = messages.plain(
                "spectator-chat-prefix", Map.of("player", sender.getName())).append(content);
        // The message goes to every online participant who is not alive, the sender included.
        for (Participant participant : participants.values()) {
            if (participant.alive()) {
                continue;
            }
            Player receiver = Bukkit.getPlayer(participant.playerId());
            if (receiver != null) {
                receiver.sendMessage(formatted);
            }
        }
    }

    public boolean privateSpectatorChat() {
        return configurationFiles.matches().getBoolean("spectator.private-chat", true);
    }

    public int playerCount() {
        return participants.size();
    }

    public int maximumPlayers() {
        // Once a map is active its capacity is the limit; before that, the largest capacity among
        // available ready maps.
        if (activeMap != null) {
            return capacity(activeMap);
        }
        return arena.readyMaps().stream()
                .filter(mapAvailable)
                .mapToInt(this::capacity)
                .max()
                .orElse(0);
    }

    public int minimumPlayers() {
        return arena.minimumPlayers();
    }

    public GameState state() {
        return state;
    }

    public boolean combatFrozen() {
        // Combat is frozen during the prestart freeze and during the sudden-death teleport
        // countdown.
        return state == GameState.STARTING
                || (state == GameState.RUNNING && suddenDeathCountdown > 0);
    }

    public String roundId() {
        return roundId;
    }

    public boolean usesTemplateRound() {
        return templateRound;
    }

    public int countdownSeconds() {
        return Math.max(0, countdown);
    }

    public Arena arena() {
        return arena;
    }

    public boolean isVoteItem(ItemStack item) {
        return hasKey(item, voteKey());
    }

    public boolean isStartVoteItem(ItemStack item) {
        return hasKey(item, startVoteKey());
    }

    public boolean isForceStartItem(ItemStack item) {
        return hasKey(item, forceStartKey());
    }

    public boolean isTeamSelectorItem(ItemStack item) {
        return hasKey(item, teamSelectorKey());
    }

    public boolean isLeaveItem(ItemStack item) {
        return hasKey(item, leaveKey());
    }

    public boolean isSpectatorTeleportItem(ItemStack item) {
        return hasKey(item, spectatorTeleportKey());
    }

    public boolean isSpectatorNextItem(ItemStack item) {
        return hasKey(item, spectatorNextKey());
    }

    public boolean isSpectatorPreviousItem(ItemStack item) {
        return hasKey(item, spectatorPreviousKey());
    }

    public boolean isPlayAgainItem(ItemStack item) {
        return hasKey(item, playAgainKey());
    }

    public boolean isLobbyControl(ItemStack item) {
        // Lobby controls are the vote, start-vote, force-start, team-selector and leave items;
        // spectator and play-again items are not included.
        return isVoteItem(item) || isStartVoteItem(item) || isForceStartItem(item) || isTeamSelectorItem(item)
                || isLeaveItem(item);
    }

    public void voteToStart(Player player) {
        if (!hasPlayer(player.getUniqueId())
                || state == GameState.PREPARING
                || state == GameState.STARTING
                || state == GameState.RUNNING
                || state == GameState.ENDING) {
            return;
        }
        if (arena.startVotePercent() <= 0) {
            messages.send(player, "start-voting-disabled");
            return;
        }
        if (!mayUseStartItem(player)) {
            messages.send(player, "start-item-no-permission");
            return;
        }
        // Set.add returns false for a repeat, so each player's start vote counts once.
        if (!startVotes.add(player.getUniqueId())) {
            messages.send(player, "already-voted-start");
            return;
        }

        broadcast("start-voted", Map.of("player", player.getName(), "votes", startVotes.size(), "required", requiredStartVotes()));
        // A new vote may reach the required share and shorten a running countdown.
        if (state == GameState.COUNTDOWN) {
            applyCountdownShortening();
        }
    }

    public void forceStartFromItem(Player player) {
        if (!hasPlayer(player.getUniqueId())) {
            return;
        }
        if (!mayUseForceStartItem(player)) {
            messages.send(player, "force-start-no-permission");
            return;
        }
        // startNow applies its own rules (lobby phase, at least 2 players); a refusal tells the
        // player without any broadcast.
        if (!startNow()) {
            messages.send(player, "force-start-unavailable");
            return;
        }
        broadcast("force-started", Map.of("player", player.getName()));
        plugin.getLogger().info(player.getName() + " force-started round " + roundId
                + " in arena " + arena.name() + " with the lobby item.");
    }

    private BattleMap selectMap() {
        List<BattleMap> eligible = votableMaps();
        if (eligible.isEmpty()) {
            return null;
        }
        // Ties are picked at random; with votes A=2, B=2, C=0, A and B each have a 50% chance, and
        // with no votes all eligible maps tie at 0.
        long highest = eligible.stream().mapToLong(this::votesFor).max().orElse(0);
        List<BattleMap> leaders = eligible.stream().filter(map -> votesFor(map) == highest).toList();
        return leaders.get(ThreadLocalRandom.current().nextInt(leaders.size()));
    }

    private List<Material> activeItemPool() {
        if (activeMap == null || activeMap.itemPool().isEmpty()) {
            return itemPool;
        }
        List<Material> selected = activeMap.itemPool().stream()
                .map(Material::matchMaterial)
                .filter(Objects::nonNull)
                .filter(Material::isItem)
                .filter(material -> material != Material.AIR)
                .toList();
        if (selected.isEmpty()) {
            return itemPool;
        }
        int blockWeight = Math.max(1, plugin.getConfig().getInt("loot.block-weight", 3));
        List<Material> weighted = new ArrayList<>();
        for (Material material : selected) {
            int entries = material.isBlock() ? blockWeight : 1;
            for (int index = 0; index < entries; index++) {
                weighted.add(material);
            }
        }
        return weighted;
    }

    private NamespacedKey voteKey() {
        // Keys are rebuilt on each call; NamespacedKey equality compares namespace and key, so
        // fresh instances still match items tagged earlier.
        return new NamespacedKey(plugin, "map_vote");
    }

    private NamespacedKey startVoteKey() {
        return new NamespacedKey(plugin, "start_vote");
    }

    private NamespacedKey forceStartKey() {
        return new NamespacedKey(plugin, "force_start");
    }

    private NamespacedKey teamSelectorKey() {
        return new NamespacedKey(plugin, "team_selector");
    }

    private NamespacedKey leaveKey() {
        return new NamespacedKey(plugin, "leave_arena");
    }

    /** Spectator items use their own keys, separate from the lobby controls. */
    private NamespacedKey spectatorTeleportKey() {
        return new NamespacedKey(plugin, "spectator_teleport");
    }

    private NamespacedKey spectatorNextKey() {
        return new NamespacedKey(plugin, "spectator_next");
    }

    private NamespacedKey spectatorPreviousKey() {
        return new NamespacedKey(plugin, "spectator_previous");
    }

    private NamespacedKey playAgainKey() {
        return new NamespacedKey(plugin, "play_again");
    }

    private void giveLobbyItems(Player player) {
        setLobbyItem(player, "items.map-voting", 0, Material.COMPASS,
                "<aqua><bold>Map Voting</bold> <gray>(Right-click)", voteKey());
        if (arena.mode() == ArenaMode.TEAMS) {
            setLobbyItem(player, "items.team-selector", 1, Material.WHITE_BANNER,
                    "<yellow><bold>Select Team</bold> <gray>(Right-click)", teamSelectorKey());
        }
        if (arena.startVotePercent() > 0 && mayUseStartItem(player)) {
            setLobbyItem(player, "items.start-vote", 4, Material.EMERALD,
                    "<green><bold>Vote to Start</bold> <gray>(Right-click)", startVoteKey());
        }
        // The force-start item avoids slot 8, which the leave item uses, and any taken slot; it
        // then takes the first empty slot in 0..7, or is skipped when all are full.
        if (ui.bool("items.force-start.enabled", true) && mayUseForceStartItem(player)) {
            int preferredSlot = ui.slot("items.force-start.slot", 7, 9);
            int slot = preferredSlot == 8 || player.getInventory().getItem(preferredSlot) != null
                    ? firstEmptyLobbySlot(player) : preferredSlot;
            if (slot >= 0) {
                player.getInventory().setItem(slot, ui.item("items.force-start", Material.NETHER_STAR,
                        "<gold><bold>Force Start</bold> <gray>(Right-click)", List.of(),
                        interfacePlaceholders(player), forceStartKey()));
            }
        }
        setLobbyItem(player, "items.leave", 8, Material.RED_DYE,
                "<red><bold>Leave Arena</bold> <gray>(Right-click)", leaveKey());
    }

    private void giveSpectatorItems(Player player) {
        // Spectator items are handed out only for the features the match config enables; the leave
        // item in slot 8 is always given.
        if (configurationFiles.matches().getBoolean("spectator.allow-teleport-menu", true)) {
            setLobbyItem(player, "items.spectator-teleporter", 0, Material.COMPASS,
                    "<aqua><bold>Player Teleporter</bold> <gray>(Right-click)", spectatorTeleportKey());
        }
        if (configurationFiles.matches().getBoolean("spectator.allow-next-previous-items", true)) {
            setLobbyItem(player, "items.spectator-previous", 1, Material.ARROW,
                    "<yellow><bold>Previous Player</bold>", spectatorPreviousKey());
            setLobbyItem(player, "items.spectator-next", 2, Material.SPECTRAL_ARROW,
                    "<yellow><bold>Next Player</bold>", spectatorNextKey());
        }
        setLobbyItem(player, "items.spectator-leave", 8, Material.RED_DYE,
                "<red><bold>Leave Spectator Mode</bold> <gray>(Right-click)", leaveKey());
    }

    private void giveEndingItems(Player player) {
        // NetworkRoundRules decides whether the play-again item is shown, from its two settings,
        // private status and restartAfterRound.
        if (NetworkRoundRules.showPlayAgain(
                configurationFiles.matches().getBoolean("spectator.play-again.enabled", true),
                configurationFiles.matches().getBoolean("spectator.play-again.join-next-public-round", true),
                privateMatch,
                restartAfterRound.getAsBoolean())) {
            setLobbyItem(player, "items.play-again", 7, Material.LIME_DYE,
                    "<green><bold>Play Again</bold> <gray>(Right-click)", playAgainKey());
        }
        if (configurationFiles.matches().getBoolean("ending.return-item.enabled", false)) {
            setLobbyItem(player, "items.spectator-leave", 8, Material.RED_DYE,
                    "<red><bold>Return</bold> <gray>(Right-click)", leaveKey());
        }
    }

    private void prepareSpectator(Player player) {
        // Spectating needs "spectator.enabled", and in private matches also
        // "private-matches.allow-spectators".
        boolean enabled = configurationFiles.matches().getBoolean("spectator.enabled", true)
                && (!privateMatch
                || configurationFiles.matches().getBoolean("private-matches.allow-spectators", true));
        // Without spectating the player is sent to the lobby in adventure mode with only a leave
        // item.
        if (!enabled) {
            prepare(player, GameMode.ADVENTURE);
            Location lobby = arena.lobby().toLocation();
            if (lobby != null) {
                player.teleport(lobby);
            }
            setLobbyItem(player, "items.spectator-leave", 8, Material.RED_DYE,
                    "<red><bold>Leave</bold> <gray>(Right-click)", leaveKey());
            return;
        }
        // A spectator stays where they were eliminated, in adventure mode, with optional flight,
        // no collision and permanent hidden invisibility.
        player.setGameMode(GameMode.ADVENTURE);
        boolean flight = configurationFiles.matches().getBoolean("spectator.allow-flight", true);
        player.setAllowFlight(flight);
        player.setFlying(flight);
        player.setCollidable(false);
        player.addPotionEffect(new PotionEffect(PotionEffectType.INVISIBILITY,
                Integer.MAX_VALUE, 0, false, false, false));
        giveSpectatorItems(player);
    }

    /** Living, connected participants a spectator can be teleported to. */
    public List<Player> spectatorTargets() {
        return participants.values().stream()
                .filter(Participant::alive)
                .filter(Participant::connected)
                .map(participant -> Bukkit.getPlayer(participant.playerId()))
                .filter(Objects::nonNull)
                .toList();
    }

    public boolean teleportSpectator(Player spectator, UUID targetId) {
        // Only eliminated participants may teleport, and only to a target that is alive in this
        // session.
        if (!hasPlayer(spectator.getUniqueId()) || isAlive(spectator)) {
            messages.send(spectator, "spectator-target-unavailable");
            return false;
        }
        Player target = Bukkit.getPlayer(targetId);
        if (target == null || !isAlive(target)) {
            messages.send(spectator, "spectator-target-unavailable");
            return false;
        }
        long now = System.currentTimeMillis();
        long cooldown = Math.max(0, configurationFiles.matches()
                .getLong("spectator.teleport-cooldown-milliseconds", 500));
        // Example: a 500 ms cooldown with the last teleport 200 ms ago leaves 300 ms, shown as
        // "0.3"; with no earlier teleport the stored time defaults to 0, so the remainder is
        // negative.
        long remaining = cooldown - (now
                - spectatorTeleports.getOrDefault(spectator.getUniqueId(), 0L));
        if (remaining > 0) {
            messages.send(spectator, "spectator-teleport-cooldown", Map.of("seconds",
                    String.format(Locale.ROOT, "%.1f", remaining / 1000.0)));
            return false;
        }
        if (!spectator.teleport(target.getLocation(), PlayerTeleportEvent.TeleportCause.PLUGIN)) {
            messages.send(spectator, "spectator-teleport-failed");
            return false;
        }
        // The cooldown time is stored only after a successful teleport.
        spectatorTeleports.put(spectator.getUniqueId(), now);
        messages.send(spectator, "spectator-teleported", Map.of("player", target.getName()));
        return true;
    }

    public boolean cycleSpectator(Player spectator, boolean next) {
        List<Player> targets = spectatorTargets();
        if (targets.isEmpty()) {
            messages.send(spectator, "spectator-no-targets");
            return false;
        }
        // Starts from the nearest target in the spectator's world; if none shares the world, index
        // 0 is the start.
        int nearest = 0;
        double distance = Double.MAX_VALUE;
        for (int index = 0; index < targets.size(); index++) {
            Player target = targets.get(index);
            if (!target.getWorld().equals(spectator.getWorld())) {
                continue;
            }
            double candidate = target.getLocation().distanceSquared(spectator.getLocation());
            if (candidate < distance) {
                distance = candidate;
                nearest = index;
            }
        }
        // Steps one target forward or back with wrap-around: with targets A, B, C and nearest A,
        // previous picks C and next picks B.
        int selected = Math.floorMod(nearest + (next ? 1 : -1), targets.size());
        return teleportSpectator(spectator, targets.get(selected).getUniqueId());
    }

    private void revealPlayer(Player player) {
        for (Player viewer : Bukkit.getOnlinePlayers()) {
            viewer.showPlayer(plugin, player);
        }
    }

    private void enforceWorldConditions() {
        // World rules apply only while a map is active in STARTING, RUNNING or ENDING.
        if (activeMap == null
                || (state != GameState.STARTING && state != GameState.RUNNING && state != GameState.ENDING)) {
            return;
        }
        World world = Bukkit.getWorld(activeMap.world());
        if (world == null) {
            return;
        }
        world.setStorm(false);
        world.setThundering(false);
        if (plugin.getConfig().getBoolean("gameplay.disable-locator-bar", true)) {
            // The second argument says whether the round uses the map's own world rather than a
            // runtime copy.
            worldRules.disableLocatorBar(world, activeWorldInstance == null);
        }
        if (plugin.getConfig().getBoolean("gameplay.lock-day-during-round", true)) {
            // Day time is clamped to 0..23999, and the world is changed only when its time
            // differs.
            long dayTime = Math.max(0, Math.min(23_999, plugin.getConfig().getLong("gameplay.day-time", 6_000)));
            if (world.getTime() != dayTime) {
                world.setTime(dayTime);
            }
        }
        enforceWorldDifficulty(world);
    }

    private void enforceWorldDifficulty(World world) {
        if (!plugin.getConfig().getBoolean("gameplay.lock-ingame-difficulty", true)) {
            return;
        }
        // Runtime copies get the difficulty without any record to restore, since the copy is
        // released afterwards; permanent battle worlds record their first difficulty.
        boolean runtimeWorld = activeWorldInstance != null;
        boolean sharedLobbyWorld = arena.lobby() != null && arena.lobby().world().equals(world.getName());
        // Never change the difficulty of a world that is shared with the lobby.
        if (!runtimeWorld && sharedLobbyWorld) {
            if (!sharedDifficultyWarning) {
                plugin.getLogger().warning("Arena " + arena.name() + " uses its lobby world as a legacy battle world. "
                        + "Difficulty was not changed because Bukkit difficulty applies to the complete world. "
                        + "Create a map template or use a separate map world for isolated EASY difficulty.");
                sharedDifficultyWarning = true;
            }
            return;
        }
        if (!runtimeWorld && previousDifficulty == null) {
            previousDifficulty = world.getDifficulty();
            controlledDifficultyWorld = world.getName();
        }
        Difficulty target;
        try {
            // The difficulty name is upper-cased before lookup; an unknown name falls back to
            // EASY.
            target = Difficulty.valueOf(plugin.getConfig().getString("gameplay.ingame-difficulty", "EASY")
                    .trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            target = Difficulty.EASY;
        }
        if (world.getDifficulty() != target) {
            world.setDifficulty(target);
        }
    }

    private void restoreWorldDifficulty() {
        // Restores only when a difficulty was recorded and its world is still loaded, then clears
        // the record in every case.
        if (previousDifficulty != null && controlledDifficultyWorld != null) {
            World world = Bukkit.getWorld(controlledDifficultyWorld);
            if (world != null && world.getDifficulty() != previousDifficulty) {
                world.setDifficulty(previousDifficulty);
            }
        }
        previousDifficulty = null;
        controlledDifficultyWorld = null;
    }

    private void setLobbyItem(Player player, String path, int fallbackSlot,
                              Material fallbackMaterial, String fallbackName, NamespacedKey key) {
        if (!ui.bool(path + ".enabled", true)) {
            return;
        }
        // ui.slot resolves the configured slot, passing 9 as the bound of the hotbar, before the
        // item is placed.
        int slot = ui.slot(path + ".slot", fallbackSlot, 9);
        player.getInventory().setItem(slot, ui.item(path, fallbackMaterial, fallbackName,
                List.of(), interfacePlaceholders(player), key));
    }

    private Map<String, Object> interfacePlaceholders(Player player) {
        Participant participant = participants.get(player.getUniqueId());
        // Team placeholders use the chosen team, so automatic players show as having no team.
        int team = participant == null ? -1 : selectedTeam(player);
        String stateName = state.name().toLowerCase(Locale.ROOT);
        String modeName = arena.mode().name().toLowerCase(Locale.ROOT);
        Map<String, Object> placeholders = new HashMap<>();
        placeholders.put("player", player.getName());
        placeholders.put("arena", arena.name());
        placeholders.put("round", friendlyRoundNumber(roundId));
        placeholders.put("round_id", roundId);
        placeholders.put("mode", ui.text("placeholder-values.modes." + modeName, arena.mode().name()));
        placeholders.put("state", ui.text("placeholder-values.states." + stateName, state.name()));
        placeholders.put("players", playerCount());
        placeholders.put("max_players", maximumPlayers());
        placeholders.put("map", activeMap == null
                ? ui.text("placeholder-values.no-map", "None") : activeMap.name());
        placeholders.put("map_vote", mapVotes.getOrDefault(player.getUniqueId(),
                ui.text("placeholder-values.no-map-vote", "No map selected")));
        placeholders.put("start_votes", startVotes.size());
        placeholders.put("required_start_votes", requiredStartVotes());
        placeholders.put("team", team < 0
                ? ui.text("placeholder-values.no-team", "None") : teamName(team));
        placeholders.put("team_color", team < 0 ? "" : teamColorCode(team));
        placeholders.put("kills", kills(player));
        return placeholders;
    }

    private void showConfiguredTitle(Player player, String path, Map<String, ?> placeholders,
                                     String fallbackTitle, String fallbackSubtitle, Sound fallbackSound) {
        // Defaults are 0 ticks fade-in, 20 ticks stay and 5 ticks fade-out; title and sound can
        // each be turned off separately.
        if (ui.bool(path + ".enabled", true)) {
            player.showTitle(PaperCompatibility.title(
                    ui.component(path + ".title", fallbackTitle, placeholders),
                    ui.component(path + ".subtitle", fallbackSubtitle, placeholders),
                    ui.ticks(path + ".fade-in", 0),
                    ui.ticks(path + ".stay", 20),
                    ui.ticks(path + ".fade-out", 5)));
        }
        if (ui.bool(path + ".sound-enabled", true)) {
            player.playSound(player.getLocation(), ui.sound(path + ".sound", fallbackSound),
                    ui.decimal(path + ".volume", 1f), ui.decimal(path + ".pitch", 1f));
        }
    }

    private boolean hasKey(ItemStack item, NamespacedKey key) {
        // An item counts as a control only if its persistent data holds the given key; null and
        // meta-less items never do.
        return item != null && item.hasItemMeta()
                && item.getItemMeta().getPersistentDataContainer().has(key);
    }

    private int requiredStartVotes() {
        // Only online participants who may use the start item count; 5 of them at 60% need
        // ceil(3.0) = 3 votes, and 0 of them still need 1.
        long eligible = participants.keySet().stream()
                .map(Bukkit::getPlayer)
                .filter(Objects::nonNull)
                .filter(this::mayUseStartItem)
                .count();
        return Math.max(1, (int) Math.ceil(eligible * (arena.startVotePercent() / 100.0)));
    }

    private boolean mayUseStartItem(Player player) {
        // The permission check can be turned off; a blank or missing permission name also lets
        // everyone vote.
        if (!plugin.getConfig().getBoolean("lobby-items.start-vote.permission-required", true)) {
            return true;
        }
        String permission = plugin.getConfig().getString(
                "lobby-items.start-vote.permission", "vrandomitembattle.start-item");
        return permission == null || permission.isBlank() || player.hasPermission(permission);
    }

    private boolean mayUseForceStartItem(Player player) {
        // Force start always checks its permission, unless the configured name is blank or
        // missing.
        String permission = plugin.getConfig().getString(
                "lobby-items.force-start.permission", "vrandomitembattle.force-start-item");
        return permission == null || permission.isBlank() || player.hasPermission(permission);
    }

    private int firstEmptyLobbySlot(Player player) {
        // Keep slot 8 free for the fixed leave item. A conflicting Force Start slot is
        // therefore treated as "choose the next free non-leave slot", not as "no slot".
        for (int slot = 0; slot < 8; slot++) {
            if (player.getInventory().getItem(slot) == null) {
                return slot;
            }
        }
        return -1;
    }

    public int teamCount() {
        if (arena.mode() != ArenaMode.TEAMS) {
            return 0;
        }
        // The team count is the smallest spawn count among votable maps, so a chosen team exists
        // on whichever map is picked; solo arenas have 0.
        return votableMaps().stream().mapToInt(map -> map.spawns().size()).min().orElse(0);
    }

    public int playersPerTeam() {
        return arena.playersPerTeam();
    }

    public int selectedTeam(Player player) {
        Participant participant = participants.get(player.getUniqueId());
        return participant == null ? -1 : participant.selectedTeam();
    }

    public int selectedPlayers(int team) {
        return (int) participants.values().stream()
                .filter(participant -> participant.selectedTeam() == team)
                .count();
    }

    public List<String> selectedPlayerNames(int team) {
        return participants.values().stream()
                .filter(participant -> participant.selectedTeam() == team)
                .map(Participant::playerName)
                .toList();
    }

    public boolean selectTeam(Player player, int team) {
        Participant participant = participants.get(player.getUniqueId());
        // Team choice is limited to team arenas in lobby phases, to valid indexes, and is locked
        // once a tournament series has fixed its teams.
        if (participant == null || arena.mode() != ArenaMode.TEAMS
                || (state != GameState.WAITING && state != GameState.COUNTDOWN)
                || (tournament && !seriesTeams.isEmpty())
                || team < 0 || team >= teamCount()) {
            messages.send(player, "team-selection-unavailable");
            return false;
        }
        // The player's own earlier choice is not counted, so re-selecting a full team they already
        // belong to succeeds.
        long occupied = participants.values().stream()
                .filter(other -> other != participant && other.selectedTeam() == team)
                .count();
        if (occupied >= arena.playersPerTeam()) {
            messages.send(player, "team-full", Map.of("team", teamName(team)));
            return false;
        }
        // Both the choice and the current team are set, so the sidebar shows the team at once.
        participant.selectedTeam(team);
        participant.team(team);
        broadcast("team-selected", Map.of(
                "player", player.getName(), "team", teamName(team), "color", teamColor(team)));
        updateScoreboards();
        return true;
    }

    public String teamName(int team) {
        List<String> names = ui.strings("teams.names",
                List.of("Red Team", "Blue Team", "Green Team", "Yellow Team", "Purple Team", "Aqua Team"));
        // Names come from "teams.names"; a missing or blank entry becomes "Team " plus the index
        // plus one, so index 7 gives "Team 8".
        return team >= 0 && team < names.size() && !names.get(team).isBlank()
                ? names.get(team) : "Team " + (team + 1);
    }

    public String teamColorCode(int team) {
        return teamColor(team);
    }

    /** A player of the current round with the name and team recorded at its start. */
    private record RoundCombatant(String playerName, int team) {
    }
    /** A recent hostile effect used as fallback kill credit. */
    private record CombatInfluence(UUID attackerId, String attackerName, long atMillis) {
    }

    /** The player credited with an elimination. */
    private record KillCredit(UUID attackerId, String attackerName) {
    }


    private void applyCountdownShortening() {
        // Shortening only applies during COUNTDOWN and only lowers the value.
        if (state != GameState.COUNTDOWN) {
            return;
        }
        boolean enoughPlayers = arena.shortenAtPlayers() > 0
                && participants.size() >= arena.shortenAtPlayers();
        boolean enoughVotes = arena.startVotePercent() > 0
                && startVotes.size() >= requiredStartVotes();
        // Either the player threshold or the start-vote share triggers it; a countdown at 40 with
        // 10 configured drops to 10, and since it is then no longer above 10, the message is sent
        // once.
        if ((enoughPlayers || enoughVotes) && countdown > arena.shortenedCountdownSeconds()) {
            countdown = arena.shortenedCountdownSeconds();
            broadcast("countdown-shortened", Map.of("seconds", countdown));
        }
    }

    private void updateCountdownExperience() {
        // Progress is the elapsed share of the initial countdown: initial 30 with 20 left gives
        // 0.333; an initial value of 0 gives 0.
        float progress = countdownInitial <= 0 ? 0f
                : Math.max(0f, Math.min(1f, (float) (countdownInitial - countdown) / countdownInitial));
        for (UUID id : participants.keySet()) {
            Player player = Bukkit.getPlayer(id);
            if (player != null) {
                player.setLevel(Math.max(0, countdown));
                player.setExp(progress);
            }
        }
    }

    private void clearLobbyExperience() {
        for (UUID id : participants.keySet()) {
            Player player = Bukkit.getPlayer(id);
            if (player != null) {
                player.setLevel(0);
                player.setExp(0f);
            }
        }
    }


    private String teamColor(int team) {
        // Configured colors are used when present and wrap by floorMod like the fallback array.
        List<String> colors = ui.strings("teams.colors", List.of(TEAM_COLORS));
        return colors.isEmpty() ? TEAM_COLORS[Math.floorMod(team, TEAM_COLORS.length)]
                : colors.get(Math.floorMod(team, colors.size()));
    }

    private void applyRoundEffects(Player player) {
        // Modifier effects last Integer.MAX_VALUE ticks, so they stay for the round until prepare
        // removes them.
        if (activeModifiers.contains(RoundModifier.SPEED)) {
            player.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, Integer.MAX_VALUE,
                    modifierService.speedAmplifier(), false, modifierService.speedParticles(), true));
        }
        if (activeModifiers.contains(RoundModifier.GLOWING)) {
            player.addPotionEffect(new PotionEffect(PotionEffectType.GLOWING, Integer.MAX_VALUE,
                    0, false, modifierService.glowingParticles(), true));
        }
    }

    private boolean updateSuddenDeath() {
        // Sudden death starts once the remaining round time falls to the modifier's threshold, if
        // that modifier setting is on.
        if (!suddenDeath && modifierService.suddenDeathEnabled()
                && remainingSeconds() <= modifierService.suddenDeathAt()) {
            return beginSuddenDeath();
        }
        return false;
    }

    private boolean beginSuddenDeath() {
        // A repeated call does not start anything again; it only reports whether the teleport
        // countdown is still pending.
        if (suddenDeath) {
            return suddenDeathCountdown > 0;
        }
        suddenDeath = true;
        // The item clock restarts, so deliveries under sudden-death rules begin from zero.
        itemClock = 0;
        if (configurationFiles.modifiers().getBoolean("sudden-death.announce", true)) {
            broadcast("sudden-death", Map.of("seconds", remainingSeconds()));
        }
        if (configurationFiles.modifiers().getBoolean("sudden-death.stop-item-deliveries", true)) {
            broadcast("sudden-death-items-stopped", Map.of());
        }
        // The dedicated map is entered before the glow is applied, so the living players are
        // already at their new spawns.
        boolean teleported = enterDedicatedSuddenDeathMap();
        for (Participant participant : participants.values()) {
            if (!participant.alive()) {
                continue;
            }
            Player player = Bukkit.getPlayer(participant.playerId());
            if (player != null && modifierService.suddenDeathGlow()) {
                player.addPotionEffect(new PotionEffect(PotionEffectType.GLOWING, Integer.MAX_VALUE,
                        0, false, modifierService.suddenDeathGlowParticles(), true));
            }
        }
        if (teleported) {
            // The teleport countdown is clamped to 0..60 seconds; 0 skips it and starts the border
            // at once.
            suddenDeathCountdown = Math.max(0, Math.min(60,
                    configurationFiles.modifiers().getInt("sudden-death.teleport-countdown-seconds", 5)));
            if (suddenDeathCountdown > 0) {
                showSuddenDeathCountdownTitle();
                updateScoreboards();
                return true;
            }
        }
        startSuddenDeathBorder();
        return false;
    }

    private boolean enterDedicatedSuddenDeathMap() {
        BattleMap dedicated = arena.suddenDeathMap();
        if (dedicated == null) {
            return false;
        }
        // Solo needs one spawn per living player; teams need the highest living team index plus
        // one, so survivors on teams 0 and 2 need 3 spawns.
        int required = arena.mode() == ArenaMode.SOLO
                ? (int) participants.values().stream().filter(Participant::alive).count()
                : participants.values().stream().filter(Participant::alive)
                .mapToInt(Participant::team).max().orElse(-1) + 1;
        if (dedicated.spawns().size() < Math.max(1, required)) {
            plugin.getLogger().warning("Dedicated Sudden Death map " + arena.name() + "/"
                    + dedicated.name() + " does not have enough spawns for the living combatants. "
                    + "Continuing on the normal map.");
            return false;
        }

        int soloSpawn = 0;
        for (Participant participant : participants.values()) {
            if (!participant.alive()) {
                continue;
            }
            // Solo survivors take spawns in join order; team survivors use their team index.
            int spawnIndex = arena.mode() == ArenaMode.SOLO ? soloSpawn++ : participant.team();
            Position spawn = dedicated.spawns().get(spawnIndex);
            Player player = Bukkit.getPlayer(participant.playerId());
            Location destination = spawn.toLocation();
            if (player != null && destination != null) {
                player.teleport(destination);
                player.setVelocity(new Vector());
                player.setFallDistance(0f);
            } else {
                plugin.getLogger().warning("Could not move " + participant.playerName()
                        + " to the dedicated Sudden Death map because its world is not loaded.");
            }
        }
        // From here on, block recording, containment, phantom checks and the border use the
        // dedicated map.
        activeMap = dedicated;
        dedicatedSuddenDeathMap = true;
        enforceWorldConditions();
        broadcast("sudden-death-map", Map.of("map", dedicated.name(), "spawns", dedicated.spawns().size()));
        return true;
    }

    private void tickSuddenDeathCountdown() {
        // Each tick shows the remaining seconds; on the tick that reaches 0 the border starts and
        // the living players get the fight title.
        suddenDeathCountdown--;
        if (suddenDeathCountdown > 0) {
            showSuddenDeathCountdownTitle();
            updateScoreboards();
            return;
        }
        startSuddenDeathBorder();
        for (Participant participant : participants.values()) {
            if (!participant.alive()) {
                continue;
            }
            Player player = Bukkit.getPlayer(participant.playerId());
            if (player != null) {
                showConfiguredTitle(player, "titles.sudden-death-fight", Map.of(),
                        "<dark_red><bold>FIGHT!</bold>", "<red>Sudden Death has begun!",
                        Sound.ENTITY_ENDER_DRAGON_GROWL);
            }
        }
        updateScoreboards();
    }

    private void showSuddenDeathCountdownTitle() {
        for (Participant participant : participants.values()) {
            if (!participant.alive()) {
                continue;
            }
            Player player = Bukkit.getPlayer(participant.playerId());
            if (player != null) {
                showConfiguredTitle(player, "titles.sudden-death-countdown",
                        Map.of("seconds", suddenDeathCountdown),
                        "<red><bold>%seconds%</bold>", "<dark_red>Sudden Death starts soon!",
                        Sound.BLOCK_NOTE_BLOCK_HAT);
            }
        }
    }

    private void startSuddenDeathBorder() {
        if (activeMap == null || activeMap.cornerOne() == null || activeMap.cornerTwo() == null
                || !configurationFiles.modifiers()
                .getBoolean("sudden-death.world-border.enabled", true)) {
            return;
        }
        // Unless "template-worlds-only" is turned off, the border is used only in a template copy
        // or the dedicated map, so a permanent world keeps its border.
        boolean staticBattlefieldEligible = templateRound || dedicatedSuddenDeathMap;
        if (configurationFiles.modifiers()
                .getBoolean("sudden-death.world-border.template-worlds-only", true)
                && !staticBattlefieldEligible) {
            return;
        }
        World world = Bukkit.getWorld(activeMap.world());
        if (world == null) {
            return;
        }
        WorldBorder border = world.getWorldBorder();
        // The old border is saved first, so restoreWorldBorder can put it back at reset.
        borderSnapshot = new BorderSnapshot(border.getCenter(), border.getSize(),
                border.getDamageAmount(), border.getDamageBuffer(), border.getWarningDistance(),
                border.getWarningTime());

        // Example: corners x 0..49 and z 10..39 give centre (24.5, 24.5), width 50 and depth 30;
        // with padding 8 the border starts at 66 and then shrinks.
        double centerX = (activeMap.cornerOne().x() + activeMap.cornerTwo().x()) / 2.0;
        double centerZ = (activeMap.cornerOne().z() + activeMap.cornerTwo().z()) / 2.0;
        double width = Math.abs(activeMap.cornerOne().x() - activeMap.cornerTwo().x()) + 1.0;
        double depth = Math.abs(activeMap.cornerOne().z() - activeMap.cornerTwo().z()) + 1.0;
        double padding = Math.max(0, configurationFiles.modifiers()
                .getDouble("sudden-death.world-border.starting-padding-blocks", 8.0));
        border.setCenter(centerX, centerZ);
        border.setSize(Math.max(width, depth) + padding * 2.0);
        border.setDamageAmount(Math.max(0, configurationFiles.modifiers()
                .getDouble("sudden-death.world-border.damage-per-block", 1.0)));
        border.setDamageBuffer(Math.max(0, configurationFiles.modifiers()
                .getDouble("sudden-death.world-border.damage-buffer-blocks", 2.0)));
        border.setWarningDistance(Math.max(0, configurationFiles.modifiers()
                .getInt("sudden-death.world-border.warning-distance-blocks", 8)));
        border.setWarningTime(Math.max(0, configurationFiles.modifiers()
                .getInt("sudden-death.world-border.warning-time-seconds", 10)));
        double target = Math.max(1.0, configurationFiles.modifiers()
                .getDouble("sudden-death.world-border.final-size-blocks", 12.0));
        long seconds = Math.max(0, configurationFiles.modifiers()
                .getLong("sudden-death.world-border.shrink-seconds", 150));
        // The shrink to the final size, at least 1 block, takes the configured seconds; 0 seconds
        // sets it at once.
        border.setSize(target, seconds);
    }

    private void restoreWorldBorder() {
        if (borderSnapshot == null) {
            return;
        }
        // The snapshot's own world is used, which stays correct after a dedicated map switch; the
        // saved size is set instantly.
        World world = borderSnapshot.center().getWorld();
        if (world == null) {
            return;
        }
        WorldBorder border = world.getWorldBorder();
        border.setCenter(borderSnapshot.center());
        border.setSize(borderSnapshot.size());
        border.setDamageAmount(borderSnapshot.damageAmount());
        border.setDamageBuffer(borderSnapshot.damageBuffer());
        border.setWarningDistance(borderSnapshot.warningDistance());
        border.setWarningTime(borderSnapshot.warningTimeSeconds());
    }

    private boolean reconnectAllowedForState() {
        if (!configurationFiles.matches().getBoolean("reconnect.enabled", true)) {
            return false;
        }
        return switch (state) {
            // Each phase group has its own setting, all on by default, under the master
            // "reconnect.enabled" switch.
            case WAITING, COUNTDOWN -> configurationFiles.matches().getBoolean(
                    "reconnect.waiting-lobbies", true);
            case PREPARING, STARTING -> configurationFiles.matches().getBoolean(
                    "reconnect.preparing-rounds", true);
            case RUNNING -> configurationFiles.matches().getBoolean("reconnect.active-rounds", true);
            case ENDING -> configurationFiles.matches().getBoolean("reconnect.ending-rounds", true);
        };
    }

    private int reconnectGraceSeconds() {
        // Grace is at least 1 second.
        return Math.max(1, configurationFiles.matches()
                .getInt("reconnect.grace-seconds", 90));
    }

    private void expireReconnects() {
        long now = System.currentTimeMillis();
        // Expired participants are collected first, so the loop below can remove entries from
        // participants safely.
        List<Participant> expired = participants.values().stream()
                .filter(candidate -> !candidate.connected())
                .filter(candidate -> ReconnectRules.expired(now, candidate.disconnectedAt(),
                        reconnectGraceSeconds()))
                .toList();
        for (Participant participant : expired) {
            if (configurationFiles.matches().getBoolean("reconnect.announce-timeout", true)) {
                broadcast("reconnect-timeout", Map.of("player", participant.playerName()));
            }
            // A living player in a running round is eliminated but stays a participant for the
            // round result and stats.
            if (state == GameState.RUNNING && participant.alive()) {
                eliminateDisconnected(participant);
                // The participant stays in the round but is not treated as expiring again.
                participant.disconnectedAt(Long.MAX_VALUE);
            } else {
                // In any other phase the participant is dropped completely, and their snapshot is
                // handed over for the next login when configured.
                participants.remove(participant.playerId());
                sidebarStates.remove(participant.playerId());
                kills.remove(participant.playerId());
                mapVotes.remove(participant.playerId());
                startVotes.remove(participant.playerId());
                if (configurationFiles.matches()
                        .getBoolean("reconnect.restore-after-timeout-on-next-login", true)) {
                    pendingRestore.accept(participant.playerId(), participant.snapshot());
                }
            }
        }
        // As in leave, the round may now have a winner, be reset for too few players, or fall back
        // from countdown.
        if (!expired.isEmpty()) {
            if (state == GameState.RUNNING) {
                checkWinner();
            } else if (state == GameState.STARTING || state == GameState.PREPARING) {
                if (participants.size() < 2) {
                    forceReset();
                }
            } else if (state == GameState.COUNTDOWN && participants.size() < minimumPlayers()) {
                state = GameState.WAITING;
            }
        }
    }

    private void eliminateDisconnected(Participant victim) {
        victim.alive(false);
        // Timeout deaths go into statistics only when "reconnect.timeout-counts-as-death" is set.
        if (configurationFiles.matches().getBoolean("reconnect.timeout-counts-as-death", true)) {
            stats.recordDeath(victim.playerId(), victim.playerName());
        }
        CombatInfluence influence = combatInfluences.remove(victim.playerId());
        // The last attacker is credited only when enabled and when the influence lies within the
        // attribution window.
        boolean credit = configurationFiles.matches()
                .getBoolean("reconnect.credit-last-attacker-on-timeout", true)
                && influence != null
                && CombatAttributionRules.withinWindow(System.currentTimeMillis(),
                influence.atMillis(), Math.max(0, plugin.getConfig()
                        .getInt("combat-attribution-seconds", 30)));
        if (credit) {
            // As in eliminate(): the round kill counter counts only killers still in the round.
            if (participants.containsKey(influence.attackerId())) {
                kills.merge(influence.attackerId(), 1, Integer::sum);
            }
            stats.recordKill(influence.attackerId(), influence.attackerName());
            broadcast("eliminated-by-player", Map.of("player", victim.playerName(),
                    "killer", influence.attackerName()));
        } else {
            broadcast("eliminated", Map.of("player", victim.playerName()));
        }
    }

    public void configurePrivate(UUID ownerId, String accessCode, boolean tournament, int bestOf) {
        // The owner is invited automatically, the access code is stored upper-case, and bestOf is
        // normalised by TournamentRules.
        this.privateMatch = true;
        this.ownerId = ownerId;
        this.accessCode = accessCode == null ? "" : accessCode.toUpperCase(Locale.ROOT);
        this.tournament = tournament;
        this.bestOf = TournamentRules.normalizeBestOf(bestOf);
        this.seriesRound = 1;
        this.seriesComplete = false;
        this.closePrivateMatch = false;
        invitedPlayers.add(ownerId);
    }

    public boolean isPrivateMatch() {
        return privateMatch;
    }

    public boolean isTournament() {
        return tournament;
    }

    public UUID ownerId() {
        return ownerId;
    }

    public String accessCode() {
        return accessCode;
    }

    public int bestOf() {
        return bestOf;
    }

    public boolean shouldClosePrivateMatch() {
        return closePrivateMatch;
    }

    public boolean owner(Player player) {
        return ownerId != null && ownerId.equals(player.getUniqueId());
    }

    public void invite(UUID playerId) {
        invitedPlayers.add(playerId);
    }

    public int inviteCount() {
        return invitedPlayers.size();
    }

    public boolean invited(UUID playerId) {
        return invitedPlayers.contains(playerId);
    }

    public void closePrivateMatch() {
        closePrivateMatch = true;
    }

    public boolean canManage(Player player) {
        // Managing needs ownership or the "vrandomitembattle.private.manage" permission.
        return owner(player) || player.hasPermission("vrandomitembattle.private.manage");
    }

    public boolean setLootProfile(Player player, String profile) {
        if (!canManage(player)
                || !configurationFiles.matches().getBoolean("private-matches.owner-can-select-loot-profile", true)
                || (state != GameState.WAITING && state != GameState.COUNTDOWN)
                || lootProfiles.profileNames().stream().noneMatch(profile::equalsIgnoreCase)) {
            return false;
        }
        // The service's own spelling of the profile name is stored, so "classic" becomes the name
        // as the service lists it.
        requestedLootProfile = lootProfiles.profileNames().stream()
                .filter(profile::equalsIgnoreCase).findFirst().orElse(null);
        return requestedLootProfile != null;
    }

    public boolean setModifiers(Player player, String csv) {
        if (!canManage(player)
                || !configurationFiles.matches().getBoolean("private-matches.owner-can-select-modifiers", true)
                || (state != GameState.WAITING && state != GameState.COUNTDOWN)) {
            return false;
        }
        // An empty parse result still replaces the request, clearing it, and the call then reports
        // false.
        requestedModifiers = modifierService.parseList(csv);
        return !requestedModifiers.isEmpty();
    }

    public String selectedLootProfile() {
        // A pending request is shown before the round that applies it.
        return requestedLootProfile == null ? selectedLootProfile : requestedLootProfile;
    }

    public String selectedModifiers() {
        return modifierService.display(requestedModifiers.isEmpty() ? activeModifiers : requestedModifiers);
    }

    private int winsToWin() {
        return TournamentRules.winsToWin(bestOf);
    }

    private String seriesScoreDisplay() {
        // Without a tournament it shows "-"; a tournament with no wins yet shows "0 / " and the
        // wins needed.
        if (!tournament || seriesScores.isEmpty()) {
            return tournament ? "0 / " + winsToWin() : "-";
        }
        // Entries join with a separator tag, for example "Red Team 2 <dark_gray>| <white>Blue Team
        // 1".
        return seriesScores.entrySet().stream()
                .map(entry -> seriesEntryName(entry.getKey()) + " " + entry.getValue())
                .collect(Collectors.joining(" <dark_gray>| <white>"));
    }

    /**
     * Team keys show the team name; player keys show the current participant's name, or "Player"
     * if they are gone or the id does not parse.
     */
    private String seriesEntryName(String key) {
        if (key.startsWith("T:")) {
            try {
                return teamName(Integer.parseInt(key.substring(2)));
            } catch (NumberFormatException ignored) {
                return "Team";
            }
        }
        try {
            UUID id = UUID.fromString(key.substring(2));
            Participant participant = participants.get(id);
            return participant == null ? "Player" : participant.playerName();
        } catch (RuntimeException ignored) {
            return "Player";
        }
    }

    private void continueTournamentSeries() {
        // Without kept players, the whole session is reset but the series survives, because state
        // is still ENDING and the series is undecided; online players then join again with fresh
        // snapshots.
        if (!configurationFiles.matches().getBoolean("tournaments.keep-players-between-rounds", true)) {
            List<Player> online = participants.values().stream()
                    .filter(Participant::connected)
                    .map(candidate -> Bukkit.getPlayer(candidate.playerId()))
                    .filter(Objects::nonNull)
                    .toList();
            Map<UUID, String> retainedVotes = configurationFiles.matches()
                    .getBoolean("tournaments.rerun-map-vote-each-round", true)
                    ? Map.of() : new HashMap<>(mapVotes);
            forceReset(false);
            seriesRound++;
            for (Player player : online) {
                // join runs in WAITING after the reset, so each player passes the usual lobby and
                // roster checks.
                join(player);
                String vote = retainedVotes.get(player.getUniqueId());
                if (vote != null) {
                    mapVotes.put(player.getUniqueId(), vote);
                }
                messages.send(player, "tournament-next-round", Map.of(
                        "round", seriesRound, "score", seriesScoreDisplay(), "needed", winsToWin()));
            }
            return;
        }
        // With kept players, only round data is cleared; participants stay, and so do their
        // snapshots from the first join.
        restoreWorldBorder();
        restoreWorldDifficulty();
        restoreChangedBlocks();
        changedBlocks.clear();
        for (UUID id : spawnedEntities) {
            Entity entity = Bukkit.getEntity(id);
            if (entity != null && !(entity instanceof Player)) {
                entity.remove();
            }
        }
        spawnedEntities.clear();
        if (activeWorldInstance != null) {
            worldTemplates.release(activeWorldInstance);
            activeWorldInstance = null;
        }
        if (configurationFiles.matches().getBoolean("tournaments.rerun-map-vote-each-round", true)) {
            mapVotes.clear();
        }
        startVotes.clear();
        kills.clear();
        combatInfluences.clear();
        roundCombatants.clear();
        activeMap = null;
        templateRound = false;
        countdown = 0;
        countdownInitial = 0;
        ending = 0;
        elapsed = 0;
        itemClock = 0;
        roundExtensionSeconds = 0;
        halftimeAnnounced = false;
        suddenDeath = false;
        dedicatedSuddenDeathMap = false;
        suddenDeathCountdown = 0;
        borderSnapshot = null;
        activeModifiers = Set.of(RoundModifier.NONE);
        endResult = "Round over";
        state = GameState.WAITING;
        endingWinnerId = null;
        endingWinningTeam = -1;
        celebrationElapsed = 0;
        // The round number grows before the messages, so players are told the number of the round
        // about to start.
        seriesRound++;
        Location lobby = arena.lobby().toLocation();
        for (Participant participant : participants.values()) {
            // Everyone is marked not alive until startOnMap sets the flags for the next round.
            participant.alive(false);
            Player player = Bukkit.getPlayer(participant.playerId());
            if (player == null) {
                continue;
            }
            prepare(player, GameMode.ADVENTURE);
            giveLobbyItems(player);
            if (lobby != null) {
                player.teleport(lobby);
            }
            messages.send(player, "tournament-next-round", Map.of(
                    "round", seriesRound, "score", seriesScoreDisplay(), "needed", winsToWin()));
        }
        visibilityRefresh.run();
    }

    /**
     * Border settings saved before sudden death changed them; the centre's world is where they are
     * restored.
     */
    private record BorderSnapshot(Location center, double size, double damageAmount, double damageBuffer,
                                  int warningDistance, int warningTimeSeconds) {
    }

    /**
     * Cache of what this session last wrote to one player's scoreboard, compared by identity
     * against the player's current scoreboard.
     */
    private static final class SidebarState {
        private final Scoreboard scoreboard;
        private String title;
        private List<String> lines = List.of();
        private Boolean hideNumbers;
        private String collisionSignature = "";

        private SidebarState(Scoreboard scoreboard) {
            this.scoreboard = scoreboard;
        }
    }
}
