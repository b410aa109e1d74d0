package de.telratec.vrandomitembattle;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import standin.ConsoleHost;
import standin.StandInServer;

/**
 * Test helper: runs console lines on the stand-in server with the plugin built into target/classes,
 * loaded as the host loads a plugin, with manual time, and returns what was printed. A line
 * {@code sleep <ms>} is not handed to the host: once the host has taken up the lines before, it holds
 * the next ones back for that real time, so that work on other threads (statistics, world copies) can
 * hand its answer back and real-time delays can pass.
 */
public final class StandInHost {
    public static StandInServer lastServer;
    private static final Pattern ECHO = Pattern.compile("(?m)^> ");

    private StandInHost() {
    }

    public static String run(Path serverFolder, String... lines) throws Exception {
        PrintStream original = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true, StandardCharsets.UTF_8));
        try {
            Iterator<String> feed = Stream.concat(Stream.of(lines), Stream.of("stop")).iterator();
            InputStream input = new SequenceInputStream(new Enumeration<InputStream>() {
                private int handed;

                public boolean hasMoreElements() {
                    return feed.hasNext();
                }

                public InputStream nextElement() {
                    String line = feed.next();
                    if (line.startsWith("sleep ")) {
                        // First waits (at most a minute) until the host has echoed every line before.
                        try {
                            for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end
                                    && ECHO.matcher(captured.toString(StandardCharsets.UTF_8)).results().count() < handed; ) {
                                Thread.sleep(10);
                            }
                            Thread.sleep(Long.parseLong(line.substring(6)));
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                        }
                        line = "";
                    } else if (!line.isBlank() && !line.strip().startsWith("#")) {
                        handed++;
                    }
                    return new ByteArrayInputStream((line + "\n").getBytes(StandardCharsets.UTF_8));
                }
            });
            lastServer = ConsoleHost.run(input, serverFolder.toFile(), new File("target/classes"), true);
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
