/*
 * Tests player statistics. It checks that rounds in arena duel are recorded in stats.yml and kept
 * across a restart, and it covers the /stats and /top commands and the storage status shown by
 * /rib storage. It also checks the fallback to the file when MySQL cannot be reached, and MariaDB
 * storage that adds missing columns to an older table. STATS seeds four players, round builds the
 * script of one round with a given winner and loser, and write puts a file into the data folder
 * before a run. The "sleep" and "wait" lines after commands leave time for answers that arrive
 * later in the output.
 */
package de.telratec.vrandomitembattle.stats;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.telratec.vrandomitembattle.StandInHost;
import standin.StandInServer;

class StatisticsTest {
    /** Four players with stored statistics; damage is kept in hundredths. */
    static final String STATS = """
            players:
              00000000-0000-0000-0000-00000000000a: {name: Ann, wins: 3, kills: 1, damage-dealt: 1234, items-received: 5, best-win-streak: 2, games: 3}
              00000000-0000-0000-0000-00000000000b: {name: Bob, wins: 1, kills: 4, games: 5, deaths: 4, current-win-streak: 1, best-win-streak: 1}
              00000000-0000-0000-0000-00000000000c: {name: Cid, wins: 2, kills: 2}
              00000000-0000-0000-0000-00000000000d: {name: Dan, kills: 3}
            """;

    @Test
    void twoRoundsAreRecordedInStatsYmlAndKeptAcrossARestart(@TempDir Path server) throws Exception {
        StandInHost.writeArena(server, "duel", "SOLO", 2, 1, "arena1");
        // The reconnect system is on, so that a quit in the round counts as a disconnect.
        write(server, "matches.yml", "matches-version: 4\ninitial-setup: {completed: true, systems-version: 3}\nreconnect: {enabled: true}\n");
        // Bob wins the first round and Alice the second. All lines are flattened into a single
        // script.
        StandInHost.run(server, Stream.of(new String[] {"join Alice", "join Bob"}, round("Bob", "Alice"), round("Alice", "Bob"))
                .flatMap(Stream::of).toArray(String[]::new));

        YamlConfiguration stats = YamlConfiguration.loadConfiguration(new File(StandInHost.dataFolder(server), "stats.yml"));
        var alice = stats.getConfigurationSection("players." + StandInServer.offlineUuid("Alice"));
        var bob = stats.getConfigurationSection("players." + StandInServer.offlineUuid("Bob"));
        assertEquals("Alice", alice.getString("name"));
        assertEquals(2, alice.getLong("games"));
        assertEquals(1, alice.getLong("wins"));
        assertEquals(1, alice.getLong("kills"));
        assertEquals(1, alice.getLong("deaths"));
        // Alice lost the first round and quit during it, which gives her one disconnect and one
        // death.
        assertEquals(1, alice.getLong("disconnects"));
        // Alice's only hit was the 5 she dealt in the second round, stored as 500 hundredths.
        assertEquals(500, alice.getLong("damage-dealt"));
        // In the first round Alice took Bob's hit of 5 (500) plus 100 from the void (10000), which
        // gives 10500.
        assertEquals(10500, alice.getLong("damage-taken"));
        assertTrue(alice.getLong("items-received") > 0);
        // Alice won the last round, so her current streak is 1.
        assertEquals(1, alice.getLong("current-win-streak"));
        // Bob won the first round and lost the second: the loss resets his current streak only.
        assertEquals(1, bob.getLong("wins"));
        assertEquals(0, bob.getLong("current-win-streak"));
        assertEquals(1, bob.getLong("best-win-streak"));

        // A fresh run reads the saved file back, and the name is given in lower case.
        String out = StandInHost.run(server, "console /stats bob", "sleep 0.3", "wait 1");
        assertTrue(out.contains("[console] chat: VRandomItemBattle Statistics of Bob"), out);
        assertTrue(out.contains("chat: VRandomItemBattle Games: 2"), out);
        assertTrue(out.contains("chat: VRandomItemBattle Best win streak: 1"), out);
    }

