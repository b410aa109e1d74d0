package de.telratec.vrandomitembattle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PluginStartTest {
    private static final List<String> FILES = List.of("config.yml", "network.yml", "messages.yml", "language.yml",
            "scoreboard.yml", "interface.yml", "storage.yml", "loot-profiles.yml", "modifiers.yml", "matches.yml",
            "stats.yml");

    @Test
    void enablesWritesTheDefaultFilesAndASecondStartChangesNothing(@TempDir Path server) throws Exception {
        String first = StandInHost.run(server);
        assertTrue(first.contains("VRandomItemBattle 8.0.7 is ready"), first);
        assertFalse(first.contains("Exception"), first);
        assertTrue(first.contains("Disabling VRandomItemBattle"), first);
        File data = StandInHost.dataFolder(server);
        for (String name : FILES) assertTrue(new File(data, name).isFile(), name);
        for (String command : List.of("randomitembattle", "rib", "setup", "stats", "top", "leaderboard", "private",
                "tournament", "tourney")) {
            assertNotNull(StandInHost.lastServer.getPluginCommand(command).getExecutor(), command);
        }
        Map<String, String> before = contents(data);

        String second = StandInHost.run(server);
        assertTrue(second.contains("is ready"), second);
        assertFalse(second.contains("backed up") || second.contains("Migrated"), second);
        assertEquals(before, contents(data));
    }

    private static Map<String, String> contents(File folder) throws Exception {
        Map<String, String> files = new TreeMap<>();
        for (File file : folder.listFiles()) if (file.isFile()) files.put(file.getName(), Files.readString(file.toPath()));
        return files;
    }
}
