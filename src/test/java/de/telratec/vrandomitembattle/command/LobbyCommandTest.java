/*
 * Checks tab completion and player help for /rib by scripting two players through StandInHost and
 * searching the printed output. Alice joins as op and Bob as a plain player, so the same prefix
 * completes differently for each. Bob joins arena solo partway through, so vote and stop complete
 * from that arena's maps and name.
 */
package de.telratec.vrandomitembattle.command;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.telratec.vrandomitembattle.StandInHost;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LobbyCommandTest {
    @Test
    void tabCompletionAndPlayerHelp(@TempDir Path server) throws Exception {
        StandInHost.writeArena(server, "solo", "SOLO", 2, 1, "m1", "m2");
        String output = StandInHost.run(server, "join Alice op", "join Bob", "tab Bob /rib ", "tab Bob /rib j",
                "tab Bob /rib join ", "Bob /rib join solo", "tab Bob /rib vote ", "tab Alice /rib st",
                "tab Alice /rib stop ", "tab Alice /rib round ", "tab Alice /rib round stop ", "Bob /rib help");
        // Each expected completion ends in a newline, so it must be the whole line. Without it,
        // "[Bob] tab: join" would also match the longer first list that begins with join.
        assertTrue(output.contains("[Bob] tab: join, leave, list, vote, stats, top, private, tournament\n"), output);
        assertTrue(output.contains("[Bob] tab: join\n"), output);
        assertTrue(output.contains("[Bob] tab: solo\n"), output);
        assertTrue(output.contains("[Bob] tab: m1, m2\n"), output);
        // The op sees start, stop and storage next to stats for the prefix st, while Bob's list
        // for an empty argument has none of them.
        assertTrue(output.contains("[Alice] tab: stats, start, stop, storage\n"), output);
        assertTrue(output.contains("[Alice] tab: solo\n"), output);
        assertTrue(output.contains("[Alice] tab: list, start, stop\n"), output);
        // round stop completes to R1 although no command in this run started a round by ID.
        assertTrue(output.contains("[Alice] tab: R1\n"), output);
        assertTrue(output.contains("[Bob] chat: /rib join <arena> - Join directly"), output);
        assertTrue(output.contains("[Bob] chat: /rib leave - Leave your arena"), output);
        assertTrue(output.contains("[Bob] chat: /rib vote [map] - Vote for the next map"), output);
        // Bob's help lists the player commands but never the start command.
        assertFalse(output.contains("[Bob] chat: /rib start"), output);
    }
}
