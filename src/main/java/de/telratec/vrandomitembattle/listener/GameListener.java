/*
 * Connects server events to the game sessions held by GameManager, looking up the acting player's
 * session on each event and then cancelling, recording or redirecting what happens. Players who
 * are combat-frozen, spectating or holding lobby control items are kept from changing the world,
 * while live players in a RUNNING session have every block they may change recorded so the session
 * can restore it. Damage is traced back to a responsible player through projectiles, TNT, effect
 * clouds, evoker fangs, tamed animals and persistent-data tags that this listener writes onto
 * entities it sees launched or spawned. Thrown spawn eggs and player-built withers become owned
 * mobs whose targets and damage obey the owner's team. The only state kept here is the pending
 * wither-build map, filled by skull placements and read when a wither spawns.
 */
package de.telratec.vrandomitembattle.listener;

import de.telratec.vrandomitembattle.arena.Arena;
import de.telratec.vrandomitembattle.build.BuildModeService;
import de.telratec.vrandomitembattle.config.InterfaceSettings;
import de.telratec.vrandomitembattle.game.GameManager;
import de.telratec.vrandomitembattle.game.GameSession;
import de.telratec.vrandomitembattle.game.GameState;
import de.telratec.vrandomitembattle.menu.ArenaMenuHolder;
import de.telratec.vrandomitembattle.menu.ArenaMenuService;
import de.telratec.vrandomitembattle.menu.MapVoteHolder;
import de.telratec.vrandomitembattle.menu.MapVoteMenuService;
import de.telratec.vrandomitembattle.menu.SpectatorMenuHolder;
import de.telratec.vrandomitembattle.menu.SpectatorMenuService;
import de.telratec.vrandomitembattle.menu.TeamMenuHolder;
import de.telratec.vrandomitembattle.menu.TeamMenuService;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.AreaEffectCloud;
import org.bukkit.entity.Egg;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.EvokerFangs;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Phantom;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.Snowball;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.entity.Tameable;
import org.bukkit.entity.Warden;
import org.bukkit.entity.Wither;
import org.bukkit.event.Cancellable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockFadeEvent;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.block.BlockIgniteEvent;
import org.bukkit.event.block.BlockMultiPlaceEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.BlockSpreadEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.EntityRegainHealthEvent;
import org.bukkit.event.entity.EntitySpawnEvent;
import org.bukkit.event.entity.EntityTargetLivingEntityEvent;
import org.bukkit.event.entity.FoodLevelChangeEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.PlayerAdvancementDoneEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerBucketFillEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerFishEvent;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.event.player.PlayerToggleFlightEvent;
import org.bukkit.event.weather.ThunderChangeEvent;
import org.bukkit.event.weather.WeatherChangeEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.projectiles.ProjectileSource;

/**
 * Stateless apart from witherBuildIntents; every other decision is read fresh from GameManager,
 * the sessions and the plugin configuration on each event.
 */
public final class GameListener implements Listener {
    private final GameManager games;
    private final ArenaMenuService menu;
    private final JavaPlugin plugin;
    private final BuildModeService buildMode;
    private final MapVoteMenuService mapVote;
    private final InterfaceSettings ui;
    private final TeamMenuService teams;
    private final SpectatorMenuService spectators;
    /**
     * Keyed by builder UUID, so each player has at most one pending record and a newer skull
     * placement replaces the older one; entries leave on quit, when a wither consumes them, or
     * when pruned as expired during a wither spawn.
     */
    private final Map<UUID, WitherBuildIntent> witherBuildIntents = new HashMap<>();

    /**
     * roundId is resolved back to a session through sessionById, location is a clone taken at
     * placement time, and createdAtMillis is wall-clock time compared against the configured
     * memory window.
     */
    private record WitherBuildIntent(UUID builderId, String roundId, Location location, long createdAtMillis) {}

    public GameListener(GameManager games, ArenaMenuService menu, JavaPlugin plugin, BuildModeService buildMode,
            MapVoteMenuService mapVote, InterfaceSettings ui, TeamMenuService teams,
            SpectatorMenuService spectators) {
        this.games = games;
        this.menu = menu;
        this.plugin = plugin;
        this.buildMode = buildMode;
        this.mapVote = mapVote;
        this.ui = ui;
        this.teams = teams;
        this.spectators = spectators;
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (event.getWhoClicked() instanceof Player clicked) {
            GameSession freezeSession = games.session(clicked);
            if (freezeSession != null && freezeSession.combatFrozen()) {
                event.setCancelled(true);
                return;
            }
        }
        // Routing uses only the holder of the top inventory, so a click in the player's own
        // inventory while a plugin menu is open still goes to that menu's service.
        if (event.getView().getTopInventory().getHolder() instanceof SpectatorMenuHolder holder) spectators.click(event, holder);
        else if (event.getView().getTopInventory().getHolder() instanceof ArenaMenuHolder holder) menu.click(event, holder);
        else if (event.getView().getTopInventory().getHolder() instanceof MapVoteHolder holder) mapVote.click(event, holder);
        else if (event.getView().getTopInventory().getHolder() instanceof TeamMenuHolder holder) teams.click(event, holder);
        else if (event.getWhoClicked() instanceof Player clicked && isSpectating(clicked)) event.setCancelled(true);
        else if (event.getWhoClicked() instanceof Player clicked) {
            // Outside RUNNING, a lobby control is protected whether it sits in the clicked slot or
            // on the cursor, so it can neither be picked up nor put down elsewhere.
            GameSession session = games.session(clicked);
            if (session != null && session.state() != GameState.RUNNING
                    && (session.isLobbyControl(event.getCurrentItem()) || session.isLobbyControl(event.getCursor()))) event.setCancelled(true);
        }
    }

