/*
 * Runs a chat-driven setup wizard that takes an admin through the deployment mode, twelve optional
 * systems, an arena's lobby and player rules, one or more battle maps, an optional dedicated
 * Sudden Death map, and a final review that enables the arena. Each player's progress is a Wizard
 * in a concurrent map keyed by UUID. onChat swallows that player's chat and hands it to the main
 * thread, where handle picks a step method by Phase. The step checks the input, writes to the
 * arena, config files or proxy routing, sets the next phase and calls prompt to show the next
 * question. Arenas stay disabled while edited, and their original enabled flag is captured so
 * cancel, quit or replacement can put it back.
 */
package de.telratec.vrandomitembattle.setup;

import de.telratec.vrandomitembattle.arena.Arena;
import de.telratec.vrandomitembattle.arena.ArenaMode;
import de.telratec.vrandomitembattle.arena.ArenaRepository;
import de.telratec.vrandomitembattle.arena.BattleMap;
import de.telratec.vrandomitembattle.arena.Position;
import de.telratec.vrandomitembattle.config.ConfigurationFiles;
import de.telratec.vrandomitembattle.game.GameManager;
import de.telratec.vrandomitembattle.game.GameSession;
import de.telratec.vrandomitembattle.messaging.Messages;
import de.telratec.vrandomitembattle.network.DeploymentMode;
import de.telratec.vrandomitembattle.network.LobbyTargetSelector;
import de.telratec.vrandomitembattle.network.NetworkRole;
import de.telratec.vrandomitembattle.network.NetworkRoleGuide;
import de.telratec.vrandomitembattle.network.ProxyRoutingService;
import de.telratec.vrandomitembattle.world.WorldTemplateService;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Bukkit delivers chat and quit events here once the class is registered as a listener. The other
 * entry points are the three open overloads, isRunning, toggle and scheduleSetupRestart.
 */
public final class SetupService implements Listener {

    private final JavaPlugin plugin;
    private final ArenaRepository arenas;
    private final GameManager games;
    private final Messages messages;
    private final WorldTemplateService worldTemplates;
    private final ProxyRoutingService proxyRouting;
    private final ConfigurationFiles configurationFiles;
    /**
     * Holds one wizard per player UUID. A key being present is what makes onChat cancel that
     * player's chat. The map is concurrent because onChat reads it on the async chat thread while
     * the main thread adds and removes wizards.
     */
    private final Map<UUID, Wizard> wizards = new ConcurrentHashMap<>();
    /**
     * Set once by scheduleSetupRestart and never reset in this class, so each instance schedules
     * at most one setup restart task.
     */
    private boolean setupRestartScheduled;

    public SetupService(
            JavaPlugin plugin,
            ArenaRepository arenas,
            GameManager games,
            Messages messages,
            WorldTemplateService worldTemplates,
            ProxyRoutingService proxyRouting,
            ConfigurationFiles configurationFiles) {
        this.plugin = plugin;
        this.arenas = arenas;
        this.games = games;
        this.messages = messages;
        this.worldTemplates = worldTemplates;
        this.proxyRouting = proxyRouting;
        this.configurationFiles = configurationFiles;
    }

    public void open(Player player) {
        // Starts at the arena-name question with no arena chosen yet. Name checks and editability
        // checks happen later, in arenaName, once the player types a name. requireInitialSetup may
        // first divert the wizard into the network or optional-system questions.
        Wizard wizard = requireInitialSetup(new Wizard(Phase.ARENA_NAME, null, null));
        // A wizard this one replaces gives its arena back, as a cancel would.
        restoreArenaAfterCancellation(wizards.put(player.getUniqueId(), wizard));
        welcome(player);
        prompt(player, wizard);
    }

    /**
     * Starts a wizard for a named arena. An existing arena goes to the keep-or-change lobby
     * question. An unknown name goes straight to choosing a lobby world, where the arena is
     * created. Returns false and leaves any running wizard untouched when the name is invalid or
     * the arena is in use.
     */
    public boolean open(Player player, String arenaName) {
        if (!validName(player, arenaName, "Arena")) {
            return false;
        }

        Arena arena = arenas.get(arenaName);
        // arena.name() is used for an existing arena, so the wizard keeps the stored spelling
        // rather than the typed one. Later lookups go through arenas.get with that name.
        Wizard wizard = new Wizard(
                arena == null ? Phase.LOBBY_WORLD : Phase.LOBBY_DECISION,
                arena == null ? arenaName : arena.name(),
                null);
        // The in-use check runs before the previous wizard is removed, so a refusal leaves the
        // player's current wizard running.
        if (arena != null && !editable(player, arena)) {
            return false;
        }
        // A wizard this one replaces gives its arena back first, as a cancel would, so the state
        // captured below is the arena's own.
        restoreArenaAfterCancellation(wizards.remove(player.getUniqueId()));
        // The enabled flag is captured before the arena is disabled, so the captured value is its
        // state before setup. A new arena has nothing to capture here; lobbyWorld captures it
        // right after creating it.
        if (arena != null) {
            captureArenaState(wizard, arena);
            arena.enabled(false);
            save(arena);
        }
        // requireInitialSetup runs after the phase is chosen, because it stores that phase as
        // resumePhase before it may divert to the network or systems questions.
        wizard = requireInitialSetup(wizard);
        wizards.put(player.getUniqueId(), wizard);
        welcome(player);
        prompt(player, wizard);
        return true;
    }

    /**
     * Jumps straight to the map-world step for one map of an existing arena. The arena must
     * already exist. The map may be new or existing; for an existing map the stored spelling of
     * its name is kept.
     */
    public boolean open(Player player, String arenaName, String mapName) {
        if (!validName(player, arenaName, "Arena") || !validName(player, mapName, "Map")) {
            return false;
        }

        Arena arena = arenas.get(arenaName);
        if (arena == null) {
            player.sendMessage(messages.editable("<red>Unknown arena. Create it first with <white>/setup "
                    + arenaName + "<red>."));
            return false;
        }
        if (!editable(player, arena)) {
            return false;
        }

        BattleMap existing = arena.map(mapName);
        Wizard wizard = requireInitialSetup(new Wizard(
                Phase.MAP_WORLD,
                arena.name(),
                existing == null ? mapName : existing.name()));
        // This runs only after both name checks and the in-use check have passed, so a refused
        // call never ends or restores the player's running wizard.
        restoreArenaAfterCancellation(wizards.remove(player.getUniqueId()));
        captureArenaState(wizard, arena);
        arena.enabled(false);
        save(arena);
        wizards.put(player.getUniqueId(), wizard);
        welcome(player);
        prompt(player, wizard);
        return true;
    }

    /**
     * LOWEST priority makes this listener run before those at higher priorities, so they already
     * see the wizard answer as cancelled.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onChat(AsyncChatEvent event) {
        if (!wizards.containsKey(event.getPlayer().getUniqueId())) {
            return;
        }
        // Cancelling keeps the answer from being broadcast as a normal chat message.
        event.setCancelled(true);
        // Plain-text serialization drops formatting, and the trim lets answers such as " set "
        // match the exact keyword checks in the steps.
        String input = PlainTextComponentSerializer.plainText().serialize(event.message()).trim();
        // AsyncChatEvent fires off the main thread, but the steps teleport players, read worlds
        // and change arenas, so handle runs on the main thread as a scheduled task. handle looks
        // the wizard up again because it may have ended before the task runs.
        Bukkit.getScheduler().runTask(
                plugin,
                () -> handle(event.getPlayer(), input));
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Leaving ends the wizard and gives back the arena's captured enabled state. A template
        // capture still running for this wizard later sees that the wizard is gone and restores
        // availability itself.
        Wizard wizard = wizards.remove(event.getPlayer().getUniqueId());
        restoreArenaAfterCancellation(wizard);
    }

    /**
     * Checks a few words that work in every phase before dispatching. The permission is checked on
     * every message; cancel or exit stops the wizard; help or repeat shows the current question
     * again. Only other input reaches the phase's step method.
     */
    private void handle(Player player, String input) {
        Wizard wizard = wizards.get(player.getUniqueId());
        if (wizard == null) {
            return;
        }
        // Because the permission is checked per message, revoking it mid-setup ends the wizard at
        // the player's next answer, and stop restores the arena's enabled flag.
        if (!player.hasPermission("vrandomitembattle.admin")) {
            stop(player, "<red>Setup stopped because you no longer have permission.");
            return;
        }
        // These words are checked before the phase, so they work even at name or number prompts.
        // An arena or map named cancel, exit, help or repeat therefore cannot be typed in.
        if (input.equalsIgnoreCase("cancel") || input.equalsIgnoreCase("exit")) {
            stop(player, "<yellow>Setup cancelled. Already completed steps were saved.");
            return;
        }
        if (input.equalsIgnoreCase("help") || input.equalsIgnoreCase("repeat")) {
            prompt(player, wizard);
            return;
        }

        // Each Phase constant has one case. TEMPLATE_CREATING ignores its input and only asks the
        // player to wait while the asynchronous template capture is running.
        switch (wizard.phase) {
            case DEPLOYMENT_MODE -> deploymentMode(player, wizard, input);
            case BUNGEE_ROLE -> bungeeRole(player, wizard, input);
            case BUNGEE_ROLE_CONFIRM -> bungeeRoleConfirm(player, wizard, input);
            case BUNGEE_CURRENT_SERVER -> bungeeCurrentServer(player, wizard, input);
            case BUNGEE_LOBBY -> bungeeLobby(player, wizard, input);
            case BUNGEE_SERVERS -> bungeeServers(player, wizard, input);
            case BUNGEE_SETUP_RESTART -> bungeeSetupRestart(player, wizard, input);
            case BUNGEE_ROUND_RESTART -> bungeeRoundRestart(player, wizard, input);
            case BUNGEE_ROUND_RESTART_ACTION -> bungeeRoundRestartAction(player, wizard, input);
            case PRIVATE_MATCHES -> privateMatches(player, wizard, input);
            case TOURNAMENTS -> tournaments(player, wizard, input);
            case RECONNECT_SYSTEM -> reconnectSystem(player, wizard, input);
            case SPECTATOR_SYSTEM -> spectatorSystem(player, wizard, input);
            case SPECTATOR_TELEPORTER -> spectatorTeleporter(player, wizard, input);
            case PLAY_AGAIN -> playAgain(player, wizard, input);
            case END_RETURN_ITEM -> endReturnItem(player, wizard, input);
            case LOOT_PROFILES -> lootProfiles(player, wizard, input);
            case ROUND_MODIFIERS -> roundModifiers(player, wizard, input);
            case SUDDEN_DEATH -> suddenDeath(player, wizard, input);
            case HALFTIME -> halftime(player, wizard, input);
            case WINNER_CELEBRATION -> winnerCelebration(player, wizard, input);
            case ARENA_NAME -> arenaName(player, wizard, input);
            case LOBBY_DECISION -> lobbyDecision(player, wizard, input);
            case LOBBY_WORLD -> lobbyWorld(player, wizard, input);
            case LOBBY_POSITION -> lobbyPosition(player, wizard, input);
            case MODE -> mode(player, wizard, input);
            case PLAYERS_PER_TEAM -> playersPerTeam(player, wizard, input);
            case MINIMUM_PLAYERS -> minimumPlayers(player, wizard, input);
            case COUNTDOWN_SECONDS -> countdownSeconds(player, wizard, input);
            case SHORTEN_AT_PLAYERS -> shortenAtPlayers(player, wizard, input);
            case SHORTENED_SECONDS -> shortenedSeconds(player, wizard, input);
            case START_VOTE_PERCENT -> startVotePercent(player, wizard, input);
            case MAP_NAME -> mapName(player, wizard, input);
            case MAP_WORLD -> mapWorld(player, wizard, input);
            case CORNER_ONE -> corner(player, wizard, input, true);
            case CORNER_TWO -> corner(player, wizard, input, false);
            case SPAWNS -> spawns(player, wizard, input);
            case ICON -> icon(player, wizard, input);
            case POOL_MODE -> poolMode(player, wizard, input);
            case POOL_ITEMS -> poolItems(player, wizard, input);
            case TEMPLATE -> template(player, wizard, input);
            case TEMPLATE_CREATING -> player.sendMessage(messages.editable("<yellow>The world template is still being saved. Please wait."));
            case MORE_MAPS -> moreMaps(player, wizard, input);
            case SUDDEN_DEATH_MAP_MODE -> suddenDeathMapMode(player, wizard, input);
            case SUDDEN_DEATH_MAP_NAME -> suddenDeathMapName(player, wizard, input);
            case SUDDEN_DEATH_MAP_WORLD -> suddenDeathMapWorld(player, wizard, input);
            case SUDDEN_DEATH_CORNER_ONE -> suddenDeathCorner(player, wizard, input, true);
            case SUDDEN_DEATH_CORNER_TWO -> suddenDeathCorner(player, wizard, input, false);
            case SUDDEN_DEATH_SPAWNS -> suddenDeathSpawns(player, wizard, input);
            case REVIEW -> review(player, wizard, input);
            case REVIEW_EDIT -> reviewEdit(player, wizard, input);
        }
    }

    /**
     * The chosen mode is written to proxy routing at once, before the rest of the network answers.
     * multigame skips the network questions and goes to continueInitialSetup. bungee or network
     * moves on to the role question.
     */
    private void deploymentMode(Player player, Wizard wizard, String input) {
        if (input.equalsIgnoreCase("multigame")) {
            proxyRouting.setMode(DeploymentMode.MULTIGAME);
            success(player, "MULTIGAME selected. This Paper server will host parallel rounds locally.");
            continueInitialSetup(player, wizard);
        } else if (input.equalsIgnoreCase("bungee") || input.equalsIgnoreCase("network")) {
            proxyRouting.setMode(DeploymentMode.BUNGEE);
            wizard.phase = Phase.BUNGEE_ROLE;
            prompt(player, wizard);
        } else {
            invalid(player, "Type <white>multigame <red>or <white>bungee<red>.");
            prompt(player, wizard);
        }
    }

    /**
     * The chosen role stays only in the wizard until it is confirmed. Nothing is written to proxy
     * routing here.
     */
    private void bungeeRole(Player player, Wizard wizard, String input) {
        NetworkRole role;
        if (input.equalsIgnoreCase("lobby") || input.equalsIgnoreCase("hub")) {
            role = NetworkRole.LOBBY;
        } else if (input.equalsIgnoreCase("game") || input.equalsIgnoreCase("backend")) {
            role = NetworkRole.GAME;
        } else {
            invalid(player, "Type <white>lobby <red>or <white>game<red>.");
            prompt(player, wizard);
            return;
        }
        wizard.networkRole = role;
        wizard.phase = Phase.BUNGEE_ROLE_CONFIRM;
        prompt(player, wizard);
    }