    @Test
    void statsShowsOwnAndOtherPlayersWithItsAnswers(@TempDir Path server) throws Exception {
        write(server, "stats.yml", STATS);
        // Carol is an operator and Ann is not. Ann's look-up of Bob is refused while Carol's is
        // answered. The console without a name, and Ann with two names, both get the usage line.
        String out = StandInHost.run(server, "join Ann", "join Carol op", "Ann /stats", "Ann /stats Bob", "Carol /stats bob",
                "Carol /stats Nobody", "console /stats", "Ann /stats a b", "console /rib storage", "sleep 0.3", "wait 1");
        assertTrue(out.contains("""
                [Ann] chat: VRandomItemBattle Statistics of Ann
                [Ann] chat: VRandomItemBattle Games: 3
                [Ann] chat: VRandomItemBattle Wins: 3
                [Ann] chat: VRandomItemBattle Kills: 1
                [Ann] chat: VRandomItemBattle Deaths: 0
                [Ann] chat: VRandomItemBattle Damage dealt: 12.34
                [Ann] chat: VRandomItemBattle Damage taken: 0.00
                [Ann] chat: VRandomItemBattle Items received: 5
                [Ann] chat: VRandomItemBattle Disconnects: 0
                [Ann] chat: VRandomItemBattle Current win streak: 0
                [Ann] chat: VRandomItemBattle Best win streak: 2
                """), out);
        assertTrue(out.contains("[Ann] chat: VRandomItemBattle You do not have permission to do that."), out);
        assertTrue(out.contains("[Carol] chat: VRandomItemBattle Statistics of Bob\n[Carol] chat: VRandomItemBattle Games: 5"), out);
        assertTrue(out.contains("[Carol] chat: VRandomItemBattle No statistics were found for that player."), out);
        assertTrue(out.contains("[console] chat: VRandomItemBattle Usage: /stats [player]"), out);
        assertTrue(out.contains("[Ann] chat: VRandomItemBattle Usage: /stats [player]"), out);
        assertTrue(out.contains("[console] chat: VRandomItemBattle Statistics storage: FILE"), out);

        // With statistics disabled in storage.yml, /stats refuses and /top reports the leaderboard
        // as unavailable.
        write(server, "storage.yml", "storage-version: 3\nstatistics: {enabled: false}\n");
        out = StandInHost.run(server, "join Ann", "Ann /stats", "Ann /top");
        assertTrue(out.contains("[Ann] chat: VRandomItemBattle Statistics are disabled on this server."), out);
        assertTrue(out.contains("[Ann] chat: VRandomItemBattle LEADERBOARD UNAVAILABLE"), out);
    }

    @Test
    void topListsALeaderboardWithItsAliasesAndAmounts(@TempDir Path server) throws Exception {
        write(server, "stats.yml", STATS);
        // A bare /top lists all four players by WINS, and "kills 3" limits the list to three. The
        // aliases damage, items and streak give DAMAGE_DEALT, ITEMS_RECEIVED and BEST_WIN_STREAK.
        // "bogus" and "kills 101" give usage, and current-win-streak is reported as unavailable.
        String out = StandInHost.run(server, "join Ann", "Ann /top", "sleep 0.3", "wait 1", "Ann /top kills 3", "sleep 0.3",
                "wait 1", "Ann /top damage 1", "Ann /top items 1", "Ann /top streak 1", "Ann /top bogus", "Ann /top kills 101",
                "Ann /top current-win-streak", "sleep 0.3", "wait 1");
        assertTrue(out.contains("""
                [Ann] chat: VRandomItemBattle Top 4 by WINS
                [Ann] chat: VRandomItemBattle #1 Ann - 3 WINS
                [Ann] chat: VRandomItemBattle #2 Cid - 2 WINS
                [Ann] chat: VRandomItemBattle #3 Bob - 1 WINS
                [Ann] chat: VRandomItemBattle #4 Dan - 0 WINS
                """), out);
        // The loading notice must come before the list, which is printed only after the real
        // sleep.
        assertTrue(out.indexOf("Loading the WINS") < out.indexOf("Top 4 by WINS"), out);
        assertTrue(out.contains("""
                [Ann] chat: VRandomItemBattle Top 3 by KILLS
                [Ann] chat: VRandomItemBattle #1 Bob - 4 KILLS
                [Ann] chat: VRandomItemBattle #2 Dan - 3 KILLS
                [Ann] chat: VRandomItemBattle #3 Cid - 2 KILLS
                """), out);
        assertTrue(out.contains("#1 Ann - 12.34 DAMAGE_DEALT"), out);
        assertTrue(out.contains("#1 Ann - 5 ITEMS_RECEIVED"), out);
        assertTrue(out.contains("#1 Ann - 2 BEST_WIN_STREAK"), out);
        assertEquals(2, out.split("\\[Ann\\] chat: VRandomItemBattle Usage: /top", -1).length - 1, out);
        assertTrue(out.contains("[Ann] chat: VRandomItemBattle LEADERBOARD UNAVAILABLE"), out);
    }