    @EventHandler
    public void onInventoryDrag(InventoryDragEvent event) {
        if (event.getWhoClicked() instanceof Player player) {
            GameSession session = games.session(player);
            if (session != null && session.combatFrozen()) { event.setCancelled(true); return; }
        }
        if (event.getWhoClicked() instanceof Player player && isSpectating(player)) { event.setCancelled(true); return; }
        // Every drag while a plugin menu is open is cancelled, since the menu services are only
        // given click events.
        Object holder = event.getView().getTopInventory().getHolder();
        if (holder instanceof ArenaMenuHolder || holder instanceof MapVoteHolder || holder instanceof TeamMenuHolder
                || holder instanceof SpectatorMenuHolder) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onInteract(PlayerInteractEvent event) {
        GameSession session = games.session(event.getPlayer());
        // The freeze only binds live players; spectators in a frozen session still reach the
        // spectator branch below.
        if (session != null && session.combatFrozen() && session.isAlive(event.getPlayer())) {
            event.setCancelled(true);
            return;
        }
        // Spectators in RUNNING and everyone in ENDING never interact with the world. Only a
        // main-hand right click triggers their items.
        if (session != null && (session.state() == GameState.RUNNING && !session.isAlive(event.getPlayer())
                || session.state() == GameState.ENDING)) {
            // Cancelled before the item is dispatched, so the item's own vanilla use never reaches
            // the world.
            event.setCancelled(true);
            // Interact events can also come from the off hand; accepting only HAND keeps each
            // click to one item action.
            if (event.getHand() == EquipmentSlot.HAND && (event.getAction() == Action.RIGHT_CLICK_AIR || event.getAction() == Action.RIGHT_CLICK_BLOCK)) {
                if (session.isLeaveItem(event.getItem())) { playItemSound(event.getPlayer(), "spectator-leave"); games.leave(event.getPlayer(), true); }
                else if (session.isSpectatorTeleportItem(event.getItem())) { playItemSound(event.getPlayer(), "spectator-teleporter"); spectators.open(event.getPlayer()); }
                else if (session.isSpectatorNextItem(event.getItem())) { playItemSound(event.getPlayer(), "spectator-next"); session.cycleSpectator(event.getPlayer(), true); }
                else if (session.isSpectatorPreviousItem(event.getItem())) { playItemSound(event.getPlayer(), "spectator-previous"); session.cycleSpectator(event.getPlayer(), false); }
                else if (session.isPlayAgainItem(event.getItem())) { playItemSound(event.getPlayer(), "play-again"); games.queueRematch(event.getPlayer(), session); }
            }
            return;
        }
        // From here on, left clicks, physical actions and off-hand events pass through untouched.
        if (event.getHand() != EquipmentSlot.HAND || (event.getAction() != Action.RIGHT_CLICK_AIR && event.getAction() != Action.RIGHT_CLICK_BLOCK)) return;
        // While PREPARING only the leave item does anything; other lobby controls are swallowed
        // without effect.
        if (session != null && session.state() == GameState.PREPARING && session.isLobbyControl(event.getItem())) {
            event.setCancelled(true);
            if (session.isLeaveItem(event.getItem())) { playItemSound(event.getPlayer(), "leave"); games.leave(event.getPlayer(), true); }
            return;
        }
        // The clicked block and the block on the clicked face are both recorded before the click
        // can change them, for example by igniting or placing onto that face, so the reset can
        // restore either one.
        if (session != null && session.state() == GameState.RUNNING && session.isAlive(event.getPlayer())
                && event.getAction() == Action.RIGHT_CLICK_BLOCK && event.getClickedBlock() != null) {
            session.recordBlockAndNeighbors(event.getClickedBlock());
            session.recordBlockAndNeighbors(event.getClickedBlock().getRelative(event.getBlockFace()));
            // A wither skull placed by right click is remembered here as well as in onBlockPlace;
            // rememberWitherBuilder ignores every other item.
            rememberWitherBuilder(event.getPlayer(), session,
                    event.getClickedBlock().getRelative(event.getBlockFace()).getLocation(), event.getItem());
        }
        // throwSpawnEgg cancels the event itself and returns true, so returning here keeps the egg
        // from also being handled as a lobby control.
        if (session != null && session.state() == GameState.RUNNING && session.isAlive(event.getPlayer()) && throwSpawnEgg(event, session)) return;
        // What is left are non-running, non-ending sessions with a lobby control in hand;
        // everything else was either handled above or is left to vanilla.
        if (session == null || session.state() == GameState.RUNNING || session.state() == GameState.ENDING || !session.isLobbyControl(event.getItem())) return;
        event.setCancelled(true);
        if (session.isVoteItem(event.getItem())) { playItemSound(event.getPlayer(), "map-voting"); mapVote.open(event.getPlayer()); }
        else if (session.isTeamSelectorItem(event.getItem())) { playItemSound(event.getPlayer(), "team-selector"); teams.open(event.getPlayer()); }
        else if (session.isStartVoteItem(event.getItem())) { playItemSound(event.getPlayer(), "start-vote"); session.voteToStart(event.getPlayer()); }
        else if (session.isForceStartItem(event.getItem())) { playItemSound(event.getPlayer(), "force-start"); session.forceStartFromItem(event.getPlayer()); }
        else if (session.isLeaveItem(event.getItem())) { playItemSound(event.getPlayer(), "leave"); games.leave(event.getPlayer(), true); }
    }

    private void playItemSound(Player player, String key) {
        // Builds the config path from the item key, e.g. "leave" becomes
        // "items.leave.click-sound", with UI_BUTTON_CLICK passed as the default.
        ui.playSound(player, "items." + key + ".click-sound", Sound.UI_BUTTON_CLICK);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onDrop(PlayerDropItemEvent event) {
        GameSession session = games.session(event.getPlayer());
        // Drops are cancelled for spectators and frozen players, and lobby controls can never be
        // dropped in any session state.
        if (session != null && (isSpectating(event.getPlayer()) || session.combatFrozen()
                || session.isLobbyControl(event.getItemDrop().getItemStack()))) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onSwap(PlayerSwapHandItemsEvent event) {
        GameSession session = games.session(event.getPlayer());
        // Both hands are checked because a swap moves an item in each direction.
        if (session != null && (isSpectating(event.getPlayer()) || session.combatFrozen()
                || session.isLobbyControl(event.getMainHandItem())
                || session.isLobbyControl(event.getOffHandItem()))) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onDamage(EntityDamageEvent event) {
        if (!(event.getEntity() instanceof Player target)) return;
        GameSession game = games.session(target);
        if (game == null) return;
        // Outside RUNNING, during a freeze, or for a target who is no longer alive, all damage is
        // cancelled regardless of source.
        if (game.state() != GameState.RUNNING || game.combatFrozen() || !game.isAlive(target)) { event.setCancelled(true); return; }
        // The player attacker is resolved first, but an owned mob found in the damage chain
        // replaces it below with the mob's owner.
        CombatAttacker source = attackingPlayer(event);
        OwnedMob ownedMob = ownedMob(event);
        if (ownedMob != null) {
            GameSession ownerGame = games.sessionById(ownedMob.roundId());
            // A mob from another round, or from a round that no longer exists, cannot hurt this
            // session's players.
            if (ownerGame == null || ownerGame != game) { event.setCancelled(true); return; }
            // All four config flags default to true; for example, with the feature enabled and
            // protect-summoner on, a wither hitting its own builder is cancelled and the builder's
            // wither effect is cleared.
            if (ownedMob.wither() && protectsOwnedWither(plugin.getConfig().getBoolean("gameplay.wither-team-protection.enabled", true),
                    ownedMob.ownerId().equals(target.getUniqueId()), ownerGame.sameTeam(target, ownedMob.ownerId()),
                    plugin.getConfig().getBoolean("gameplay.wither-team-protection.protect-summoner", true),
                    plugin.getConfig().getBoolean("gameplay.wither-team-protection.protect-teammates", true))) {
                event.setCancelled(true);
                clearProtectedWitherEffect(target, ownerGame);
                return;
            }
            // Owned mobs other than withers defer entirely to the session's mayOwnedMobTarget
            // rule.
            if (!ownedMob.wither() && !ownerGame.mayOwnedMobTarget(ownedMob.ownerId(), target)) {
                event.setCancelled(true);
                return;
            }
            // The owner is credited as the attacker; the online player reference is null if the
            // owner has left the server.
            source = new CombatAttacker(ownedMob.ownerId(), ownerGame.combatantName(ownedMob.ownerId()), ownedMob.roundId(),
                    Bukkit.getPlayer(ownedMob.ownerId()));
        }
        if (source != null) {
            // directPlayer is true only when the player identified as the source struck the hit in
            // person, so an eliminated player's melee is blocked while their arrow already in
            // flight still passes this check as long as belongsToSession holds.
            boolean directPlayer = event instanceof EntityDamageByEntityEvent direct
                    && direct.getDamager() instanceof Player attacker
                    && attacker.getUniqueId().equals(source.playerId());
            if (!belongsToSession(game, source) || (directPlayer && !game.isAlive(source.playerId()))) { event.setCancelled(true); return; }
            // friendly-fire defaults to false; a teammate hit by an owned wither also gets the
            // wither effect cleared.
            if (game.sameTeam(target, source.playerId()) && !plugin.getConfig().getBoolean("friendly-fire", false)) {
                event.setCancelled(true);
                if (ownedMob != null && ownedMob.wither()) clearProtectedWitherEffect(target, game);
                return;
            }
            // Influence is recorded only after every cancelling check has passed, so blocked hits
            // never count as assists or kill credit.
            game.recordCombatInfluence(target, source.playerId(), source.playerName());
        }
        // Damage is recorded even without a source (fall, fire and so on, passed as null ids) and
        // before a possible elimination below.
        game.recordDamage(source == null ? null : source.playerId(), source == null ? null : source.playerName(), target, event.getFinalDamage());
        // With instant elimination on (the default), any void damage eliminates at once regardless
        // of its amount.
        if (event.getCause() == EntityDamageEvent.DamageCause.VOID
                && plugin.getConfig().getBoolean("gameplay.void.instant-elimination", true)) {
            event.setCancelled(true);
            game.eliminate(target, source == null ? null : source.playerId(), source == null ? null : source.playerName());
            return;
        }
        // Lethal damage is cancelled and replaced by the session's elimination, so vanilla death
        // never runs; e.g. 6.0 final damage against 5.0 health eliminates, while 4.9 is applied
        // normally.
        if (event.getFinalDamage() >= target.getHealth()) {
            event.setCancelled(true);
            game.eliminate(target, source == null ? null : source.playerId(), source == null ? null : source.playerName());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onFishingPull(PlayerFishEvent event) {
        if (event.getState() != PlayerFishEvent.State.CAUGHT_ENTITY || !(event.getCaught() instanceof Player target)) return;
        GameSession game = games.session(target);
        if (game == null || game != games.session(event.getPlayer())
                || game.state() != GameState.RUNNING || !game.isAlive(target)) return;
        recordInfluence(game, target, new CombatAttacker(event.getPlayer().getUniqueId(), event.getPlayer().getName(),
                game.roundId(), event.getPlayer()));
    }

    @EventHandler(ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        // Without a session, build mode alone decides; inside a session only a live, unfrozen
        // player in a RUNNING game may break blocks, and only within the active area.
        GameSession session = games.session(event.getPlayer());
        if (session == null) {
            if (!buildMode.mayModify(event.getPlayer(), event.getBlock().getLocation())) event.setCancelled(true);
        } else if (session.state() == GameState.RUNNING && !session.combatFrozen()
                && session.isAlive(event.getPlayer())
                && session.containsActive(event.getBlock().getLocation())) {
            // Recorded before the break happens, so the reset sees the block's original state.
            session.recordBlockAndNeighbors(event.getBlock());
        } else event.setCancelled(true);
    }

    @EventHandler(ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
        GameSession session = games.session(event.getPlayer());
        // Outside any session the placement is left to build mode.
        if (session == null) {
            if (!buildMode.mayModify(event.getPlayer(), event.getBlock().getLocation())) event.setCancelled(true);
            return;
        }
        // Multi-block placements such as beds or doors replace several blocks; every replaced
        // location must lie inside the active area or the whole placement is cancelled.
        List<BlockState> replacedStates = event instanceof BlockMultiPlaceEvent multiPlace
                ? multiPlace.getReplacedBlockStates() : List.of(event.getBlockReplacedState());
        // The negated anyMatch is an all-inside test over replacedStates.
        if (session.state() == GameState.RUNNING && !session.combatFrozen()
                && session.isAlive(event.getPlayer())
                && !replacedStates.stream().anyMatch(state -> !session.containsActive(state.getLocation()))) {
            // Replaced states are saved as they were before placement, then the new block and its
            // neighbours are recorded too.
            replacedStates.forEach(session::recordState);
            session.recordBlockAndNeighbors(event.getBlock());
            rememberWitherBuilder(event.getPlayer(), session, event.getBlock().getLocation(), event.getItemInHand());
        } else event.setCancelled(true);
    }

    @EventHandler(ignoreCancelled = true)
    public void onExplosion(EntityExplodeEvent event) {
        for (GameSession game : games.sessions()) {
            if (game.state() != GameState.RUNNING) continue;
            // A blast centred outside a running session's active area still records the blocks it
            // breaks inside that area, so the reset restores them.
            if (!game.containsActive(event.getLocation())) {
                event.blockList().stream().filter(block -> game.containsActive(block.getLocation())).forEach(game::recordBlockAndNeighbors);
                continue;
            }
            // Blocks outside the owning session's area are removed from the list before recording,
            // so only blocks that will actually break are stored.
            event.blockList().removeIf(block -> !game.containsActive(block.getLocation()));
            event.blockList().forEach(game::recordBlockAndNeighbors);
            return;
        }
        // Reached only when no running session contained the centre; blocks inside an arena
        // without an active builder are then spared.
        if (!buildMode.protectsArenas()) return;
        event.blockList().removeIf(block -> {
            Arena arena = buildMode.arenaAt(block.getLocation());
            return arena != null && !buildMode.hasBuilder(arena);
        });
    }

    @EventHandler(ignoreCancelled = true)
    public void onBurn(BlockBurnEvent event) { handleNatural(event.getBlock(), event); }

    @EventHandler(ignoreCancelled = true)
    public void onFade(BlockFadeEvent event) { handleNatural(event.getBlock(), event); }

    @EventHandler(ignoreCancelled = true)
    public void onSpread(BlockSpreadEvent event) { handleNatural(event.getBlock(), event); }

    @EventHandler(ignoreCancelled = true)
    public void onFlow(BlockFromToEvent event) {
        handleNatural(event.getBlock(), event);
        if (!event.isCancelled()) {
            handleNatural(event.getToBlock(), event);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onIgnite(BlockIgniteEvent event) { handleNatural(event.getBlock(), event); }

    @EventHandler(ignoreCancelled = true)
    public void onEntityChangeBlock(EntityChangeBlockEvent event) {
        handleNatural(event.getBlock(), event);
    }

    @EventHandler(ignoreCancelled = true)
    public void onPistonExtend(BlockPistonExtendEvent event) {
        handleNatural(event.getBlock(), event);
        event.getBlocks().forEach(block -> {
            handleNatural(block, event);
            if (!event.isCancelled()) handleNatural(block.getRelative(event.getDirection()), event);
        });
    }

    @EventHandler(ignoreCancelled = true)
    public void onPistonRetract(BlockPistonRetractEvent event) {
        handleNatural(event.getBlock(), event);
        event.getBlocks().forEach(block -> {
            handleNatural(block, event);
            if (!event.isCancelled()) handleNatural(block.getRelative(event.getDirection()), event);
        });
    }

    @EventHandler(ignoreCancelled = true)
    public void onBucketEmpty(PlayerBucketEmptyEvent event) {
        // Liquid lands on the block adjacent to the clicked face, so that block is the one checked
        // and recorded.
        Block block = event.getBlockClicked().getRelative(event.getBlockFace());
        GameSession session = games.session(event.getPlayer());
        if (session == null) {
            if (!buildMode.mayModify(event.getPlayer(), block.getLocation())) event.setCancelled(true);
        } else if (session.state() == GameState.RUNNING && !session.combatFrozen()
                && session.isAlive(event.getPlayer())
                && session.containsActive(block.getLocation())) {
            session.recordBlockAndNeighbors(block);
        } else event.setCancelled(true);
    }

    @EventHandler(ignoreCancelled = true)
    public void onBucketFill(PlayerBucketFillEvent event) {
        // Filling removes the clicked liquid block itself, so that block is the one checked.
        Block block = event.getBlockClicked();
        GameSession session = games.session(event.getPlayer());
        if (session == null) {
            if (!buildMode.mayModify(event.getPlayer(), block.getLocation())) event.setCancelled(true);
        } else if (session.state() == GameState.RUNNING && !session.combatFrozen()
                && session.isAlive(event.getPlayer())
                && session.containsActive(block.getLocation())) {
            session.recordBlockAndNeighbors(block);
        } else event.setCancelled(true);
    }

    @EventHandler(ignoreCancelled = true)
    public void onInventoryOpen(InventoryOpenEvent event) {
        if (!(event.getPlayer() instanceof Player player)) return;
        GameSession session = games.session(player);
        if (session != null && session.combatFrozen()) {
            event.setCancelled(true);
            return;
        }
        if (isSpectating(player) && !isSpectatorTeleporter(event.getInventory().getHolder())) {
            event.setCancelled(true);
            return;
        }
        // Inventories not tied to a block location are skipped; for block containers in a RUNNING
        // session only the container block itself is recorded, so the reset can restore its
        // contents.
        if (event.getInventory().getLocation() == null) return;
        if (session != null && session.state() == GameState.RUNNING) session.recordBlock(event.getInventory().getLocation().getBlock());
    }
    static boolean isSpectatorTeleporter(Object holder) {
        return holder instanceof SpectatorMenuHolder;
    }

    @EventHandler(ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        if (event.getTo() == null) return;
        GameSession session = games.session(event.getPlayer());
        if (session != null && session.combatFrozen() && session.isAlive(event.getPlayer())
                && (event.getFrom().getX() != event.getTo().getX() || event.getFrom().getY() != event.getTo().getY()
                || event.getFrom().getZ() != event.getTo().getZ())) {
            event.setCancelled(true);
            return;
        }
        // Everything below runs only on block changes; e.g. moving from x 10.2 to 10.8 stays in
        // block 10 and returns here.
        if (event.getFrom().getBlockX() == event.getTo().getBlockX() && event.getFrom().getBlockY() == event.getTo().getBlockY()
                && event.getFrom().getBlockZ() == event.getTo().getBlockZ()) return;

        // use-map-offset defaults to false, leaving falls below the map to the void damage
        // handling in onDamage.
        if (!plugin.getConfig().getBoolean("gameplay.void.use-map-offset", false)) return;
        if (session == null || session.state() != GameState.RUNNING || !session.isAlive(event.getPlayer())) return;
        // This one-argument elimination passes no attacker.
        if (session.isBelowDeathHeight(event.getTo())) session.eliminate(event.getPlayer());
    }

    @EventHandler(ignoreCancelled = true)
    public void onProjectileHit(ProjectileHitEvent event) {
        if (event.getHitEntity() instanceof Player target && isSpectating(target)) {
            event.setCancelled(true);
            return;
        }
        Projectile projectile = event.getEntity();
        // The spawn-egg tag is present only on snowballs launched by throwSpawnEgg and holds an
        // EntityType name.
        String thrownType = projectile.getPersistentDataContainer().get(spawnEggKey(), PersistentDataType.STRING);
        CombatAttacker attacker = attackingPlayer(projectile, new HashSet<>());
        // A known round id selects the session directly; otherwise the attacker's current session
        // is used if they are online, else there is none.
        GameSession authorGame = attacker == null ? null : attacker.roundId() == null
                ? (attacker.onlinePlayer() == null ? null : games.session(attacker.onlinePlayer()))
                : games.sessionById(attacker.roundId());
        // The projectile is passed as the explosion source, so onExplosion and damage attribution
        // can trace the blast back through it.
        if (authorGame != null && authorGame.explosiveProjectiles() && belongsToSession(authorGame, attacker)
                && projectile.getLocation().getWorld() != null) {
            projectile.getLocation().getWorld().createExplosion(projectile.getLocation(),
                    authorGame.projectileExplosionPower(), authorGame.projectileExplosionFire(),
                    authorGame.projectileExplosionBreakBlocks(), projectile);
        }
        // Thrown spawn eggs and plain eggs deal configured damage to enemies, by default 2.0 and
        // 1.0, and count as combat influence; teammates are spared unless friendly-fire is on.
        if ((thrownType != null || projectile instanceof Egg)
                && event.getHitEntity() instanceof Player target) {
            if (authorGame != null && games.session(target) == authorGame
                    && authorGame.isAlive(target) && belongsToSession(authorGame, attacker)
                    && (!authorGame.sameTeam(target, attacker.playerId())
                    || plugin.getConfig().getBoolean("friendly-fire", false))) {
                authorGame.recordCombatInfluence(target, attacker.playerId(), attacker.playerName());
                double damage = thrownType != null
                        ? plugin.getConfig().getDouble("loot.spawn-egg-hit-damage", 2.0D)
                        : projectile instanceof Egg
                        ? plugin.getConfig().getDouble("loot.egg-hit-damage", 1.0D) : 0.0D;
                if (damage > 0.0D) target.damage(damage);
            }
        }
        // From here only thrown spawn eggs are handled.
        if (thrownType == null) return;
        // With no running round or a thrower who is no longer a combatant, no mob hatches and the
        // projectile is simply removed.
        if (authorGame == null || authorGame.state() != GameState.RUNNING || !authorGame.isRoundCombatant(attacker.playerId())) {
            projectile.remove();
            return;
        }
        // The spawn point is the hit entity's position, else the block face's neighbour centred
        // and slightly raised, else the projectile's position; hitting the top of the block at (4,
        // 63, 7) gives (4.5, 64.1, 7.5).
        Location spawn = projectile.getLocation();
        if (event.getHitEntity() != null) spawn = event.getHitEntity().getLocation();
        else if (event.getHitBlock() != null && event.getHitBlockFace() != null)
            spawn = event.getHitBlock().getRelative(event.getHitBlockFace()).getLocation().add(0.5D, 0.1D, 0.5D);
        // Mobs hatch only inside the session's active area; the projectile is removed in every
        // case.
        if (authorGame.containsActive(spawn)) {
            try {
                // valueOf reverses the name() written in throwSpawnEgg.
                EntityType type = EntityType.valueOf(thrownType);
                if (type.isSpawnable() && type.isAlive() && spawn.getWorld() != null) {
                    Entity entity = spawn.getWorld().spawnEntity(spawn, type);
                    configureOwnedMob(entity, authorGame, attacker.playerId());
                }
            } catch (IllegalArgumentException error) {
                // Invalid tagged data is ignored and the projectile is still removed.
                plugin.getLogger().warning("Ignored an invalid thrown spawn egg entity type: " + thrownType);
            }
        }
        projectile.remove();
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onProjectileLaunch(ProjectileLaunchEvent event) {
        Projectile projectile = event.getEntity();
        if (!(projectile.getShooter() instanceof Player player)) return;
        GameSession session = games.session(player);
        if (session == null || session.state() != GameState.RUNNING || !session.isAlive(player)) return;
        if (session.combatFrozen()) {
            event.setCancelled(true);
            return;
        }
        tagCombatSource(projectile, session, player.getUniqueId(), player.getName());
    }

    @EventHandler(ignoreCancelled = true)
    public void onEntitySpawn(EntitySpawnEvent event) {
        // Every session is offered every spawned entity; which ones it keeps is up to trackEntity.
        for (GameSession session : games.sessions()) session.trackEntity(event.getEntity());
        Entity entity = event.getEntity();
        // TNT, effect clouds and evoker fangs inherit the tags of the player resolved from their
        // own source chain, so attribution survives chains such as TNT ignited by a tagged
        // projectile.
        if (entity instanceof TNTPrimed || entity instanceof AreaEffectCloud || entity instanceof EvokerFangs) {
            CombatAttacker attacker = attackingPlayer(entity, new HashSet<>());
            if (attacker == null || attacker.roundId() == null) return;
            GameSession session = games.sessionById(attacker.roundId());
            if (session != null && session.state() == GameState.RUNNING && session.isRoundCombatant(attacker.playerId()))
                tagCombatSource(entity, session, attacker.playerId(), attacker.playerName());
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPhantomSpawn(CreatureSpawnEvent event) {
        if (!(event.getEntity() instanceof Phantom phantom)) return;
        if (games.sessions().stream().noneMatch(session -> session.blocksPhantomAt(phantom.getLocation()))) return;
        event.setCancelled(true);
        phantom.remove();
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onCreatureSpawn(CreatureSpawnEvent event) {
        if (!(event.getEntity() instanceof Wither wither)) return;
        if (event.getSpawnReason() == CreatureSpawnEvent.SpawnReason.BUILD_WITHER
                && plugin.getConfig().getBoolean("gameplay.wither-team-protection.detect-player-built-withers", true)) {
            long now = System.currentTimeMillis();
            int secondsMemory = Math.max(1, Math.min(60,
                    plugin.getConfig().getInt("gameplay.wither-team-protection.builder-memory-seconds", 10)));
            double detectionRadius = Math.max(1.0D, Math.min(64.0D,
                    plugin.getConfig().getDouble("gameplay.wither-team-protection.builder-detection-radius", 12.0D)));
            WitherBuildIntent selected = null;
            // A skull placed 3 s ago and 5 blocks away matches with defaults: age 3000 ≤ 10000 and
            // distance² 25 ≤ 144, provided the builder is alive and the wither stands inside that
            // round's active area.
            for (WitherBuildIntent candidate : witherBuildIntents.values()) {
                GameSession candidateGame = games.sessionById(candidate.roundId());
                boolean running = candidateGame != null && candidateGame.state() == GameState.RUNNING
                        && candidateGame.isAlive(candidate.builderId())
                        && candidateGame.containsActive(wither.getLocation());
                boolean sameWorld = candidate.location().getWorld() != null
                        && candidate.location().getWorld().equals(wither.getWorld());
                // A different world yields MAX_VALUE, which never falls within the radius.
                double distanceSquared = sameWorld ? candidate.location().distanceSquared(wither.getLocation()) : Double.MAX_VALUE;
                if (!matchesWitherBuildIntent(running, sameWorld, distanceSquared, now - candidate.createdAtMillis(),
                        detectionRadius, secondsMemory)) continue;
                // Among matching candidates the most recent placement wins.
                if (selected == null || candidate.createdAtMillis() > selected.createdAtMillis()) selected = candidate;
            }
            long maximumAge = secondsMemory * 1_000L;
            // Expired entries are pruned only here, whatever the outcome of the match.
            witherBuildIntents.values().removeIf(candidate -> now - candidate.createdAtMillis() > maximumAge);
            if (selected == null) return;
            GameSession builderGame = games.sessionById(selected.roundId());
            if (builderGame == null) return;
            // The chosen intent is consumed so one skull placement cannot claim a second wither.
            witherBuildIntents.remove(selected.builderId());
            configureOwnedMob(wither, builderGame, selected.builderId());
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onEntityInteract(PlayerInteractEntityEvent event) {
        GameSession session = games.session(event.getPlayer());
        // Spectators and frozen players cannot interact with entities, including inside
        // plugin-independent interactions such as trading or mounting.
        if (isSpectating(event.getPlayer()) || (session != null && session.combatFrozen())) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onEntityInteractAt(PlayerInteractAtEntityEvent event) {
        GameSession session = games.session(event.getPlayer());
        if (isSpectating(event.getPlayer()) || (session != null && session.combatFrozen())) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onEntityTarget(EntityTargetLivingEntityEvent event) {
        if (!(event.getTarget() instanceof Player target)) return;
        OwnedMob ownedMob = ownedMob(event.getEntity());
        if (ownedMob != null && plugin.getConfig().getBoolean("loot.spawn-egg-mobs-target-enemies", true)) {
            GameSession ownerGame = games.sessionById(ownedMob.roundId());
            if (ownerGame == null) {
                event.setCancelled(true);
            } else if (!ownerGame.mayOwnedMobTarget(ownedMob.ownerId(), target)) {
                Player nearest = ownerGame.nearestOwnedMobEnemy(ownedMob.ownerId(), event.getEntity().getLocation());
                prepareWardenTarget(event.getEntity(), ownedMob.ownerId(), nearest);
                if (nearest == null) event.setCancelled(true);
                else event.setTarget(nearest);
            } else {
                prepareWardenTarget(event.getEntity(), ownedMob.ownerId(), target);
            }
            return;
        }
        if (isSpectating(target)) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPickup(EntityPickupItemEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        GameSession session = games.session(player);
        if (isSpectating(player) || (session != null && session.combatFrozen())) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onToggleFlight(PlayerToggleFlightEvent event) {
        // Spectators trying to stop flying are cancelled and put back into flight, so they stay
        // airborne; starting to fly is left alone.
        if (!isSpectating(event.getPlayer()) || event.isFlying()) return;
        event.setCancelled(true);
        event.getPlayer().setFlying(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onSpectatorChat(AsyncChatEvent event) {
        GameSession game = games.session(event.getPlayer());
        // With private chat off, a spectator's message is ordinary chat.
        if (game == null || !isSpectating(event.getPlayer()) || !game.privateSpectatorChat()) return;
        // Cancelled so the message is never broadcast as normal chat; the component is read before
        // the task is scheduled.
        event.setCancelled(true);
        Component message = event.message();
        // The chat event is asynchronous; the session receives the message on the server thread.
        Bukkit.getScheduler().runTask(plugin, () -> game.spectatorChat(event.getPlayer(), message));
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onVanillaDeathMessage(PlayerDeathEvent event) {
        if (games.session(event.getPlayer()) != null
                && plugin.getConfig().getBoolean("messages-control.replace-vanilla-death-messages", true)) {
            event.deathMessage(null);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onAdvancementMessage(PlayerAdvancementDoneEvent event) {
        if (games.session(event.getPlayer()) != null
                && plugin.getConfig().getBoolean("messages-control.suppress-advancement-messages", true)) {
            event.message(null);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onHunger(FoodLevelChangeEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        GameSession session = games.session(player);
        if (session != null && plugin.getConfig().getBoolean("cancel-hunger", true)) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onRegeneration(EntityRegainHealthEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        GameSession session = games.session(player);
        if (session != null && session.state() == GameState.RUNNING && session.blocksRegeneration(event.getRegainReason()))
            event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        plugin.getServer().getScheduler().runTask(plugin, () -> games.reconnect(event.getPlayer()));
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onWeatherChange(WeatherChangeEvent event) {
        if (event.toWeatherState() && isActiveGameWorld(event.getWorld().getName())) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onThunderChange(ThunderChangeEvent event) {
        if (event.toThunderState() && isActiveGameWorld(event.getWorld().getName())) event.setCancelled(true);
    }

    /**
     * Drops the pending wither record first, then lets the game manager and build mode release the
     * player.
     */
    @EventHandler public void onQuit(PlayerQuitEvent event) {
        witherBuildIntents.remove(event.getPlayer().getUniqueId());
        games.disconnect(event.getPlayer());
        buildMode.disable(event.getPlayer());
    }

    /**
     * Tags on the direct entity are checked first because they still resolve when the shooter is
     * offline; then the causing entity, the direct entity by type, and finally the legacy damager
     * are walked. The shared visited set keeps any entity from being walked twice.
     */
    private CombatAttacker attackingPlayer(EntityDamageEvent event) {
        Set<UUID> visited = new HashSet<>();
        CombatAttacker source = taggedAttacker(event.getDamageSource().getDirectEntity());
        if (source != null) return source;
        source = attackingPlayer(event.getDamageSource().getCausingEntity(), visited);
        if (source != null) return source;
        source = attackingPlayer(event.getDamageSource().getDirectEntity(), visited);
        if (source != null) return source;
        return event instanceof EntityDamageByEntityEvent direct ? attackingPlayer(direct.getDamager(), visited) : null;
    }

    /**
     * Walks recursively from an entity to a responsible player through tags, shooters, TNT
     * sources, cloud sources, fang owners and tame owners; the round id comes from the player's
     * current session and is null when they are in none.
     */
    private CombatAttacker attackingPlayer(Entity source, Set<UUID> visited) {
        // Set.add returns false for an entity already seen, which ends loops in the source chain.
        if (source == null || !visited.add(source.getUniqueId())) return null;
        CombatAttacker tagged = taggedAttacker(source);
        if (tagged != null) return tagged;
        if (source instanceof Player player) {
            GameSession session = games.session(player);
            return new CombatAttacker(player.getUniqueId(), player.getName(), session == null ? null : session.roundId(), player);
        }
        if (source instanceof Projectile projectile) {
            ProjectileSource shooter = projectile.getShooter();
            if (shooter instanceof Player player) {
                GameSession session = games.session(player);
                return new CombatAttacker(player.getUniqueId(), player.getName(), session == null ? null : session.roundId(), player);
            }
            if (shooter instanceof Entity mob) {
                CombatAttacker nested = attackingPlayer(mob, visited);
                if (nested != null) return nested;
            }
        }
        if (source instanceof TNTPrimed tnt) {
            CombatAttacker nested = attackingPlayer(tnt.getSource(), visited);
            if (nested != null) return nested;
        }
        if (source instanceof AreaEffectCloud cloud) {
            ProjectileSource shooter = cloud.getSource();
            if (shooter instanceof Player player) {
                GameSession session = games.session(player);
                return new CombatAttacker(player.getUniqueId(), player.getName(), session == null ? null : session.roundId(), player);
            }
            if (shooter instanceof Entity mob) {
                CombatAttacker nested = attackingPlayer(mob, visited);
                if (nested != null) return nested;
            }
        }
        if (source instanceof EvokerFangs fangs) {
            CombatAttacker nested = attackingPlayer(fangs.getOwner(), visited);
            if (nested != null) return nested;
        }
        if (source instanceof Tameable tamed && tamed.getOwner() instanceof Player owner) {
            GameSession session = games.session(owner);
            return new CombatAttacker(owner.getUniqueId(), owner.getName(), session == null ? null : session.roundId(), owner);
        }
        return null;
    }

    /**
     * Both the owner and round tags are required, the round must still exist and the id must be
     * one of its combatants; a blank or missing name falls back to the session's record of that
     * combatant.
     */
    private CombatAttacker taggedAttacker(Entity source) {
        if (source == null) return null;
        String rawId = source.getPersistentDataContainer().get(combatOwnerKey(), PersistentDataType.STRING);
        String rawRound = source.getPersistentDataContainer().get(combatRoundKey(), PersistentDataType.STRING);
        if (rawId == null || rawRound == null) return null;
        try {
            UUID id = UUID.fromString(rawId);
            GameSession session = games.sessionById(rawRound);
            if (session == null || !session.isRoundCombatant(id)) return null;
            String taggedName = source.getPersistentDataContainer()
                    .get(combatOwnerNameKey(), PersistentDataType.STRING);
            if (taggedName == null || taggedName.isBlank()) {
                taggedName = session.combatantName(id);
            }
            return new CombatAttacker(id, taggedName, rawRound, Bukkit.getPlayer(id));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * The attacker must be a combatant of the expected session; a known round id is compared
     * case-insensitively, otherwise the attacker must be offline, in no session, or in the
     * expected one.
     */
    private boolean belongsToSession(GameSession expected, CombatAttacker attacker) {
        if (!expected.isRoundCombatant(attacker.playerId())) return false;
        if (attacker.roundId() != null) return expected.roundId().equalsIgnoreCase(attacker.roundId());
        GameSession current = attacker.onlinePlayer() == null ? null : games.session(attacker.onlinePlayer());
        return current == null || current == expected;
    }

    private void recordInfluence(GameSession game, Player target, CombatAttacker attacker) {
        // Applies the same session and friendly-fire rules as onDamage, without any damage being
        // dealt.
        if (attacker == null || !belongsToSession(game, attacker)) return;
        if (game.sameTeam(target, attacker.playerId()) && !plugin.getConfig().getBoolean("friendly-fire", false)) return;
        game.recordCombatInfluence(target, attacker.playerId(), attacker.playerName());
    }

    private void tagCombatSource(Entity source, GameSession session, UUID playerId, String playerName) {
        // Existing tags are overwritten; the name is written only when non-blank so taggedAttacker
        // can fall back to the session's name.
        source.getPersistentDataContainer().set(combatOwnerKey(), PersistentDataType.STRING, playerId.toString());
        source.getPersistentDataContainer().set(combatRoundKey(), PersistentDataType.STRING, session.roundId());
        if (playerName != null && !playerName.isBlank()) {
            source.getPersistentDataContainer().set(combatOwnerNameKey(), PersistentDataType.STRING, playerName);
        }
    }

    private boolean throwSpawnEgg(PlayerInteractEvent event, GameSession session) {
        // Turns a right-clicked spawn egg into a thrown snowball carrying the mob type; returns
        // false, leaving vanilla egg use, when the feature is off or the item is not a spawnable
        // living mob's egg.
        if (!plugin.getConfig().getBoolean("loot.throwable-spawn-eggs", true)) return false;
        ItemStack item = event.getItem();
        if (item == null || !item.getType().name().endsWith("_SPAWN_EGG")) return false;
        // The mob key is derived from the material name, e.g. ZOMBIE_SPAWN_EGG becomes "zombie"
        // and then minecraft:zombie.
        String rawType = item.getType().name()
                .substring(0, item.getType().name().length() - "_SPAWN_EGG".length())
                .toLowerCase(Locale.ROOT);
        EntityType type = Registry.ENTITY_TYPE.get(NamespacedKey.minecraft(rawType));
        if (type == null || !type.isSpawnable() || !type.isAlive()) return false;

        event.setCancelled(true);
        Player player = event.getPlayer();
        ItemStack hand = player.getInventory().getItemInMainHand();
        // One egg is consumed from the main hand; a stack of one clears the slot.
        if (hand.getAmount() <= 1) player.getInventory().setItemInMainHand(null);
        else hand.setAmount(hand.getAmount() - 1);

        Snowball egg = player.launchProjectile(Snowball.class);
        // The snowball displays the egg item and carries the type name that onProjectileHit reads
        // back.
        egg.setItem(new ItemStack(item.getType()));
        egg.getPersistentDataContainer().set(spawnEggKey(), PersistentDataType.STRING, type.name());
        // Tracking the egg lets the session account for it while it is in flight.
        session.trackEntity(egg);
        if (ui.bool("sounds.spawn-egg-throw.enabled", true)) {
            player.getWorld().playSound(player.getLocation(),
                    ui.sound("sounds.spawn-egg-throw.sound", Sound.ENTITY_EGG_THROW),
                    ui.decimal("sounds.spawn-egg-throw.volume", 1.0F),
                    ui.decimal("sounds.spawn-egg-throw.pitch", 1.0F));
        }
        return true;
    }

    /**
     * Keys are rebuilt on every call; equal namespace and key make the reads match the writes.
     */
    private NamespacedKey spawnEggKey() { return new NamespacedKey(plugin, "thrown_spawn_egg"); }

    private NamespacedKey spawnEggOwnerKey() { return new NamespacedKey(plugin, "spawn_egg_owner"); }

    private NamespacedKey spawnEggRoundKey() { return new NamespacedKey(plugin, "spawn_egg_round"); }

    private NamespacedKey combatOwnerKey() { return new NamespacedKey(plugin, "combat_owner"); }

    private NamespacedKey combatOwnerNameKey() { return new NamespacedKey(plugin, "combat_owner_name"); }

    private NamespacedKey combatRoundKey() { return new NamespacedKey(plugin, "combat_round"); }

    /**
     * Writes the owned-mob tags read by ownedMob and the combat tags read by taggedAttacker,
     * tracks the entity, and, for mobs with targeting enabled, aims it at the nearest enemy at
     * once.
     */
    private void configureOwnedMob(Entity entity, GameSession session, UUID ownerId) {
        entity.getPersistentDataContainer().set(spawnEggOwnerKey(), PersistentDataType.STRING, ownerId.toString());
        entity.getPersistentDataContainer().set(spawnEggRoundKey(), PersistentDataType.STRING, session.roundId());
        tagCombatSource(entity, session, ownerId, session.combatantName(ownerId));
        session.trackEntity(entity);
        if (entity instanceof Mob mob && plugin.getConfig().getBoolean("loot.spawn-egg-mobs-target-enemies", true)) {
            Player enemy = session.nearestOwnedMobEnemy(ownerId, entity.getLocation());
            // The nearest enemy may be null, which leaves the mob with no target.
            mob.setTarget(enemy);
            prepareWardenTarget(entity, ownerId, enemy);
        }
    }

    private void prepareWardenTarget(Entity entity, UUID ownerId, Player enemy) {
        // Only wardens are changed: anger at the owner is cleared when the owner is online, and
        // anger at the enemy is set, clamped to 1–150 (default 150).
        if (!(entity instanceof Warden warden)) return;
        Player owner = Bukkit.getPlayer(ownerId);
        if (owner != null) warden.clearAnger(owner);
        if (enemy == null) return;
        int anger = Math.max(1, Math.min(150, plugin.getConfig().getInt("loot.warden-enemy-anger", 150)));
        warden.setAnger(enemy, anger);
    }

    private OwnedMob ownedMob(Entity damager) {
        // A projectile counts as its shooter, so arrows from an owned skeleton are treated as the
        // skeleton's damage.
        if (damager == null) return null;
        Entity owned = damager;
        if (damager instanceof Projectile projectile && projectile.getShooter() instanceof Entity shooter) owned = shooter;
        String rawId = owned.getPersistentDataContainer().get(spawnEggOwnerKey(), PersistentDataType.STRING);
        String rawRound = owned.getPersistentDataContainer().get(spawnEggRoundKey(), PersistentDataType.STRING);
        if (rawId == null || rawRound == null) return null;
        try {
            return new OwnedMob(UUID.fromString(rawId), rawRound, owned instanceof Wither);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    private record OwnedMob(UUID ownerId, String roundId, boolean wither) {}

    /**
     * roundId is null when the player was in no session, and onlinePlayer is null when the player
     * is offline.
     */
    private record CombatAttacker(UUID playerId, String playerName, String roundId, Player onlinePlayer) {}

    private OwnedMob ownedMob(EntityDamageEvent event) {
        // Checked in the order direct entity, causing entity, then legacy damager; the first owned
        // mob found wins.
        OwnedMob direct = ownedMob(event.getDamageSource().getDirectEntity());
        if (direct != null) return direct;
        OwnedMob causing = ownedMob(event.getDamageSource().getCausingEntity());
        if (causing != null) return causing;
        return event instanceof EntityDamageByEntityEvent damageEvent
                ? ownedMob(damageEvent.getDamager()) : null;
    }

    private void rememberWitherBuilder(Player builder, GameSession session,
            Location placedLocation, ItemStack placedItem) {
        // Only wither skeleton skulls are remembered, and only while player-built wither detection
        // (default on) is enabled.
        if (placedItem == null || placedItem.getType() != Material.WITHER_SKELETON_SKULL
                || !plugin.getConfig().getBoolean("gameplay.wither-team-protection.detect-player-built-withers", true)) return;
        // The location is cloned so later changes to the caller's Location cannot move the stored
        // record.
        witherBuildIntents.put(builder.getUniqueId(), new WitherBuildIntent(
                builder.getUniqueId(), session.roundId(), placedLocation.clone(), System.currentTimeMillis()));
    }

    private void clearProtectedWitherEffect(Player target, GameSession session) {
        // Removal runs in a later scheduled task, after the current damage handling, and only if
        // the player is still online and in the same session.
        if (!plugin.getConfig().getBoolean("gameplay.wither-team-protection.clear-wither-effect", true)) return;
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (target.isOnline() && games.session(target) == session) target.removePotionEffect(PotionEffectType.WITHER);
        });
    }

    static boolean protectsOwnedWither(boolean enabled, boolean ownerTargeted, boolean teammateTargeted,
            boolean summonerProtection, boolean teammateProtection) {
        // Pure rule: with the feature enabled, protection applies when the owner is hit and
        // summoner protection is on, or a teammate is hit and teammate protection is on; e.g.
        // enabled, teammate hit, teammate protection off gives false.
        return enabled && ((ownerTargeted && summonerProtection) || (teammateTargeted && teammateProtection));
    }

    static boolean matchesWitherBuildIntent(boolean activeActor, boolean sameWorld, double distanceSquared,
            long ageMillis, double radius, int secondsMemory) {
        // Age must lie between 0 and the memory window, so a negative age from a clock moving back
        // never matches; the radius is compared squared, so 12 blocks becomes 144.
        return activeActor && sameWorld && ageMillis >= 0L
                && ageMillis <= secondsMemory * 1_000L && distanceSquared <= radius * radius;
    }

    private boolean isSpectating(Player player) {
        // A spectator is a session player who is not alive while the game is RUNNING or ENDING;
        // players in lobby states are never spectators.
        GameSession session = games.session(player);
        return session != null && (session.state() == GameState.RUNNING || session.state() == GameState.ENDING)
                && !session.isAlive(player);
    }

    private boolean isActiveGameWorld(String worldName) {
        // Worlds are matched by name against the active map of STARTING or RUNNING sessions.
        return games.sessions().stream().anyMatch(session -> (session.state() == GameState.STARTING
                || session.state() == GameState.RUNNING) && session.activeMap() != null
                && session.activeMap().world().equals(worldName));
    }

    private void handleNatural(Block block, Cancellable event) {
        // The first STARTING, RUNNING or ENDING session whose active map is in this world owns the
        // change: during RUNNING, blocks inside the active area are recorded, and everything else
        // in that world is cancelled. With no such session, only arena protection applies.
        GameSession eventWorldGame = games.sessions().stream()
                .filter(game -> game.state() == GameState.STARTING || game.state() == GameState.RUNNING
                        || game.state() == GameState.ENDING)
                .filter(game -> game.activeMap() != null)
                .filter(game -> game.activeMap().world().equals(block.getWorld().getName()))
                .findFirst()
                .orElse(null);
        if (eventWorldGame != null) {
            if (eventWorldGame.state() == GameState.RUNNING
                    && eventWorldGame.containsActive(block.getLocation())) {
                eventWorldGame.recordBlockAndNeighbors(block);
            } else {
                event.setCancelled(true);
            }
            return;
        }
        if (!buildMode.protectsArenas()) return;
        Arena arena = buildMode.arenaAt(block.getLocation());
        if (arena != null && !buildMode.hasBuilder(arena)) event.setCancelled(true);
    }
}