    private void bungeeRoleConfirm(Player player, Wizard wizard, String input) {
        // back, change or no discard the held role and ask again, so a wrong role is never saved.
        if (input.equalsIgnoreCase("back") || input.equalsIgnoreCase("change") || input.equalsIgnoreCase("no")) {
            wizard.networkRole = null;
            wizard.phase = Phase.BUNGEE_ROLE;
            prompt(player, wizard);
            return;
        }
        if (!input.equalsIgnoreCase("confirm") && !input.equalsIgnoreCase("yes")) {
            invalid(player, "Type <white>confirm <red>only if the described server job is correct, or <white>back<red>.");
            prompt(player, wizard);
            return;
        }
        // Without a held role there is nothing to confirm, so the role question is shown again.
        if (wizard.networkRole == null) {
            wizard.phase = Phase.BUNGEE_ROLE;
            prompt(player, wizard);
            return;
        }
        // Only here, after explicit confirmation, is the role written to proxy routing.
        proxyRouting.setRole(wizard.networkRole);
        wizard.phase = Phase.BUNGEE_CURRENT_SERVER;
        success(player, wizard.networkRole + " confirmed. "
                + NetworkRoleGuide.expectedJoinResult(wizard.networkRole));
        prompt(player, wizard);
    }

    private void bungeeCurrentServer(Player player, Wizard wizard, String input) {
        // Accepts 1 to 64 letters, digits, underscores, dots or hyphens. For example, rib-1 is
        // accepted, while "lobby 1" is rejected for its space.
        if (!serverName(input)) {
            invalid(player, "Use the exact name of this server from the proxy configuration.");
            prompt(player, wizard);
            return;
        }
        proxyRouting.setCurrentServerName(input);
        wizard.phase = Phase.BUNGEE_LOBBY;
        success(player, "Saved <white>" + input + "<green> only as this server's proxy name. "
                + "The return lobby is selected separately next.");
        prompt(player, wizard);
    }

    private void bungeeLobby(Player player, Wizard wizard, String input) {
        // this or current stand for the server name saved in the previous step. Any other input is
        // taken as a lobby name, a comma list or a wildcard pattern, and LobbyTargetSelector
        // checks it.
        boolean explicitlyUseCurrent = input.equalsIgnoreCase("this") || input.equalsIgnoreCase("current");
        String selectedLobby = explicitlyUseCurrent ? proxyRouting.currentServerName() : input;
        if (!LobbyTargetSelector.isValid(selectedLobby)) {
            invalid(player, "Enter one exact proxy name, a comma-separated pool, or a pattern such as <white>lobby-*<red>.");
            prompt(player, wizard);
            return;
        }
        // A GAME backend may not name itself as a return lobby. With current server rib-1, the
        // input "lobby,rib-1" is rejected, while "lobby-*" is accepted here.
        if (wizard.networkRole == NetworkRole.GAME
                && LobbyTargetSelector.explicitlyContains(selectedLobby, proxyRouting.currentServerName())) {
            invalid(player, "The lobby pool cannot explicitly contain this GAME backend (<white>"
                    + proxyRouting.currentServerName() + "<red>). Enter lobby names or a lobby pattern.");
            prompt(player, wizard);
            return;
        }
        // A LOBBY server may point players back to itself only by typing this. With current server
        // lobby, typing lobby is rejected but this is accepted.
        if (wizard.networkRole == NetworkRole.LOBBY
                && LobbyTargetSelector.explicitlyContains(selectedLobby, proxyRouting.currentServerName())
                && !explicitlyUseCurrent) {
            invalid(player, "To intentionally use this LOBBY server as the return lobby, enter <white>this<red>. "
                    + "Otherwise enter the exact name of the separate lobby server.");
            prompt(player, wizard);
            return;
        }
        // The stored and echoed value is the normalized form returned by LobbyTargetSelector, not
        // the raw input.
        selectedLobby = LobbyTargetSelector.normalize(selectedLobby);
        proxyRouting.setLobbyServer(selectedLobby);
        success(player, "The return lobby selection was set to <white>" + selectedLobby + "<green>."
                + (explicitlyUseCurrent
                ? " It is the current LOBBY server because you selected <white>this<green>."
                : LobbyTargetSelector.usesWildcard(selectedLobby)
                ? " Matching proxy lobbies will be distributed automatically." : ""));
        // A LOBBY server goes on to list the GAME servers it may send players to. A GAME server
        // skips that and goes to the restart-after-setup question.
        wizard.phase = wizard.networkRole == NetworkRole.LOBBY
                ? Phase.BUNGEE_SERVERS : Phase.BUNGEE_SETUP_RESTART;
        prompt(player, wizard);
    }

    private void bungeeServers(Player player, Wizard wizard, String input) {
        // Splits on commas, trims each part, silently drops parts that fail the name pattern
        // (including empty ones), and removes exact duplicates. For example, "rib-1,
        // rib-2,,rib-1,bad name" becomes [rib-1, rib-2]. Duplicate removal is case-sensitive.
        List<String> servers = Arrays.stream(input.split(","))
                .map(String::trim)
                .filter(value -> value.matches("[A-Za-z0-9_.-]{1,64}"))
                .distinct()
                .toList();
        if (servers.isEmpty()) {
            invalid(player, "Enter at least one proxy game-server name. Example: <white>rib-1,rib-2<red>.");
            prompt(player, wizard);
            return;
        }
        // The self-check ignores case, so naming this lobby in another case is also rejected.
        if (servers.stream().anyMatch(proxyRouting.currentServerName()::equalsIgnoreCase)) {
            invalid(player, "Do not include this LOBBY server (<white>" + proxyRouting.currentServerName()
                    + "<red>) in the GAME server list.");
            prompt(player, wizard);
            return;
        }
        proxyRouting.setGameServers(servers);
        success(player, "BUNGEE selected with " + servers.size() + " game server(s).");
        wizard.phase = Phase.BUNGEE_SETUP_RESTART;
        prompt(player, wizard);
    }

    private void bungeeSetupRestart(Player player, Wizard wizard, String input) {
        // Writes the restart-after-setup flag at once. A GAME server then goes on to the per-round
        // restart question. Any other role switches per-round restart off without asking and
        // continues with continueInitialSetup.
        Boolean enabled = toggle(input);
        if (enabled == null) {
            invalid(player, "Type <white>enable <red>or <white>disable<red>.");
            prompt(player, wizard);
            return;
        }
        proxyRouting.setRestartAfterSetupEnabled(enabled);
        success(player, "Automatic server restart after completed setup is " + state(enabled) + ".");
        if (wizard.networkRole == NetworkRole.GAME) {
            wizard.phase = Phase.BUNGEE_ROUND_RESTART;
            prompt(player, wizard);
        } else {
            proxyRouting.setRestartAfterRoundEnabled(false);
            continueInitialSetup(player, wizard);
        }
    }

    private void bungeeRoundRestart(Player player, Wizard wizard, String input) {
        // The shutdown action is asked only when per-round restart is enabled. Disabling it goes
        // straight on to continueInitialSetup.
        Boolean enabled = toggle(input);
        if (enabled == null) {
            invalid(player, "Type <white>enable <red>or <white>disable<red>.");
            prompt(player, wizard);
            return;
        }
        proxyRouting.setRestartAfterRoundEnabled(enabled);
        success(player, "Automatic GAME backend restart after every completed round is " + state(enabled) + ".");
        if (enabled) {
            wizard.phase = Phase.BUNGEE_ROUND_RESTART_ACTION;
            prompt(player, wizard);
        } else {
            continueInitialSetup(player, wizard);
        }
    }

    private void bungeeRoundRestartAction(Player player, Wizard wizard, String input) {
        String action;
        // stop and shutdown both store STOP, and restart stores RESTART. Only these upper-case
        // values are passed to proxy routing.
        if (input.equalsIgnoreCase("stop") || input.equalsIgnoreCase("shutdown")) {
            action = "STOP";
        } else if (input.equalsIgnoreCase("restart")) {
            action = "RESTART";
        } else {
            invalid(player, "Type <white>stop <red>or <white>restart<red>.");
            prompt(player, wizard);
            return;
        }
        proxyRouting.setRestartAfterRoundAction(action);
        success(player, "Completed-round backend action is " + action + ".");
        continueInitialSetup(player, wizard);
    }

    private void privateMatches(Player player, Wizard wizard, String input) {
        // The answers to the twelve optional-system questions are held only in the wizard. They
        // are all written to the config files together in winnerCelebration, so cancelling earlier
        // in this chain writes none of them.
        Boolean enabled = toggle(input);
        if (enabled == null) {
            invalid(player, "Type <white>enable <red>or <white>disable<red>.");
            prompt(player, wizard);
            return;
        }
        wizard.privateMatchesEnabled = enabled;
        wizard.phase = Phase.TOURNAMENTS;
        success(player, "Private matches will be " + (enabled ? "enabled" : "disabled") + ".");
        prompt(player, wizard);
    }


    private void tournaments(Player player, Wizard wizard, String input) {
        Boolean enabled = toggle(input);
        if (enabled == null) {
            invalid(player, "Type <white>enable <red>or <white>disable<red>.");
            prompt(player, wizard);
            return;
        }
        wizard.tournamentsEnabled = enabled;
        wizard.phase = Phase.RECONNECT_SYSTEM;
        success(player, "Tournaments will be " + (enabled ? "enabled" : "disabled") + ".");
        prompt(player, wizard);
    }

    private void reconnectSystem(Player player, Wizard wizard, String input) {
        // setupToggle already reports bad input and shows the question again, so this step only
        // has to return when it gets null.
        Boolean enabled = setupToggle(player, wizard, input);
        if (enabled == null) {
            return;
        }
        wizard.reconnectEnabled = enabled;
        wizard.phase = Phase.SPECTATOR_SYSTEM;
        prompt(player, wizard);
    }

    private void spectatorSystem(Player player, Wizard wizard, String input) {
        Boolean enabled = setupToggle(player, wizard, input);
        if (enabled == null) {
            return;
        }
        wizard.spectatorEnabled = enabled;
        wizard.phase = Phase.SPECTATOR_TELEPORTER;
        prompt(player, wizard);
    }

    private void spectatorTeleporter(Player player, Wizard wizard, String input) {
        Boolean enabled = setupToggle(player, wizard, input);
        if (enabled == null) {
            return;
        }
        wizard.spectatorTeleporterEnabled = enabled;
        wizard.phase = Phase.PLAY_AGAIN;
        prompt(player, wizard);
    }

    private void playAgain(Player player, Wizard wizard, String input) {
        Boolean enabled = setupToggle(player, wizard, input);
        if (enabled == null) {
            return;
        }
        wizard.playAgainEnabled = enabled;
        wizard.phase = Phase.END_RETURN_ITEM;
        prompt(player, wizard);
    }

    private void endReturnItem(Player player, Wizard wizard, String input) {
        Boolean enabled = setupToggle(player, wizard, input);
        if (enabled == null) {
            return;
        }
        wizard.endReturnItemEnabled = enabled;
        wizard.phase = Phase.LOOT_PROFILES;
        prompt(player, wizard);
    }

    private void lootProfiles(Player player, Wizard wizard, String input) {
        Boolean enabled = toggle(input);
        if (enabled == null) {
            invalid(player, "Type <white>enable <red>or <white>disable<red>.");
            prompt(player, wizard);
            return;
        }
        wizard.lootProfilesEnabled = enabled;
        wizard.phase = Phase.ROUND_MODIFIERS;
        success(player, "Advanced loot profiles will be " + (enabled ? "enabled" : "disabled") + ".");
        prompt(player, wizard);
    }

    private void roundModifiers(Player player, Wizard wizard, String input) {
        Boolean enabled = toggle(input);
        if (enabled == null) {
            invalid(player, "Type <white>enable <red>or <white>disable<red>.");
            prompt(player, wizard);
            return;
        }
        wizard.roundModifiersEnabled = enabled;
        wizard.phase = Phase.SUDDEN_DEATH;
        prompt(player, wizard);
    }

    private void suddenDeath(Player player, Wizard wizard, String input) {
        // This answer reaches the modifiers file only in winnerCelebration. Later checks for the
        // Sudden Death map steps read that file, so they follow the saved value.
        Boolean enabled = setupToggle(player, wizard, input);
        if (enabled == null) {
            return;
        }
        wizard.suddenDeathEnabled = enabled;
        wizard.phase = Phase.HALFTIME;
        prompt(player, wizard);
    }

    private void halftime(Player player, Wizard wizard, String input) {
        Boolean enabled = setupToggle(player, wizard, input);
        if (enabled == null) {
            return;
        }
        wizard.halftimeEnabled = enabled;
        wizard.phase = Phase.WINNER_CELEBRATION;
        prompt(player, wizard);
    }

    private void winnerCelebration(Player player, Wizard wizard, String input) {
        Boolean enabled = setupToggle(player, wizard, input);
        if (enabled == null) {
            return;
        }

        // Boolean.TRUE.equals turns an unanswered (null) value into false instead of failing on
        // unboxing.
        boolean privateEnabled = Boolean.TRUE.equals(wizard.privateMatchesEnabled);
        boolean tournamentsEnabled = Boolean.TRUE.equals(wizard.tournamentsEnabled);
        boolean lootEnabled = Boolean.TRUE.equals(wizard.lootProfilesEnabled);
        configurationFiles.matches().set("private-matches.enabled", privateEnabled);
        configurationFiles.matches().set("tournaments.enabled", tournamentsEnabled);
        // Marking initial setup as completed makes requireInitialSetup and continueInitialSetup
        // skip the optional-system questions for later wizards.
        configurationFiles.matches().set("initial-setup.completed", true);
        configurationFiles.matches().set("reconnect.enabled", Boolean.TRUE.equals(wizard.reconnectEnabled));
        configurationFiles.matches().set("spectator.enabled", Boolean.TRUE.equals(wizard.spectatorEnabled));
        // The single teleporter answer controls both the target menu key and the previous/next
        // items key.
        configurationFiles.matches().set("spectator.allow-teleport-menu", Boolean.TRUE.equals(wizard.spectatorTeleporterEnabled));
        configurationFiles.matches().set("spectator.allow-next-previous-items", Boolean.TRUE.equals(wizard.spectatorTeleporterEnabled));
        configurationFiles.matches().set("spectator.play-again.enabled", Boolean.TRUE.equals(wizard.playAgainEnabled));
        configurationFiles.matches().set("ending.return-item.enabled", Boolean.TRUE.equals(wizard.endReturnItemEnabled));
        // Both version keys are written as fixed numbers on every completion of this chain.
        configurationFiles.matches().set("initial-setup.systems-version", 3);
        configurationFiles.matches().set("matches-version", 4);
        configurationFiles.lootProfiles().set("loot-profiles.enabled", lootEnabled);
        configurationFiles.modifiers().set("round-modifiers.enabled", Boolean.TRUE.equals(wizard.roundModifiersEnabled));
        configurationFiles.modifiers().set("sudden-death.enabled", Boolean.TRUE.equals(wizard.suddenDeathEnabled));
        plugin.getConfig().set("halftime.enabled", Boolean.TRUE.equals(wizard.halftimeEnabled));
        // The winner-celebration answer is this step's own input, so it is used directly instead
        // of being read from the wizard.
        plugin.getConfig().set("winner-celebration.enabled", enabled);
        // The three custom files are saved first, then the plugin's main config, which holds the
        // halftime and winner-celebration keys.
        configurationFiles.saveMatches();
        configurationFiles.saveLootProfiles();
        configurationFiles.saveModifiers();
        plugin.saveConfig();

        // resumePhase is the phase requireInitialSetup stored when the wizard opened, or REVIEW
        // when the systems were reopened from the review menu.
        wizard.phase = wizard.resumePhase;
        success(player, "Optional systems saved: private matches " + state(privateEnabled)
                + ", tournaments " + state(tournamentsEnabled)
                + ", loot profiles " + state(lootEnabled)
                + ". All remaining optional systems were saved from your individual answers.");
        prompt(player, wizard);
    }

