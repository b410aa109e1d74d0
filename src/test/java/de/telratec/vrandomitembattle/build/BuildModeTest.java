package de.telratec.vrandomitembattle.build;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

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
}
