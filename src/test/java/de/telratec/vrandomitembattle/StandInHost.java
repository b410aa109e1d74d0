package de.telratec.vrandomitembattle;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import standin.ConsoleHost;
import standin.StandInServer;

/**
 * Test helper: runs console lines on the stand-in server with the plugin built into target/classes,
 * loaded as the host loads a plugin, with manual time, and returns what was printed. The host's
 * {@code sleep <seconds>} line lets real time pass, so that work on other threads (statistics, world
 * copies) can hand its answer back.
 */
public final class StandInHost {
    public static StandInServer lastServer;

    private StandInHost() {
    }

    public static String run(Path serverFolder, String... lines) throws Exception {
        PrintStream original = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true, StandardCharsets.UTF_8));
        try {
            String input = String.join("\n", lines) + "\nstop\n";
            lastServer = ConsoleHost.run(new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8)),
                    serverFolder.toFile(), new File("target/classes"), true);
        } finally {
            System.setOut(original);
        }
        String output = captured.toString(StandardCharsets.UTF_8);
        original.print(output);
        return output;
    }

    public static File dataFolder(Path serverFolder) {
        return serverFolder.resolve("plugins/VRandomItemBattle").toFile();
    }

    /**
     * Writes a ready arena into arenas.yml before a start: its lobby in the default world at
     * (0, 64, 0), one map per given world (folders created, corners -20..20, four spawns at y 64).
     */
    public static void writeArena(Path serverFolder, String arena, String mode, int minimumPlayers, int playersPerTeam,
            String... mapWorlds) throws IOException {
        File data = dataFolder(serverFolder);
        data.mkdirs();
        File file = new File(data, "arenas.yml");
        StringBuilder yaml = new StringBuilder(file.isFile() ? Files.readString(file.toPath()) : "format-version: 5\narenas:\n");
        yaml.append("  ").append(arena).append(":\n    world: world\n    mode: ").append(mode)
                .append("\n    enabled: true\n    lobby: {world: world, x: 0.5, y: 64.0, z: 0.5, yaw: 0.0, pitch: 0.0}\n")
                .append("    lobby-settings: {minimum-players: ").append(minimumPlayers)
                .append(", countdown-seconds: 10, shorten-at-players: 0, shortened-countdown-seconds: 5, ")
                .append("start-vote-percent: 60, players-per-team: ").append(playersPerTeam).append("}\n    maps:\n");
        for (String world : mapWorlds) {
            Files.createDirectories(serverFolder.resolve(world));
            yaml.append("      ").append(world).append(":\n        world: ").append(world)
                    .append("\n        enabled: true\n        icon: GRASS_BLOCK\n")
                    .append("        corner-one: {world: ").append(world).append(", x: -20.0, y: 0.0, z: -20.0, yaw: 0.0, pitch: 0.0}\n")
                    .append("        corner-two: {world: ").append(world).append(", x: 20.0, y: 120.0, z: 20.0, yaw: 0.0, pitch: 0.0}\n")
                    .append("        spawns:\n");
            for (int index = 0; index < 4; index++) {
                yaml.append("          '").append(index).append("': {world: ").append(world).append(", x: ")
                        .append(index * 4 - 6).append(".5, y: 64.0, z: 0.5, yaw: 0.0, pitch: 0.0}\n");
            }
            yaml.append("        item-pool: []\n");
        }
        Files.writeString(file.toPath(), yaml.toString());
    }
}