    /**
     * Returns the parsed toggle, or null after telling the player the input was invalid and
     * showing the question again.
     */
    private Boolean setupToggle(Player player, Wizard wizard, String input) {
        Boolean enabled = toggle(input);
        if (enabled == null) {
            invalid(player, "Type <white>enable <red>or <white>disable<red>.");
            prompt(player, wizard);
        }
        return enabled;
    }

    /**
     * Parsing ignores case and surrounding whitespace. Six words count as true and six as false;
     * for example " Y " gives true and "off" gives false. Null input or any other word gives null,
     * which callers treat as invalid.
     */
    public static Boolean toggle(String input) {
        if (input == null) {
            return null;
        }
        return switch (input.trim().toLowerCase(Locale.ROOT)) {
            case "enable", "enabled", "on", "yes", "y", "true" -> true;
            case "disable", "disabled", "off", "no", "n", "false" -> false;
            default -> null;
        };
    }

    private static String state(boolean enabled) {
        return enabled ? "ENABLED" : "DISABLED";
    }

    private void arenaName(Player player, Wizard wizard, String input) {
        // An invalid name shows the same question again without changing anything.
        if (!validName(player, input, "Arena")) {
            prompt(player, wizard);
            return;
        }

        Arena arena = arenas.get(input);
        // An existing arena must not have players in a running session. It has its enabled flag
        // captured, then is disabled and saved, before the lobby question.
        if (arena != null) {
            if (!editable(player, arena)) {
                // editable has already told the player why, so the wizard is dropped without a
                // further message.
                wizards.remove(player.getUniqueId());
                return;
            }
            captureArenaState(wizard, arena);
            arena.enabled(false);
            save(arena);
        }
        // An existing arena keeps its stored spelling and gets the keep-or-change lobby question.
        // A new name waits for lobbyWorld to create the arena.
        wizard.arenaName = arena == null ? input : arena.name();
        wizard.phase = arena == null ? Phase.LOBBY_WORLD : Phase.LOBBY_DECISION;
        prompt(player, wizard);
    }

    private void lobbyDecision(Player player, Wizard wizard, String input) {
        // The arena is looked up again by name. If it was deleted in the meantime, missing ends
        // the wizard.
        Arena arena = arena(wizard);
        if (arena == null) {
            missing(player);
            return;
        }
        if (input.equalsIgnoreCase("keep")) {
            // keep only skips ahead when a lobby exists. An arena without one is sent to choose a
            // lobby world instead.
            if (arena.lobby() == null) {
                wizard.phase = Phase.LOBBY_WORLD;
                prompt(player, wizard);
                return;
            }
            wizard.phase = Phase.MODE;
            prompt(player, wizard);
            return;
        }
        if (input.equalsIgnoreCase("change")) {
            wizard.phase = Phase.LOBBY_WORLD;
            prompt(player, wizard);
            return;
        }
        invalid(player, "Type <white>keep <red>or <white>change<red>.");
        prompt(player, wizard);
    }

    private void lobbyWorld(Player player, Wizard wizard, String input) {
        // The world lookup ignores case but only searches loaded worlds.
        World world = world(input);
        if (world == null) {
            invalidWorld(player);
            prompt(player, wizard);
            return;
        }
        Arena arena = arena(wizard);
        if (arena == null) {
            // A new arena is created with the chosen world, and its enabled flag is captured right
            // away so cancelling later can restore it.
            arena = arenas.create(wizard.arenaName, world.getName());
            captureArenaState(wizard, arena);
        }
        // The in-use check repeats here because an existing arena may have gained players since it
        // was chosen.
        if (!editable(player, arena)) {
            wizards.remove(player.getUniqueId());
            return;
        }
        // The player is moved to the world's spawn so they can walk to the exact lobby spot before
        // typing set.
        player.teleport(world.getSpawnLocation());
        arena.enabled(false);
        save(arena);
        wizard.arenaName = arena.name();
        wizard.phase = Phase.LOBBY_POSITION;
        prompt(player, wizard);
    }

    private void lobbyPosition(Player player, Wizard wizard, String input) {
        // set or here accept the player's current position.
        if (!setWord(input)) {
            invalid(player, "Move to the exact lobby position and type <white>set<red>.");
            prompt(player, wizard);
            return;
        }
        Arena arena = arena(wizard);
        if (arena == null) {
            missing(player);
            return;
        }
        // The lobby is saved from wherever the player stands, including the world they are in now,
        // which may differ from the world chosen in the previous step. The success message names
        // that current world.
        arena.lobby(Position.from(player.getLocation()));
        arena.enabled(false);
        save(arena);
        success(player, "Lobby saved in " + player.getWorld().getName() + ".");
        wizard.phase = Phase.MODE;
        prompt(player, wizard);
    }

    private void mode(Player player, Wizard wizard, String input) {
        Arena arena = arena(wizard);
        if (arena == null) {
            missing(player);
            return;
        }
        if (input.equalsIgnoreCase("solo")) {
            // SOLO forces one player per team. TEAMS keeps whatever team size was stored and asks
            // for it next, while SOLO skips that question.
            arena.mode(ArenaMode.SOLO);
            arena.playersPerTeam(1);
        } else if (input.equalsIgnoreCase("teams") || input.equalsIgnoreCase("team")) {
            arena.mode(ArenaMode.TEAMS);
        } else {
            invalid(player, "Type <white>solo <red>or <white>teams<red>.");
            prompt(player, wizard);
            return;
        }
        arena.enabled(false);
        save(arena);
        success(player, "Mode set to " + arena.mode() + ".");
        wizard.phase = arena.mode() == ArenaMode.SOLO
                ? Phase.MINIMUM_PLAYERS
                : Phase.PLAYERS_PER_TEAM;
        prompt(player, wizard);
    }

    private void playersPerTeam(Player player, Wizard wizard, String input) {
        Arena arena = arena(wizard);
        Integer value = number(input);
        if (arena == null) {
            missing(player);
            return;
        }
        // Team size must be 1 to 16. Non-numbers give null from number() and are rejected the same
        // way as out-of-range values.
        if (value == null || value < 1 || value > 16) {
            invalid(player, "Enter a team capacity between <white>1 <red>and <white>16<red>.");
            prompt(player, wizard);
            return;
        }
        arena.playersPerTeam(value);
        save(arena);
        wizard.phase = Phase.MINIMUM_PLAYERS;
        success(player, "Team capacity set to " + value
                + " player" + (value == 1 ? "" : "s") + " per team.");
        prompt(player, wizard);
    }

    private void minimumPlayers(Player player, Wizard wizard, String input) {
        Arena arena = arena(wizard);
        Integer value = number(input);
        if (arena == null) {
            missing(player);
            return;
        }
        // The minimum player count must be 2 to 100. It also sets the lower bound of the
        // shortening threshold and the number of spawns that spawns() requires.
        if (value == null || value < 2 || value > 100) {
            invalid(player, "Enter a number between <white>2 <red>and <white>100<red>.");
            prompt(player, wizard);
            return;
        }
        arena.minimumPlayers(value);
        save(arena);
        wizard.phase = Phase.COUNTDOWN_SECONDS;
        success(player, "Rounds will begin counting down at " + value + " players.");
        prompt(player, wizard);
    }

    private void countdownSeconds(Player player, Wizard wizard, String input) {
        Arena arena = arena(wizard);
        Integer value = number(input);
        if (arena == null) {
            missing(player);
            return;
        }
        // The countdown must be 3 to 300 seconds. This keeps at least two valid values (1 and 2)
        // for the shortened countdown, which must be below it.
        if (value == null || value < 3 || value > 300) {
            invalid(player, "Enter a countdown between <white>3 <red>and <white>300 <red>seconds.");
            prompt(player, wizard);
            return;
        }
        arena.countdownSeconds(value);
        save(arena);
        wizard.phase = Phase.SHORTEN_AT_PLAYERS;
        success(player, "Normal countdown set to " + value + " seconds.");
        prompt(player, wizard);
    }

    private void shortenAtPlayers(Player player, Wizard wizard, String input) {
        Arena arena = arena(wizard);
        if (arena == null) {
            missing(player);
            return;
        }
        // off stores 0 and skips the shortened-seconds question, because it would have no effect.
        if (input.equalsIgnoreCase("off")) {
            arena.shortenAtPlayers(0);
            save(arena);
            wizard.phase = Phase.START_VOTE_PERCENT;
            success(player, "Automatic countdown shortening by player count is disabled; the irrelevant shortened-seconds question was skipped.");
            prompt(player, wizard);
            return;
        }
        Integer value = number(input);
        // The threshold must be between the arena's minimum players and 100. With a minimum of 4,
        // "3" is rejected and "8" is accepted.
        if (value == null || value < arena.minimumPlayers() || value > 100) {
            invalid(player, "Enter a player count from <white>" + arena.minimumPlayers()
                    + " <red>to <white>100<red>, or type <white>off<red>.");
            prompt(player, wizard);
            return;
        }
        arena.shortenAtPlayers(value);
        save(arena);
        wizard.phase = Phase.SHORTENED_SECONDS;
        prompt(player, wizard);
    }

    private void shortenedSeconds(Player player, Wizard wizard, String input) {
        Arena arena = arena(wizard);
        Integer value = number(input);
        if (arena == null) {
            missing(player);
            return;
        }
        // The shortened countdown must be at least 1 and below the normal countdown. With a
        // 30-second countdown, 1 to 29 are accepted and 30 is rejected.
        if (value == null || value < 1 || value >= arena.countdownSeconds()) {
            invalid(player, "Enter a value from <white>1 <red>to <white>"
                    + (arena.countdownSeconds() - 1) + "<red>.");
            prompt(player, wizard);
            return;
        }
        arena.shortenedCountdownSeconds(value);
        save(arena);
        wizard.phase = Phase.START_VOTE_PERCENT;
        success(player, "The countdown will shorten to " + value + " seconds.");
        prompt(player, wizard);
    }

    private void startVotePercent(Player player, Wizard wizard, String input) {
        Arena arena = arena(wizard);
        if (arena == null) {
            missing(player);
            return;
        }
        // off stores 0. A number must be 1 to 100. The confirmation reads the stored value back,
        // so 0 is reported as disabled.
        if (input.equalsIgnoreCase("off")) {
            arena.startVotePercent(0);
        } else {
            Integer value = number(input);
            if (value == null || value < 1 || value > 100) {
                invalid(player, "Enter a percentage from <white>1 <red>to <white>100<red>, or type <white>off<red>.");
                prompt(player, wizard);
                return;
            }
            arena.startVotePercent(value);
        }
        save(arena);
        wizard.phase = Phase.MAP_NAME;
        success(player, arena.startVotePercent() == 0
                ? "Start voting disabled."
                : "Start voting requires " + arena.startVotePercent() + "% of lobby players.");
        prompt(player, wizard);
    }

    private void mapName(Player player, Wizard wizard, String input) {
        if (!validName(player, input, "Map")) {
            prompt(player, wizard);
            return;
        }
        Arena arena = arena(wizard);
        if (arena == null) {
            missing(player);
            return;
        }
        // An existing voting map with this name is edited again under its stored spelling; an
        // unknown name becomes a new map in the next step.
        BattleMap existing =
                arena.map(input);
        // The dedicated Sudden Death map's name cannot be taken, as a voting map's name cannot be
        // taken at the Sudden Death map step.
        if (existing != null && existing.suddenDeathOnly()) {
            invalid(player, "That name belongs to the Sudden Death map. Choose another name.");
            prompt(player, wizard);
            return;
        }
        wizard.mapName = existing == null ? input : existing.name();
        wizard.phase = Phase.MAP_WORLD;
        prompt(player, wizard);
    }

    private void mapWorld(Player player, Wizard wizard, String input) {
        Arena arena = arena(wizard);
        if (arena == null) {
            missing(player);
            return;
        }
        // map is null for a new map name. In that case the world step creates the map in whichever
        // world is chosen.
        BattleMap map = arena.map(wizard.mapName);
        World selected;
        // lobby only stands for the arena's lobby world when the arena has a lobby. Otherwise the
        // input falls through to the world-name branch, which looks for a loaded world named
        // lobby.
        if (input.equalsIgnoreCase("lobby") && arena.lobby() != null) {
            selected = Bukkit.getWorld(arena.lobby().world());
            if (selected == null) {
                invalid(player, "The lobby world is not loaded. Type another loaded world name.");
                prompt(player, wizard);
                return;
            }
            // For an existing map, picking its current world clears its stored positions, and
            // picking another world only changes the world name. Either way the corners and spawns
            // are asked again next.
            if (map == null) {
                map = arena.createMap(wizard.mapName, selected.getName());
            } else if (map.world().equals(selected.getName())) {
                map.resetLocations();
            } else {
                map.world(selected.getName());
            }
        } else if (input.equalsIgnoreCase("keep") && map != null) {
            selected = Bukkit.getWorld(map.world());
            if (selected == null) {
                invalid(player, "The existing map world is not loaded. Type another world name.");
                prompt(player, wizard);
                return;
            }
            map.resetLocations();
        } else {
            selected = world(input);
            if (selected == null) {
                invalidWorld(player);
                prompt(player, wizard);
                return;
            }
            if (map == null) {
                map = arena.createMap(wizard.mapName, selected.getName());
            } else if (map.world().equals(selected.getName())) {
                map.resetLocations();
            } else {
                map.world(selected.getName());
            }
        }
        // The arena stays disabled. The player is moved to the map world's spawn so the corner
        // steps can be done there.
        arena.enabled(false);
        player.teleport(selected.getSpawnLocation());
        save(arena);
        wizard.mapName = map.name();
        wizard.phase = Phase.CORNER_ONE;
        success(player, "Map world selected: " + selected.getName() + ".");
        prompt(player, wizard);
    }

