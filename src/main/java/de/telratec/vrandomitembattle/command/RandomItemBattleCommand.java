/*
 * Handles the plugin's player and admin commands and their tab completion. It turns argument
 * arrays into calls on the arena repository, game manager, setup wizard, menus, build mode, world
 * templates, proxy routing and statistics services. onCommand deals with the standalone setup
 * command on its own. The other standalone commands (stats, top, private, tournament) are
 * rewritten into the /rib form by prepending a subcommand, then dispatched on the first argument
 * to one private handler each. Most admin edits follow the same order: change the arena or map,
 * save the repository, then refresh the game manager. onTabComplete applies the same rewrite, so
 * its suggestions line up with the dispatched argument positions.
 */
package de.telratec.vrandomitembattle.command;

import de.telratec.vrandomitembattle.VRandomItemBattlePlugin;
import de.telratec.vrandomitembattle.arena.Arena;
import de.telratec.vrandomitembattle.arena.ArenaMode;
import de.telratec.vrandomitembattle.arena.ArenaRepository;
import de.telratec.vrandomitembattle.arena.BattleMap;
import de.telratec.vrandomitembattle.build.BuildModeService;
import de.telratec.vrandomitembattle.game.GameManager;
import de.telratec.vrandomitembattle.game.GameSession;
import de.telratec.vrandomitembattle.game.GameState;
import de.telratec.vrandomitembattle.menu.ArenaMenuService;
import de.telratec.vrandomitembattle.menu.MapVoteMenuService;
import de.telratec.vrandomitembattle.messaging.Messages;
import de.telratec.vrandomitembattle.network.DeploymentMode;
import de.telratec.vrandomitembattle.network.LobbyTargetSelector;
import de.telratec.vrandomitembattle.network.NetworkRole;
import de.telratec.vrandomitembattle.network.NetworkRoleGuide;
import de.telratec.vrandomitembattle.network.ProxyRoutingService;
import de.telratec.vrandomitembattle.setup.SetupService;
import de.telratec.vrandomitembattle.stats.PlayerStats;
import de.telratec.vrandomitembattle.stats.StatType;
import de.telratec.vrandomitembattle.stats.StatsService;
import de.telratec.vrandomitembattle.world.WorldTemplateService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Registered as both executor and completer. It holds only the injected services, so each request
 * is handled from its arguments and those shared services alone.
 */
public final class RandomItemBattleCommand implements CommandExecutor, TabCompleter {
    /**
     * Services injected through the constructor; all are final and are only read after
     * construction.
     */
    private final VRandomItemBattlePlugin plugin;
    private final ArenaRepository arenas;
    private final GameManager games;
    private final SetupService setup;
    private final ArenaMenuService menu;

    private final Messages messages;
    private final MapVoteMenuService mapVote;
    private final BuildModeService buildMode;
    private final WorldTemplateService worldTemplates;
    private final ProxyRoutingService proxyRouting;
    private final StatsService stats;

    public RandomItemBattleCommand(VRandomItemBattlePlugin plugin, ArenaRepository arenas, GameManager games,
                                   SetupService setup, ArenaMenuService menu, MapVoteMenuService mapVote,
                                   Messages messages, BuildModeService buildMode,
                                   WorldTemplateService worldTemplates, ProxyRoutingService proxyRouting,
                                   StatsService stats) {
        this.plugin = plugin;
        this.arenas = arenas;
        this.games = games;
        this.setup = setup;
        this.menu = menu;
        this.mapVote = mapVote;
        this.messages = messages;
        this.buildMode = buildMode;
        this.worldTemplates = worldTemplates;
        this.proxyRouting = proxyRouting;
        this.stats = stats;
    }

