/*
 * Scripts players through the public arena lobby with StandInHost and checks chat, teleports,
 * inventories, sidebars and the level bar in the printed output. Each test writes one or two
 * arenas, sometimes edits arenas.yml before the boot, then types joins, item uses, waits and
 * console commands. Assertions search the whole output, or a slice cut at an echoed "> " line when
 * the order of events matters.
 */
package de.telratec.vrandomitembattle.game;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.telratec.vrandomitembattle.StandInHost;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LobbyTest {
    @Test
    void joinsByCommandAndBrowserAndLeavingGivesBackTheSnapshot(@TempDir Path server) throws Exception {
        StandInHost.writeArena(server, "solo", "SOLO", 2, 1, "m1", "m2");
        // Before joining, Bob gets a sword, a helmet in slot 39 and a shield in slot 40, takes 4
        // damage and is moved to 30 70 30, so his state after leaving can be compared with this
        // snapshot. Alice joins through the browser that /rib opens, with a click on slot 0.
        String output = StandInHost.run(server, "join Alice", "join Bob",
                "give Bob DIAMOND_SWORD", "give Bob DIAMOND_HELMET 1 39", "give Bob SHIELD 1 40", "damage Bob 4",
                "tp Bob world 30 70 30", "Alice /rib", "click Alice 0", "Bob /rib join solo", "inv Bob", "board Bob",
                "hold Bob 8", "use Bob", "inv Bob", "board Bob");
        // Bob's use of the red dye held in slot 8 splits the output into what happened in the
        // lobby and what happened after leaving.
        String joined = output.substring(0, output.indexOf("> use Bob"));
        String left = output.substring(output.indexOf("> use Bob"));
        assertTrue(joined.contains("[Alice] chat: VRandomItemBattle Alice joined solo (1/4)"), output);
        assertTrue(joined.contains("[Bob] chat: VRandomItemBattle Bob joined solo (2/4)"), output);
        assertTrue(joined.contains("[Bob] teleport: world 0.5 64 0.5"), output);
        assertTrue(joined.contains("[Bob] inv  : 0: COMPASS x1 \"Map Voting (Right-click)\""), output);
        assertTrue(joined.contains("[Bob] inv  : 8: RED_DYE x1 \"Leave Arena (Right-click)\""), output);
        // Slot 39 is empty in the lobby, so the helmet was taken off for the stay.
        assertFalse(joined.contains("[Bob] inv  : 39:"), output);
        assertTrue(joined.contains("[Bob] board  : Status: Waiting"), output);
        assertTrue(left.contains("[Alice] chat: VRandomItemBattle Bob left the round."), output);
        assertTrue(left.contains("[Bob] gamemode: SURVIVAL"), output);
        // Health comes back as 16.0, which is 20 minus the 4 damage, and the position as 30 70 30.
        assertTrue(left.contains("[Bob] inv: level 0 xp 0.0 health 16.0 food 20 at world 30.0 70.0 30.0"), output);
        assertTrue(left.contains("[Bob] inv  : 0: DIAMOND_SWORD x1"), output);
        assertTrue(left.contains("[Bob] inv  : 39: DIAMOND_HELMET x1"), output);
        assertTrue(left.contains("[Bob] inv  : 40: SHIELD x1"), output);
        assertFalse(left.contains("RED_DYE"), output);
        // Leaving also removes the lobby sidebar.
        assertTrue(left.contains("[Bob] board: (no sidebar)"), output);
    }

    @Test
    void refusesUnknownNotReadyAlreadyPlayingFullAndRunning(@TempDir Path server) throws Exception {
        StandInHost.writeArena(server, "closed", "SOLO", 2, 1, "m2");
        Path arenas = StandInHost.dataFolder(server).toPath().resolve("arenas.yml");
        // The disabled flag is set before the second arena is written, because String.replace
        // changes every match and would otherwise disable solo as well.
        Files.writeString(arenas, Files.readString(arenas).replace("mode: SOLO\n    enabled: true", "mode: SOLO\n    enabled: false"));
        StandInHost.writeArena(server, "solo", "SOLO", 2, 1, "m1");
        // In turn: an unknown name, the disabled arena, a double join by A, then B, C and D fill
        // solo so that E is refused. After the console start, E is sent to look for another lobby
        // and is never teleported.
        String output = StandInHost.run(server, "join A", "join B", "join C", "join D", "join E",
                "A /rib join nope", "A /rib join closed", "A /rib join solo", "A /rib join solo", "B /rib join solo",
                "C /rib join solo", "D /rib join solo", "E /rib join solo", "console /rib start solo", "E /rib join solo");
        assertTrue(output.contains("[A] chat: Unknown arena."), output);
        assertTrue(output.contains("[A] chat: VRandomItemBattle ARENA NOT READY"), output);
        assertTrue(output.contains("[A] chat: VRandomItemBattle ALREADY IN A ROUND"), output);
        assertTrue(output.contains("[E] chat: VRandomItemBattle ARENA FULL"), output);
        assertTrue(output.contains("[E] chat: VRandomItemBattle FINDING A NEW LOBBY"), output);
        assertFalse(output.contains("[E] teleport"), output);
    }

    @Test
    void countdownStartsAtTheMinimumShortensAndFallsBackToWaiting(@TempDir Path server) throws Exception {
        StandInHost.writeArena(server, "solo", "SOLO", 2, 1, "m1");
        Path arenas = StandInHost.dataFolder(server).toPath().resolve("arenas.yml");
        // Raising shorten-at-players from 0 to 3 makes the third player's join shorten the
        // countdown.
        Files.writeString(arenas, Files.readString(arenas).replace("shorten-at-players: 0", "shorten-at-players: 3"));
        // A waits alone, then B and C join and both leave again; each inv A reads the countdown
        // from the level and xp bar.
        String output = StandInHost.run(server, "join A", "join B", "join C", "A /rib join solo", "wait 2", "inv A",
                "B /rib join solo", "wait 1", "inv A", "C /rib join solo", "inv A", "C /rib leave", "B /rib leave",
                "inv A", "wait 10");
        // No countdown message may appear before B joins, while A is alone.
        assertFalse(output.substring(0, output.indexOf("> B /rib join")).contains("The round starts"), output);
        assertTrue(output.contains("[A] chat: VRandomItemBattle The round starts in 10 seconds."), output);
        assertTrue(output.contains("[A] inv: level 10 xp 0.0"), output);
        assertTrue(output.contains("[A] chat: VRandomItemBattle Enough players are here. The countdown was shortened to 5 seconds."), output);
        // The shortened countdown shows level 5 on the bar.
        assertTrue(output.contains("[A] inv: level 5 xp 0.5"), output);
        // Once B leaves, only A remains, so the countdown is cancelled and the bar drops to 0. The
        // final wait 10 must then start no round, which the missing Map: m1 line proves.
        assertTrue(output.substring(output.indexOf("> B /rib leave")).contains("[A] inv: level 0 xp 0.0"), output);
        assertFalse(output.contains("Map: m1"), output);
    }

    @Test
    void startVoteAndForceStartItemsFollowPermissions(@TempDir Path server) throws Exception {
        StandInHost.writeArena(server, "solo", "SOLO", 3, 1, "m1");
        // Only Alice is op. Bob uses the item in slot 4 twice, to vote and then to get the
        // duplicate refusal, and Alice uses the item in slot 7.
        String output = StandInHost.run(server, "join Alice op", "join Bob", "Alice /rib join solo",
                "Bob /rib join solo", "inv Bob", "hold Bob 4", "use Bob", "use Bob", "hold Alice 7", "use Alice");
        assertTrue(output.contains("[Bob] chat: VRandomItemBattle Bob voted to start (1/2)"), output);
        assertTrue(output.contains("[Bob] chat: VRandomItemBattle You have already voted to start."), output);
        // Bob, who lacks the permission, is not given the force-start nether star.
        assertFalse(output.contains("[Bob] inv  : 7: NETHER_STAR"), output);
        assertTrue(output.contains("[Bob] chat: VRandomItemBattle Alice force-started the round."), output);
        // The force start begins the round and announces its map.
        assertTrue(output.contains("[Bob] chat: VRandomItemBattle Map: m1"), output);
    }

    @Test
    void startStopAndRoundCommands(@TempDir Path server) throws Exception {
        StandInHost.writeArena(server, "solo", "SOLO", 2, 1, "m1", "m2");
        // Bob tries to start without permission. The console then starts round R1 by ID, lists it,
        // stops it twice, and after both players join again starts and stops the arena by name.
        String output = StandInHost.run(server, "join Alice", "join Bob", "Alice /rib join solo", "Bob /rib join solo",
                "Bob /rib start solo", "console /rib round start R1", "console /rib round list solo",
                "console /rib round stop R1", "console /rib round stop R1", "Alice /rib join solo", "Bob /rib join solo",
                "console /rib start solo", "console /rib stop solo", "console /rib round list");
        assertTrue(output.contains("[Bob] chat: You do not have permission to do that."), output);
        assertTrue(output.contains("[console] chat: Round R1 started."), output);
        // map m matches whichever of m1 and m2 was chosen, as does Map: m below.
        assertTrue(output.contains("[console] chat: - R1 | solo | STARTING | 2/4 | map m"), output);
        assertTrue(output.contains("[console] chat: Round R1 stopped and reset."), output);
        // The second stop of R1 finds no such round.
        assertTrue(output.contains("[console] chat: Unknown round ID. Use /rib round list."), output);
        String again = output.substring(output.indexOf("> console /rib start solo"));
        assertTrue(again.contains("[Alice] chat: VRandomItemBattle Map: m"), output);
        assertTrue(again.contains("[console] chat: Done."), output);
        // Stopping by name sends Bob to world 0.5 64 0.5, and the round list then shows the arena
        // waiting, empty and with no map.
        assertTrue(again.substring(again.indexOf("> console /rib stop")).contains("[Bob] teleport: world 0.5 64 0.5"), output);
        assertTrue(again.contains("| solo | WAITING | 0/4 | map -"), output);
    }
}