    private void corner(Player player, Wizard wizard, String input, boolean first) {
        // Both corners use the same handler; first says which one to store and which phase comes
        // next.
        if (!setWord(input)) {
            invalid(player, "Move to the requested corner and type <white>set<red>.");
            prompt(player, wizard);
            return;
        }
        Arena arena = arena(wizard);
        BattleMap map = map(wizard);
        if (arena == null || map == null) {
            missing(player);
            return;
        }
        // correctWorld compares world names exactly and tells the player which world is needed, so
        // a corner cannot be saved from another world.
        if (!correctWorld(player, map)) {
            prompt(player, wizard);
            return;
        }
        if (first) {
            map.cornerOne(Position.from(player.getLocation()));
        } else {
            map.cornerTwo(Position.from(player.getLocation()));
        }
        save(arena);
        success(player, first ? "Corner 1 saved." : "Corner 2 saved.");
        // After corner one comes corner two, and after corner two come the spawn steps.
        wizard.phase = first ? Phase.CORNER_TWO : Phase.SPAWNS;
        prompt(player, wizard);
    }

    private void spawns(Player player, Wizard wizard, String input) {
        Arena arena = arena(wizard);
        BattleMap map = map(wizard);
        if (arena == null || map == null) {
            missing(player);
            return;
        }
        if (input.equalsIgnoreCase("done")) {
            // done is refused until the map has as many spawns as requiredSpawns. For example,
            // SOLO with a minimum of 4 needs 4 spawns.
            int required = requiredSpawns(arena);
            if (map.spawns().size() < required) {
                invalid(player, "This map needs at least <white>" + required
                        + " <red>spawns for the configured minimum of <white>"
                        + arena.minimumPlayers() + " <red>players.");
                prompt(player, wizard);
                return;
            }
            wizard.phase = Phase.ICON;
            prompt(player, wizard);
            return;
        }
        if (input.equalsIgnoreCase("undo")) {
            // removeLastSpawn reports whether there was a spawn to remove, and the arena is saved
            // only when one was removed.
            if (map.removeLastSpawn()) {
                save(arena);
                success(player, "Last spawn removed.");
            } else {
                invalid(player, "There is no spawn to remove.");
            }
            prompt(player, wizard);
            return;
        }
        // add, set and here all add a spawn at the player's position. Anything else is rejected.
        if (!input.equalsIgnoreCase("add") && !setWord(input)) {
            invalid(player, "Move to a spawn and type <white>add<red>. Type <white>done <red>after the final spawn.");
            prompt(player, wizard);
            return;
        }
        if (!correctWorld(player, map)) {
            prompt(player, wizard);
            return;
        }
        map.addSpawn(Position.from(player.getLocation()));
        save(arena);
        success(player, "Spawn #" + map.spawns().size() + " added.");
        prompt(player, wizard);
    }

    private void icon(Player player, Wizard wizard, String input) {
        Arena arena = arena(wizard);
        BattleMap map = map(wizard);
        if (arena == null || map == null) {
            missing(player);
            return;
        }
        // skip leaves the stored icon as it is. Any other input must resolve to an item through
        // item(), which also accepts held.
        if (!input.equalsIgnoreCase("skip")) {
            Material material = item(player, input);
            if (material == null) {
                prompt(player, wizard);
                return;
            }
            // The material's enum name is stored, such as GRASS_BLOCK, not the typed text.
            map.icon(material.name());
            save(arena);
            success(player, "Voting icon set to " + material.name() + ".");
        }
        wizard.phase = Phase.POOL_MODE;
        prompt(player, wizard);
    }

    private void poolMode(Player player, Wizard wizard, String input) {
        Arena arena = arena(wizard);
        BattleMap map = map(wizard);
        if (arena == null || map == null) {
            missing(player);
            return;
        }
        // Both choices clear the pool first. An empty pool is what finishMap reports as global,
        // and custom then collects items from scratch.
        if (input.equalsIgnoreCase("global")) {
            map.itemPool(List.of());
            templateStep(player, wizard, arena);
        } else if (input.equalsIgnoreCase("custom")) {
            map.itemPool(List.of());
            save(arena);
            wizard.phase = Phase.POOL_ITEMS;
            prompt(player, wizard);
        } else {
            invalid(player, "Type <white>global <red>or <white>custom<red>.");
            prompt(player, wizard);
        }
    }

    private void poolItems(Player player, Wizard wizard, String input) {
        Arena arena = arena(wizard);
        BattleMap map = map(wizard);
        if (arena == null || map == null) {
            missing(player);
            return;
        }
        // done needs at least one item. A player who wants no custom items types global instead.
        if (input.equalsIgnoreCase("done")) {
            if (map.itemPool().isEmpty()) {
                invalid(player, "Add at least one item, or type <white>global<red>.");
                prompt(player, wizard);
                return;
            }
            templateStep(player, wizard, arena);
            return;
        }
        if (input.equalsIgnoreCase("global")) {
            map.itemPool(List.of());
            templateStep(player, wizard, arena);
            return;
        }
        // The prefix check ignores case. substring(7) removes the seven characters of "remove ",
        // so "remove ender_pearl" looks up ender_pearl, and "remove held" removes the item in
        // hand.
        if (input.toLowerCase(Locale.ROOT).startsWith("remove ")) {
            Material material = item(player, input.substring(7).trim());
            if (material == null) {
                prompt(player, wizard);
                return;
            }
            List<String> pool = new ArrayList<>(map.itemPool());
            // Removing an item that is not in the pool leaves the pool unchanged, though the
            // message still reports it as removed and shows the size.
            pool.remove(material.name());
            map.itemPool(pool);
            save(arena);
            success(player, material.name() + " removed. Pool size: " + pool.size() + ".");
            prompt(player, wizard);
            return;
        }
        Material material = item(player, input);
        if (material == null) {
            prompt(player, wizard);
            return;
        }
        List<String> pool = new ArrayList<>(map.itemPool());
        // An item already in the pool is not added twice, so the reported size stays the same.
        if (!pool.contains(material.name())) {
            pool.add(material.name());
        }
        map.itemPool(pool);
        save(arena);
        success(player, material.name() + " added. Pool size: " + pool.size() + ".");
        prompt(player, wizard);
    }


    private void templateStep(Player player, Wizard wizard, Arena arena) {
        // Saves the map choices made so far before asking about the world template.
        save(arena);
        wizard.phase = Phase.TEMPLATE;
        prompt(player, wizard);
    }

    private void template(Player player, Wizard wizard, String input) {
        Arena arena = arena(wizard);
        BattleMap map = map(wizard);
        if (arena == null || map == null) {
            missing(player);
            return;
        }
        // legacy turns template copying off and finishes the map right away.
        if (input.equalsIgnoreCase("legacy")) {
            map.templateEnabled(false);
            finishMap(player, wizard, arena, map);
            return;
        }
        // keep is only accepted when a stored template already exists. Otherwise it gets the same
        // error as any other unknown word.
        if (input.equalsIgnoreCase("keep") && worldTemplates.hasTemplate(arena, map)) {
            map.templateEnabled(true);
            finishMap(player, wizard, arena, map);
            return;
        }
        if (!input.equalsIgnoreCase("create") && !input.equalsIgnoreCase("refresh")) {
            invalid(player, worldTemplates.hasTemplate(arena, map)
                    ? "Type <white>refresh<red>, <white>keep<red>, or <white>legacy<red>."
                    : "Type <white>create <red>or <white>legacy<red>.");
            prompt(player, wizard);
            return;
        }
        // create or refresh also need templates enabled in config.yml. When they are off, the
        // player is told to enable them or choose legacy.
        if (!worldTemplates.enabled()) {
            invalid(player, "World templates are disabled in config.yml. Enable them or type <white>legacy<red>.");
            prompt(player, wizard);
            return;
        }

        // Keep the map and arena disabled while the template is captured; the
        // map is enabled again only after a successful capture.
        map.enabled(false);
        arena.enabled(false);
        save(arena);
        wizard.phase = Phase.TEMPLATE_CREATING;
        prompt(player, wizard);
        // The capture finishes later through this callback. The wizard is compared by object
        // identity, so a new wizard opened by the same player counts as a different one.
        worldTemplates.capture(arena, map, result -> {
            // On failure, the template question is shown again only if this same wizard is still
            // active and the player is online; otherwise nothing more happens.
            if (!result.success()) {
                Wizard current = wizards.get(player.getUniqueId());
                if (current == wizard && player.isOnline()) {
                    wizard.phase = Phase.TEMPLATE;
                    invalid(player, "Template creation failed: <white>" + result.message());
                    prompt(player, wizard);
                }
                return;
            }
            map.templateEnabled(true);
            // If the wizard ended or the player left during the capture, the map is enabled with
            // its new template and the arena's captured enabled state is restored, because no one
            // will reach finishMap.
            if (wizards.get(player.getUniqueId()) != wizard || !player.isOnline()) {
                map.enabled(true);
                restoreAvailability(arena, wizard.arenaStateCaptured, wizard.arenaInitiallyEnabled);
                save(arena);
                return;
            }
            finishMap(player, wizard, arena, map);
        });
    }

    private void finishMap(Player player, Wizard wizard, Arena arena, BattleMap map) {
        // The map becomes available, but the arena stays disabled until the final review is
        // confirmed.
        map.enabled(true);
        arena.enabled(false);
        save(arena);
        header(player, "MAP COMPLETE");
        player.sendMessage(messages.editable(
                "<green><bold>" + map.name() + " is ready!</bold>"));
        player.sendMessage(messages.editable(
                "<gray>World: <white>" + map.world() + " <dark_gray>| <gray>Spawns: <white>"
                        + map.spawns().size() + " <dark_gray>| <gray>Capacity: <white>"
                        + map.maximumPlayers(arena.mode(), arena.playersPerTeam())));
        player.sendMessage(messages.editable(
                "<gray>Icon: <white>" + map.icon() + " <dark_gray>| <gray>Item pool: <white>"
                        + (map.itemPool().isEmpty() ? "global" : map.itemPool().size() + " items")));
        player.sendMessage(messages.editable(
                "<gray>World reset: <white>" + (map.templateEnabled()
                        ? "fresh template copy per round" : "legacy block restoration")));
        wizard.phase = Phase.MORE_MAPS;
        prompt(player, wizard);
    }

    private void moreMaps(Player player, Wizard wizard, String input) {
        Arena arena = arena(wizard);
        if (arena == null) {
            missing(player);
            return;
        }
        // yes clears the map name so the next map starts fresh at the name question.
        if (input.equalsIgnoreCase("yes") || input.equalsIgnoreCase("y")) {
            wizard.mapName = null;
            wizard.phase = Phase.MAP_NAME;
            prompt(player, wizard);
        } else if (input.equalsIgnoreCase("no") || input.equalsIgnoreCase("n") || input.equalsIgnoreCase("done")) {
            // The Sudden Death map steps appear only when sudden-death.enabled in the saved
            // modifiers file is true; a missing key counts as false.
            if (configurationFiles.modifiers().getBoolean("sudden-death.enabled", false)) {
                wizard.phase = Phase.SUDDEN_DEATH_MAP_MODE;
                prompt(player, wizard);
            } else {
                reviewArenaSetup(player, wizard, arena);
            }
        } else {
            invalid(player, "Type <white>yes <red>or <white>no<red>.");
            prompt(player, wizard);
        }
    }

    private void suddenDeathMapMode(Player player, Wizard wizard, String input) {
        Arena arena = arena(wizard);
        if (arena == null) {
            missing(player);
            return;
        }
        // normal or same clear any dedicated Sudden Death maps, so Sudden Death stays on the round
        // map, then go to the review.
        if (input.equalsIgnoreCase("normal") || input.equalsIgnoreCase("same")) {
            arena.clearSuddenDeathMaps();
            save(arena);
            reviewArenaSetup(player, wizard, arena);
            return;
        }
        if (input.equalsIgnoreCase("separate") || input.equalsIgnoreCase("other")
                || input.equalsIgnoreCase("different")) {
            // Any existing dedicated map's name is kept in the wizard, though the next step's
            // typed name decides which map is edited.
            wizard.mapName = arena.suddenDeathMap() == null ? null : arena.suddenDeathMap().name();
            wizard.phase = Phase.SUDDEN_DEATH_MAP_NAME;
            prompt(player, wizard);
            return;
        }
        invalid(player, "Type <white>normal <red>or <white>separate<red>.");
        prompt(player, wizard);
    }

    private void suddenDeathMapName(Player player, Wizard wizard, String input) {
        if (!validName(player, input, "Sudden Death map")) {
            prompt(player, wizard);
            return;
        }
        Arena arena = arena(wizard);
        if (arena == null) {
            missing(player);
            return;
        }
        BattleMap collision = arena.map(input);
        // A name held by a normal voting map is refused, in the same way mapName refuses the
        // Sudden Death map's name.
        if (collision != null && !collision.suddenDeathOnly()) {
            invalid(player, "That name belongs to a normal voting map. Choose another name.");
            prompt(player, wizard);
            return;
        }
        // A new name clears the arena's existing Sudden Death maps before the new one is created
        // in the world step. An existing dedicated map keeps its stored spelling.
        if (collision == null) {
            arena.clearSuddenDeathMaps();
        }
        wizard.mapName = collision == null ? input : collision.name();
        wizard.phase = Phase.SUDDEN_DEATH_MAP_WORLD;
        prompt(player, wizard);
    }

    private void suddenDeathMapWorld(Player player, Wizard wizard, String input) {
        Arena arena = arena(wizard);
        if (arena == null) {
            missing(player);
            return;
        }
        BattleMap map = map(wizard);
        // keep reuses the current map's world only when there is a map. Otherwise the input is
        // looked up as a world name. An unloaded world gives the usual unknown-world message.
        World selected = input.equalsIgnoreCase("keep") && map != null
                ? Bukkit.getWorld(map.world()) : world(input);
        if (selected == null) {
            invalidWorld(player);
            prompt(player, wizard);
            return;
        }
        if (map == null) {
            map = arena.createMap(wizard.mapName, selected.getName());
        } else if (!map.world().equals(selected.getName())) {
            map.world(selected.getName());
        } else {
            map.resetLocations();
        }
        // The dedicated map is marked Sudden-Death-only, uses no world template, and stays
        // disabled until its spawns are complete.
        map.suddenDeathOnly(true);
        map.templateEnabled(false);
        map.enabled(false);
        arena.enabled(false);
        player.teleport(selected.getSpawnLocation());
        save(arena);
        wizard.mapName = map.name();
        wizard.phase = Phase.SUDDEN_DEATH_CORNER_ONE;
        success(player, "Dedicated Sudden Death world selected: " + selected.getName() + ".");
        prompt(player, wizard);
    }

