package de.telratec.vrandomitembattle.build;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.bukkit.Material;
import org.bukkit.World;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.telratec.vrandomitembattle.StandInHost;

class BuildModeTest {
    @Test
    void buildModeOpensAnIdleArenaAndBlastsSpareIt(@TempDir Path server) throws Exception {
        StandInHost.writeArena(server, "alpha", "SOLO", 2, 1, "meadow");
        String output = StandInHost.run(server, "join Admin op", "tp Admin meadow 0 64 0",
                "place Admin stone 1 64 1",
                "Admin /rib build", "place Admin stone 2 64 2", "place Admin stone 3 64 3", "break Admin 3 64 3",
                "place Admin stone 19 64 0", "place Admin stone 22 64 0",
                "Admin /rib build", "break Admin 2 64 2", "explode meadow 20.5 64 0.5");
        World meadow = StandInHost.lastServer.getWorld("meadow");
        assertTrue(output.contains("[Admin] chat: VRandomItemBattle This arena is protected. Use /rib build to edit it."), output);
        assertTrue(output.contains("[Admin] actionbar: BUILD MODE active"), output);
        assertTrue(output.contains("[Admin] actionbar: Build mode off"), output);
        assertEquals(Material.AIR, meadow.getBlockAt(1, 64, 1).getType());
        assertEquals(Material.AIR, meadow.getBlockAt(3, 64, 3).getType());
        assertEquals(Material.STONE, meadow.getBlockAt(2, 64, 2).getType());
        assertEquals(Material.STONE, meadow.getBlockAt(19, 64, 0).getType());
        assertEquals(Material.AIR, meadow.getBlockAt(22, 64, 0).getType());
    }

    @Test
    void fireFluidsAndPistonsSpareAnIdleArenaButNotTheWorldAround(@TempDir Path server) throws Exception {
        StandInHost.writeArena(server, "alpha", "SOLO", 2, 1, "meadow");
        // Each line, a block it touches and that block's type afterwards; the map area ends at x 20.
        String[][] cases = {{"burn meadow 0 64 0", "0 64 0", "OAK_PLANKS"}, {"burn meadow 22 64 0", "22 64 0", "AIR"},
                {"fade meadow 10 64 0", "10 64 0", "OAK_PLANKS"}, {"fade meadow 24 64 0", "24 64 0", "AIR"},
                {"ignite meadow 5 70 0", "5 70 0", "AIR"}, {"ignite meadow 30 70 0", "30 70 0", "FIRE"},
                {"spread meadow 19 64 0 UP", "19 65 0", "AIR"}, {"spread meadow 26 64 0 UP", "26 65 0", "OAK_PLANKS"},
                {"flow meadow 21 64 5 WEST", "20 64 5", "AIR"}, {"flow meadow 21 64 5 EAST", "22 64 5", "WATER"},
                {"piston meadow 22 64 8 WEST", "21 64 8", "STONE"}, {"piston meadow 23 64 9 EAST", "25 64 9", "STONE"},
                {"burn meadow 1 64 0", "1 64 0", "AIR"}};
        List<String> lines = new ArrayList<>(List.of("join Admin op", "tp Admin meadow 0 64 0", "Admin /rib build",
                "place Admin WATER 21 64 5", "place Admin STONE 21 64 8", "place Admin STONE 24 64 9"));
        for (int x : new int[] {0, 1, 10, 19, 22, 24, 26}) lines.add("place Admin OAK_PLANKS " + x + " 64 0");
        lines.addAll(List.of("Admin /rib build", "tp Admin world 0 64 0"));
        for (String[] line : cases) lines.add("natural " + line[0]);
        // The last burn happens while the admin builds in the arena.
        lines.add(lines.size() - 1, "Admin /rib build");
        lines.add(lines.size() - 1, "tp Admin meadow 0 64 0");
        StandInHost.run(server, lines.toArray(String[]::new));
        World meadow = StandInHost.lastServer.getWorld("meadow");
        for (String[] line : cases) {
            int[] at = Stream.of(line[1].split(" ")).mapToInt(Integer::parseInt).toArray();
            assertEquals(line[2], meadow.getBlockAt(at[0], at[1], at[2]).getType().name(), line[0]);
        }
    }
}