    @Test
    void storageFallsBackToTheFileWhenMySqlCannotBeReached(@TempDir Path server) throws Exception {
        int closedPort;
        // Binding port 0 takes a free port. Once the socket is closed nothing listens there, so
        // the MySQL connection attempts are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        write(server, "stats.yml", STATS);
        // %s is filled with fallback-to-file true for the first run and false for the second.
        String mysql = "storage-version: 3\nstorage:\n  type: MYSQL\n  fallback-to-file: %s\n  mysql: {host: 127.0.0.1, port: "
                + closedPort + ", connect-timeout-seconds: 2}\n";
        write(server, "storage.yml", mysql.formatted("true"));
        // The three real seconds let the two-second connect timeout run out before the storage
        // status is asked for.
        String out = StandInHost.run(server, "wait 1", "sleep 3", "console /rib storage", "console /stats Bob", "sleep 0.3", "wait 1");
        assertTrue(out.contains("[console] chat: VRandomItemBattle Statistics storage: FILE (MYSQL FALLBACK)"), out);
        assertTrue(out.contains("[console] chat: VRandomItemBattle Statistics of Bob"), out);

        write(server, "storage.yml", mysql.formatted("false"));
        out = StandInHost.run(server, "wait 1", "sleep 3", "console /rib storage", "console /stats Bob", "sleep 0.3", "wait 1");
        // Without the fallback, the statistics are unavailable and Bob's stored file entry is not
        // found.
        assertTrue(out.contains("[console] chat: VRandomItemBattle Statistics storage: UNAVAILABLE"), out);
        assertTrue(out.contains("[console] chat: VRandomItemBattle No statistics were found for that player."), out);
        assertFalse(out.contains("Statistics of Bob"), out);
    }

