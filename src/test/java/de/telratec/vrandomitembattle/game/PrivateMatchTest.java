/*
 * Covers private matches and best-of tournaments from end to end. Each test writes arena a1 and a
 * matches.yml that turns on the feature under test, boots the plugin through StandInHost with
 * typed commands, and checks the reply to each command. after cuts the output into the part echoed
 * for one typed line, so a message is tied to the command that caused it. Waits and hits drive
 * rounds to their end, and some tests inspect the world or edit arenas.yml directly.
 */
package de.telratec.vrandomitembattle.game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.telratec.vrandomitembattle.StandInHost;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class PrivateMatchTest {
    /**
     * Shared start of the reply to any refused create.
     */
    private static final String REFUSED = "Could not create the match";

    /**
     * JUnit fills this with a fresh temporary directory for each test, and setUp and every run use
     * it as the server root.
     */
    @TempDir
    Path server;

    /**
     * matches.yml is written whole, so it holds only the initial-setup block followed by the
     * settings each test passes in.
     */
    private void setUp(String matches) throws IOException {
        StandInHost.writeArena(server, "a1", "SOLO", 2, 1, "m1");
        Files.writeString(StandInHost.dataFolder(server).toPath().resolve("matches.yml"),
                "initial-setup: {completed: true, systems-version: 3}\n" + matches);
    }

    /** What the server printed for one typed line, up to the next one. */
    private static String after(String output, String line) {
        // The output echoes each typed line as "> " plus the line, so this finds the first time it
        // was typed. A line typed twice, such as hit Alice Bob 100 in the best-of-three test,
        // resolves to its first use.
        int start = output.indexOf("> " + line + "\n");
        assertTrue(start >= 0, line);
        // The part ends at the next echoed line; searching from start + 1 skips the "> " at start
        // itself, and with no later echo the part runs to the end of the output.
        int end = output.indexOf("\n> ", start + 1);
        return output.substring(start, end < 0 ? output.length() : end);
    }

    @Test
    void privateMatchByCodeAndInviteStartedByItsOwnerAndPlayedToAWinner() throws Exception {
        setUp("private-matches: {enabled: true}\n");
        // Bob tries INVITE before any invite, Carl tries a wrong code and then the code, and Carl
        // also tries to start without owning the match. Dora and Eve try the public join while the
        // private round runs, and Alice then kills both opponents to win.
        String out = StandInHost.run(server, "join Alice", "join Bob", "join Carl", "join Dora", "join Eve",
                "Alice /rib private create a1 alpha", "Bob /private join INVITE", "Alice /private invite Bob",
                "Bob /private join invite", "Carl /private join wrong", "Carl /private join ALPHA",
                "Carl /private start", "Bob /private status", "Alice /private start",
                "Dora /rib join a1", "Eve /rib join a1", "wait 14",
                "hit Alice Bob 100", "hit Alice Carl 100", "wait 8", "console /private list");
        // The code alpha is stored and shown in upper case, and a private match defaults to best
        // of 1.
        assertTrue(after(out, "Alice /rib private create a1 alpha").contains("Private match created in a1. Code: ALPHA (Best of 1)"), out);
        assertTrue(after(out, "Bob /private join INVITE").contains("No private match uses that code."), out);
        assertTrue(after(out, "Alice /private invite Bob").contains("[Bob] chat: VRandomItemBattle You were invited to a private match. Use /private join ALPHA"), out);
        // Once Bob is invited, the word invite joins even in lower case.
        assertTrue(after(out, "Bob /private join invite").contains("Bob joined a1 (2/4)"), out);
        assertTrue(after(out, "Carl /private join wrong").contains("No private match uses that code."), out);
        // Carl joins with ALPHA although the owner typed alpha.
        assertTrue(after(out, "Carl /private join ALPHA").contains("Carl joined a1 (3/4)"), out);
        assertTrue(after(out, "Carl /private start").contains("You are not allowed to do that in this match."), out);
        assertTrue(after(out, "Bob /private status").contains("Arena: a1 | Code: ALPHA | Players: 3"), out);
        assertTrue(after(out, "Alice /private start").contains("[Alice] chat: Private round started."), out);
        // The public lobby must not start a round on the world the private round holds.
        String whileRunning = out.substring(0, out.indexOf("> hit Alice Bob 100"));
        // The output before the hits covers the private round, so neither public joiner may be
        // teleported to map m1 in it.
        assertFalse(whileRunning.contains("[Dora] teleport: m1") || whileRunning.contains("[Eve] teleport: m1"), out);
        assertTrue(after(out, "hit Alice Carl 100").contains("[Bob] chat: VRandomItemBattle Alice won the round!"), out);
        // The finished match is no longer listed.
        assertTrue(after(out, "console /private list").contains("None."), out);
    }

    @Test
    void createIsRefusedForEachRule() throws Exception {
        // At most two private matches may exist, and tournament creation needs the manage
        // permission, which Olga has as op and Carl lacks.
        setUp("private-matches: {enabled: true, maximum-per-server: 2}\n"
                + "tournaments: {enabled: true, permission: vrandomitembattle.private.manage}\n");
        // Arena bare is written without map names.
        StandInHost.writeArena(server, "bare", "SOLO", 2, 1);
        String out = StandInHost.run(server, "join Alice", "join Olga op", "join Carl",
                "Carl /tournament create a1", "Olga /tournament create a1 2", "Alice /private create nope",
                "Alice /private create bare", "Alice /private create a1 ab", "Alice /private create a1 a.b.c",
                "Alice /private create a1 alpha", "Olga /tournament create a1 Alpha", "Olga /tournament create a1 5 beta",
                "Carl /private create a1", "Olga /tournament list", "Alice /tournament list");
        assertTrue(after(out, "Carl /tournament create a1").contains("You are not allowed to do that"), out);
        // Refused in turn: best of 2, the arena without maps, the codes ab and a.b.c, Alpha, which
        // differs from the existing ALPHA only in case, and Carl's create once ALPHA and BETA
        // reach the limit of two.
        for (String line : new String[] {"Olga /tournament create a1 2", "Alice /private create bare",
                "Alice /private create a1 ab", "Alice /private create a1 a.b.c", "Olga /tournament create a1 Alpha",
                "Carl /private create a1"}) {
            assertTrue(after(out, line).contains(REFUSED), line + "\n" + out);
        }
        assertTrue(after(out, "Alice /private create nope").contains("Unknown arena."), out);
        assertTrue(after(out, "Alice /private create a1 alpha").contains("Code: ALPHA (Best of 1)"), out);
        // In a tournament create the best-of count comes before the code, here 5 and beta.
        assertTrue(after(out, "Olga /tournament create a1 5 beta").contains("Tournament created in a1. Code: BETA (Best of 5)"), out);
        String list = after(out, "Olga /tournament list");
        // The tournament list shows BETA with its player count and leaves out the private match
        // ALPHA.
        assertTrue(list.contains("| 1/4 | BETA") && !list.contains("ALPHA"), out);
        // Alice may create a private match but lacks the permission to list tournaments.
        assertTrue(after(out, "Alice /tournament list").contains("You are not allowed to do that"), out);
    }

    @ParameterizedTest
    @CsvSource({"OPEN, true, true", "CODE, false, true", "CODE_OR_INVITE, true, true", "INVITE, true, false"})
    void joinFollowsTheAccessMode(String mode, boolean invitedJoins, boolean uninvitedJoins) throws Exception {
        setUp("private-matches: {enabled: true, access-mode: " + mode + "}\n");
        String out = StandInHost.run(server, "join Alice", "join Bob", "join Carl", "Alice /private create a1 gamma",
                "Alice /private invite Bob", "Bob /private join INVITE", "Carl /private join gamma",
                "Carl /tournament create a1");
        assertEquals(invitedJoins, after(out, "Bob /private join INVITE").contains("Bob joined a1"), out);
        assertEquals(uninvitedJoins, after(out, "Carl /private join gamma").contains("Carl joined a1"), out);
        if (!uninvitedJoins) assertTrue(after(out, "Carl /private join gamma").contains("You are not invited to that match."), out);
        // Tournaments stay disabled in this setup, so create is refused whatever the access mode.
        assertTrue(after(out, "Carl /tournament create a1").contains("Tournaments are disabled on this server."), out);
    }

    @Test
    void ownerChoosesSettingsBeforeTheRoundAndCloses() throws Exception {
        setUp("private-matches: {enabled: true}\n");
        // Round modifiers are switched on in their own file before the boot.
        Files.writeString(StandInHost.dataFolder(server).toPath().resolve("modifiers.yml"), "round-modifiers: {enabled: true}\n");
        String out = StandInHost.run(server, "join Alice", "join Bob", "Alice /private create a1 delta",
                "Bob /private join delta", "Bob /private settings modifiers GLOWING", "Alice /private settings loot-profile nothing",
                "Alice /private settings loot-profile classic", "Alice /private settings modifiers speed",
                "Alice /private status", "Alice /private start", "Alice /private settings modifiers GLOWING",
                "Alice /private close", "Bob /private status");
        assertTrue(after(out, "Bob /private settings modifiers GLOWING").contains("not allowed"), out);
        // nothing is refused as a loot profile, while classic and speed are taken in lower case
        // and stored as CLASSIC and SPEED.
        assertTrue(after(out, "Alice /private settings loot-profile nothing").contains("Unknown, disabled, or forbidden setting value."), out);
        assertTrue(after(out, "Alice /private settings modifiers speed").contains("Match settings updated."), out);
        assertTrue(after(out, "Alice /private status").contains("Loot profile: CLASSIC\n[Alice] chat: Modifiers: SPEED"), out);
        // The chosen modifier is announced to the other player when the round starts.
        assertTrue(after(out, "Alice /private start").contains("[Bob] chat: VRandomItemBattle Round modifiers: SPEED"), out);
        // Once the round has started, settings can no longer be changed.
        assertTrue(after(out, "Alice /private settings modifiers GLOWING").contains("forbidden"), out);
        String close = after(out, "Alice /private close");
        // Closing sends Bob to world 0.5 64 0.5 and tells him why.
        assertTrue(close.contains("[Bob] teleport: world 0.5 64 0.5") && close.contains("The private match was closed."), out);
        // After the close, Bob's status request is refused.
        assertTrue(after(out, "Bob /private status").contains("not allowed"), out);
    }

    @Test
    void bestOfThreeTournamentRunsToItsEnd() throws Exception {
        // Tournaments are created here without a count, so the default best of 3, first to 2,
        // applies.
        setUp("tournaments: {enabled: true}\n");
        // Alice wins rounds 1 and 3 and Bob round 2, while Carl tries to join between rounds; the
        // waits give each series round time to start before its hit.
        String out = StandInHost.run(server, "join Alice", "join Bob", "join Carl", "Alice /tournament create a1 cups",
                "Bob /tournament join cups", "Alice /tournament start", "wait 6", "hit Alice Bob 100", "wait 8",
                "Carl /tournament join cups", "wait 16", "hit Bob Alice 100", "wait 24", "hit Alice Bob 100", "wait 8",
                "console /tournament list");
        assertTrue(after(out, "Alice /tournament create a1 cups").contains("Code: CUPS (Best of 3)"), out);
        assertTrue(after(out, "hit Alice Bob 100").contains("Round 1 is over. Series: Alice 1 (first to 2)"), out);
        assertTrue(out.contains("[Bob] chat: VRandomItemBattle Series round 2 is starting. Score: Alice 1 (first to 2)"), out);
        // Once the series has started, a new player is refused.
        assertTrue(after(out, "Carl /tournament join cups").contains("no longer accepts new players"), out);
        assertTrue(after(out, "hit Bob Alice 100").contains("Round 2 is over. Series: Alice 1 | Bob 1 (first to 2)"), out);
        // Alice's second win decides the series 2 to 1 after round 3.
        assertTrue(out.contains("The series is decided after round 3! Final score: Alice 2 | Bob 1 (first to 2)"), out);
        // The finished tournament is removed from the list.
        assertTrue(after(out, "console /tournament list").contains("None."), out);
    }

    @Test
    void aPlayerWhoTimedOutIsNotAliveInTheNextSeriesRound() throws Exception {
        // A one-second reconnect grace lets Carl's absence run out within the script.
        setUp("tournaments: {enabled: true}\nreconnect: {enabled: true, grace-seconds: 1}\n");
        // sleep 1.3 outlasts the one-second grace before the next wait.
        String out = StandInHost.run(server, "join Alice", "join Bob", "join Carl", "Alice /tournament create a1 cups",
                "Bob /tournament join cups", "Carl /tournament join cups", "Alice /tournament start", "wait 6",
                "quit Carl", "sleep 1.3", "wait 1", "hit Alice Bob 100", "wait 24", "hit Bob Alice 100");
        assertTrue(out.contains("Carl did not return in time."), out);
        // Round 2 ends on Bob's kill and its score lists only Alice and Bob, so Carl was not alive
        // in that round.
        assertTrue(after(out, "hit Bob Alice 100").contains("Round 2 is over. Series: Alice 1 | Bob 1 (first to 2)"), out);
    }

    @Test
    void playersRejoinTheNextSeriesRoundWhenNotKept() throws Exception {
        setUp("tournaments: {enabled: true, keep-players-between-rounds: false}\n");
        String out = StandInHost.run(server, "join Alice", "join Bob", "Alice /tournament create a1 cups",
                "Bob /tournament join cups", "Alice /tournament start", "wait 6", "hit Alice Bob 100", "wait 8",
                "Bob /tournament status");
        assertTrue(out.contains("[Bob] chat: VRandomItemBattle Series round 2 is starting. Score: Alice 1 (first to 2)"), out);
        // Both players are back in the match for round 2 although they were not kept between
        // rounds.
        assertTrue(after(out, "Bob /tournament status").contains("Players: 2"), out);
    }

    @Test
    void anEmptiedMatchIsResetBeforeItIsDropped() throws Exception {
        setUp("private-matches: {enabled: true}\n");
        // Alice places obsidian on m1 during the round, then both players quit, which empties the
        // match.
        StandInHost.run(server, "join Alice", "join Bob", "Alice /private create a1 duel7", "Bob /private join duel7",
                "Alice /private start", "wait 7", "place Alice OBSIDIAN 3 65 7", "quit Alice", "quit Bob", "wait 3");
        // The block is air again after the wait, so the map was reset before the match was
        // dropped.
        assertEquals(Material.AIR, StandInHost.lastServer.getWorld("m1").getBlockAt(3, 65, 7).getType());
    }

    @Test
    void aLaterSeriesRoundStartsOnAMapWithFewerSpawns() throws Exception {
        setUp("tournaments: {enabled: true}\n");
        // fort is a TEAMS arena with two maps, and two spawns are then removed from smallmap.
        StandInHost.writeArena(server, "fort", "TEAMS", 2, 2, "bigmap", "smallmap");
        File arenas = new File(StandInHost.dataFolder(server), "arenas.yml");
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(arenas);
        // Setting a path to null removes that key, so smallmap is saved with fewer spawns than
        // bigmap.
        yaml.set("arenas.fort.maps.smallmap.spawns.2", null);
        yaml.set("arenas.fort.maps.smallmap.spawns.3", null);
        yaml.save(arenas);
        // The three fill teams 0, 1 and 2 on bigmap; smallmap has spawns for two teams.
        String out = StandInHost.run(server, "join P1", "join P2", "join P3", "P1 /tournament create fort 3 towers",
                "P2 /tournament join towers", "P3 /tournament join towers", "P1 /rib vote bigmap", "P1 /tournament start",
                "wait 6", "hit P1 P2 100", "hit P1 P3 100", "wait 8", "P1 /rib vote smallmap", "P2 /rib vote smallmap",
                "P1 /tournament start", "wait 2");
        // The second round must start on smallmap and announce its map without an internal error.
        assertTrue(out.contains("[P1] chat: VRandomItemBattle Map: smallmap") && !out.contains("internal error"), out);
    }

    @Test
    void theOwnerLeavingBeforeTheRoundClosesTheMatch() throws Exception {
        setUp("private-matches: {enabled: true, close-when-owner-leaves-waiting: true}\n");
        // Lena is moved to 30 70 30 before joining so that her return spot can be checked.
        String out = StandInHost.run(server, "join Kai", "join Lena", "join Olga", "tp Lena world 30 70 30",
                "Kai /private create a1 lake10", "Lena /private join lake10", "Kai /rib leave", "wait 1",
                "Olga /private join lake10");
        // After the owner leaves and a second passes, Lena is sent back to where she stood before
        // joining.
        assertTrue(after(out, "wait 1").contains("[Lena] teleport: world 30 70 30"), out);
        // The closed match's code no longer finds a match.
        assertTrue(after(out, "Olga /private join lake10").contains("No private match uses that code."), out);
    }

    @Test
    void tabCompletesTheActions() throws Exception {
        setUp("private-matches: {enabled: true}\ntournaments: {enabled: true}\n");
        String out = StandInHost.run(server, "join Alice", "join Bob", "tab Alice /private s", "tab Alice /rib tourney c",
                "tab Alice /tournament create ", "tab Alice /tournament create a1 ", "tab Alice /private invite B",
                "tab Alice /private settings ", "tab Alice /private settings modifiers S");
        // /private s offers three actions in this order.
        assertTrue(out.contains("[Alice] tab: start, status, settings\n"), out);
        // rib tourney reaches the tournament actions, and c completes to create and close.
        assertTrue(out.contains("[Alice] tab: create, close\n"), out);
        assertTrue(out.contains("[Alice] tab: a1\n"), out);
        // The best-of counts offered are 1, 3 and 5; 2 is refused in the create test.
        assertTrue(out.contains("[Alice] tab: 1, 3, 5\n"), out);
        assertTrue(out.contains("[Alice] tab: Bob\n"), out);
        assertTrue(out.contains("[Alice] tab: loot-profile, modifiers\n"), out);
        // Modifier names complete from the prefix S to SPEED.
        assertTrue(out.contains("[Alice] tab: SPEED\n"), out);
    }
}
