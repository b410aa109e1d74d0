package de.telratec.vrandomitembattle.arena;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.telratec.vrandomitembattle.StandInHost;

class ArenaPersistenceTest {
    @Test
    void aLegacyArenaFileIsBackedUpAndEmptied(@TempDir Path server) throws Exception {
        File data = StandInHost.dataFolder(server);
        data.mkdirs();
        Files.writeString(data.toPath().resolve("arenas.yml"),
                "arenas:\n  old:\n    lobby: {world: world, x: 0, y: 64, z: 0}\n");
        String output = StandInHost.run(server, "join Admin op", "Admin /rib list");
        assertTrue(output.contains("Legacy arenas were backed up. Recreate them with /setup <name> for the new format."), output);
        assertTrue(output.contains("[Admin] chat: No arenas have been created."), output);
        File[] backups = data.listFiles((folder, name) -> name.startsWith("arenas-1.x-"));
        assertEquals(1, backups.length);
        assertTrue(Files.readString(backups[0].toPath()).contains("old:"));
        assertEquals(null, YamlConfiguration.loadConfiguration(new File(data, "arenas.yml")).getConfigurationSection("arenas"));
    }

    @Test
    void anArenaWhoseMapsWereAllDeletedComesBackWithoutMaps(@TempDir Path server) throws Exception {
        StandInHost.writeArena(server, "quarry", "SOLO", 2, 1, "ledge", "pit");
        StandInHost.run(server, "join Admin op", "Admin /rib map quarry ledge delete confirm",
                "Admin /rib map quarry pit delete confirm");
        String output = StandInHost.run(server, "join Admin op", "tab Admin /rib map quarry ");
        assertTrue(output.contains("[Admin] tab: \n"), output);
    }
}