    /** Runs where .ci/run has started MariaDB and named it in VRIB_MYSQL_* (host, port, database, user, password). */
    @Test
    void mySqlStorageKeepsRoundsInMariaDbAndAddsColumnsToAnOldTable(@TempDir Path server) throws Exception {
        String host = System.getenv("VRIB_MYSQL_HOST");
        // The test is skipped when VRIB_MYSQL_HOST is unset.
        assumeTrue(host != null, "no MariaDB given in VRIB_MYSQL_HOST");
        String port = System.getenv("VRIB_MYSQL_PORT"), database = System.getenv("VRIB_MYSQL_DATABASE");
        String user = System.getenv("VRIB_MYSQL_USER"), password = System.getenv("VRIB_MYSQL_PASSWORD");
        // Loading the driver class registers it with DriverManager, which the getConnection calls
        // below rely on.
        Class.forName("de.telratec.vrandomitembattle.libs.mysql.cj.jdbc.Driver");
        String url = "jdbc:mysql://" + host + ":" + port + "/" + database;
        try (Connection connection = DriverManager.getConnection(url, user, password)) {
            // Dropping the table first gives each run a fresh table in the old layout.
            connection.createStatement().executeUpdate("DROP TABLE IF EXISTS vrib_test_player_stats");
            // A table of an older version, without the damage, item, disconnect and streak columns.
            connection.createStatement().executeUpdate("CREATE TABLE vrib_test_player_stats (player_uuid CHAR(36) NOT NULL PRIMARY KEY,"
                    + " player_name VARCHAR(16) NOT NULL, games BIGINT NOT NULL DEFAULT 0, wins BIGINT NOT NULL DEFAULT 0,"
                    + " kills BIGINT NOT NULL DEFAULT 0, deaths BIGINT NOT NULL DEFAULT 0)");
            // Eve's row fills the six old columns with 4 games, 3 wins, 9 kills and 1 death.
            var insert = connection.prepareStatement("INSERT INTO vrib_test_player_stats VALUES (?, 'Eve', 4, 3, 9, 1)");
            insert.setString(1, "00000000-0000-0000-0000-00000000000e");
            insert.executeUpdate();
        }
        StandInHost.writeArena(server, "duel", "SOLO", 2, 1, "arena1");
        write(server, "matches.yml", "matches-version: 4\ninitial-setup: {completed: true, systems-version: 3}\nreconnect: {enabled: true}\n");
        // The table-prefix vrib_test_ makes the plugin use the table prepared above.
        write(server, "storage.yml", "storage-version: 3\nstorage:\n  type: MYSQL\n  mysql: {host: " + host + ", port: " + port
                + ", database: " + database + ", username: " + user + ", password: '" + password + "', table-prefix: vrib_test_}\n");
        // Alice wins one round. The console then asks for the storage status, Eve's statistics and
        // the top two by kills.
        String out = StandInHost.run(server, Stream.of(new String[] {"join Alice", "join Bob"}, round("Alice", "Bob"),
                new String[] {"console /rib storage", "console /stats eve", "console /top kills 2", "sleep 0.5", "wait 1"})
                .flatMap(Stream::of).toArray(String[]::new));
        assertTrue(out.contains("[console] chat: VRandomItemBattle Statistics storage: MYSQL"), out);
        // Eve's old row must read back with "Damage dealt: 0.00", so the added columns start at
        // zero for her.
        assertTrue(out.contains("[console] chat: VRandomItemBattle Kills: 9\n[console] chat: VRandomItemBattle Deaths: 1\n"
                + "[console] chat: VRandomItemBattle Damage dealt: 0.00"), out);
        assertTrue(out.contains("#1 Eve - 9 KILLS\n[console] chat: VRandomItemBattle #2 Alice - 1 KILLS"), out);

        try (Connection connection = DriverManager.getConnection(url, user, password); ResultSet rows = connection.createStatement()
                .executeQuery("SELECT player_name, games, wins, deaths, damage_dealt, disconnects, current_win_streak, best_win_streak"
                        + " FROM vrib_test_player_stats ORDER BY player_name")) {
            // Each row's eight columns are joined into one line. For example, Alice has 1 game, 1
            // win, 0 deaths, 500 damage dealt, 0 disconnects and streaks of 1 and 1.
            StringBuilder table = new StringBuilder();
            while (rows.next()) {
                // A space follows every column except the eighth, which ends the row with a
                // newline.
                for (int column = 1; column <= 8; column++) table.append(rows.getString(column)).append(column < 8 ? " " : "\n");
            }
            assertEquals("Alice 1 1 0 500 0 1 1\nBob 1 0 1 0 1 0 0\nEve 4 3 1 0 0 0 0\n", table.toString());
        }
    }

    /** One round in the arena duel: the loser quits and comes back, is hit by the winner and falls into the void. */
    static String[] round(String winner, String loser) {
        // The round is running after 27 waited units. The winner's hit of 5 gives 500 hundredths
        // of damage dealt and a kill once the loser dies in the void.
        return new String[] {winner + " /rib join duel", loser + " /rib join duel", "wait 27", "quit " + loser, "join " + loser,
                "hit " + winner + " " + loser + " 5", "damage " + loser + " 100 VOID", "wait 15",
                // The next lobby is searched for two real seconds after the round started.
                "sleep 2.1", "wait 1"};
    }

    /**
     * Creates the data folder when it does not exist yet and overwrites the named file with the
     * given text.
     */
    static void write(Path server, String name, String content) throws Exception {
        File data = StandInHost.dataFolder(server);
        data.mkdirs();
        Files.writeString(data.toPath().resolve(name), content);
    }
}
