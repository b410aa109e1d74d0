/*
 * Tests the BUNGEE deployment mode by writing network.yml next to a one-arena setup and reading
 * proxy, kick, chat and console lines from the run output. On the GAME side, the tests cover
 * admitting arriving players, sending leavers and finishers to a lobby, and restarting after setup
 * or after a round. They also cover the network admin command saving each value to network.yml,
 * and routing from a LOBBY server to the game servers listed for an arena. GAME and ROUND are
 * shared parts, and start and round assemble them with each test's own lines.
 */
package de.telratec.vrandomitembattle.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.telratec.vrandomitembattle.StandInHost;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NetworkModeTest {
    /**
     * Each test appends further indented keys to this text, so they land inside the bungee block.
     */
    private static final String GAME = "network-version: 8\ndeployment-mode: BUNGEE\nbungee:\n  server-role: GAME\n"
            + "  current-server-name: game-1\n";
    /**
     * Alice and Bob arrive, time passes and Bob takes 100 damage, which ends the round in the
     * tests built on this script.
     */
    private static final String[] ROUND = {"join Alice", "join Bob", "wait 1", "wait 20", "damage Bob 100"};

    /**
     * Writes arena alpha with map alpha_map, overwrites network.yml with the given text, then runs
     * the script and returns its output.
     */
    private static String start(Path server, String network, String... lines) throws Exception {
        StandInHost.writeArena(server, "alpha", "SOLO", 2, 1, "alpha_map");
        Files.writeString(StandInHost.dataFolder(server).toPath().resolve("network.yml"), network);
        return StandInHost.run(server, lines);
    }

    /**
     * ROUND comes first and the given lines follow. For example, round("wait 6") gives six lines
     * that end in "wait 6".
     */
    private static String[] round(String... after) {
        String[] lines = new String[ROUND.length + after.length];
        System.arraycopy(ROUND, 0, lines, 0, ROUND.length);
        System.arraycopy(after, 0, lines, ROUND.length, after.length);
        return lines;
    }

    @Test
    void gameServerAdmitsArrivalsAndSendsLeaversAndFinishersToTheLobby(@TempDir Path server) throws Exception {
        // Carl arrives as third player (3/4) and leaves before the round ends. He must be sent to
        // the lobby before Alice's win message, while Alice and Bob are sent there only after it.
        String out = start(server, GAME + "  lobby-server: lobby\n  auto-join: {arena: alpha}\n",
                "join Alice", "join Bob", "join Carl", "wait 1", "Carl /rib leave", "wait 20", "damage Bob 100", "wait 20");
        assertTrue(out.contains("GAME backend admission is ready: every arriving player will join arena alpha."), out);
        assertTrue(out.contains("[Carl] chat: VRandomItemBattle Carl joined alpha (3/4)"), out);
        assertTrue(out.indexOf("[Carl] proxy: Connect lobby") < out.indexOf("[Alice] chat: VRandomItemBattle Alice won"), out);
        assertTrue(out.contains("[Alice] proxy: Connect lobby") && out.contains("[Bob] proxy: Connect lobby"), out);
        assertTrue(out.contains("the empty backend remains online"), out);
    }

    @Test
    void withoutANamedArenaTheReadyOneIsUsedAndAFailedArrivalGoesBack(@TempDir Path server) throws Exception {
        // No auto-join arena is named, so alpha is used and a warning is printed. Carl arrives
        // after the round has begun. He is expected to fail both of the max-attempts and be sent
        // to lobby-1, the first name in the list.
        String out = start(server, GAME + "  lobby-server: lobby-1,lobby-2\n  auto-join: {max-attempts: 2}\n",
                round("join Carl", "wait 3"));
        assertTrue(out.contains("Network configuration: GAME role has no auto-join.arena"), out);
        assertTrue(out.contains("[Bob] chat: VRandomItemBattle Bob joined alpha (2/4)"), out);
        assertTrue(out.contains("Could not place Carl into a backend arena after 2 attempts."), out);
        assertTrue(out.contains("[Carl] proxy: Connect lobby-1"), out);
    }

    @Test
    void restartAfterRoundSendsPlayersToTheWildcardLobbyTheProxyNamesThenStops(@TempDir Path server) throws Exception {
        // With the wildcard lobby-*, the backend asks the proxy for its servers. The GetServers
        // answer sent in for Alice lists lobby-1 and lobby-2 beside game-1, and both lobbies must
        // receive a player before the backend stops.
        String out = start(server, GAME + "  lobby-server: lobby-*\n  auto-join: {arena: alpha}\n"
                + "  restart-after-round: {enabled: true}\n",
                round("wait 6", "proxy Alice GetServers lobby-1,game-1,lobby-2", "wait 2"));
        assertTrue(out.contains("proxy: GetServers"), out);
        assertTrue(out.contains("proxy: Connect lobby-1") && out.contains("proxy: Connect lobby-2"), out);
        assertTrue(out.contains("Stopping the empty GAME backend after the completed round."), out);
        assertFalse(out.contains("> stop"), out);
    }

    @Test
    void restartAfterSetupRunsAfterTheWizardsConfirm(@TempDir Path server) throws Exception {
        // Twelve "disable" answers come first. The later answers keep the arena, choose solo, give
        // the numbers, and mark two corner points with set and two spawn spots with add on
        // alpha_map before confirming.
        List<String> lines = new java.util.ArrayList<>(List.of("join Admin op", "Admin /setup alpha"));
        for (int step = 0; step < 12; step++) lines.add("Admin disable");
        lines.addAll(List.of("Admin keep", "Admin solo", "Admin 2", "Admin 10", "Admin off", "Admin off",
                "Admin alpha_map", "Admin alpha_map", "tp Admin alpha_map -20 0 -20", "Admin set",
                "tp Admin alpha_map 20 120 20", "Admin set", "tp Admin alpha_map -5.5 64 0.5", "Admin add",
                "tp Admin alpha_map 2.5 64 0.5", "Admin add", "Admin done", "Admin skip", "Admin global",
                "Admin legacy", "Admin no", "Admin confirm", "wait 3"));
        // restart-after-setup is on with a two-second delay and action STOP. After it has run,
        // network.yml must record the setup restart as completed.
        String out = start(server, GAME + "  lobby-server: lobby\n"
                + "  restart-after-setup: {enabled: true, delay-seconds: 2, action: STOP}\n", lines.toArray(String[]::new));
        assertTrue(out.contains("Setup complete. The server will stop in 2 seconds."), out);
        // The order matters: the admin is sent to the lobby only after the restart notice has been
        // printed.
        assertTrue(out.indexOf("[Admin] proxy: Connect lobby") > out.indexOf("The game server is restarting now."), out);
        assertTrue(out.contains("Stopping the empty GAME backend"), out);
        assertTrue(YamlConfiguration.loadConfiguration(new File(StandInHost.dataFolder(server), "network.yml"))
                .getBoolean("bungee.restart-after-setup.completed"));
    }

    @Test
    void networkCommandSetsAndSavesEachValueAndRestartsOnConfirm(@TempDir Path server) throws Exception {
        // Only the version and the mode are given, so the empty current server name is reported at
        // start. Each subcommand then sets one value. game/3 is not expected in the saved list,
        // and removing game-2 leaves only game-4.
        String out = start(server, "network-version: 8\ndeployment-mode: BUNGEE\n",
                "console /rib network role GAME", "console /rib network current game-1",
                "console /rib network lobby lobby-*", "console /rib network addserver game-2",
                "console /rib network addserver game/3", "console /rib network addserver game-4",
                "console /rib network removeserver game-2", "console /rib network arena alpha",
                "console /rib network autojoin off", "console /rib network setuprestart on",
                "console /rib network roundrestart on restart", "console /rib network status",
                "join Alice", "console /rib network restart confirm", "wait 12");
        assertTrue(out.contains("Network configuration: bungee.current-server-name is empty"), out);
        assertTrue(out.contains("Network admin commands:"), out);
        assertTrue(out.contains("[console] chat: - GAME role has bungee.auto-join.enabled set to false"), out);
        assertTrue(out.contains("[Alice] proxy: GetServers"), out);
        // Alice joined before the confirmed restart and is expected to be kicked with a
        // round-complete message.
        assertTrue(out.contains("[Alice] kick: ROUND COMPLETE"), out);
        assertTrue(out.contains("Startup script './start.sh' does not exist!"), out);
        YamlConfiguration network = YamlConfiguration.loadConfiguration(
                new File(StandInHost.dataFolder(server), "network.yml"));
        assertEquals("GAME", network.getString("bungee.server-role"));
        assertEquals("game-1", network.getString("bungee.current-server-name"));
        assertEquals("lobby-*", network.getString("bungee.lobby-server"));
        assertEquals(List.of("game-4"), network.getStringList("bungee.game-servers"));
        assertEquals("alpha", network.getString("bungee.auto-join.arena"));
        assertFalse(network.getBoolean("bungee.auto-join.enabled"));
        assertTrue(network.getBoolean("bungee.restart-after-setup.enabled"));
        assertTrue(network.getBoolean("bungee.restart-after-round.enabled"));
        assertEquals("RESTART", network.getString("bungee.restart-after-round.action"));
    }

    @Test
    void lobbySignAndJoinCommandRouteToTheArenasGameServersInTurn(@TempDir Path server) throws Exception {
        StandInHost.writeArena(server, "beta", "SOLO", 2, 1, "beta_map");
        // On a LOBBY server, arena alpha lists game-1 and game-2. The sign click sends Carl to the
        // first one and Dave's join command sends him to the next. Beta has no servers listed, so
        // Eve is told that none is available.
        String out = start(server, "network-version: 8\ndeployment-mode: BUNGEE\nbungee:\n  server-role: LOBBY\n"
                + "  current-server-name: lobby\n  arena-servers: {alpha: [game-1, game-2]}\n",
                "join Admin op", "sign Admin 3 64 3 [rib]|alpha||", "join Carl", "use Carl 3 64 3",
                "join Dave", "Dave /rib join alpha", "join Eve", "Eve /rib join beta");
        assertTrue(out.contains("[Carl] proxy: Connect game-1"), out);
        assertTrue(out.contains("[Carl] chat: VRandomItemBattle Sending you to a game server..."), out);
        assertTrue(out.contains("[Dave] proxy: Connect game-2"), out);
        // Dave is routed to a game server instead of joining alpha locally on the lobby.
        assertFalse(out.contains("Dave joined alpha"), out);
        assertTrue(out.contains("[Eve] chat: VRandomItemBattle No game server is available right now."), out);
    }
}