    private void suddenDeathCorner(Player player, Wizard wizard, String input, boolean first) {
        if (!setWord(input)) {
            invalid(player, "Move to the requested corner and type <white>set<red>.");
            prompt(player, wizard);
            return;
        }
        Arena arena = arena(wizard);
        BattleMap map = map(wizard);
        // Only a map marked Sudden-Death-only can be edited here. Any other state ends the wizard
        // through missing.
        if (arena == null || map == null || !map.suddenDeathOnly()) {
            missing(player);
            return;
        }
        if (!correctWorld(player, map)) {
            prompt(player, wizard);
            return;
        }
        if (first) {
            map.cornerOne(Position.from(player.getLocation()));
        } else {
            map.cornerTwo(Position.from(player.getLocation()));
        }
        save(arena);
        wizard.phase = first ? Phase.SUDDEN_DEATH_CORNER_TWO : Phase.SUDDEN_DEATH_SPAWNS;
        success(player, first ? "Sudden Death corner 1 saved." : "Sudden Death corner 2 saved.");
        prompt(player, wizard);
    }

    private void suddenDeathSpawns(Player player, Wizard wizard, String input) {
        Arena arena = arena(wizard);
        BattleMap map = map(wizard);
        if (arena == null || map == null || !map.suddenDeathOnly()) {
            missing(player);
            return;
        }
        // done checks the dedicated map's spawn minimum, then enables the map and goes to the
        // review. The arena itself stays disabled.
        if (input.equalsIgnoreCase("done")) {
            int required = requiredSuddenDeathSpawns(arena);
            if (map.spawns().size() < required) {
                invalid(player, "This Sudden Death map needs at least <white>" + required
                        + " <red>spawns for the configured normal-map capacity.");
                prompt(player, wizard);
                return;
            }
            map.enabled(true);
            save(arena);
            header(player, "SUDDEN DEATH MAP COMPLETE");
            player.sendMessage(messages.editable("<green><bold>" + map.name()
                    + " is ready with " + map.spawns().size() + " spawns.</bold>"));
            reviewArenaSetup(player, wizard, arena);
            return;
        }
        if (input.equalsIgnoreCase("undo")) {
            if (map.removeLastSpawn()) {
                save(arena);
                success(player, "Last Sudden Death spawn removed.");
            } else {
                invalid(player, "There is no Sudden Death spawn to remove.");
            }
            prompt(player, wizard);
            return;
        }
        if (!input.equalsIgnoreCase("add") && !setWord(input)) {
            invalid(player, "Move to a spawn and type <white>add<red>. Type <white>done <red>after the final spawn.");
            prompt(player, wizard);
            return;
        }
        if (!correctWorld(player, map)) {
            prompt(player, wizard);
            return;
        }
        map.addSpawn(Position.from(player.getLocation()));
        save(arena);
        success(player, "Sudden Death spawn #" + map.spawns().size() + " added. Add as many as you want.");
        prompt(player, wizard);
    }

    private int requiredSuddenDeathSpawns(Arena arena) {
        // In SOLO, the dedicated map needs a spawn for each of the arena's maximum players, with
        // at least 2. In TEAMS it needs as many spawns as the ready map with the most; for
        // example, ready maps with 4 and 6 spawns require 6. With no ready maps it needs 2.
        if (arena.mode() == ArenaMode.SOLO) {
            return Math.max(2, arena.maximumPlayers());
        }
        return Math.max(2, arena.readyMaps().stream()
                .mapToInt(map -> map.spawns().size()).max().orElse(2));
    }

    private void reviewArenaSetup(Player player, Wizard wizard, Arena arena) {
        // The arena is disabled and saved again before the review, so confirming the review is the
        // only path in this class that enables it.
        arena.enabled(false);
        save(arena);
        wizard.phase = Phase.REVIEW;
        prompt(player, wizard);
    }

    private void review(Player player, Wizard wizard, String input) {
        Arena arena = arena(wizard);
        if (arena == null) {
            missing(player);
            return;
        }
        if (confirmsSetup(input)) {
            // The readiness is checked again on confirm. An arena that is not ready goes to the
            // change menu instead of being enabled.
            if (!arena.isReady()) {
                invalid(player, "The arena is not ready yet. Choose <white>change <red>and correct its map or lobby setup.");
                wizard.phase = Phase.REVIEW_EDIT;
                prompt(player, wizard);
                return;
            }
            completeArenaSetup(player, arena);
            return;
        }
        if (requestsSetupChanges(input)) {
            wizard.phase = Phase.REVIEW_EDIT;
            prompt(player, wizard);
            return;
        }
        invalid(player, "Type <white>confirm <red>to activate this arena, or <white>change <red>to correct something.");
        prompt(player, wizard);
    }

    private void reviewEdit(Player player, Wizard wizard, String input) {
        Arena arena = arena(wizard);
        if (arena == null) {
            missing(player);
            return;
        }
        // The selection ignores case and surrounding whitespace, and underscores count as hyphens,
        // so sudden_death and SUDDEN-DEATH both select the Sudden Death entry.
        String selection = input.trim().toLowerCase(Locale.ROOT).replace('_', '-');
        switch (selection) {
            case "network", "bungee", "deployment" -> {
                // Reopening the network or systems questions sets resumePhase to REVIEW, so the
                // end of those chains returns to the review instead of the arena step that was
                // first opened.
                wizard.resumePhase = Phase.REVIEW;
                wizard.phase = Phase.DEPLOYMENT_MODE;
            }
            case "systems", "features", "optional" -> {
                wizard.resumePhase = Phase.REVIEW;
                wizard.phase = Phase.PRIVATE_MATCHES;
            }
            // Lobby, mode, rules and maps restart the normal step chain from that point. The chain
            // runs on through the map steps and ends at the review again.
            case "lobby", "spawn" -> wizard.phase = Phase.LOBBY_WORLD;
            case "mode" -> wizard.phase = Phase.MODE;
            // Rules begin at team size for TEAMS. SOLO starts at minimum players because team size
            // is fixed at one.
            case "rules", "players", "countdown" -> wizard.phase = arena.mode() == ArenaMode.TEAMS
                    ? Phase.PLAYERS_PER_TEAM : Phase.MINIMUM_PLAYERS;
            case "maps", "map" -> {
                wizard.mapName = null;
                wizard.phase = Phase.MAP_NAME;
            }
            case "sudden-death", "suddendeath", "sudden" -> {
                // This guard reads the saved modifiers file, so Sudden Death must have been
                // enabled and saved through the systems chain first.
                if (!configurationFiles.modifiers().getBoolean("sudden-death.enabled", false)) {
                    invalid(player, "Sudden Death is disabled. Choose <white>systems <red>to enable it first.");
                    prompt(player, wizard);
                    return;
                }
                wizard.phase = Phase.SUDDEN_DEATH_MAP_MODE;
            }
            case "back", "review" -> wizard.phase = Phase.REVIEW;
            default -> {
                invalid(player, "Choose <white>network<red>, <white>systems<red>, <white>lobby<red>, <white>mode<red>, <white>rules<red>, <white>maps<red>, <white>sudden-death<red>, or <white>back<red>.");
                prompt(player, wizard);
                return;
            }
        }
        prompt(player, wizard);
    }

    static boolean confirmsSetup(String input) {
        // The words are compared after trimming and lower-casing. Null never confirms.
        return input != null && List.of("confirm", "finish", "activate", "yes", "y")
                .contains(input.trim().toLowerCase(Locale.ROOT));
    }

    static boolean requestsSetupChanges(String input) {
        // back counts as a request for changes here, so in the review it opens the change menu,
        // while in the change menu itself back returns to the review.
        return input != null && List.of("change", "edit", "back", "no", "n")
                .contains(input.trim().toLowerCase(Locale.ROOT));
    }

    private void completeArenaSetup(Player player, Arena arena) {
        // The arena is enabled only if it is ready at this moment; review has checked this just
        // before.
        arena.enabled(arena.isReady());
        save(arena);
        if (proxyRouting.isGameServer()) {
            // On a GAME backend, the completed arena becomes the target for players arriving
            // through the proxy.
            proxyRouting.configureBackendAutoJoin(arena.name());
        }
        header(player, "SETUP COMPLETE");
        player.sendMessage(messages.editable(
                "<green><bold>Arena " + arena.name() + " is ready and enabled.</bold>"));
        if (proxyRouting.isLobbyServer()) {
            player.sendMessage(messages.editable("<aqua><bold>LOBBY behavior:</bold> "
                    + "<gray>Players stay on this server until <white>/rib join " + arena.name()
                    + " <gray>or its join sign routes them to a GAME server."));
            player.sendMessage(messages.editable("<yellow>This LOBBY server does not auto-join a local round. "
                    + "That behavior belongs to the GAME server."));
            player.sendMessage(messages.editable("<gray>Join sign example: line 1 <white>[rib]<gray>, "
                    + "line 2 <white>" + arena.name() + "<gray>."));
        } else if (proxyRouting.isGameServer()) {
            player.sendMessage(messages.editable("<aqua><bold>GAME behavior:</bold> "
                    + "<gray>Every arriving proxy player is automatically assigned to arena <white>"
                    + arena.name() + "<gray>."));
        } else {
            player.sendMessage(messages.editable("<gray>Players can join with <white>/rib join "
                    + arena.name() + "<gray>."));
            player.sendMessage(messages.editable("<gray>Join sign example: line 1 <white>[rib]<gray>, "
                    + "line 2 <white>" + arena.name() + "<gray>."));
        }
        // The wizard is removed without restoring the captured flag, because the arena's enabled
        // state has been set on purpose. isRunning is false from here on.
        wizards.remove(player.getUniqueId());
        // The creator is joined into the arena only where rounds run locally. scheduleSetupRestart
        // is called either way and decides by itself whether to restart.
        if (autoRegistersCreator(proxyRouting.mode(), proxyRouting.role())) {
            joinCompletedArena(player, arena);
        }
        scheduleSetupRestart(player);
    }

    static boolean autoRegistersCreator(DeploymentMode mode, NetworkRole role) {
        // True for every mode except BUNGEE, and for BUNGEE only with the GAME role. For example,
        // BUNGEE with LOBBY gives false, while MULTIGAME with any role gives true.
        return mode != DeploymentMode.BUNGEE || role == NetworkRole.GAME;
    }

