/*
 * Keeps join signs in step with their arenas and turns sign clicks into game joins. render chooses
 * a layout name from search state, configuration and session state, then builds placeholder values
 * and fills each enabled sign side from configured or built-in lines. It writes the block only
 * when text, glow, colour or wax changed. join checks the arena and its maintenance state, tries
 * proxy routing on lobby servers, and otherwise joins the local session. updateAll and join do
 * nothing while join-signs.enabled is false.
 */
package de.telratec.vrandomitembattle.sign;

import de.telratec.vrandomitembattle.arena.Arena;
import de.telratec.vrandomitembattle.game.GameManager;
import de.telratec.vrandomitembattle.game.GameSession;
import de.telratec.vrandomitembattle.game.GameState;
import de.telratec.vrandomitembattle.messaging.Messages;
import de.telratec.vrandomitembattle.network.ProxyRoutingService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.kyori.adventure.text.Component;

import org.bukkit.DyeColor;
import org.bukkit.block.Block;
import org.bukkit.block.Sign;
import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class JoinSignService {
    private final JavaPlugin plugin;
    private final JoinSignRepository signs;
    private final GameManager games;
    private final Messages messages;
    private final ProxyRoutingService proxyRouting;

    public JoinSignService(
            final JavaPlugin plugin,
            final JoinSignRepository signs,
            final GameManager games,
            final Messages messages,
            final ProxyRoutingService proxyRouting) {
        this.plugin = plugin;
        this.signs = signs;
        this.games = games;
        this.messages = messages;
        this.proxyRouting = proxyRouting;
    }

    public void updateAll() {
        if (!enabled()) return;
        boolean changed = false;
        // The loop runs over a copy, so removing a stale sign inside it cannot disturb iteration.
        for (final JoinSign joinSign : new ArrayList<>(this.signs.all())) {
            final Block block = joinSign.blockIfLoaded();
            // Signs in unloaded chunks are skipped and kept, not loaded.
            if (block == null) continue;
            if (block.getState() instanceof Sign sign) {
                render(sign, joinSign.arena());
            } else {
                // A block that is no longer a sign is dropped from the repository.
                this.signs.remove(joinSign);
                changed = true;
            }
        }
        // The repository is saved once, and only if a stale entry was removed.
        if (changed) this.signs.save();
    }

    public void update(final Block block, final String arenaName) {
        // Called after sign creation; it ignores the enabled flag and does nothing if the block is
        // no longer a sign.
        if (block.getState() instanceof Sign sign) render(sign, arenaName);
    }

    public void join(final Player player, final JoinSign sign) {
        if (!enabled()) return;
        final Arena configuredArena = this.games.arenas().get(sign.arena());
        if (configuredArena == null) {
            this.messages.send(player, "sign-arena-missing");
            return;
        }
        // Maintenance blocks the join only while the arena is not ready, so one maintained map
        // does not close a ready arena.
        if (configuredArena.maps().stream().anyMatch(map -> map.maintenance()) && !configuredArena.isReady()) {
            this.messages.send(player, "arena-maintenance");
            return;
        }
        // On a lobby server a successful proxy route ends here; if routing fails, the local
        // session is used only when fallback is allowed.
        if (this.proxyRouting.isLobbyServer()) {
            if (this.proxyRouting.routeToGame(player, sign.arena())) {
                this.messages.send(player, "network-routing");
                return;
            }
            if (!this.proxyRouting.fallbackToLocalGame()) {
                this.messages.send(player, "network-no-server");
                return;
            }
        }
        final GameSession session = this.games.session(sign.arena());
        if (session == null) {
            // With no session, a map under maintenance explains the absence; otherwise the arena
            // is reported missing.
            this.messages.send(player, configuredArena.maps().stream().anyMatch(map -> map.maintenance())
                    ? "arena-maintenance" : "sign-arena-missing");
            return;
        }
        this.games.join(player, session.arena());
    }

    public boolean enabled() {
        return this.plugin.getConfig().getBoolean("join-signs.enabled", true);
    }

    private void render(final Sign sign, final String arenaName) {
        final GameSession session = this.games.session(arenaName);
        final Arena configured = this.games.arenas().get(arenaName);
        final String layout;
        // Layouts are chosen in priority order: searching, maintenance, offline, full, then the
        // session state's name in lower case. Example: a WAITING session with 8 of 8 players
        // renders "full", while 3 of 8 renders "waiting", which defaultLines shows as the green
        // JOIN line.
        if (this.games.isSearching(arenaName)) {
            layout = "searching";
        } else if (session == null && configured != null && configured.enabled()
                && configured.maps().stream().anyMatch(map -> map.maintenance())) {
            layout = "maintenance";
        } else if (session == null || !session.arena().enabled() || !session.arena().isReady()) {
            layout = "offline";
        } else if ((session.state() == GameState.WAITING || session.state() == GameState.COUNTDOWN)
                && session.playerCount() >= session.maximumPlayers()) {
            layout = "full";
        } else {
            layout = session.state().name().toLowerCase(Locale.ROOT);
        }
        final Map<String, String> placeholders = placeholders(arenaName, configured, session, layout);
        boolean changed = false;
        if (this.plugin.getConfig().getBoolean("join-signs.front.enabled", true)) {
            // The |= keeps changed true once any side differs, and every enabled side is still
            // rendered.
            changed |= renderSide(sign.getSide(Side.FRONT), lines("join-signs.layouts." + layout, layout, placeholders), "join-signs.front");
        }
        if (this.plugin.getConfig().getBoolean("join-signs.back.enabled", true)) {
            // With use-front-layouts the back reuses the front layout path; otherwise it reads
            // join-signs.back.layouts.
            final String path = this.plugin.getConfig().getBoolean("join-signs.back.use-front-layouts", true)
                    ? "join-signs.layouts." + layout
                    : "join-signs.back.layouts." + layout;
            changed |= renderSide(sign.getSide(Side.BACK), lines(path, layout, placeholders), "join-signs.back");
        }
        final boolean waxed = this.plugin.getConfig().getBoolean("join-signs.waxed", true);
        if (sign.isWaxed() != waxed) {
            sign.setWaxed(waxed);
            changed = true;
        }
        // The block state is written only on change, forced and without physics, so unchanged
        // signs are not rewritten on every refresh.
        if (changed) sign.update(true, false);
    }

    private boolean renderSide(final SignSide side, final List<String> lines, final String stylePath) {
        boolean changed = false;
        // Exactly four lines exist, because lines() always pads or trims the list to that length.
        for (int index = 0; index < 4; index++) {
            // Each line is parsed through messages.raw, and only lines whose component differs are
            // written.
            final Component rendered = this.messages.raw(lines.get(index));
            if (!side.line(index).equals(rendered)) {
                side.line(index, rendered);
                changed = true;
            }
        }
        // A side-specific glowing-text value wins; the shared join-signs.glowing-text is the
        // fallback, and it defaults to false.
        final boolean glowing = this.plugin.getConfig().getBoolean(stylePath + ".glowing-text",
                this.plugin.getConfig().getBoolean("join-signs.glowing-text", false));
        if (side.isGlowingText() != glowing) {
            side.setGlowingText(glowing);
            changed = true;
        }
        final String configuredColor = this.plugin.getConfig().getString(stylePath + ".text-color", "BLACK");
        DyeColor color;
        try {
            color = DyeColor.valueOf(configuredColor.toUpperCase(Locale.ROOT));
        } catch (final IllegalArgumentException ignored) {
            color = DyeColor.BLACK;
        }
        if (side.getColor() != color) {
            side.setColor(color);
            changed = true;
        }
        return changed;
    }

    private List<String> lines(
            final String path, final String layout, final Map<String, String> placeholders) {
        final List<String> configured = this.plugin.getConfig().getStringList(path);
        // An empty or missing layout uses the built-in lines; the list is then padded with blanks
        // or cut to four, so a configured fifth line is dropped.
        List<String> result = new ArrayList<>(configured.isEmpty() ? defaultLines(layout) : configured);
        while (result.size() < 4) result.add("");
        if (result.size() > 4) result = new ArrayList<>(result.subList(0, 4));
        for (int index = 0; index < result.size(); index++) {
            String rendered = result.get(index);
            // Tokens are replaced literally as %key% in map order. Because header goes first, a
            // %arena% written inside the header value is filled in by the later arena pass.
            for (final Map.Entry<String, String> placeholder : placeholders.entrySet()) {
                rendered = rendered.replace("%" + placeholder.getKey() + "%", placeholder.getValue());
            }
            result.set(index, rendered);
        }
        return result;
    }

    private Map<String, String> placeholders(
            final String arenaName, final Arena arena, final GameSession session, final String state) {
        // Insertion order matters to the replacement loop in lines(), which substitutes header
        // before the other keys.
        final Map<String, String> values = new LinkedHashMap<>();
        values.put("header", this.plugin.getConfig().getString(
                "join-signs.header", "<dark_gray>[<aqua><bold>RIB</bold></aqua><dark_gray>]"));
        values.put("arena", arenaName);
        values.put("state", state.toUpperCase(Locale.ROOT));
        // Without a session, numeric placeholders read 0 and text placeholders read -.
        values.put("players", session == null ? "0" : String.valueOf(session.playerCount()));
        values.put("max_players", session == null ? "0" : String.valueOf(session.maximumPlayers()));
        values.put("minimum_players", session == null ? "0" : String.valueOf(session.minimumPlayers()));
        values.put("countdown", session == null ? "0" : String.valueOf(session.countdownSeconds()));
        values.put("round", session == null ? "-" : session.roundId());
        values.put("mode", arena == null ? "-" : arena.mode().name());
        values.put("map", session == null || session.activeMap() == null ? "-" : session.activeMap().name());
        return values;
    }

    private List<String> defaultLines(final String layout) {
        final String status = switch (layout) {
            case "offline" -> "<dark_gray>● <bold>OFFLINE</bold>";
            case "maintenance" -> "<gold>● <bold>MAINTENANCE</bold>";
            // The countdown and starting layouts embed %countdown%, which lines() fills with the
            // session's countdownSeconds.
            case "countdown" -> "<gold>● <bold>START %countdown%s</bold>";
            case "preparing" -> "<aqua>● <bold>CREATING</bold>";
            case "starting" -> "<yellow>● <bold>READY %countdown%s</bold>";
            case "running" -> "<red>● <bold>RUNNING</bold>";
            case "ending" -> "<dark_red>● <bold>ENDING</bold>";
            case "full" -> "<red>● <bold>FULL</bold>";
            case "searching" -> "<yellow>● <bold>NEW ROUND</bold>";
            // Waiting and any state without its own case show the green JOIN line.
            default -> "<green>● <bold>JOIN</bold>";
        };
        final String details = switch (layout) {
            case "maintenance" -> "<gray>Please wait";
            case "searching", "preparing" -> "<gray>Preparing...";
            case "offline" -> "<gray>Unavailable";
            // Layouts other than maintenance, searching, preparing and offline show a player count
            // such as "3/8 PLAYERS".
            default -> "<white>%players%<dark_gray>/<white>%max_players% <gray>PLAYERS";
        };
        // Default order is header, arena name, status and details, which matches the four sign
        // lines.
        return List.of("%header%", "<white><bold>%arena%</bold>", status, details);
    }
}
