/*
 * Checks that burning, fluid flow and a piston push set off during a round change only blocks
 * inside the map, and that every such change is put back once the round ends. An opped admin
 * places three blocks in build mode, then Alice and Bob play a round on arena alpha. The host
 * fires the natural events, and Alice looks at each spot mid-round. After Bob's lethal hit and a
 * short wait, the world is read directly to compare.
 */
package de.telratec.vrandomitembattle.game;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.telratec.vrandomitembattle.StandInHost;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.bukkit.World;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Fire, fluids and pistons during a round on a legacy map: they act inside the map and are undone after it. */
class RoundNaturalChangesTest {
    /**
     * Mid-round, the planks burn away, the water flows down to 2 63 3, the stone at x 5 is pushed
     * to x 6, and fire appears at x 8 but not at x 30. After the round, only the planks and the
     * stone are back where they were built.
     */
    @Test
    void burntFlowedAndPushedBlocksAreRestoredAfterTheRound(@TempDir Path server) throws Exception {
        // Arena alpha in SOLO mode with a minimum of 2 players, 1 per team, on the single map
        // meadow.
        StandInHost.writeArena(server, "alpha", "SOLO", 2, 1, "meadow");
        // One list feeds both the six look commands and the final world check, so both results
        // come out in the same order; the spot at x 30 is the ignition that is refused.
        List<String> spots = List.of("0 64 3", "2 63 3", "5 64 3", "6 64 3", "8 64 3", "30 64 3");
        // The blocks are placed between the two build commands. "wait 16" carries the round past
        // countdown and freeze, so the natural events hit a running round. The 30-damage hit ends
        // it, and "wait 6" leaves time for the blocks to be restored.
        String out = StandInHost.run(server, "join Admin op", "tp Admin meadow 0 64 0", "Admin /rib build",
                "place Admin OAK_PLANKS 0 64 3", "place Admin WATER 2 64 3", "place Admin STONE 5 64 3",
                "Admin /rib build", "tp Admin world 0 64 0", "join Alice", "join Bob", "Alice /rib join alpha",
                "Bob /rib join alpha", "wait 16", "natural burn meadow 0 64 3", "natural flow meadow 2 64 3",
                "natural piston meadow 4 64 3 EAST", "natural ignite meadow 8 64 3", "natural ignite meadow 30 64 3",
                "look Alice " + spots.get(0), "look Alice " + spots.get(1), "look Alice " + spots.get(2),
                "look Alice " + spots.get(3), "look Alice " + spots.get(4), "look Alice " + spots.get(5),
                "hit Alice Bob 30", "wait 6");
        // During the round the changes happen inside the map; outside it the fire is refused.
        assertEquals("AIR WATER AIR STONE FIRE AIR", String.join(" ", out.lines()
                .filter(line -> line.startsWith("[Alice] look: ")).map(line -> line.substring(14)).toList()), out);
        // lastServer still holds the world of the run that just returned, so blocks can be read
        // after the round is over.
        World meadow = StandInHost.lastServer.getWorld("meadow");
        // Expected: the planks are rebuilt, the flowed water and the pushed stone at x 6 are gone,
        // the stone is back at x 5, and neither fire remains.
        assertEquals("OAK_PLANKS AIR STONE AIR AIR AIR", String.join(" ", spots.stream().map(spot -> {
            // Each spot "x y z" becomes three ints for getBlockAt.
            int[] at = Stream.of(spot.split(" ")).mapToInt(Integer::parseInt).toArray();
            return meadow.getBlockAt(at[0], at[1], at[2]).getType().name();
        }).toList()));
    }
}