    private void prompt(Player player, Wizard wizard) {
        // Shows the question for the current phase and then the repeat and cancel controls.
        // Network phases use step number 0 (no progress bar), optional systems use panel directly
        // with 1 to 12 of 12, and arena phases use step() with numbers 1 to 25.
        switch (wizard.phase) {
            case DEPLOYMENT_MODE -> {
                step(player, wizard, 0, "SERVER MODE");
                player.sendMessage(messages.editable("<white>Question: <gray>Does this installation run alone or behind a proxy network?"));
                choice(player, "multigame", "one Paper server hosts the lobby and every round itself");
                choice(player, "bungee", "BungeeCord/Velocity uses separate lobby and/or GAME servers");
                player.sendMessage(messages.editable("<yellow>Choose BUNGEE only when this Paper server is registered behind BungeeCord or Velocity."));
            }
            case BUNGEE_ROLE -> {
                step(player, wizard, 0, "NETWORK SERVER ROLE");
                player.sendMessage(messages.editable("<white>Question: <gray>What should players do on this exact Paper server?"));
                choice(player, "lobby", "stay in a hub here and use signs/commands to reach another GAME server");
                choice(player, "game", "join the configured arena on this server immediately after connecting");
                player.sendMessage(messages.editable("<gold><bold>IMPORTANT:</bold> <yellow>If joining this server should put players directly into a round, choose <white>game<yellow>, not lobby."));
            }
            case BUNGEE_ROLE_CONFIRM -> {
                step(player, wizard, 0, "CONFIRM SERVER ROLE");
                // Before a role is chosen, the confirmation screen describes NetworkRole.AUTO.
                NetworkRole role = wizard.networkRole == null ? NetworkRole.AUTO : wizard.networkRole;
                player.sendMessage(messages.editable("<white>You selected: <aqua><bold>" + role + "</bold></aqua>"));
                player.sendMessage(messages.editable("<gray>" + NetworkRoleGuide.purpose(role)));
                player.sendMessage(messages.editable("<yellow>" + NetworkRoleGuide.expectedJoinResult(role)));
                if (role == NetworkRole.LOBBY) {
                    player.sendMessage(messages.editable("<gold>The current proxy name and return lobby are asked separately. "
                            + "Nothing is copied automatically."));
                    player.sendMessage(messages.editable("<gray>You may explicitly choose <white>this <gray>later if this hub should also be the return lobby."));
                    player.sendMessage(messages.editable("<red>Do not confirm LOBBY if this server is supposed to host the actual match."));
                } else if (role == NetworkRole.GAME) {
                    player.sendMessage(messages.editable("<green>The current GAME server and the return LOBBY will be requested separately and must have different proxy names."));
                }
                choice(player, "confirm", "this description is exactly what this server should do");
                choice(player, "back", "choose LOBBY or GAME again without saving the role");
            }
            case BUNGEE_CURRENT_SERVER -> {
                step(player, wizard, 0, "CURRENT PROXY SERVER NAME");
                player.sendMessage(messages.editable("<white>Question: <gray>What is this exact Paper server called in the proxy configuration?"));
                player.sendMessage(messages.editable("<yellow>Use the proxy entry name, not an IP, port, Minecraft world, or arena name."));
                if (wizard.networkRole == NetworkRole.LOBBY) {
                    player.sendMessage(messages.editable("<gray>This saves only the current server. The return lobby is still asked explicitly next."));
                } else {
                    player.sendMessage(messages.editable("<gray>This saves only the GAME backend name. The separate lobby name is asked next."));
                }
                example(player, wizard.networkRole == NetworkRole.LOBBY ? "lobby" : "rib-1");
            }
            case BUNGEE_LOBBY -> {
                step(player, wizard, 0, "NETWORK LOBBY");
                if (wizard.networkRole == NetworkRole.LOBBY) {
                    player.sendMessage(messages.editable("<white>Question: <gray>Where should GAME servers return players after a round?"));
                    choice(player, "this", "use only the current LOBBY server " + proxyRouting.currentServerName());
                    player.sendMessage(messages.editable("<gray>You may also enter several names separated by commas or a wildcard matching every lobby."));
                    player.sendMessage(messages.editable("<yellow><white>lobby-* <yellow>matches lobby-1, lobby-2, and similar proxy entries."));
                    example(player, "lobby-*");
                } else {
                    player.sendMessage(messages.editable("<white>Question: <gray>Which lobby server or lobby pool should receive players after this GAME server finishes?"));
                    player.sendMessage(messages.editable("<yellow>Use an exact name, a comma pool, or a wildcard. This GAME backend (<white>"
                            + proxyRouting.currentServerName() + "<yellow>) is always excluded."));
                    player.sendMessage(messages.editable("<gray>Examples: <white>lobby<gray>, <white>lobby-1,lobby-2<gray>, or <white>lobby-*<gray>."));
                    example(player, "lobby-*");
                }
            }
            case BUNGEE_SERVERS -> {
                step(player, wizard, 0, "GAME SERVER POOL");
                player.sendMessage(messages.editable("<white>Question: <gray>Which proxy GAME servers may this lobby send players to?"));
                player.sendMessage(messages.editable("<yellow>Enter proxy entry names separated by commas. Do not include this lobby server (<white>"
                        + proxyRouting.currentServerName() + "<yellow>)."));
                example(player, "rib-1,rib-2");
            }
            case BUNGEE_SETUP_RESTART -> {
                step(player, wizard, 0, "RESTART AFTER SETUP");
                player.sendMessage(messages.editable("<white>Question: <gray>Should this server restart once after you confirm the final setup review?"));
                player.sendMessage(messages.editable("<yellow>This happens only after final confirmation, not after every edit. Your panel must start the server again."));
                if (wizard.networkRole == NetworkRole.GAME) {
                    choice(player, "enable", "restart once so the GAME backend boots with the finished arena");
                    choice(player, "disable", "keep the server running and apply the setup without a reboot");
                } else {
                    choice(player, "enable", "restart this lobby once after setup");
                    choice(player, "disable", "keep the lobby online while applying the saved setup");
                }
            }
            case BUNGEE_ROUND_RESTART -> {
                step(player, wizard, 0, "RESTART AFTER EACH ROUND");
                player.sendMessage(messages.editable("<white>Question: <gray>Should this dedicated GAME server close after every completed round?"));
                player.sendMessage(messages.editable("<yellow>After the existing winner phase: send everyone immediately to the configured lobby -> kick only stuck players -> STOP/RESTART."));
                choice(player, "enable", "clean one-round-per-server lifecycle for a dedicated backend");
                choice(player, "disable", "keep the backend online after completed rounds");
            }
            case BUNGEE_ROUND_RESTART_ACTION -> {
                step(player, wizard, 0, "BACKEND SHUTDOWN ACTION");
                player.sendMessage(messages.editable("<gray>How should the dedicated GAME backend end after everybody reached the lobby?"));
                choice(player, "stop", "stop Paper and let the panel/container start it again");
                choice(player, "restart", "use Paper's restart command with an automatic shutdown fallback");
            }
            case PRIVATE_MATCHES -> {
                panel(player, "OPTIONAL SYSTEMS", "PRIVATE MATCHES", 1, 12);
                player.sendMessage(messages.editable("<white>Question: <gray>Should players create their own private rounds using codes and invitations?"));
                player.sendMessage(messages.editable("<yellow>Enable only if normal players should be allowed to open private match lobbies."));
                choice(player, "enable", "allow configurable private rounds");
                choice(player, "disable", "keep private rounds unavailable for now");
            }
            case TOURNAMENTS -> {
                panel(player, "OPTIONAL SYSTEMS", "TOURNAMENTS", 2, 12);
                player.sendMessage(messages.editable("<white>Question: <gray>Should players create Best-of series that keep score across several rounds?"));
                player.sendMessage(messages.editable("<yellow>This is separate from normal public matches and can be enabled later in matches.yml."));
                choice(player, "enable", "allow tournament series");
                choice(player, "disable", "keep tournaments unavailable for now");
            }
            case RECONNECT_SYSTEM -> optionalPrompt(player, 3, "RECONNECT SYSTEM",
                    "reserve a disconnected player's place and restore them during the grace period");
            case SPECTATOR_SYSTEM -> optionalPrompt(player, 4, "SPECTATOR MODE",
                    "keep eliminated players invisible and protected in the match; disable sends them to the arena lobby, not a server kick");
            case SPECTATOR_TELEPORTER -> optionalPrompt(player, 5, "SPECTATOR TELEPORTER",
                    "give spectators a target menu plus previous/next player controls");
            case PLAY_AGAIN -> {
                optionalPrompt(player, 6, "PLAY AGAIN",
                        "show an ending item that queues the player for another public round");
                // The Play Again note depends on the per-round restart flag already saved in proxy
                // routing during the network questions.
                if (proxyRouting.restartAfterRoundEnabled()) {
                    player.sendMessage(messages.editable("<gold>Round shutdown is enabled, so Play Again is hidden during those rounds even if you enable it here."));
                }
            }
            case END_RETURN_ITEM -> optionalPrompt(player, 7, "END RETURN ITEM",
                    "give a red Return item during the winner countdown so players can leave early");
            case LOOT_PROFILES -> {
                panel(player, "OPTIONAL SYSTEMS", "LOOT PROFILES", 8, 12);
                player.sendMessage(messages.editable("<white>Question: <gray>Should items use configurable rarities, weighted profiles, and fairness rules?"));
                player.sendMessage(messages.editable("<yellow>Disable keeps the classic random-item behavior."));
                choice(player, "enable", "activate configurable loot profiles");
                choice(player, "disable", "use classic random items without profiles");
            }
            case ROUND_MODIFIERS -> {
                panel(player, "OPTIONAL SYSTEMS", "ROUND MODIFIERS", 9, 12);
                player.sendMessage(messages.editable("<white>Question: <gray>Should rounds randomly receive rules such as faster or double items?"));
                choice(player, "enable", "activate configurable round modifiers");
                choice(player, "disable", "run normal rounds without random rule changes");
            }
            case SUDDEN_DEATH -> optionalPrompt(player, 10, "SUDDEN DEATH",
                    "stop new items and start a late-round final fight with glowing players and an optional shrinking border");
            case HALFTIME -> optionalPrompt(player, 11, "HALFTIME",
                    "change item timing at the configured remaining time and announce halftime");
            case WINNER_CELEBRATION -> optionalPrompt(player, 12, "WINNER CELEBRATION",
                    "show winner titles, particles, sounds, and fireworks after the round");
            case ARENA_NAME -> {
                step(player, wizard, 1, "ARENA NAME");
                player.sendMessage(messages.editable("<gray>The arena is the complete game group: one lobby plus all of its battle maps."));
                player.sendMessage(messages.editable("<gray>Type the arena name you want to create or continue."));
                example(player, "SkyBattle");
            }
            case LOBBY_DECISION -> {
                Arena arena = arena(wizard);
                step(player, wizard, 2, "LOBBY");
                player.sendMessage(messages.editable("<gray>This arena already has a lobby in <white>"
                        + (arena == null || arena.lobby() == null ? "no world" : arena.lobby().world())
                        + "<gray>."));
                choice(player, "keep", "keep the existing lobby");
                choice(player, "change", "select another lobby world and position");
            }
            case LOBBY_WORLD -> {
                step(player, wizard, 2, "LOBBY WORLD");
                player.sendMessage(messages.editable("<gray>Type the world used for the waiting lobby."));
                worlds(player);
            }
            case LOBBY_POSITION -> {
                step(player, wizard, 3, "LOBBY POSITION");
                player.sendMessage(messages.editable("<gray>Move to the exact position where waiting players should stand."));
                choice(player, "set", "save your current position as the lobby");
            }
            case MODE -> {
                step(player, wizard, 4, "GAME MODE");
                choice(player, "solo", "every spawn belongs to one player");
                choice(player, "teams", "every spawn belongs to one team");
            }
            case PLAYERS_PER_TEAM -> {
                step(player, wizard, 5, "PLAYERS PER TEAM");
                Arena arena = arena(wizard);
                player.sendMessage(messages.editable("<gray>How many players may join one team? Existing arenas default to <white>2<gray>."));
                if (arena != null && arena.mode() == ArenaMode.SOLO) {
                    player.sendMessage(messages.editable("<yellow>SOLO ignores this value, but it is saved if you switch to TEAMS later."));
                }
                example(player, "2");
            }
            case MINIMUM_PLAYERS -> {
                step(player, wizard, 6, "MINIMUM PLAYERS");
                player.sendMessage(messages.editable("<gray>How many players are required before the countdown starts?"));
                example(player, "2");
            }
            case COUNTDOWN_SECONDS -> {
                step(player, wizard, 7, "NORMAL COUNTDOWN");
                player.sendMessage(messages.editable("<gray>How many seconds should the normal countdown use?"));
                example(player, "30");
            }
            case SHORTEN_AT_PLAYERS -> {
                step(player, wizard, 8, "COUNTDOWN SHORTENING THRESHOLD");
                player.sendMessage(messages.editable("<gray>At how many lobby players should the countdown become shorter?"));
                example(player, "8");
                choice(player, "off", "disable automatic shortening by player count");
            }
            case SHORTENED_SECONDS -> {
                step(player, wizard, 9, "SHORTENED COUNTDOWN");
                player.sendMessage(messages.editable("<gray>How many seconds should remain after shortening?"));
                example(player, "10");
            }
            case START_VOTE_PERCENT -> {
                step(player, wizard, 10, "VOTE TO START");
                player.sendMessage(messages.editable("<gray>What percentage of lobby players must vote to shorten the countdown?"));
                example(player, "60");
                choice(player, "off", "disable the Vote to Start item");
            }
            case MAP_NAME -> {
                step(player, wizard, 11, "MAP NAME");
                player.sendMessage(messages.editable("<gray>Each arena can contain multiple battle maps. This name appears in map voting."));
                player.sendMessage(messages.editable("<gray>Type the battle-map name."));
                example(player, "FloatingIslands");
            }
            case MAP_WORLD -> {
                step(player, wizard, 12, "MAP WORLD");
                BattleMap map = map(wizard);
                player.sendMessage(messages.editable("<gray>Type the world containing this battle map."));
                player.sendMessage(messages.editable("<yellow>Use a different world per map for instant parallel replacement lobbies."));
                choice(player, "lobby", "reuse the arena's lobby world for this map");
                if (map != null) {
                    choice(player, "keep", "reuse " + map.world() + " and reset its old positions");
                }
                worlds(player);
            }
            case CORNER_ONE -> {
                step(player, wizard, 13, "MAP CORNER 1");
                player.sendMessage(messages.editable("<gray>Move to one outer corner of the complete destructible/reset region."));
                choice(player, "set", "save corner 1 here");
            }
            case CORNER_TWO -> {
                step(player, wizard, 14, "MAP CORNER 2");
                player.sendMessage(messages.editable("<gray>Move to the opposite outer corner. Include the full height players may use."));
                choice(player, "set", "save corner 2 here");
            }
            case SPAWNS -> {
                Arena arena = arena(wizard);
                BattleMap map = map(wizard);
                step(player, wizard, 15, "PLAYER / TEAM SPAWNS");
                // Without an arena, the spawn count shown falls back to 2.
                int required = arena == null ? 2 : requiredSpawns(arena);
                player.sendMessage(messages.editable(
                        "<gray>Current spawns: <white>" + (map == null ? 0 : map.spawns().size())
                                + "<gray>. Required for this arena: <white>" + required + "<gray>."));
                choice(player, "add", "add your current position as the next spawn");
                choice(player, "undo", "remove the last spawn");
                // done is only offered once the spawn minimum is met, the same rule that spawns()
                // applies when done is typed.
                if (map != null && map.spawns().size() >= required) {
                    choice(player, "done", "finish adding spawns");
                }
            }
            case ICON -> {
                step(player, wizard, 16, "VOTING ICON");
                player.sendMessage(messages.editable("<gray>Type an item material for the map-voting menu, or type <white>held<gray>."));
                example(player, "grass_block");
                choice(player, "skip", "keep the current/default icon");
            }
            case POOL_MODE -> {
                step(player, wizard, 17, "RANDOM ITEM POOL");
                choice(player, "global", "use every allowed item from config.yml");
                choice(player, "custom", "build a map-specific item list now");
            }
            case POOL_ITEMS -> {
                BattleMap map = map(wizard);
                step(player, wizard, 18, "CUSTOM ITEM POOL");
                player.sendMessage(messages.editable(
                        "<gray>Current items: <white>" + (map == null ? 0 : map.itemPool().size())
                                + "<gray>. Type one material per message."));
                example(player, "ender_pearl");
                choice(player, "held", "add the item in your main hand");
                choice(player, "remove ender_pearl", "remove an item again");
                choice(player, "done", "finish after adding at least one item");
                choice(player, "global", "discard this list and use the global pool");
            }
            case TEMPLATE -> {
                Arena arena = arena(wizard);
                BattleMap map = map(wizard);
                step(player, wizard, 19, "FRESH WORLD TEMPLATE");
                player.sendMessage(messages.editable("<gray>A template creates a completely fresh world for every round and allows an immediate replacement lobby."));
                player.sendMessage(messages.editable("<gray>For the fastest copies, use a compact dedicated map world instead of a large survival world."));
                if (arena != null && map != null && worldTemplates.hasTemplate(arena, map)) {
                    choice(player, "refresh", "replace the stored template with the current map world");
                    choice(player, "keep", "keep the existing stored template");
                } else {
                    choice(player, "create", "save the current map world as the reusable master template");
                }
                choice(player, "legacy", "use event-based block restoration without world cloning");
            }
            case TEMPLATE_CREATING -> {
                step(player, wizard, 19, "SAVING WORLD TEMPLATE");
                player.sendMessage(messages.editable("<yellow>The map is being copied in the background. Setup continues automatically when it is ready."));
            }
            case MORE_MAPS -> {
                step(player, wizard, 19, "ADD ANOTHER MAP?");
                choice(player, "yes", "run the map steps again for another map");
                choice(player, "no", "continue to the final review before enabling the arena");
            }
            case SUDDEN_DEATH_MAP_MODE -> {
                step(player, wizard, 20, "SUDDEN DEATH MAP");
                player.sendMessage(messages.editable("<gray>Should Sudden Death continue on the selected normal map or move all living players to a dedicated map?"));
                choice(player, "normal", "keep fighting on the normal round map");
                choice(player, "separate", "configure another map with its own region and as many spawns as you need");
            }
            case SUDDEN_DEATH_MAP_NAME -> {
                step(player, wizard, 21, "SUDDEN DEATH MAP NAME");
                player.sendMessage(messages.editable("<gray>Type a unique name for the non-votable Sudden Death map."));
                example(player, "SuddenDeathArena");
            }
            case SUDDEN_DEATH_MAP_WORLD -> {
                step(player, wizard, 22, "SUDDEN DEATH MAP WORLD");
                BattleMap map = map(wizard);
                player.sendMessage(messages.editable("<gray>Type the loaded world containing the dedicated Sudden Death map."));
                if (map != null) {
                    choice(player, "keep", "reuse " + map.world() + " and set its region and spawns again");
                }
                worlds(player);
            }
            case SUDDEN_DEATH_CORNER_ONE -> {
                step(player, wizard, 23, "SUDDEN DEATH CORNER 1");
                player.sendMessage(messages.editable("<gray>Move to the first outer corner of the dedicated Sudden Death region."));
                choice(player, "set", "save corner 1 here");
            }
            case SUDDEN_DEATH_CORNER_TWO -> {
                step(player, wizard, 24, "SUDDEN DEATH CORNER 2");
                player.sendMessage(messages.editable("<gray>Move to the opposite outer corner of the dedicated Sudden Death region."));
                choice(player, "set", "save corner 2 here");
            }
            case SUDDEN_DEATH_SPAWNS -> {
                Arena arena = arena(wizard);
                BattleMap map = map(wizard);
                int required = arena == null ? 2 : requiredSuddenDeathSpawns(arena);
                step(player, wizard, 25, "SUDDEN DEATH SPAWNS");
                player.sendMessage(messages.editable(
                        "<gray>Current spawns: <white>" + (map == null ? 0 : map.spawns().size())
                                + "<gray>. Required: <white>" + required + "<gray>. There is no maximum."));
                choice(player, "add", "add your current position as another Sudden Death spawn");
                choice(player, "undo", "remove the last Sudden Death spawn");
                if (map != null && map.spawns().size() >= required) {
                    choice(player, "done", "finish the dedicated Sudden Death map");
                }
            }
            case REVIEW -> {
                Arena arena = arena(wizard);
                header(player, "FINAL SETUP REVIEW");
                if (arena == null) {
                    player.sendMessage(messages.editable("<red>The arena is no longer available."));
                    // break leaves the switch but still reaches controls, so the player can cancel
                    // even though the arena is gone.
                    break;
                }
                player.sendMessage(messages.editable(
                        "<gray>Arena: <white>" + arena.name()
                                + " <dark_gray>| <gray>Mode: <white>" + arena.mode()
                                + " <dark_gray>| <gray>Players: <white>" + arena.minimumPlayers()
                                + "-" + arena.maximumPlayers()));
                if (arena.mode() == ArenaMode.TEAMS) {
                    player.sendMessage(messages.editable(
                            "<gray>Players per team: <white>" + arena.playersPerTeam()));
                }
                if (arena.lobby() != null) {
                    player.sendMessage(messages.editable(
                            "<gray>Lobby: <white>" + arena.lobby().world()
                                    + " <dark_gray>(<white>" + arena.lobby().blockX()
                                    + ", " + arena.lobby().blockY() + ", "
                                    + arena.lobby().blockZ() + "<dark_gray>)"));
                }
                player.sendMessage(messages.editable(
                        "<gray>Countdown: <white>" + arena.countdownSeconds()
                                + "s <dark_gray>| <gray>Minimum: <white>" + arena.minimumPlayers()
                                + " <dark_gray>| <gray>Maps: <white>" + arena.readyMaps().size()));
                for (BattleMap map : arena.readyMaps()) {
                    player.sendMessage(messages.editable(
                            "<dark_gray>- <aqua>" + map.name()
                                    + " <dark_gray>| <gray>World: <white>" + map.world()
                                    + " <dark_gray>| <gray>Spawns: <white>"
                                    + map.spawns().size() + " <dark_gray>| <gray>Capacity: <white>"
                                    + map.maximumPlayers(arena.mode(), arena.playersPerTeam())));
                }
                BattleMap sudden = arena.suddenDeathMap();
                player.sendMessage(messages.editable(
                        "<gray>Sudden Death map: <white>" + (sudden == null
                                ? "normal round map" : sudden.name() + " ("
                                + sudden.spawns().size() + " spawns)")));
                if (proxyRouting.mode() == DeploymentMode.BUNGEE) {
                    NetworkRole role = proxyRouting.role();
                    player.sendMessage(messages.editable("<gray>Network role: <white><bold>"
                            + role + "</bold> <dark_gray>- <gray>"
                            + NetworkRoleGuide.purpose(role)));
                    player.sendMessage(messages.editable("<gray>Current proxy server: <white>"
                            + proxyRouting.currentServerName()));
                    if (role == NetworkRole.LOBBY) {
                        player.sendMessage(messages.editable("<gray>Return lobby: <white>"
                                + proxyRouting.lobbyServer() + " <dark_gray>| <gray>Local auto-join: "
                                + "<white>not used on LOBBY"));
                    } else {
                        player.sendMessage(messages.editable("<gray>Separate return lobby: <white>"
                                + proxyRouting.lobbyServer()
                                + " <dark_gray>| <gray>Auto-join arena: <white>"
                                + arena.name()));
                        player.sendMessage(messages.editable("<gray>Round end: <white>"
                                + (proxyRouting.restartAfterRoundEnabled()
                                ? "after the winner phase, immediately return everyone, then "
                                + proxyRouting.restartAfterRoundAction()
                                : "return players and keep GAME server online")));
                    }
                    player.sendMessage(messages.editable("<gray>Restart after setup: <white>"
                            + (proxyRouting.restartAfterSetupEnabled()
                            ? proxyRouting.restartAfterSetupAction() : "disabled")));
                }
                player.sendMessage(messages.editable("<yellow>Nothing is activated and no setup restart begins until you confirm this review."));
                // The confirm wording follows the saved proxy role, matching what
                // completeArenaSetup does for a LOBBY and for other roles.
                if (proxyRouting.isLobbyServer()) {
                    choice(player, "confirm", "activate this lobby route; players stay here until a sign or join command sends them to GAME");
                } else {
                    choice(player, "confirm", "activate the arena, join its waiting round, and run the selected setup restart");
                }
                choice(player, "change", "open the correction menu before activation");
            }
            case REVIEW_EDIT -> {
                header(player, "CHANGE SETUP BEFORE ACTIVATION");
                choice(player, "network", "repeat deployment, GAME/LOBBY role, and restart choices");
                choice(player, "systems", "repeat all twelve optional-system choices");
                choice(player, "lobby", "set the lobby world and exact position again");
                choice(player, "mode", "change SOLO/TEAMS and continue through player rules");
                choice(player, "rules", "change player capacity and countdown rules");
                choice(player, "maps", "add or replace a normal battle map");
                if (configurationFiles.modifiers().getBoolean("sudden-death.enabled", false)) {
                    choice(player, "sudden-death", "change the normal or dedicated Sudden Death map choice");
                }
                choice(player, "back", "return to the final review without changing anything");
            }
        }
        controls(player);
    }