    /**
     * Always returns true, so the server never prints the command's registered usage text; every
     * error and usage message comes from the handlers themselves.
     */
    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        // The standalone /setup command keeps its own argument positions: arena is args[0] and map
        // is args[1], one slot earlier than in /rib setup.
        if (command.getName().equalsIgnoreCase("setup")) {
            if (!admin(sender)) {
                return true;
            }
            if (!(sender instanceof Player player)) {
                sender.sendMessage(messages.editable("This command is only available to players."));
                return true;
            }
            // Zero, one or two arguments select the three open overloads; anything longer is
            // refused before any wizard opens.
            if (args.length > 2) {
                sender.sendMessage(messages.editable("<yellow>Usage: <white>/setup [arena] [map]"));
                return true;
            }
            if (args.length == 0) {
                setup.open(player);
            } else if (args.length == 1) {
                setup.open(player, args[0]);
            } else {
                setup.open(player, args[0], args[1]);
            }
            return true;
        }
        // Standalone commands are rewritten here; for example, /stats Steve becomes [stats,
        // Steve], so the switch below sees the same layout as /rib stats Steve. After this rewrite
        // a direct command always has at least one argument and so never reaches the menu branch.
        String direct = directSubcommand(command.getName());
        if (direct != null) {
            args = prepend(direct, args);
        }
        // A bare /rib opens the arena menu for players, because menu.open needs a Player; any
        // other sender gets the help text instead.
        if (args.length == 0) {
            if (sender instanceof Player player) {
                menu.open(player);
            } else {
                help(sender);
            }
            return true;
        }
        // Subcommands are matched case-insensitively with Locale.ROOT, so aliases such as TOP or
        // Tourney resolve the same on every system locale. Any unknown word falls through to help.
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "join" -> join(sender, args);
            case "leave" -> {
                // Players leave their current game with the flag set to true; other senders get
                // the player-only message.
                if (sender instanceof Player player) games.leave(player, true);
                else sender.sendMessage(messages.editable("This command is only available to players."));
            }
            case "list" -> list(sender);
            case "stats" -> stats(sender, args);
            case "top", "leaderboard", "leaderboards" -> top(sender, args);
            case "private", "private-match" -> privateMatch(sender, args, false);
            case "tournament", "tourney" -> privateMatch(sender, args, true);
            case "vote" -> vote(sender, args);
            // The admin check comes before the player check, so a sender lacking the permission
            // sees the permission message rather than the player-only one.
            case "build" -> {
                if (!admin(sender)) return true;
                if (!(sender instanceof Player player)) {
                    sender.sendMessage(messages.editable("This command is only available to players."));
                    return true;
                }
                buildMode.toggle(player);
            }
            case "setup" -> {
                if (!admin(sender)) return true;
                // Here args[0] is the word setup itself, so arena and map sit in args[1] and
                // args[2], and at most three entries are accepted.
                if (!(sender instanceof Player player) || args.length < 1 || args.length > 3) {
                    sender.sendMessage(messages.editable("<yellow>Usage: <white>/rib setup [arena] [map]"));
                    return true;
                }
                if (args.length == 1) {
                    setup.open(player);
                } else if (args.length == 2) {
                    setup.open(player, args[1]);
                } else {
                    setup.open(player, args[1], args[2]);
                }
            }
            // start and stop share one handler; the boolean selects which action runs.
            case "start" -> control(sender, args, true);
            case "stop" -> control(sender, args, false);
            case "round", "rounds" -> round(sender, args);
            case "maintenance", "maint" -> maintenance(sender, args);
            case "network" -> network(sender, args);
            case "storage" -> storage(sender);
            case "teamsize", "team-size" -> teamSize(sender, args);
            case "delete" -> delete(sender, args);
            case "loot" -> loot(sender, args);
            case "map" -> map(sender, args);
            case "template" -> template(sender, args);
            case "reload" -> reload(sender);
            default -> help(sender);
        }
        return true;
    }

    /**
     * With no map name the vote menu opens. Otherwise the name in args[1] is handed to the
     * player's current session, and any further arguments are ignored.
     */
    private void vote(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(messages.editable("This command is only available to players."));
            return;
        }
        if (args.length == 1) {
            mapVote.open(player);
            return;
        }
        GameSession session = games.session(player);
        if (session == null) {
            messages.send(player, "not-playing");
        } else if (!session.vote(player, args[1])) {
            player.sendMessage(messages.editable("<red>That map is not available for this round."));
        }
    }

    /**
     * Requires exactly /rib join <arena>. The arena lookup happens before any routing, so an
     * unknown name is rejected without contacting the proxy.
     */
    private void join(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(messages.editable("This command is only available to players."));
            return;
        }
        if (args.length != 2) {
            sender.sendMessage(messages.editable("<yellow>Usage: <white>/rib join <arena>"));
            return;
        }
        Arena arena = arenas.get(args[1]);
        if (arena == null) {
            sender.sendMessage(messages.editable("<red>Unknown arena."));
            return;
        }
        // On a lobby, the command takes the join sign's route to a game server.
        if (proxyRouting.isLobbyServer()) {
            // When routing succeeds, the local join is skipped. When it fails, the local join
            // still runs if fallback is allowed; otherwise the player is told no server is
            // available.
            if (proxyRouting.routeToGame(player, arena.name())) { messages.send(player, "network-routing"); return; }
            if (!proxyRouting.fallbackToLocalGame()) { messages.send(player, "network-no-server"); return; }
        }
        games.join(player, arena);
    }

    /**
     * Each arena line shows name, mode, fill, state and active round count. An arena without a
     * session prints 0/0. The state reads SEARCHING when the manager reports searching, otherwise
     * OFFLINE when there is no session, otherwise the session's own state.
     */
    private void list(CommandSender sender) {
        sender.sendMessage(messages.editable("<aqua><bold>Available arenas</bold>"));
        if (arenas.all().isEmpty()) {
            sender.sendMessage(messages.editable("<gray>No arenas have been created."));
            return;
        }
        for (Arena arena : arenas.all()) {
            GameSession session = games.session(arena.name());
            sender.sendMessage(messages.editable("<gray>- <white>" + arena.name() + " <dark_gray>| <gray>"
                + arena.mode() + " <dark_gray>| <gray>" + (session == null ? "0/0" : session.playerCount() + "/" + session.maximumPlayers())
                + " <dark_gray>| <gray>" + (games.isSearching(arena.name()) ? "SEARCHING" : session == null ? "OFFLINE" : session.state())
                + " <dark_gray>| <gray>rounds <white>" + games.activeRounds(arena.name())));
        }
    }

    /**
     * Checks run in order: statistics enabled, at least one displayed type, then at most two
     * entries. With no name, a player sees their own record and the console gets the usage text.
     * Naming anyone needs the stats.others permission.
     */
    private void stats(CommandSender sender, String[] args) {
        if (!stats.settings().enabled()) {
            messages.send(sender, "stats-disabled");
            return;
        }
        if (stats.settings().displayedTypes().isEmpty()) {
            messages.send(sender, "stats-none-enabled");
            return;
        }
        if (args.length > 2) {
            messages.send(sender, "stats-usage");
            return;
        }
        if (args.length == 1) {
            if (sender instanceof Player player) {
                stats.find(player, result -> showStats(sender, result));
            } else {
                messages.send(sender, "stats-usage");
            }
            return;
        }
        if (!sender.hasPermission("vrandomitembattle.stats.others")) {
            messages.send(sender, "stats-others-no-permission");
            return;
        }
        // An exact online match is passed as a Player; otherwise the typed name itself goes to the
        // name-based find.
        Player online = Bukkit.getPlayerExact(args[1]);
        if (online != null) {
            stats.find(online, result -> showStats(sender, result));
        } else {
            stats.find(args[1], result -> showStats(sender, result));
        }
    }

    /**
     * Callback target for every find call; a null result means no record was found. Damage values
     * are stored in hundredths and formatted through damage, so both the named placeholders and
     * the per-line value show two decimals.
     */
    private void showStats(CommandSender sender, PlayerStats result) {
        if (result == null) {
            messages.send(sender, "stats-not-found");
            return;
        }
        // A LinkedHashMap keeps insertion order and lets the loop below overwrite value and stat
        // for each line while the fixed placeholders stay in place.
        Map<String, Object> placeholders = new LinkedHashMap<>();
        placeholders.put("player", result.playerName());
        placeholders.put("games", result.games());
        placeholders.put("wins", result.wins());
        placeholders.put("kills", result.kills());
        placeholders.put("deaths", result.deaths());
        placeholders.put("damage_dealt", damage(result.damageDealt()));
        placeholders.put("damage_taken", damage(result.damageTaken()));
        placeholders.put("items_received", result.itemsReceived());
        placeholders.put("disconnects", result.disconnects());
        placeholders.put("current_streak", result.currentWinStreak());
        placeholders.put("best_streak", result.bestWinStreak());

        if (stats.settings().headerEnabled()) messages.send(sender, "stats-header", placeholders);
        List<StatType> displayed = stats.settings().displayedTypes();
        // The displayed list is read again here, so an empty list at this point still produces the
        // none-enabled message after the optional header.
        if (displayed.isEmpty()) {
            messages.send(sender, "stats-none-enabled", placeholders);
            return;
        }
        // Each configured type is rendered through its own configured line template, filled with
        // the shared placeholders plus that type's value and enum name.
        for (StatType type : displayed) {
            Object value = (type == StatType.DAMAGE_DEALT || type == StatType.DAMAGE_TAKEN)
                ? damage(result.value(type)) : result.value(type);
            placeholders.put("value", value);
            placeholders.put("stat", type.name());
            sender.sendMessage(messages.configured(stats.settings().line(type), placeholders));
        }
    }

    /**
     * Permission is checked first and reuses the stats-others denial message. The leaderboard
     * switch in the storage config counts as enabled when the key is absent.
     */
    private void top(CommandSender sender, String[] args) {
        if (!sender.hasPermission("vrandomitembattle.top")) {
            messages.send(sender, "stats-others-no-permission");
            return;
        }
        if (!plugin.configurationFiles().storage().getBoolean("leaderboards.enabled", true)) {
            messages.send(sender, "top-disabled");
            return;
        }
        // The default statistic is resolved before any argument is read. When no leaderboard type
        // is enabled at all, the command reports disabled even if the user typed a valid stat.
        StatType type = defaultLeaderboardType();
        if (type == null) {
            messages.send(sender, "top-disabled");
            return;
        }
        // A typed stat replaces the default. leaderboardType throws IllegalArgumentException for
        // unknown names, because StatType.valueOf does, and that becomes the usage message.
        if (args.length >= 2) {
            try {
                type = leaderboardType(args[1]);
            } catch (IllegalArgumentException ignored) {
                messages.send(sender, "top-usage");
                return;
            }
        }
        // The chosen type must itself have its leaderboard enabled. A recognised but disabled stat
        // is reported as disabled, not as bad usage.
        if (!stats.leaderboard(type)) {
            messages.send(sender, "top-disabled");
            return;
        }
        // Example: default-size 0 and maximum-size 5 give defaultSize 1 and maximum 5.
        // Default-size 10 with maximum-size 5 gives maximum 10, because the maximum is never
        // allowed below the default.
        int defaultSize = Math.max(1, plugin.configurationFiles().storage().getInt("leaderboards.default-size", 10));
        int maximum = Math.max(defaultSize, plugin.configurationFiles().storage().getInt("leaderboards.maximum-size", 100));
        int amount = defaultSize;
        // A non-numeric amount becomes -1, so the single range check below rejects it along with
        // zero, negatives, values above maximum, and any fourth argument.
        if (args.length >= 3) {
            try {
                amount = Integer.parseInt(args[2]);
            } catch (NumberFormatException ignored) {
                amount = -1;
            }
        }
        if (args.length > 3 || amount < 1 || amount > maximum) {
            messages.send(sender, "top-usage");
            return;
        }
        // Copied into new locals because the lambda below needs effectively final variables, and
        // both type and amount were reassigned above.
        StatType selected = type;
        int limit = amount;
        messages.send(sender, "top-loading", Map.of("stat", selected.name()));
        // Rows come back through the callback, and a null or empty list prints the empty message.
        // Positions are 1-based. Damage stats use the same hundredths formatting as showStats.
        stats.top(selected, limit, rows -> {
            if (rows == null || rows.isEmpty()) {
                messages.send(sender, "top-empty");
                return;
            }
            messages.send(sender, "top-header", Map.of("stat", selected.name(), "amount", rows.size()));
            for (int index = 0; index < rows.size(); index++) {
                PlayerStats row = rows.get(index);
                Object value = (selected == StatType.DAMAGE_DEALT || selected == StatType.DAMAGE_TAKEN)
                        ? damage(row.value(selected)) : row.value(selected);
                messages.send(sender, "top-entry", Map.of("position", index + 1, "player", row.playerName(),
                        "value", value, "stat", selected.name()));
            }
        });
    }

    /**
     * Converts a stored hundredths count into a two-decimal string; for example, 1234 becomes
     * 12.34 and 5 becomes 0.05. Locale.ROOT keeps the decimal separator a dot whatever the server
     * locale.
     */
    private String damage(long hundredths) {
        return String.format(Locale.ROOT, "%.2f", hundredths / 100.0D);
    }

    /**
     * Maps user input to a StatType name. The alias check uses the input lower-cased with hyphens
     * turned into underscores, so win-streak, WIN_STREAK and winstreak all select BEST_WIN_STREAK.
     * Other input is upper-cased with the same hyphen swap; for example, items-received becomes
     * ITEMS_RECEIVED. valueOf throws IllegalArgumentException for any name that is not a constant,
     * and the callers catch it.
     */
    private StatType leaderboardType(String input) {
        return StatType.valueOf(switch (input.toLowerCase(Locale.ROOT).replace('-', '_')) {
            case "damage" -> "DAMAGE_DEALT";
            case "items" -> "ITEMS_RECEIVED";
            case "streak", "win_streak", "winstreak" -> "BEST_WIN_STREAK";
            default -> input.toUpperCase(Locale.ROOT).replace('-', '_');
        });
    }

    /**
     * Uses the configured default statistic, wins when the key is absent, if it parses and its
     * leaderboard is enabled. An unknown or disabled name falls back to the first enabled type.
     * Returns null when no type is enabled.
     */
    private StatType defaultLeaderboardType() {
        String configured = plugin.configurationFiles().storage()
                .getString("leaderboards.default-statistic", "wins");
        try {
            StatType type = leaderboardType(configured);
            return stats.leaderboard(type) ? type : firstEnabledLeaderboard();
        } catch (IllegalArgumentException invalid) {
            return firstEnabledLeaderboard();
        }
    }

    /**
     * Scans StatType in declaration order, so the earliest enabled constant wins; null means no
     * type is enabled.
     */
    private StatType firstEnabledLeaderboard() {
        return Arrays.stream(StatType.values()).filter(stats::leaderboard).findFirst().orElse(null);
    }

    /**
     * Shared by /private and /tournament; the flag picks the config section, messages and argument
     * limits. The order is: system check, console listing, player-only guard, then join, create
     * and list, which need no current match. Next comes status for any member, and last invite,
     * start, close and settings for those allowed to manage the session.
     */
    private void privateMatch(CommandSender sender, String[] args, boolean tournament) {
        String root = tournament ? "tournaments" : "private-matches";
        if (!plugin.configurationFiles().matches().getBoolean(root + ".enabled", false)) {
            messages.send(sender, tournament ? "tournament-system-disabled" : "private-system-disabled");
            return;
        }
        if (args.length < 2) {
            privateUsage(sender, tournament);
            return;
        }
        String action = args[1].toLowerCase(Locale.ROOT);
        // The console may only list, and it sees access codes because revealCodes is passed as
        // true.
        if (action.equals("list") && !(sender instanceof Player)) {
            listPrivateMatches(sender, tournament, true);
            return;
        }
        if (!(sender instanceof Player player)) {
            messages.send(sender, "player-only-command");
            return;
        }
        if (action.equals("join")) {
            if (args.length != 3) {
                privateUsage(sender, tournament);
                return;
            }
            // join takes exactly one code in args[2], passed to joinPrivate as typed.
            games.joinPrivate(player, args[2]);
            return;
        }
        if (action.equals("create")) {
            // The create permission comes from config, with a default node. A null or blank value
            // skips the check, so any player reaching this point may create.
            String permission = plugin.configurationFiles().matches()
                    .getString(root + ".permission", "vrandomitembattle.private.create");
            if (permission != null && !permission.isBlank() && !player.hasPermission(permission)) {
                messages.send(player, "private-action-denied");
                return;
            }
            // Argument limits: /private create <arena> [code] has 3 or 4 entries, and /tournament
            // create <arena> [best-of] [code] has 3 to 5.
            int expectedMinimum = 3;
            int expectedMaximum = tournament ? 5 : 4;
            if (args.length < expectedMinimum || args.length > expectedMaximum) {
                privateUsage(sender, tournament);
                return;
            }
            Arena arena = arenas.get(args[2]);
            if (arena == null) {
                sender.sendMessage(messages.editable("<red>Unknown arena."));
                return;
            }
            // Private matches always use bestOf 1. Tournaments start from the configured default,
            // raised to at least 1, so a configured 0 becomes 1.
            int bestOf = tournament ? Math.max(1, plugin.configurationFiles().matches()
                    .getInt("tournaments.default-best-of", 3)) : 1;
            String code = null;
            if (tournament) {
                // With four entries, the third argument is either a number or a code. /tournament
                // create duel 5 sets bestOf 5 with no code, while /tournament create duel abc
                // keeps the default bestOf and uses abc as the code.
                if (args.length == 4) {
                    try {
                        bestOf = Integer.parseInt(args[3]);
                    } catch (NumberFormatException ignored) {
                        code = args[3];
                    }
                }
                // With five entries the order is fixed as best-of, then code. A non-numeric
                // best-of becomes -1 and is passed on unchanged, so createPrivate decides whether
                // it is accepted.
                if (args.length == 5) {
                    try {
                        bestOf = Integer.parseInt(args[3]);
                    } catch (NumberFormatException ignored) {
                        bestOf = -1;
                    }
                    code = args[4];
                }
            } else if (args.length == 4) {
                code = args[3];
            }
            // A null result covers every refusal from createPrivate, so one message lists the
            // possible causes. The success message reads the code and bestOf back from the
            // session, because the typed code may have been null.
            GameSession created = games.createPrivate(player, arena, code, tournament, bestOf);
            if (created == null) {
                sender.sendMessage(messages.editable("<red>Could not create the match. Check the arena, code, limits, permissions, and allowed Best-of values."));
                return;
            }
            messages.send(player, "private-created", Map.of("type", tournament ? "Tournament" : "Private match",
                    "arena", arena.name(), "code", created.accessCode(), "best_of", created.bestOf()));
            return;
        }
        if (action.equals("list")) {
            // Players need the manage permission or the public listing switch, which is read from
            // private-matches for both commands. Codes are shown only to holders of the manage
            // permission.
            if (!player.hasPermission("vrandomitembattle.private.manage") && !plugin.configurationFiles()
                    .matches().getBoolean("private-matches.list-publicly", false)) {
                messages.send(player, "private-action-denied");
                return;
            }
            listPrivateMatches(sender, tournament, player.hasPermission("vrandomitembattle.private.manage"));
            return;
        }
        // From here the player must be in a private match, and for /tournament that match must
        // also be a tournament.
        GameSession session = games.session(player);
        if (session == null || !session.isPrivateMatch() || (tournament && !session.isTournament())) {
            messages.send(player, "private-action-denied");
            return;
        }
        // status is open to any member of the match, so it is handled before the canManage check.
        if (action.equals("status")) {
            sender.sendMessage(messages.editable("<aqua><bold>Private match " + session.roundId() + "</bold>"));
            sender.sendMessage(messages.editable("<gray>Arena: <white>" + session.arena().name()
                    + " <dark_gray>| <gray>Code: <white>" + session.accessCode()
                    + " <dark_gray>| <gray>Players: <white>" + session.playerCount()));
            sender.sendMessage(messages.editable("<gray>Loot profile: <white>" + session.selectedLootProfile()));
            sender.sendMessage(messages.editable("<gray>Modifiers: <white>" + session.selectedModifiers()));
            if (session.isTournament()) {
                sender.sendMessage(messages.editable("<gray>Series: <white>Best of " + session.bestOf()));
            }
            return;
        }
        // Every remaining action changes the match and requires canManage.
        if (!session.canManage(player)) {
            messages.send(player, "private-action-denied");
            return;
        }
        switch (action) {
            case "invite" -> {
                if (args.length != 3) {
                    privateUsage(sender, tournament);
                    return;
                }
                Player invited = Bukkit.getPlayerExact(args[2]);
                if (invited == null) {
                    sender.sendMessage(messages.editable("<red>That player is not online."));
                    return;
                }
                // The invite limit is at least 1. Re-inviting a player already on the list is
                // allowed even at the limit, because only new invitations are counted.
                int maximumInvites = Math.max(1, plugin.configurationFiles().matches()
                        .getInt("private-matches.maximum-invites", 100));
                if (!session.invited(invited.getUniqueId()) && session.inviteCount() >= maximumInvites) {
                    sender.sendMessage(messages.editable("<red>This match reached its configured invite limit."));
                    return;
                }
                session.invite(invited.getUniqueId());
                messages.send(player, "private-invited", Map.of("player", invited.getName(), "code", session.accessCode()));
                messages.send(invited, "private-invite-received", Map.of("code", session.accessCode()));
            }
            case "start" -> {
                // With owner-can-start false, only holders of the manage permission may start. The
                // default true lets any manager start.
                if (!plugin.configurationFiles().matches().getBoolean("private-matches.owner-can-start", true)
                        && !player.hasPermission("vrandomitembattle.private.manage")) {
                    messages.send(player, "private-action-denied");
                    return;
                }
                // startNow reports whether the round began, and a false result is shown with the
                // conditions the message names.
                sender.sendMessage(messages.editable(session.startNow() ? "<green>Private round started."
                        : "<red>The match needs at least two players and must still be waiting."));
            }
            case "close" -> {
                // The match is closed first, then its session is stopped by round id, and only
                // then is the player told.
                session.closePrivateMatch();
                games.stopSession(session.roundId());
                messages.send(player, "private-closed");
            }
            case "settings" -> {
                if (args.length != 4) {
                    privateUsage(sender, tournament);
                    return;
                }
                // settings takes a key and a value. loot-profile and modifiers go to the matching
                // session setter; any other key evaluates to false without calling either setter.
                boolean success = args[2].equalsIgnoreCase("loot-profile")
                        ? session.setLootProfile(player, args[3])
                        : args[2].equalsIgnoreCase("modifiers") && session.setModifiers(player, args[3]);
                if (success) messages.send(player, "private-settings-updated");
                else sender.sendMessage(messages.editable("<red>Unknown, disabled, or forbidden setting value."));
            }
            default -> privateUsage(sender, tournament);
        }
    }

    /**
     * For /tournament only tournament sessions are kept, while /private lists every private
     * session, tournaments included. Each line shows id, arena, state and fill, plus the access
     * code when revealCodes is set. An empty result prints None. after the header.
     */
    private void listPrivateMatches(CommandSender sender, boolean tournament, boolean revealCodes) {
        List<GameSession> matches = games.privateSessions().stream()
                .filter(session -> !tournament || session.isTournament())
                .toList();
        sender.sendMessage(messages.editable("<aqua><bold>" + (tournament ? "Tournaments" : "Private matches") + "</bold>"));
        for (GameSession session : matches) {
            sender.sendMessage(messages.editable("<gray>- <white>" + session.roundId()
                    + " <dark_gray>| <aqua>" + session.arena().name()
                    + " <dark_gray>| <gray>" + session.state()
                    + " <dark_gray>| <white>" + session.playerCount() + "/" + session.maximumPlayers()
                    + (revealCodes ? " <dark_gray>| <yellow>" + session.accessCode() : "")));
        }
        if (matches.isEmpty()) sender.sendMessage(messages.editable("<gray>None."));
    }

    /**
     * The best-of slot appears only in the tournament usage line, matching the argument counts
     * that create accepts.
     */
    private void privateUsage(CommandSender sender, boolean tournament) {
        String command = tournament ? "tournament" : "private";
        sender.sendMessage(messages.editable("<yellow>Usage: <white>/" + command + " create <arena> "
                + (tournament ? "<best-of> " : "") + "[code]"));
        sender.sendMessage(messages.editable("<white>/" + command + " join <code> <gray>| invite <player> | start | status | close"));
        sender.sendMessage(messages.editable("<white>/" + command + " settings loot-profile <profile>"));
        sender.sendMessage(messages.editable("<white>/" + command + " settings modifiers <NONE|name,name>"));
    }

    /**
     * Admin-only; relays the status text the statistics service reports.
     */
    private void storage(CommandSender sender) {
        if (!admin(sender)) return;
        messages.send(sender, "storage-status", Map.of("status", stats.status()));
    }

    /**
     * The number is parsed before the arena check, with a bad number becoming -1, but an unknown
     * arena is reported first. Only then is the 1 to 16 range enforced.
     */
    private void teamSize(CommandSender sender, String[] args) {
        if (!admin(sender)) return;
        if (args.length != 3) {
            sender.sendMessage(messages.editable("<yellow>Usage: <white>/rib teamsize <arena> <1-16>"));
            return;
        }
        Arena arena = arenas.get(args[1]);
        int value;
        try {
            value = Integer.parseInt(args[2]);
        } catch (NumberFormatException ignored) {
            value = -1;
        }
        if (arena == null) {
            sender.sendMessage(messages.editable("<red>Unknown arena."));
            return;
        }
        if (value < 1 || value > 16) {
            sender.sendMessage(messages.editable("<red>Players per team must be between <white>1 <red>and <white>16<red>."));
            return;
        }
        // The change is refused while any round of this arena has players or has left WAITING, so
        // capacity never changes under a filling or running round.
        boolean busy = games.sessions(arena.name()).stream().anyMatch(session ->
                session.playerCount() > 0 || session.state() != GameState.WAITING);
        if (busy) {
            sender.sendMessage(messages.editable("<red>Stop and empty every round of this arena before changing team capacity."));
            return;
        }
        final int requestedTeamSize = value;
        // largestCapacity is the highest player limit any ready map would have at the new size, or
        // 0 when there are no ready maps. Example: TEAMS mode, arena minimum 8, and ready maps
        // allowing 6 and 4 give 6, which is below 8, so the change is refused. With no ready maps
        // the check is skipped.
        int largestCapacity = arena.readyMaps().stream()
                .mapToInt(map -> map.maximumPlayers(arena.mode(), requestedTeamSize))
                .max()
                .orElse(0);
        if (arena.mode() == ArenaMode.TEAMS
                && largestCapacity > 0
                && largestCapacity < arena.minimumPlayers()) {
            sender.sendMessage(messages.editable("<red>That would reduce every ready map below the arena minimum of <white>"
                    + arena.minimumPlayers() + " <red>players. Add team spawns or lower the minimum first."));
            return;
        }
        // The new size is applied and saved before the refresh, so the game manager works from the
        // stored value.
        arena.playersPerTeam(value);
        arenas.save();
        games.refresh(arena);
        sender.sendMessage(messages.editable("<green>" + arena.name() + " now allows <white>" + value
                + " <green>player" + (value == 1 ? "" : "s") + " per team."));
    }

    /**
     * start needs an existing session for the arena and calls startNow on it. stop goes through
     * stopArena by name and needs no session. Both require the arena to exist in the repository.
     */
    private void control(CommandSender sender, String[] args, boolean start) {
        if (!admin(sender)) return;
        if (args.length != 2) {
            sender.sendMessage(messages.editable("<yellow>Usage: <white>/rib " + (start ? "start" : "stop") + " <arena>"));
            return;
        }
        GameSession session = games.session(args[1]);
        if (arenas.get(args[1]) == null || (start && session == null)) {
            sender.sendMessage(messages.editable("<red>Unknown arena."));
            return;
        }
        // session is non-null whenever start is true, because of the check above.
        boolean success = start ? session.startNow() : games.stopArena(args[1]);
        sender.sendMessage(messages.editable(success ? "<green>Done." : "<red>The arena cannot perform that action right now."));
    }

    /**
     * Two forms: list with an optional arena filter, and start or stop with a round id.
     */
    private void round(CommandSender sender, String[] args) {
        if (!admin(sender)) return;
        if (args.length >= 2 && args[1].equalsIgnoreCase("list")) {
            if (args.length > 3) {
                sender.sendMessage(messages.editable("<yellow>Usage: <white>/rib round list [arena]"));
                return;
            }
            // Without a filter, all sessions are copied into a new list; with one, that arena's
            // sessions are used. The name is checked after this, so an unknown arena gets an error
            // rather than an empty list.
            List<GameSession> sessions = args.length == 3 ? games.sessions(args[2]) : new ArrayList<>(games.sessions());
            if (args.length == 3 && arenas.get(args[2]) == null) {
                sender.sendMessage(messages.editable("<red>Unknown arena."));
                return;
            }
            sender.sendMessage(messages.editable("<aqua><bold>Live rounds</bold> <dark_gray>("
                    + "<white>" + sessions.size() + "<dark_gray>)"));
            if (sessions.isEmpty()) {
                sender.sendMessage(messages.editable("<gray>No round sessions are currently available."));
                return;
            }
            for (GameSession session : sessions) {
                // A session without an active map shows a dash.
                String map = session.activeMap() == null ? "-" : session.activeMap().name();
                sender.sendMessage(messages.editable("<gray>- <aqua>" + session.roundId()
                    + " <dark_gray>| <white>" + session.arena().name()
                    + " <dark_gray>| <gray>" + session.state()
                    + " <dark_gray>| <white>" + session.playerCount() + "<gray>/" + session.maximumPlayers()
                    + " <dark_gray>| <gray>map <white>" + map));
            }
            return;
        }
        if (args.length == 3 && (args[1].equalsIgnoreCase("start") || args[1].equalsIgnoreCase("stop"))) {
            // Round ids are looked up across all arenas, so start and stop act on one parallel
            // round only.
            GameSession session = games.sessionById(args[2]);
            if (session == null) {
                sender.sendMessage(messages.editable("<red>Unknown round ID. Use <white>/rib round list<red>."));
                return;
            }
            boolean start = args[1].equalsIgnoreCase("start");
            boolean success = start ? session.startNow() : games.stopSession(session.roundId());
            if (!success) {
                sender.sendMessage(messages.editable("<red>Round <white>" + session.roundId()
                        + " <red>cannot perform that action in its current state."));
                return;
            }
            // Successful actions are written to the server log with the sender's name before the
            // sender is told.
            plugin.getLogger().info(sender.getName() + " " + (start ? "started" : "stopped")
                    + " round " + session.roundId() + " in arena " + session.arena().name() + ".");
            sender.sendMessage(messages.editable("<green>Round <white>" + session.roundId()
                    + " <green>" + (start ? "started." : "stopped and reset.")));
            return;
        }
        sender.sendMessage(messages.editable(
                "<yellow>Usage: <white>/rib round list [arena] <gray>or <white>/rib round start|stop <round-id>"));
    }

    /**
     * Accepts 2 to 4 entries. The arena alone lists its maps, adding a map shows that map's
     * status, and a fourth word sets on, off or status.
     */
    private void maintenance(CommandSender sender, String[] args) {
        if (!admin(sender)) return;
        if (args.length < 2 || args.length > 4) {
            sender.sendMessage(messages.editable("<yellow>Usage: <white>/rib maintenance <arena> [map] [on|off|status]"));
            return;
        }
        Arena arena = arenas.get(args[1]);
        if (arena == null) {
            sender.sendMessage(messages.editable("<red>Unknown arena."));
            return;
        }
        if (args.length == 2) {
            sender.sendMessage(messages.editable("<aqua><bold>Map maintenance: " + arena.name() + "</bold>"));
            for (BattleMap map : arena.maps()) {
                // Status priority is maintenance, then disabled, then incomplete, then available,
                // so a map in maintenance shows that state even if it is also disabled.
                String status = map.maintenance() ? "<gold>MAINTENANCE"
                        : !map.enabled() ? "<red>DISABLED"
                        : !map.isConfigured() ? "<red>INCOMPLETE" : "<green>AVAILABLE";
                long active = games.activeRoundsOnMap(arena.name(), map.name());
                sender.sendMessage(messages.editable("<gray>- <white>" + map.name() + " <dark_gray>| "
                        + status + (active > 0L ? " <dark_gray>| <yellow>" + active + " active" : "")));
            }
            return;
        }
        BattleMap map = arena.map(args[2]);
        if (map == null) {
            sender.sendMessage(messages.editable("<red>Unknown map."));
            return;
        }
        // With only the map given, the action defaults to status.
        String action = args.length == 3 ? "status" : args[3].toLowerCase(Locale.ROOT);
        if (action.equals("status")) {
            long active = games.activeRoundsOnMap(arena.name(), map.name());
            String availability = map.maintenance() ? "in maintenance"
                    : !map.enabled() ? "disabled" : !map.isConfigured() ? "incomplete" : "available for matchmaking";
            sender.sendMessage(messages.editable("<gray>Map <white>" + arena.name() + "/" + map.name()
                    + " <gray>is <white>" + availability + "<gray>. Active rounds: <white>" + active + "<gray>."));
            return;
        }
        if (!action.equals("on") && !action.equals("off")) {
            sender.sendMessage(messages.editable("<red>Use on, off, or status."));
            return;
        }
        boolean enableMaintenance = action.equals("on");
        // Turning maintenance on for a map not already in it is refused when no other map of the
        // arena is ready while players are waiting, so they are not left without a ready map.
        // Turning it off, or on again, skips this check.
        if (enableMaintenance && !map.maintenance()) {
            boolean anotherReadyMap = arena.maps().stream().anyMatch(other -> other != map && other.isReady());
            if (!anotherReadyMap && games.hasWaitingPlayers(arena.name())) {
                sender.sendMessage(messages.editable("<red>This is the last available map while players are waiting. Stop their round first or keep another map available."));
                return;
            }
        }
        // After saving, reconcileArena adjusts the game manager to the new map set. The active
        // count is read afterwards, so the message reflects the state after reconciliation.
        map.maintenance(enableMaintenance);
        arenas.save();
        games.reconcileArena(arena);
        long active = games.activeRoundsOnMap(arena.name(), map.name());
        plugin.getLogger().info(sender.getName() + " set maintenance " + action
                + " for " + arena.name() + "/" + map.name() + ".");
        // Rounds already on the map are not stopped; the message tells the admin they may finish.
        if (enableMaintenance && active > 0L) {
            sender.sendMessage(messages.editable("<gold>Maintenance enabled. <gray>" + active
                    + " active round(s) may finish, but no new round can select this map."));
        } else {
            sender.sendMessage(messages.editable(enableMaintenance
                    ? "<gold>Maintenance enabled. The map is blocked from new rounds."
                    : "<green>Maintenance disabled. The map is available to matchmaking again."));
        }
    }

    /**
     * No argument means status. Each action checks its own argument count and value and falls back
     * to the usage list on any mismatch before changing a routing setting.
     */
    private void network(CommandSender sender, String[] args) {
        if (!admin(sender)) return;
        String action = args.length == 1 ? "status" : args[1].toLowerCase(Locale.ROOT);
        if (action.equals("role")) {
            if (args.length != 3) { networkUsage(sender); return; }
            NetworkRole role = NetworkRole.read(args[2]);
            // Input is accepted when read yields a role other than AUTO, or when the user
            // literally typed auto. AUTO produced from any other word is treated as unrecognised.
            if (role == NetworkRole.AUTO && !args[2].equalsIgnoreCase("auto")) {
                sender.sendMessage(messages.editable("<red>Use AUTO, LOBBY, or GAME."));
                return;
            }
            proxyRouting.setRole(role);
            sender.sendMessage(messages.editable("<green>Network role set to <white>" + role + "<green>."));
            return;
        }
        // current takes a plain server name, while lobby accepts whatever LobbyTargetSelector
        // allows. The lobby reply prints the value read back from proxyRouting, not the raw
        // argument.
        if (action.equals("current") || action.equals("lobby")) {
            boolean valid = args.length == 3 && (action.equals("current")
                    ? validServerName(args[2]) : LobbyTargetSelector.isValid(args[2]));
            if (!valid) { networkUsage(sender); return; }
            if (action.equals("current")) proxyRouting.setCurrentServerName(args[2]);
            else proxyRouting.setLobbyServer(args[2]);
            sender.sendMessage(messages.editable("<green>Network " + action + " target set to <white>"
                    + (action.equals("lobby") ? proxyRouting.lobbyServer() : args[2]) + "<green>."));
            return;
        }
        if (action.equals("addserver") || action.equals("add")) {
            // addserver and removeserver share the name format check, and their boolean result
            // tells whether the list actually changed.
            if (args.length != 3 || !validServerName(args[2])) { networkUsage(sender); return; }
            boolean added = proxyRouting.addGameServer(args[2]);
            sender.sendMessage(messages.editable(added
                    ? "<green>Added game backend <white>" + args[2] + "<green>."
                    : "<yellow>That game backend is already configured."));
            return;
        }
        if (action.equals("removeserver") || action.equals("remove")) {
            if (args.length != 3 || !validServerName(args[2])) { networkUsage(sender); return; }
            boolean removed = proxyRouting.removeGameServer(args[2]);
            sender.sendMessage(messages.editable(removed
                    ? "<green>Removed game backend <white>" + args[2] + "<green>."
                    : "<yellow>That game backend was not configured."));
            return;
        }
        if (action.equals("arena")) {
            // The arena is looked up by the typed name, but the stored name is saved, so the
            // repository's casing is kept.
            if (args.length != 3 || arenas.get(args[2]) == null) { networkUsage(sender); return; }
            proxyRouting.setBackendArena(arenas.get(args[2]).name());
            sender.sendMessage(messages.editable("<green>Backend auto-join arena set to <white>"
                    + arenas.get(args[2]).name() + "<green>."));
            return;
        }
        if (action.equals("autojoin")) {
            // SetupService.toggle returning null counts as bad usage; any other result is read as
            // on or off through Boolean.TRUE.equals.
            if (args.length < 3 || args.length > 4 || SetupService.toggle(args[2]) == null) {
                networkUsage(sender); return;
            }
            boolean enabled = Boolean.TRUE.equals(SetupService.toggle(args[2]));
            // An optional arena is set as backend arena before the switch changes, and an unknown
            // arena stops the command before either setting is applied.
            if (args.length == 4) {
                Arena arena = arenas.get(args[3]);
                if (arena == null) { sender.sendMessage(messages.editable("<red>Unknown arena.")); return; }
                proxyRouting.setBackendArena(arena.name());
            }
            proxyRouting.setAutoJoinEnabled(enabled);
            sender.sendMessage(messages.editable("<green>Backend auto-join is now <white>"
                    + (enabled ? "ENABLED" : "DISABLED") + "<green>."));
            return;
        }
        if (action.equals("setuprestart")) {
            if (args.length != 3 || SetupService.toggle(args[2]) == null) { networkUsage(sender); return; }
            boolean enabled = Boolean.TRUE.equals(SetupService.toggle(args[2]));
            proxyRouting.setRestartAfterSetupEnabled(enabled);
            sender.sendMessage(messages.editable("<green>Restart after completed Bungee setup is now <white>"
                    + (enabled ? "ENABLED" : "DISABLED") + "<green>."));
            return;
        }
        if (action.equals("roundrestart")) {
            if (args.length < 3 || args.length > 4 || SetupService.toggle(args[2]) == null) {
                networkUsage(sender); return;
            }
            boolean enabled = Boolean.TRUE.equals(SetupService.toggle(args[2]));
            // The optional action must be stop or restart in any case; the reply reads the action
            // back from proxyRouting.
            if (args.length == 4) {
                if (!args[3].equalsIgnoreCase("stop") && !args[3].equalsIgnoreCase("restart")) {
                    networkUsage(sender); return;
                }
                proxyRouting.setRestartAfterRoundAction(args[3]);
            }
            proxyRouting.setRestartAfterRoundEnabled(enabled);
            sender.sendMessage(messages.editable("<green>Restart after completed rounds is now <white>"
                    + (enabled ? "ENABLED" : "DISABLED")
                    + "<green> with action <white>" + proxyRouting.restartAfterRoundAction() + "<green>."));
            return;
        }
        if (action.equals("restart")) {
            // restart requires the word confirm. It collects the UUIDs of every online player and
            // passes them, with the configured round-end action, to restartServerAfterTransfers.
            if (args.length != 3 || !args[2].equalsIgnoreCase("confirm")) {
                sender.sendMessage(messages.editable("<yellow>Use <white>/rib network restart confirm <yellow>to restart this server."));
                return;
            }
            sender.sendMessage(messages.editable("<gold>Returning every player to the configured lobby before the <white>"
                    + proxyRouting.restartAfterRoundAction() + " <gold>action."));
            proxyRouting.restartServerAfterTransfers(plugin.getServer().getOnlinePlayers().stream()
                    .map(OfflinePlayer::getUniqueId).collect(Collectors.toSet()),
                    proxyRouting.restartAfterRoundAction());
            return;
        }
        // Only status and validate remain at this point, and neither accepts extra arguments.
        if (!(action.equals("status") || action.equals("validate")) || args.length > 2) {
            networkUsage(sender); return;
        }
        boolean validate = action.equals("validate");
        sender.sendMessage(messages.editable("<aqua><bold>NETWORK CHECK</bold>"));
        sender.sendMessage(messages.editable("<gray>Deployment: <white>" + proxyRouting.mode()));
        // MULTIGAME needs no routing details. BUNGEE prints the effective role, noting when it
        // came from AUTO detection, then the settings relevant to that role.
        if (proxyRouting.mode() == DeploymentMode.MULTIGAME) {
            sender.sendMessage(messages.editable("<green>✓ <gray>This Paper server hosts its own lobby and rounds. No proxy routing is used."));
        } else if (proxyRouting.mode() == DeploymentMode.BUNGEE) {
            NetworkRole role = proxyRouting.role();
            String configuredSuffix = proxyRouting.configuredRole() == NetworkRole.AUTO
                    ? " <yellow>(AUTO selected; currently detected as " + role + ")" : "";
            sender.sendMessage(messages.editable("<gray>This server's job: <white><bold>" + role + "</bold>" + configuredSuffix));
            sender.sendMessage(messages.editable("<dark_gray>↳ <gray>" + NetworkRoleGuide.purpose(role)));
            sender.sendMessage(messages.editable("<gray>Current proxy name: <white>"
                    + (proxyRouting.currentServerName().isBlank() ? "NOT SET" : proxyRouting.currentServerName())));
            // A LOBBY server lists each arena that has at least one game server route and warns
            // when no arena has one.
            if (role == NetworkRole.LOBBY) {
                sender.sendMessage(messages.editable("<gray>Return lobby selection: <white>"
                        + proxyRouting.lobbyServer() + (proxyRouting.currentServerName()
                        .equalsIgnoreCase(proxyRouting.lobbyServer()) ? " <dark_gray>(this server, correct for LOBBY)" : "")));
                sender.sendMessage(messages.editable("<dark_gray>↳ <gray>Backend auto-join and round shutdown are not used on a LOBBY server."));
                sender.sendMessage(messages.editable("<gray>Configured arena routes:"));
                boolean routeShown = false;
                for (Arena arena : arenas.all()) {
                    List<String> servers = proxyRouting.serversFor(arena.name());
                    if (servers.isEmpty()) continue;
                    routeShown = true;
                    sender.sendMessage(messages.editable("<dark_gray>- <white>" + arena.name()
                            + " <dark_gray>-> <aqua>" + String.join("<dark_gray>, <aqua>", servers)));
                }
                if (!routeShown) sender.sendMessage(messages.editable("<red>- No usable GAME server route is configured."));
            } else if (role == NetworkRole.GAME) {
                sender.sendMessage(messages.editable("<gray>Return lobby selection: <white>"
                        + proxyRouting.lobbyServer()));
                // With a wildcard lobby target, the lobbies proxyRouting already knows are listed;
                // an empty list means they are resolved on the next transfer.
                if (LobbyTargetSelector.usesWildcard(proxyRouting.lobbyServer())) {
                    List<String> knownLobbies = proxyRouting.knownLobbyTargets();
                    sender.sendMessage(messages.editable("<dark_gray>↳ <gray>Matching proxy lobbies: "
                            + (knownLobbies.isEmpty() ? "<yellow>resolved during the next transfer"
                            : "<aqua>" + String.join("<dark_gray>, <aqua>", knownLobbies))));
                }
                sender.sendMessage(messages.editable("<gray>Lobby distribution: <white>"
                        + proxyRouting.routingStrategy()));
                sender.sendMessage(messages.editable("<gray>Auto-join arena: <white>"
                        + (proxyRouting.backendArena().isBlank() ? "automatic (requires exactly one ready arena)" : proxyRouting.backendArena())));
                sender.sendMessage(messages.editable("<gray>Auto-join when a player arrives: "
                        + (proxyRouting.autoJoinEnabled() ? "<green><bold>ENABLED"
                        : "<red><bold>DISABLED")));
                sender.sendMessage(messages.editable("<gray>After a completed round: <white>"
                        + (proxyRouting.restartAfterRoundEnabled()
                        ? "finish the winner phase, immediately return everyone, then " + proxyRouting.restartAfterRoundAction()
                        : "return players to the lobby and keep this server online")));
            }
            // Setup restart reads as disabled, as already completed when it is set to run once and
            // has run, or otherwise as the action that will run after setup.
            String setupRestart = !proxyRouting.restartAfterSetupEnabled() ? "disabled"
                    : proxyRouting.restartAfterSetupOnlyOnce() && proxyRouting.restartAfterSetupCompleted()
                    ? "already completed; it will not run again"
                    : proxyRouting.restartAfterSetupAction() + " once after final setup confirmation";
            sender.sendMessage(messages.editable("<gray>After setup: <white>" + setupRestart));
        }
        // The routing issues are copied into a new list, so arena checks can be appended without
        // touching the list proxyRouting returned.
        List<String> issues = new ArrayList<>(proxyRouting.validationIssues());
        // On a GAME server, a named backend arena must exist, be enabled and be ready. With no
        // name, exactly one enabled ready arena must exist, so zero or two such arenas add an
        // issue.
        if (proxyRouting.isGameServer() && !proxyRouting.backendArena().isBlank()) {
            Arena backend = arenas.get(proxyRouting.backendArena());
            if (backend == null || !backend.enabled() || !backend.isReady()) {
                issues.add("configured backend arena is missing, disabled, or not ready");
            }
        }
        if (proxyRouting.isGameServer() && proxyRouting.backendArena().isBlank()) {
            long enabledArenas = arenas.all().stream().filter(Arena::enabled)
                    .filter(Arena::isReady).count();
            if (enabledArenas != 1L) {
                issues.add("automatic backend arena selection requires exactly one enabled ready arena");
            }
        }
        // When everything is ready, validate adds a live-test hint on BUNGEE; status instead ends
        // with a reminder to run validate.
        if (issues.isEmpty()) {
            sender.sendMessage(messages.editable("<green><bold>READY:</bold> <gray>"
                    + (proxyRouting.mode() == DeploymentMode.BUNGEE
                    ? NetworkRoleGuide.readyResult(proxyRouting.role())
                    : "The local MULTIGAME server is configured.")));
            if (validate && proxyRouting.mode() == DeploymentMode.BUNGEE) {
                sender.sendMessage(messages.editable("<yellow>Live test: <gray>"
                        + NetworkRoleGuide.expectedJoinResult(proxyRouting.role())));
            }
        } else {
            sender.sendMessage(messages.editable("<red><bold>NOT READY - fix these settings:</bold>"));
            issues.forEach(issue -> sender.sendMessage(messages.editable("<red>- <white>" + issue)));
            sender.sendMessage(messages.editable("<gray>Use <white>/setup<gray>, choose <white>change -> network<gray>, and read the LOBBY/GAME confirmation carefully."));
        }
        if (!validate) sender.sendMessage(messages.editable("<gray>Run <white>/rib network validate <gray>after every network config change."));
    }

    private void networkUsage(CommandSender sender) {
        sender.sendMessage(messages.editable("<yellow>Network admin commands:"));
        sender.sendMessage(messages.editable("<white>/rib network status|validate"));
        sender.sendMessage(messages.editable("<white>/rib network role <AUTO|LOBBY|GAME>"));
        sender.sendMessage(messages.editable("<white>/rib network current <server>"));
        sender.sendMessage(messages.editable("<white>/rib network lobby <server|server1,server2|lobby-*>"));
        sender.sendMessage(messages.editable("<white>/rib network addserver|removeserver <server>"));
        sender.sendMessage(messages.editable("<white>/rib network arena <arena>"));
        sender.sendMessage(messages.editable("<white>/rib network autojoin <on|off> [arena]"));
        sender.sendMessage(messages.editable("<white>/rib network setuprestart <on|off>"));
        sender.sendMessage(messages.editable("<white>/rib network roundrestart <on|off> [STOP|RESTART]"));
        sender.sendMessage(messages.editable("<white>/rib network restart confirm"));
    }

    /**
     * Server names are 1 to 64 characters of letters, digits, underscore, dot or hyphen; null is
     * rejected.
     */
    private boolean validServerName(String value) {
        return value != null && value.matches("[A-Za-z0-9_.-]{1,64}");
    }

    /**
     * Requires /rib delete <arena> confirm. removeArena must succeed first; if it refuses, nothing
     * is deleted.
     */
    private void delete(CommandSender sender, String[] args) {
        if (!admin(sender)) return;
        if (args.length != 3 || !args[2].equalsIgnoreCase("confirm")) {
            sender.sendMessage(messages.editable("<yellow>Usage: <white>/rib delete <arena> confirm"));
            return;
        }
        if (arenas.get(args[1]) == null) {
            sender.sendMessage(messages.editable("<red>Unknown arena."));
            return;
        }
        if (!games.removeArena(args[1])) {
            sender.sendMessage(messages.editable("<red>Stop the active arena before deleting it."));
            return;
        }
        // The arena is read again after removeArena because it stays in the repository until
        // arenas.delete. Its map templates are deleted through that reference, and failures are
        // only logged.
        Arena removedArena = arenas.get(args[1]);
        if (removedArena != null) {
            removedArena.maps().forEach(map -> worldTemplates.deleteTemplate(removedArena, map, result -> {
                if (!result.success()) {
                    plugin.getLogger().warning("Could not delete template for "
                        + removedArena.name() + "/" + map.name() + ": " + result.message());
                }
            }));
        }
        // The repository entry is removed last, after every map template deletion has been
        // requested.
        arenas.delete(args[1]);
        sender.sendMessage(messages.editable("<green>Arena deleted."));
    }

    /**
     * Works on a copy of the map's item pool and writes it back only after the action succeeded,
     * so a rejected command leaves the pool unchanged.
     */
    private void loot(CommandSender sender, String[] args) {
        if (!admin(sender)) return;
        if (args.length < 4 || args.length > 5) {
            sender.sendMessage(messages.editable("<yellow>Usage: <white>/rib loot <arena> <map> add|remove|clear [material]"));
            return;
        }
        Arena arena = arenas.get(args[1]);
        BattleMap map = arena == null ? null : arena.map(args[2]);
        if (map == null) {
            sender.sendMessage(messages.editable("<red>Unknown arena or map."));
            return;
        }
        List<String> pool = new ArrayList<>(map.itemPool());
        String action = args[3].toLowerCase(Locale.ROOT);
        // clear needs no material, while add and remove need a fifth argument naming an item
        // material.
        if (action.equals("clear")) {
            pool.clear();
        } else {
            if (args.length != 5) {
                sender.sendMessage(messages.editable("<red>Specify a material for this action."));
                return;
            }
            Material material = Material.matchMaterial(args[4]);
            // matchMaterial returns null for unknown names, and non-item materials and AIR are
            // rejected too. The material is checked before the action word, so an unknown action
            // with a bad material reports the material error.
            if (material == null || !material.isItem() || material == Material.AIR) {
                sender.sendMessage(messages.editable("<red>Unknown or invalid item material."));
                return;
            }
            if (action.equals("add")) {
                // add skips duplicates. remove drops the first matching entry and does nothing
                // when the material is absent.
                if (!pool.contains(material.name())) pool.add(material.name());
            } else if (action.equals("remove")) {
                pool.remove(material.name());
            } else {
                sender.sendMessage(messages.editable("<red>Use add, remove, or clear."));
                return;
            }
        }
        map.itemPool(pool);
        arenas.save();
        games.refresh(arena);
        // An empty pool is labelled as the global pool in the reply.
        sender.sendMessage(messages.editable("<green>Map item pool updated. <gray>Items: <white>"
            + pool.size() + (pool.isEmpty() ? " <gray>(global pool)" : "")));
    }

    private void map(CommandSender sender, String[] args) {
        if (!admin(sender)) return;
        if (args.length < 4 || args.length > 5) {
            sender.sendMessage(messages.editable("<yellow>Usage: <white>/rib map <arena> <map> enable|disable|icon|delete [value]"));
            return;
        }
        Arena arena = arenas.get(args[1]);
        BattleMap map = arena == null ? null : arena.map(args[2]);
        if (map == null) {
            sender.sendMessage(messages.editable("<red>Unknown arena or map."));
            return;
        }
        // Every round of the arena is checked, and changes are refused while any has players.
        if (games.sessions(arena.name()).stream().anyMatch(session -> session.playerCount() > 0)) {
            sender.sendMessage(messages.editable("<red>Stop the arena before changing its maps."));
            return;
        }
        switch (args[3].toLowerCase(Locale.ROOT)) {
            case "enable" -> {
                // enable is refused until the map reports itself configured.
                if (!map.isConfigured()) {
                    sender.sendMessage(messages.editable("<red>Set both corners and at least two spawns first."));
                    return;
                }
                map.enabled(true);
            }
            case "disable" -> map.enabled(false);
            case "icon" -> {
                if (args.length != 5) {
                    sender.sendMessage(messages.editable("<red>Specify an item material."));
                    return;
                }
                Material icon = Material.matchMaterial(args[4]);
                if (icon == null || !icon.isItem() || icon == Material.AIR) {
                    sender.sendMessage(messages.editable("<red>Unknown or invalid item material."));
                    return;
                }
                // The icon is stored as the material's enum name, as matched from the input.
                map.icon(icon.name());
            }
            case "delete" -> {
                if (args.length != 5 || !args[4].equalsIgnoreCase("confirm")) {
                    sender.sendMessage(messages.editable("<yellow>Use <white>/rib map "
                        + arena.name() + " " + map.name() + " delete confirm"));
                    return;
                }
                // Template deletion failures are only logged; the map is removed from the arena
                // right after the request is made.
                worldTemplates.deleteTemplate(arena, map, result -> {
                    if (!result.success()) {
                        plugin.getLogger().warning("Could not delete template for "
                            + arena.name() + "/" + map.name() + ": " + result.message());
                    }
                });
                arena.removeMap(map.name());
            }
            default -> {
                sender.sendMessage(messages.editable("<red>Use enable, disable, icon, or delete."));
                return;
            }
        }
        // After any change, an arena whose isReady is now false is disabled before saving, so a
        // map change can switch off the whole arena.
        if (!arena.isReady()) arena.enabled(false);
        arenas.save();
        games.refresh(arena);
        sender.sendMessage(messages.editable("<green>Map settings updated."));
    }

    /**
     * Sessions are shut down before configuration and arenas reload, and rebuilt only afterwards,
     * so the new sessions come from the reloaded data.
     */
    private void reload(CommandSender sender) {
        if (!admin(sender)) return;
        games.shutdown();
        plugin.reloadAllConfiguration();
        arenas.load();
        games.rebuild();
        sender.sendMessage(messages.editable("<green>Configuration and arenas reloaded."));
    }

    private void template(CommandSender sender, String[] args) {
        if (!admin(sender)) return;
        if (args.length < 4 || args.length > 5) {
            sender.sendMessage(messages.editable(
                "<yellow>Usage: <white>/rib template <arena> <map> create|verify|enable|disable|status|delete [confirm]"));
            return;
        }
        Arena arena = arenas.get(args[1]);
        BattleMap map = arena == null ? null : arena.map(args[2]);
        if (map == null) {
            sender.sendMessage(messages.editable("<red>Unknown arena or map."));
            return;
        }

        String action = args[3].toLowerCase(Locale.ROOT);
        // status is read-only and is answered before the busy check, so it works while rounds run.
        if (action.equals("status")) {
            boolean stored = worldTemplates.hasTemplate(arena, map);
            sender.sendMessage(messages.editable("<gray>Template for <white>"
                + arena.name() + "/" + map.name() + "<gray>: stored=<white>" + stored
                + "<gray>, enabled=<white>" + map.templateEnabled()
                + "<gray>, runtime-ready=<white>" + worldTemplates.canCreate(arena, map)));
            return;
        }

        // Every other action requires that no session of this arena, matched by name ignoring
        // case, has players or has left WAITING.
        boolean busy = games.sessions().stream().anyMatch(session ->
                session.arena().name().equalsIgnoreCase(arena.name())
                    && (session.playerCount() > 0 || session.state() != GameState.WAITING));
        if (busy) {
            sender.sendMessage(messages.editable("<red>Stop the arena and empty its lobby before changing templates."));
            return;
        }

        switch (action) {
            case "verify" -> {
                if (!worldTemplates.canCreate(arena, map)) {
                    sender.sendMessage(messages.editable("<red>This template is missing, disabled, or the runtime-world limit is full."));
                    return;
                }
                sender.sendMessage(messages.editable("<yellow>Creating a temporary runtime world for verification..."));
                // verify creates a throwaway runtime world and releases it right after a success,
                // reporting the name of the world it loaded.
                worldTemplates.create(arena, map, result -> {
                    if (!result.success()) {
                        sender.sendMessage(messages.editable("<red>Runtime-world verification failed: <white>"
                            + result.message()));
                        return;
                    }
                    String worldName = result.instance().worldName();
                    worldTemplates.release(result.instance());
                    sender.sendMessage(messages.editable("<green>Runtime-world verification passed. <gray>Loaded and removed <white>"
                        + worldName + "<gray>."));
                });
            }
            case "create" -> {
                // create switches off the map and the arena, saves and refreshes before capture
                // starts. The callback restores each flag only if it was set before and the map is
                // still configured or the arena still ready. It marks the template enabled only on
                // success.
                boolean wasEnabled = map.enabled();
                boolean arenaWasEnabled = arena.enabled();
                map.enabled(false);
                arena.enabled(false);
                arenas.save();
                games.refresh(arena);
                sender.sendMessage(messages.editable(
                    "<yellow>Saving the current map world as a template in the background..."));
                worldTemplates.capture(arena, map, result -> {
                    map.enabled(wasEnabled && map.isConfigured());
                    if (result.success()) map.templateEnabled(true);
                    arena.enabled(arenaWasEnabled && arena.isReady());
                    arenas.save();
                    games.refresh(arena);
                    sender.sendMessage(messages.editable(result.success()
                        ? "<green>Template created. Future rounds now use fresh world copies."
                        : "<red>Template creation failed: <white>" + result.message()));
                });
            }
            case "enable" -> {
                // enable needs a stored template and points to the create action when none exists.
                if (!worldTemplates.hasTemplate(arena, map)) {
                    sender.sendMessage(messages.editable("<red>No stored template exists. Use <white>/rib template "
                        + arena.name() + " " + map.name() + " create<red>."));
                    return;
                }
                map.templateEnabled(true);
                arenas.save();
                games.refresh(arena);
                sender.sendMessage(messages.editable("<green>Fresh runtime worlds enabled for this map."));
            }
            case "disable" -> {
                // disable only clears the flag; the stored template is kept.
                map.templateEnabled(false);
                arenas.save();
                games.refresh(arena);
                sender.sendMessage(messages.editable("<yellow>Template disabled. This map now uses legacy block restoration."));
            }
            case "delete" -> {
                if (args.length != 5 || !args[4].equalsIgnoreCase("confirm")) {
                    sender.sendMessage(messages.editable("<yellow>Use <white>/rib template "
                        + arena.name() + " " + map.name() + " delete confirm"));
                    return;
                }
                // delete clears the flag and saves before the stored template is deleted, and the
                // outcome is reported to the sender.
                map.templateEnabled(false);
                arenas.save();
                games.refresh(arena);
                worldTemplates.deleteTemplate(arena, map, result -> sender.sendMessage(messages.editable(
                    result.success() ? "<green>Stored template deleted."
                        : "<red>Could not delete the template: <white>" + result.message())));
            }
            default -> sender.sendMessage(messages.editable(
                "<red>Use create, verify, enable, disable, status, or delete."));
        }
    }

    /**
     * Returns true for holders of the admin permission; otherwise it tells the sender and returns
     * false, so callers only need to return.
     */
    private boolean admin(CommandSender sender) {
        if (sender.hasPermission("vrandomitembattle.admin")) return true;
        sender.sendMessage(messages.editable("<red>You do not have permission to do that."));
        return false;
    }

    /**
     * Player commands are always listed, and the admin section is added for admin permission
     * holders.
     */
    private void help(CommandSender sender) {
        sender.sendMessage(messages.editable("<gradient:#67e8f9:#818cf8><bold>VRandomItemBattle</bold></gradient> <gray>" + plugin.getPluginMeta().getVersion()));
        sender.sendMessage(messages.editable("<white>/rib <gray>- Open the arena menu"));
        sender.sendMessage(messages.editable("<white>/rib join <arena> <gray>- Join directly"));
        sender.sendMessage(messages.editable("<white>/rib leave <gray>- Leave your arena"));
        sender.sendMessage(messages.editable("<white>/rib list <gray>- List all arenas"));
        sender.sendMessage(messages.editable("<white>/rib vote [map] <gray>- Vote for the next map"));
        sender.sendMessage(messages.editable("<white>/stats [player] <gray>- Show battle statistics"));
        sender.sendMessage(messages.editable("<white>/top [stat] [amount] <gray>- Show configurable leaderboards"));
        sender.sendMessage(messages.editable("<white>/private ... <gray>- Create or join a private match"));
        sender.sendMessage(messages.editable("<white>/tournament ... <gray>- Run a configurable Best-of series"));
        sender.sendMessage(messages.editable("<dark_gray>These commands also remain available below /rib."));
        if (sender.hasPermission("vrandomitembattle.admin")) {
            sender.sendMessage(messages.editable("<white>/setup <gray>- Start the explained all-in-one setup wizard"));
            sender.sendMessage(messages.editable("<white>/rib start|stop <arena> <gray>- Control a round"));
            sender.sendMessage(messages.editable("<white>/rib round list|start|stop ... <gray>- Control one parallel round by ID"));
            sender.sendMessage(messages.editable("<white>/rib maintenance <arena> [map] ... <gray>- Drain or reopen individual maps"));
            sender.sendMessage(messages.editable("<white>/rib network ... <gray>- Diagnose and configure proxy routing"));
            sender.sendMessage(messages.editable("<white>/rib storage <gray>- Show the active statistics backend"));
            sender.sendMessage(messages.editable("<white>/rib teamsize <arena> <1-16> <gray>- Change players per team"));
            sender.sendMessage(messages.editable("<white>/rib reload <gray>- Reload configuration"));
            sender.sendMessage(messages.editable("<white>/rib build <gray>- Toggle arena build mode"));
            sender.sendMessage(messages.editable("<white>/rib loot <arena> <map> ... <gray>- Edit a map-specific item pool"));
            sender.sendMessage(messages.editable("<white>/rib map <arena> <map> ... <gray>- Manage a battle map"));
            sender.sendMessage(messages.editable("<white>/rib template <arena> <map> ... <gray>- Manage fresh runtime worlds"));
            sender.sendMessage(messages.editable("<white>[rib] + arena name <gray>- Create a join sign"));
        }
    }

    /**
     * Suggestions follow the same positions as onCommand: /setup is handled first, then direct
     * commands get the same prepend. Each branch matches argument count and subcommand and returns
     * prefix-filtered candidates; anything unmatched gets an empty list.
     */
    @Override
    public @Nullable List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String alias, @NotNull String[] args) {
        if (command.getName().equalsIgnoreCase("setup")) {
            if (args.length == 1) return filter(arenas.all().stream().map(Arena::name).toList(), args[0]);
            if (args.length == 2) {
                Arena arena = arenas.get(args[0]);
                return arena == null ? List.of() : filter(arena.maps().stream().map(BattleMap::name).toList(), args[1]);
            }
            return List.of();
        }
        String direct = directSubcommand(command.getName());
        if (direct != null) args = prepend(direct, args);
        // Admin subcommands are offered only to admin permission holders.
        if (args.length == 1) {
            List<String> options = new ArrayList<>(List.of("join", "leave", "list", "vote", "stats", "top", "private", "tournament"));
            if (sender.hasPermission("vrandomitembattle.admin")) {
                options.addAll(List.of("setup", "start", "stop", "round", "maintenance", "network", "storage", "teamsize", "delete", "reload", "build", "loot", "map", "template"));
            }
            return filter(options, args[0]);
        }
        // Player names for stats are suggested only to those allowed to view others.
        if (args.length == 2 && args[0].equalsIgnoreCase("stats")
                && sender.hasPermission("vrandomitembattle.stats.others")) {
            return filter(Bukkit.getOnlinePlayers().stream().map(Player::getName).toList(), args[1]);
        }
        if (args.length == 2 && (args[0].equalsIgnoreCase("top") || args[0].equalsIgnoreCase("leaderboard"))) {
            if (!plugin.configurationFiles().storage().getBoolean("leaderboards.enabled", true)) return List.of();
            return filter(stats.settings().leaderboardNames(), args[1]);
        }
        if (args.length == 3 && (args[0].equalsIgnoreCase("top") || args[0].equalsIgnoreCase("leaderboard"))) {
            return filter(List.of("5", "10", "20", "50", "100"), args[2]);
        }
        if (args.length == 2 && (args[0].equalsIgnoreCase("private")
                || args[0].equalsIgnoreCase("private-match") || args[0].equalsIgnoreCase("tournament")
                || args[0].equalsIgnoreCase("tourney"))) {
            return filter(List.of("create", "join", "invite", "start", "status", "settings", "close", "list"), args[1]);
        }
        if (args.length == 3 && (args[0].equalsIgnoreCase("private")
                || args[0].equalsIgnoreCase("private-match") || args[0].equalsIgnoreCase("tournament")
                || args[0].equalsIgnoreCase("tourney"))) {
            if (args[1].equalsIgnoreCase("create")) {
                return filter(arenas.all().stream().map(Arena::name).toList(), args[2]);
            }
            if (args[1].equalsIgnoreCase("invite")) {
                return filter(Bukkit.getOnlinePlayers().stream().map(Player::getName).toList(), args[2]);
            }
            if (args[1].equalsIgnoreCase("settings")) {
                return filter(List.of("loot-profile", "modifiers"), args[2]);
            }
        }
        if (args.length == 4 && (args[0].equalsIgnoreCase("tournament") || args[0].equalsIgnoreCase("tourney"))
                && args[1].equalsIgnoreCase("create")) {
            // Tournament best-of suggestions come from the configured allowed list, converted to
            // strings.
            return filter(plugin.configurationFiles().matches().getIntegerList("tournaments.allowed-best-of")
                    .stream().map(String::valueOf).toList(), args[3]);
        }
        if (args.length == 4 && (args[0].equalsIgnoreCase("private") || args[0].equalsIgnoreCase("private-match")
                || args[0].equalsIgnoreCase("tournament") || args[0].equalsIgnoreCase("tourney"))
                && args[1].equalsIgnoreCase("settings")) {
            if (args[2].equalsIgnoreCase("loot-profile")) return filter(games.lootProfileNames(), args[3]);
            if (args[2].equalsIgnoreCase("modifiers")) return filter(games.modifierNames(), args[3]);
        }
        // join, setup, start, stop and delete all take an arena name as the second entry.
        if (args.length == 2 && List.of("join", "setup", "start", "stop", "delete").contains(args[0].toLowerCase(Locale.ROOT)))
            return filter(arenas.all().stream().map(Arena::name).toList(), args[1]);
        if (args.length == 2 && (args[0].equalsIgnoreCase("teamsize") || args[0].equalsIgnoreCase("team-size"))) {
            return filter(arenas.all().stream().map(Arena::name).toList(), args[1]);
        }
        if (args.length == 3 && (args[0].equalsIgnoreCase("teamsize") || args[0].equalsIgnoreCase("team-size"))) {
            return filter(IntStream.rangeClosed(1, 16)
                    .mapToObj(String::valueOf).toList(), args[2]);
        }
        // Vote suggestions come from the player's current session, and a player outside any
        // session gets none.
        if (args.length == 2 && args[0].equalsIgnoreCase("vote") && sender instanceof Player player) {
            GameSession session = games.session(player);
            return session == null ? List.of() : filter(session.votableMaps().stream().map(BattleMap::name).toList(), args[1]);
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("delete")) return filter(List.of("confirm"), args[2]);
        if (args.length == 3 && args[0].equalsIgnoreCase("setup")) {
            Arena arena = arenas.get(args[1]);
            return arena == null ? List.of() : filter(arena.maps().stream().map(BattleMap::name).toList(), args[2]);
        }
        if (args.length == 2 && (args[0].equalsIgnoreCase("round") || args[0].equalsIgnoreCase("rounds"))) {
            return filter(List.of("list", "start", "stop"), args[1]);
        }
        if (args.length == 3 && (args[0].equalsIgnoreCase("round") || args[0].equalsIgnoreCase("rounds"))) {
            if (args[1].equalsIgnoreCase("list")) {
                return filter(arenas.all().stream().map(Arena::name).toList(), args[2]);
            }
            if (args[1].equalsIgnoreCase("start") || args[1].equalsIgnoreCase("stop")) {
                return filter(games.sessions().stream().map(GameSession::roundId).toList(), args[2]);
            }
        }
        if (args.length == 2 && (args[0].equalsIgnoreCase("maintenance") || args[0].equalsIgnoreCase("maint"))) {
            return filter(arenas.all().stream().map(Arena::name).toList(), args[1]);
        }
        if (args.length == 3 && (args[0].equalsIgnoreCase("maintenance") || args[0].equalsIgnoreCase("maint"))) {
            Arena arena = arenas.get(args[1]);
            return arena == null ? List.of() : filter(arena.maps().stream().map(BattleMap::name).toList(), args[2]);
        }
        if (args.length == 4 && (args[0].equalsIgnoreCase("maintenance") || args[0].equalsIgnoreCase("maint"))) {
            return filter(List.of("on", "off", "status"), args[3]);
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("network")) {
            return filter(List.of("status", "validate", "role", "current", "lobby", "addserver", "removeserver", "arena", "autojoin", "setuprestart", "roundrestart", "restart"), args[1]);
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("network")) {
            String action = args[1].toLowerCase(Locale.ROOT);
            if (action.equals("role")) return filter(List.of("AUTO", "LOBBY", "GAME"), args[2]);
            if (action.equals("arena")) return filter(arenas.all().stream().map(Arena::name).toList(), args[2]);
            if (action.equals("autojoin") || action.equals("setuprestart") || action.equals("roundrestart")) {
                return filter(List.of("on", "off"), args[2]);
            }
            // removeserver suggests the game servers listed in the network config.
            if (action.equals("removeserver")) return filter(plugin.configurationFiles().network().getStringList("bungee.game-servers"), args[2]);
            if (action.equals("restart")) return filter(List.of("confirm"), args[2]);
        }
        if (args.length == 4 && args[0].equalsIgnoreCase("network") && args[1].equalsIgnoreCase("autojoin")) return filter(arenas.all().stream().map(Arena::name).toList(), args[3]);
        if (args.length == 4 && args[0].equalsIgnoreCase("network") && args[1].equalsIgnoreCase("roundrestart")) return filter(List.of("STOP", "RESTART"), args[3]);
        if (args.length == 2 && args[0].equalsIgnoreCase("loot"))
            return filter(arenas.all().stream().map(Arena::name).toList(), args[1]);
        if (args.length == 3 && args[0].equalsIgnoreCase("loot")) {
            Arena arena = arenas.get(args[1]);
            return arena == null ? List.of() : filter(arena.maps().stream().map(BattleMap::name).toList(), args[2]);
        }
        if (args.length == 4 && args[0].equalsIgnoreCase("loot"))
            return filter(List.of("add", "remove", "clear"), args[3]);
        // Lists every material whose isItem is true, in enum order.
        if (args.length == 5 && args[0].equalsIgnoreCase("loot"))
            return filter(Arrays.stream(Material.values()).filter(Material::isItem).map(Enum::name).toList(), args[4]);
        if (args.length == 2 && args[0].equalsIgnoreCase("map"))
            return filter(arenas.all().stream().map(Arena::name).toList(), args[1]);
        if (args.length == 3 && args[0].equalsIgnoreCase("map")) {
            Arena arena = arenas.get(args[1]); return arena == null ? List.of() : filter(arena.maps().stream().map(BattleMap::name).toList(), args[2]);
        }
        if (args.length == 4 && args[0].equalsIgnoreCase("map"))
            return filter(List.of("enable", "disable", "icon", "delete"), args[3]);
        if (args.length == 5 && args[0].equalsIgnoreCase("map") && args[3].equalsIgnoreCase("delete"))
            return filter(List.of("confirm"), args[4]);
        if (args.length == 5 && args[0].equalsIgnoreCase("map") && args[3].equalsIgnoreCase("icon"))
            return filter(Arrays.stream(Material.values()).filter(Material::isItem).map(Enum::name).toList(), args[4]);
        if (args.length == 2 && args[0].equalsIgnoreCase("template")) {
            return filter(arenas.all().stream().map(Arena::name).toList(), args[1]);
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("template")) {
            Arena arena = arenas.get(args[1]);
            return arena == null ? List.of()
                : filter(arena.maps().stream().map(BattleMap::name).toList(), args[2]);
        }
        if (args.length == 4 && args[0].equalsIgnoreCase("template")) {
            return filter(List.of("create", "verify", "enable", "disable", "status", "delete"), args[3]);
        }
        if (args.length == 5 && args[0].equalsIgnoreCase("template") && args[3].equalsIgnoreCase("delete")) {
            return filter(List.of("confirm"), args[4]);
        }
        return List.of();
    }

    /**
     * Case-insensitive prefix match that keeps the input order; an empty prefix keeps every value.
     */
    private List<String> filter(List<String> values, String prefix) {
        String lower = prefix.toLowerCase(Locale.ROOT);
        return values.stream().filter(value -> value.toLowerCase(Locale.ROOT).startsWith(lower)).toList();
    }

    /**
     * Maps standalone command names to the /rib subcommand they stand for. Any other name returns
     * null, and the arguments are left untouched.
     */
    static String directSubcommand(String commandName) {
        return switch (commandName.toLowerCase(Locale.ROOT)) {
            case "stats" -> "stats";
            case "top", "leaderboard", "leaderboards" -> "top";
            case "private", "privatematch" -> "private";
            case "tournament", "tourney" -> "tournament";
            default -> null;
        };
    }

    /**
     * Builds a new array one longer with value first; for example, prepend with top and [wins, 5]
     * gives [top, wins, 5]. The input array is not modified.
     */
    static String[] prepend(String value, String[] args) {
        String[] routed = new String[args.length + 1];
        routed[0] = value;
        System.arraycopy(args, 0, routed, 1, args.length);
        return routed;
    }
}