    private Material item(Player player, String input) {
        // held uses the type of the item in the main hand; other text is resolved through
        // Material.matchMaterial. An empty hand gives AIR, which is rejected along with unknown
        // names and materials that are not items.
        Material material = input.equalsIgnoreCase("held")
                ? player.getInventory().getItemInMainHand().getType()
                : Material.matchMaterial(input);
        if (material == null || material == Material.AIR || !material.isItem()) {
            invalid(player, "Unknown item. Example: <white>ender_pearl<red>, or hold an item and type <white>held<red>.");
            return null;
        }
        return material;
    }

    private boolean correctWorld(Player player, BattleMap map) {
        // The world names must match exactly, including case, so the map's stored world name
        // decides.
        if (player.getWorld().getName().equals(map.world())) return true;
        invalid(player, "You must be in map world <white>" + map.world() + "<red>.");
        return false;
    }

    private Arena arena(Wizard wizard) {
        // The arena is looked up by name on every use rather than kept, so an arena deleted
        // between messages shows up as null and the steps end the wizard.
        return wizard.arenaName == null ? null : arenas.get(wizard.arenaName);
    }

    private BattleMap map(Wizard wizard) {
        Arena arena = arena(wizard);
        // Gives null when there is no arena or no map name, such as right after yes in the
        // more-maps step.
        return arena == null || wizard.mapName == null ? null : arena.map(wizard.mapName);
    }

    private World world(String name) {
        // Searches only loaded worlds, ignores case and returns the first match.
        return Bukkit.getWorlds().stream()
                .filter(value -> value.getName().equalsIgnoreCase(name.trim()))
                .findFirst()
                .orElse(null);
    }

    private boolean editable(Player player, Arena arena) {
        // Editing is refused only while the arena's session exists and has at least one player; an
        // empty session allows edits.
        if (games.session(arena.name()) != null && games.session(arena.name()).playerCount() > 0) {
            player.sendMessage(messages.editable("<red>Stop this arena before changing its setup."));
            return false;
        }
        return true;
    }

    private boolean validName(Player player, String name, String kind) {
        // The rule itself is ArenaRepository.validName; only the error wording is here.
        if (ArenaRepository.validName(name)) return true;
        invalid(player, kind + " names may only use letters, numbers, underscores, and hyphens (maximum 32).");
        return false;
    }

    private boolean serverName(String name) {
        // Uses the same pattern that bungeeServers applies to each list entry. Null is rejected.
        return name != null && name.matches("[A-Za-z0-9_.-]{1,64}");
    }

    private boolean setWord(String input) {
        // set and here are the position-confirming words. The spawn steps also accept add.
        return input.equalsIgnoreCase("set") || input.equalsIgnoreCase("here");
    }

    private Integer number(String input) {
        try {
            // Values that are not integers, such as "2.5", or that exceed the int range, such as
            // "99999999999", give null, which callers reject as invalid.
            return Integer.parseInt(input.trim());
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    private int requiredSpawns(Arena arena) {
        if (arena.mode() == ArenaMode.SOLO) {
            // SOLO needs one spawn per minimum player, with at least 2.
            return Math.max(2, arena.minimumPlayers());
        }
        // TEAMS needs enough team spawns to hold the minimum players, rounded up, with at least 2.
        // Minimum 5 with teams of 2 gives ceil(2.5) = 3; minimum 2 with teams of 4 gives 1, raised
        // to 2.
        return Math.max(2, (int) Math.ceil(
                (double) arena.minimumPlayers() / arena.playersPerTeam()));
    }

    private void save(Arena arena) {
        // Saves the whole arena repository, then refreshes the game manager's view of this arena
        // so running state sees the change.
        arenas.save();
        games.refresh(arena);
    }

    boolean joinCompletedArena(Player player, Arena arena) {
        GameSession current = games.session(player);
        // A player already in this arena's session is just told so. A session in another arena is
        // left first, without the usual leave behavior that the false flag turns off.
        if (current != null && current.arena().name().equalsIgnoreCase(arena.name())) {
            success(player, "You are registered in the newly completed arena "
                    + arena.name() + ".");
            return true;
        }
        if (current != null) {
            games.leave(player, false);
        }
        // The arena is refreshed right before joining so the join sees the just-enabled state.
        games.refresh(arena);
        if (games.join(player, arena)) {
            success(player, "You were automatically added to arena " + arena.name() + ".");
            return true;
        }

        player.sendMessage(messages.editable("<red><bold>AUTOMATIC JOIN FAILED</bold>"
                + "<newline><gray>The arena was saved, but you could not be registered in its waiting round. "
                + "Check the console and retry with <white>/rib join " + arena.name() + "<gray>."));
        // A failed join is logged as a warning, but the arena stays saved and enabled.
        plugin.getLogger().warning("Completed arena " + arena.name()
                + " but could not automatically join setup creator " + player.getName() + ".");
        return false;
    }

    private void missing(Player player) {
        // Used when the wizard's arena or map can no longer be found; stop also restores the
        // arena's enabled flag if it was captured.
        stop(player, "<red>Setup stopped because the arena or map no longer exists.");
    }

    private void invalidWorld(Player player) {
        invalid(player, "Unknown or unloaded world. Use one of the listed names.");
    }

    private void invalid(Player player, String message) {
        player.sendMessage(messages.editable("<red>" + message));
    }

    private void success(Player player, String message) {
        player.sendMessage(messages.editable("<green>✓ " + message));
    }

    private void worlds(Player player) {
        // Lists every loaded world by name and offers the first one as a clickable example.
        // Nothing is offered when no worlds are loaded.
        player.sendMessage(messages.editable("<gray>Loaded worlds: <white>"
                + String.join("<dark_gray>, <white>",
                Bukkit.getWorlds().stream().map(World::getName).toList())));
        if (!Bukkit.getWorlds().isEmpty()) {
            example(player, Bukkit.getWorlds().getFirst().getName());
        }
    }

    private void step(Player player, Wizard wizard, int number, String title) {
        // Network steps have no number, so they show a NETWORK panel with no progress bar.
        if (number <= 0) {
            panel(player, "NETWORK", title, 0, 0);
            return;
        }
        Arena arena = arena(wizard);
        boolean solo = arena != null && arena.mode() == ArenaMode.SOLO;
        int displayedNumber = displayedSetupStep(number, solo);
        boolean suddenDeathEnabled = configurationFiles.modifiers()
                .getBoolean("sudden-death.enabled", false);
        int total = totalSetupSteps(number, solo, suddenDeathEnabled);
        // The section label follows the canonical step: 1 to 3 LOBBY, 4 to 10 RULES, 11 to 19 MAP,
        // 20 and above SUDDEN DEATH. For example, SOLO at the map name (11) shows step 10 of 18
        // when Sudden Death is off.
        String section = number <= 3 ? "LOBBY" : number <= 10 ? "RULES"
                : number <= 19 ? "MAP" : "SUDDEN DEATH";
        panel(player, section, title, displayedNumber, total);
    }

    public boolean isRunning(UUID playerId) {
        // Null-safe, so a null UUID gives false instead of failing in the map lookup.
        return playerId != null && wizards.containsKey(playerId);
    }

    /** SOLO skips the players-per-team step, so every later step shows one number lower. */
    static int displayedSetupStep(int canonicalStep, boolean solo) {
        // Minimum players is canonical step 6; SOLO shows it as 5 and TEAMS as 6. Steps 1 to 5 are
        // shown unchanged in both modes.
        return canonicalStep - (solo && canonicalStep >= 6 ? 1 : 0);
    }

    /** SOLO has one fewer rule step. */
    static int totalSetupSteps(int canonicalStep, boolean solo,
            boolean suddenDeathEnabled) {
        // Past step 20 the total is 25, because the dedicated Sudden Death steps run to 25.
        // Otherwise it is 20 when Sudden Death is enabled (step 20 asks about its map) or 19 when
        // not. For example, SOLO at step 22 shows a total of 24.
        int total = canonicalStep > 20 ? 25 : suddenDeathEnabled ? 20 : 19;
        return total - (solo ? 1 : 0);
    }

    private void header(Player player, String title) {
        // Review screens use zeros for current and total, so panel draws no progress bar.
        panel(player, "REVIEW", title, 0, 0);
    }

    private void choice(Player player, String value, String description) {
        // The label shown comes from setup.choice-labels in the language file, keyed by the value,
        // and falls back to the value itself. The text typed or suggested is always the raw value.
        YamlConfiguration language = configurationFiles.language();
        ConfigurationSection labels = language == null ? null
                : language.getConfigurationSection("setup.choice-labels");
        String label = labels == null ? value : labels.getString(value, value);
        // The style key decides which configured template is used: positive, negative or neutral.
        // The fallback templates differ only in their gradient colors.
        String style = positiveChoice(value) ? "positive-format"
                : negativeChoice(value) ? "negative-format" : "neutral-format";
        String fallback = positiveChoice(value)
                ? "<click:suggest_command:'%value%'><hover:show_text:'%hover%'><gradient:#22c55e:#86efac><bold>[ %label% ]</bold></gradient></hover></click> <dark_gray>— <gray>%description%"
                : negativeChoice(value)
                ? "<click:suggest_command:'%value%'><hover:show_text:'%hover%'><gradient:#fb7185:#ef4444><bold>[ %label% ]</bold></gradient></hover></click> <dark_gray>— <gray>%description%"
                : "<click:suggest_command:'%value%'><hover:show_text:'%hover%'><gradient:#22d3ee:#818cf8><bold>[ %label% ]</bold></gradient></hover></click> <dark_gray>— <gray>%description%";
        // The hover text is rendered first and then inserted into the choice template through its
        // own placeholder.
        String hover = format(design("actions.hover",
                "<yellow>Click to put <white>%value% <yellow>into chat"),
                Map.of("value", value, "label", label));
        // %value% fills the suggest_command click, so clicking a choice puts its raw value into
        // the chat box for the player to send.
        player.sendMessage(messages.editable(format(design("actions." + style, fallback), Map.of(
                "value", value, "label", label, "description", description, "hover", hover))));
    }

    private void optionalPrompt(Player player, int number, String title, String description) {
        // The shared yes/no prompt for the optional systems that have no extra explanation; every
        // system is counted out of 12.
        panel(player, "OPTIONAL SYSTEMS", title, number, 12);
        player.sendMessage(messages.editable("<white>Question: <gray>Should this optional system be enabled?"));
        choice(player, "enable", description);
        choice(player, "disable", "keep it inactive now; it can be enabled later in the config");
    }

    private void example(Player player, String value) {
        // Like choice, the click suggests the example value into chat rather than sending it.
        String hover = format(design("actions.example-hover", "<yellow>Click to use this example"),
                Map.of("value", value));
        player.sendMessage(messages.editable(format(design("actions.example-format",
                "<dark_gray>Example  <click:suggest_command:'%value%'><hover:show_text:'%hover%'>"
                        + "<aqua><underlined>%value%</underlined></aqua></hover></click>"),
                Map.of("value", value, "hover", hover))));
    }

    private void stop(Player player, String message) {
        // Removes the wizard before restoring, so a late callback or chat task no longer finds it.
        Wizard wizard = wizards.remove(player.getUniqueId());
        restoreArenaAfterCancellation(wizard);
        player.sendMessage(messages.editable(message));
    }

    private void captureArenaState(Wizard wizard, Arena arena) {
        // Only the first capture per wizard counts. The later disable-and-save steps do not
        // overwrite the arena's original enabled flag.
        if (wizard == null || arena == null || wizard.arenaStateCaptured) {
            return;
        }
        wizard.arenaStateCaptured = true;
        wizard.arenaInitiallyEnabled = arena.enabled();
    }

    private void restoreArenaAfterCancellation(Wizard wizard) {
        // Nothing is restored when no flag was captured, for example for a wizard that never
        // reached an arena, or when the arena was deleted.
        if (wizard == null || !wizard.arenaStateCaptured) {
            return;
        }
        Arena arena = arena(wizard);
        if (arena == null) {
            return;
        }
        restoreAvailability(arena, true, wizard.arenaInitiallyEnabled);
        save(arena);
    }

    /**
     * Setup temporarily disables the arena. Cancellation therefore restores the
     * stored flag instead of leaving a previously active arena inaccessible, and
     * never activates an arena that was disabled when setup began or is not ready.
     */
    static boolean restoreAvailability(Arena arena, boolean stateCaptured,
            boolean initiallyEnabled) {
        // The return value is the flag written. When no state was captured, it returns false and
        // leaves the arena untouched.
        if (arena == null || !stateCaptured) {
            return false;
        }
        boolean restored = initiallyEnabled && arena.isReady();
        arena.enabled(restored);
        return restored;
    }

    private void welcome(Player player) {
        // The number of blank lines comes from the interface config, defaults to 1 and is clamped
        // to 0 to 8.
        int blankLines = boundedDesignInt("spacing.open-blank-lines", 1, 0, 8);
        for (int i = 0; i < blankLines; i++) {
            player.sendMessage(messages.editable(" "));
        }

        player.sendMessage(messages.editable(design("welcome.title",
                "<gradient:#22d3ee:#818cf8><bold>VRandomItemBattle</bold></gradient> "
                        + "<dark_gray>• <white><bold>SETUP STUDIO</bold>")));
        player.sendMessage(messages.editable(design("welcome.subtitle",
                "<gray>A clean guided setup. Pick an action below or type its value in chat.")));
        player.sendMessage(messages.editable(design("welcome.safety",
                "<yellow>Nothing goes live until you approve the final review.")));
    }

    private void panel(Player player, String section, String title, int current, int total) {
        // Each text block can be replaced by a setup-wizard key in the interface config, with the
        // built-in markup as fallback.
        String top = design("panel.top", "<dark_gray>\u256d\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501 "
                + "<gradient:#22d3ee:#818cf8><bold>RIB SETUP</bold></gradient> "
                + "<dark_gray>\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u256e");
        String heading = format(design("panel.heading", "<dark_gray>│ <aqua><bold>%section%</bold></aqua> "
                + "<dark_gray>› <white><bold>%title%</bold>"), Map.of("section", section, "title", title));

        player.sendMessage(messages.editable(top));
        player.sendMessage(messages.editable(heading));
        // The progress line appears only when both numbers are positive and progress.enabled is
        // not turned off.
        if (current > 0 && total > 0 && designBoolean("progress.enabled", true)) {
            int width = boundedDesignInt("progress.width", 18, 5, 40);
            String bar = progressBar(current, total, width);
            // The percentage is rounded and clamped to 0 to 100. For example, step 6 of 19 gives
            // round(31.58) = 32%.
            int percent = Math.min(100, Math.max(0, (int) Math.round(current * 100.0 / total)));
            player.sendMessage(messages.editable(format(design("progress.format",
                    "<dark_gray>│ <gray>Step <white>%current%<dark_gray>/<white>%total%  %bar% "
                            + "<gray>%percent%%"), Map.of(
                    "current", current, "total", total, "bar", bar, "percent", percent))));
        }
        player.sendMessage(messages.editable(design("panel.divider",
                "<dark_gray>\u251c\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2524")));
    }

    private String progressBar(int current, int total, int width) {
        // The filled count is rounded and clamped to the bar width. Step 6 of 19 with width 18
        // gives round(5.68) = 6 filled and 12 empty characters.
        int filled = Math.min(width, Math.max(0, (int) Math.round(current * width / (double) total)));
        String filledCharacter = design("progress.filled-character", "■");
        String emptyCharacter = design("progress.empty-character", "□");
        return design("progress.filled-color", "<gradient:#22d3ee:#818cf8>")
                + filledCharacter.repeat(filled) + "</gradient>"
                + design("progress.empty-color", "<dark_gray>")
                + emptyCharacter.repeat(width - filled) + "</dark_gray>";
    }

    private void controls(Player player) {
        // The two controls suggest repeat and cancel, which handle checks before any phase logic,
        // so they work at every step.
        player.sendMessage(messages.editable(design("panel.controls",
                "<dark_gray>╰─ <click:suggest_command:'repeat'><hover:show_text:'<yellow>Show this step again'>"
                        + "<gray>[↻ Repeat]</gray></hover></click>  "
                        + "<click:suggest_command:'cancel'><hover:show_text:'<red>Leave setup; saved steps remain'>"
                        + "<red>[✕ Cancel]</red></hover></click>")));
    }

    private boolean positiveChoice(String value) {
        // Words that confirm or keep things are styled as positive. For example, keep and this are
        // positive, while multigame is neutral.
        return Set.of("enable", "yes", "confirm", "create", "set", "add", "done", "keep", "this")
                .contains(value.toLowerCase(Locale.ROOT));
    }

    private boolean negativeChoice(String value) {
        // Words that turn something off, remove it or choose the fallback are styled as negative;
        // stop, legacy and undo are negative here.
        return Set.of("disable", "no", "stop", "legacy", "undo").contains(value.toLowerCase(Locale.ROOT));
    }

    private String design(String path, String fallback) {
        // Reads setup-wizard.<path> from the interface config and falls back when the file is
        // absent or the key is missing.
        YamlConfiguration config = configurationFiles.interfaceConfig();
        return config == null ? fallback : config.getString("setup-wizard." + path, fallback);
    }

    private boolean designBoolean(String path, boolean fallback) {
        YamlConfiguration config = configurationFiles.interfaceConfig();
        return config == null ? fallback
                : config.getBoolean("setup-wizard." + path, fallback);
    }

    private int boundedDesignInt(String path, int fallback, int minimum, int maximum) {
        YamlConfiguration config = configurationFiles.interfaceConfig();
        // A configured value outside the range is clamped. For example, progress.width 100 becomes
        // 40 and -3 becomes 5.
        int value = config == null ? fallback
                : config.getInt("setup-wizard." + path, fallback);
        return Math.max(minimum, Math.min(maximum, value));
    }

    private static String format(String template, Map<String, ?> values) {
        // Replaces each %key% literally with String.valueOf of its value, so ints and longs need
        // no conversion. Placeholders with no entry stay as written.
        String rendered = template;
        for (Map.Entry<String, ?> entry : values.entrySet()) {
            rendered = rendered.replace("%" + entry.getKey() + "%",
                    String.valueOf(entry.getValue()));
        }
        return rendered;
    }

    public boolean scheduleSetupRestart(Player player) {
        // Returns false if this instance already scheduled a restart or if proxy routing does not
        // mark a restart as pending. The pending mark decides whether restarts are configured at
        // all.
        if (setupRestartScheduled || !proxyRouting.markSetupRestartPending()) return false;
        setupRestartScheduled = true;
        // The delay is in seconds and converted at 20 ticks per second for runTaskLater, so 10
        // seconds becomes 200 ticks.
        long seconds = proxyRouting.restartAfterSetupDelaySeconds();
        messages.send(player, "setup-restart-scheduled", Map.of(
                "seconds", seconds, "action", proxyRouting.restartAfterSetupAction().toLowerCase(Locale.ROOT)));
        plugin.getLogger().info("Completed network setup. "
                + proxyRouting.restartAfterSetupAction() + " scheduled in " + seconds + " second(s).");
        // When the delay ends, the task clears the pending mark, broadcasts the restart message,
        // collects the UUIDs of every online player and hands them with the configured action to
        // proxy routing's restart method.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            proxyRouting.clearSetupRestartPending();
            plugin.getServer().broadcast(messages.editable(configurationFiles.messages().getString("messages.setup-restart-now",
                    "<gold><bold>SETUP COMPLETE</bold><newline><gray>The game server is restarting now.")));
            Set<UUID> players = plugin.getServer().getOnlinePlayers().stream()
                    .map(OfflinePlayer::getUniqueId)
                    .collect(Collectors.toSet());
            proxyRouting.restartServerSafely(players, proxyRouting.restartAfterSetupAction());
        }, seconds * 20L);
        return true;
    }

    // Sends the wizard through the network and optional-system questions first
    // while they have not been answered yet; the requested phase resumes afterwards.
    private Wizard requireInitialSetup(Wizard wizard) {
        // The phase chosen by the caller is stored first, so the diverted chain can return to it.
        // An unconfigured deployment starts with the network questions, and unfinished optional
        // systems start with those. Otherwise the phase stays as it was.
        wizard.resumePhase = wizard.phase;
        if (proxyRouting.mode() == DeploymentMode.UNCONFIGURED) {
            wizard.phase = Phase.DEPLOYMENT_MODE;
        } else if (!configurationFiles.matches().getBoolean("initial-setup.completed", false)) {
            wizard.phase = Phase.PRIVATE_MATCHES;
        }
        return wizard;
    }

    private void continueInitialSetup(Player player, Wizard wizard) {
        // After the network questions, the systems chain follows unless initial setup was already
        // completed, in which case the wizard goes straight back to resumePhase.
        wizard.phase = configurationFiles.matches().getBoolean("initial-setup.completed", false)
                ? wizard.resumePhase : Phase.PRIVATE_MATCHES;
        prompt(player, wizard);
    }

    /**
     * The steps set each next phase explicitly, so nothing here depends on the order of these
     * constants.
     */
    private enum Phase {
        DEPLOYMENT_MODE, BUNGEE_ROLE, BUNGEE_ROLE_CONFIRM, BUNGEE_CURRENT_SERVER, BUNGEE_LOBBY,
        BUNGEE_SERVERS, BUNGEE_SETUP_RESTART, BUNGEE_ROUND_RESTART, BUNGEE_ROUND_RESTART_ACTION,
        PRIVATE_MATCHES, TOURNAMENTS, RECONNECT_SYSTEM, SPECTATOR_SYSTEM, SPECTATOR_TELEPORTER,
        PLAY_AGAIN, END_RETURN_ITEM, LOOT_PROFILES, ROUND_MODIFIERS, SUDDEN_DEATH, HALFTIME,
        WINNER_CELEBRATION, ARENA_NAME, LOBBY_DECISION, LOBBY_WORLD, LOBBY_POSITION, MODE,
        PLAYERS_PER_TEAM, MINIMUM_PLAYERS, COUNTDOWN_SECONDS, SHORTEN_AT_PLAYERS,
        SHORTENED_SECONDS, START_VOTE_PERCENT, MAP_NAME, MAP_WORLD, CORNER_ONE, CORNER_TWO, SPAWNS,
        ICON, POOL_MODE, POOL_ITEMS, TEMPLATE, TEMPLATE_CREATING, MORE_MAPS, SUDDEN_DEATH_MAP_MODE,
        SUDDEN_DEATH_MAP_NAME, SUDDEN_DEATH_MAP_WORLD, SUDDEN_DEATH_CORNER_ONE,
        SUDDEN_DEATH_CORNER_TWO, SUDDEN_DEATH_SPAWNS, REVIEW, REVIEW_EDIT
    }

    /**
     * A player's state across chat messages. Step methods started from handle read and change it;
     * it belongs to exactly one entry in the wizards map.
     */
    private static final class Wizard {
        private Phase phase;
        private String arenaName;
        /**
         * The map being edited, looked up by name in the arena. It is null between maps, so map()
         * gives null there.
         */
        private String mapName;
        /**
         * Where the wizard goes after the network and systems chains. It is set when the wizard
         * opens and replaced by REVIEW when those chains are reopened from the review.
         */
        private Phase resumePhase;
        /**
         * The optional-system answers are nullable: null means not yet answered, and
         * winnerCelebration reads null as false.
         */
        private Boolean privateMatchesEnabled;
        private Boolean tournamentsEnabled;
        private Boolean lootProfilesEnabled;
        private Boolean reconnectEnabled;
        private Boolean spectatorEnabled;
        private Boolean spectatorTeleporterEnabled;
        private Boolean playAgainEnabled;
        private Boolean endReturnItemEnabled;
        private Boolean roundModifiersEnabled;
        private Boolean suddenDeathEnabled;
        private Boolean halftimeEnabled;
        /**
         * The role chosen but not yet confirmed, plus the one the later network questions read to
         * pick wording and branches.
         */
        private NetworkRole networkRole;
        /**
         * These two flags record whether the arena's original enabled state was taken and what it
         * was. restoreAvailability uses them when the wizard ends without confirmation.
         */
        private boolean arenaStateCaptured;
        private boolean arenaInitiallyEnabled;
        private Wizard(Phase phase, String arenaName, String mapName) {
            this.phase = phase;
            this.arenaName = arenaName;
            this.mapName = mapName;
        }
    }
}
