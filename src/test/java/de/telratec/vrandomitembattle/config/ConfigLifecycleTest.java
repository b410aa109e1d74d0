/*
 * Each test seeds the plugin's data folder under a JUnit temporary server directory, boots the
 * plugin through StandInHost, and then reads the resulting YAML files and backups from disk to see
 * how old or incomplete configuration is converted. write seeds files before the first boot, and
 * yaml reloads a file with Bukkit's YamlConfiguration. backups and backup find copies whose names
 * end in a dash, eight digits, a dash, six digits and .yml. Some tests boot twice on one
 * directory, so the second boot sees what the first wrote. runAfterEdit changes files while the
 * host is running, and field reads private state by reflection.
 */
package de.telratec.vrandomitembattle.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.SequenceInputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.telratec.vrandomitembattle.StandInHost;
import standin.ConsoleHost;

class ConfigLifecycleTest {

    @Test
    void aLegacyConfigAndLegacyArenasAreBackedUpAndReplaced(@TempDir Path server) throws Exception {
        // A config-version of 12 with the old item-interval key is the legacy input, and an
        // arenas.yml with one arena sits beside it.
        File data = write(server, "config.yml", "config-version: 12\nitem-interval: 4\n");
        write(server, "arenas.yml", "arenas:\n  old:\n    lobby: {x: 1}\n");

        // No commands are typed, so the boot alone must convert the files and log it.
        String out = StandInHost.run(server);

        assertTrue(out.contains("Replaced the legacy configuration with the English 3.0 format."), out);
        // The backup must hold the old lines unchanged, and backup fails unless exactly one file
        // starts with config-1.x-.
        assertEquals(List.of("config-version: 12", "item-interval: 4"), Files.readAllLines(backup(data, "config-1.x-")));
        assertEquals(ConfigurationFiles.CORE_VERSION, yaml(data, "config.yml").getInt("config-version"));
        // The old interval of 4 is not carried over: the new file holds 5 under the new key.
        assertEquals(5, yaml(data, "config.yml").getInt("random-item-interval-seconds"));
        assertTrue(Files.readString(backup(data, "arenas-1.x-")).contains("old:"));
        // The old arena is gone from the new arenas.yml, and its text survives only in the
        // arenas-1.x- backup.
        assertNull(yaml(data, "arenas.yml").get("arenas.old"));
    }

    @Test
    void aSingleFileConfigIsSplitIntoItsOwnFiles(@TempDir Path server) throws Exception {
        // Version 300 is the single-file layout. Core keys sit next to network, message,
        // scoreboard and lobby-item sections that the split moves into other files.
        String legacy = """
                config-version: 300
                random-item-interval-seconds: 7
                deployment-mode: BUNGEE
                bungee:
                  lobby-server: hub
                messages:
                  prefix: '<red>OLD</red>'
                scoreboard:
                  title: 'My board'
                lobby-items:
                  force-start:
                    material: DIAMOND
                    slot: 3
                """;
        File data = write(server, "config.yml", legacy);

        String out = StandInHost.run(server);

        assertTrue(out.contains("Split the previous configuration into config.yml, network.yml, and messages.yml."), out);
        // The backup is compared as one whole string, so it must be an exact copy of what was
        // written.
        assertEquals(legacy, Files.readString(backup(data, "config-before-split-")));
        // The config- prefix would match any config backup, so a count of 1 proves no other config
        // backup was written in this run.
        assertEquals(1, backups(data, "config-").size());
        YamlConfiguration core = yaml(data, "config.yml");
        assertEquals(7, core.getInt("random-item-interval-seconds"));
        // Each moved section must be removed from config.yml, not only copied; the last entry
        // checks one nested key under lobby-items.
        for (String moved : List.of("deployment-mode", "bungee", "messages", "scoreboard", "lobby-items.force-start.material")) {
            assertFalse(core.contains(moved), moved);
        }
        assertEquals("BUNGEE", yaml(data, "network.yml").getString("deployment-mode"));
        assertEquals("hub", yaml(data, "network.yml").getString("bungee.lobby-server"));
        assertEquals("<red>OLD</red>", yaml(data, "messages.yml").getString("messages.prefix"));
        // scoreboard.yml and interface.yml are written too, although the log line names only three
        // files.
        assertEquals("My board", yaml(data, "scoreboard.yml").getString("scoreboard.title"));
        // lobby-items.force-start arrives in interface.yml renamed to items.force-start, with its
        // material and slot kept.
        assertEquals("DIAMOND", yaml(data, "interface.yml").getString("items.force-start.material"));
        assertEquals(3, yaml(data, "interface.yml").getInt("items.force-start.slot"));
    }

    @Test
    void olderKeysAndFileVersionsAreMigratedEachWithItsBackup(@TempDir Path server) throws Exception {
        // Every file is written at an older version, several with values the migrations must move,
        // rename or override, so one boot runs all of them.
        File data = write(server, "config.yml", """
                config-version: 700
                random-item-interval-seconds: 5
                random-item-slowdown-after-seconds: 300
                random-item-late-interval-seconds: 12
                combat-attribution-seconds: 12
                gameplay:
                  void-death-offset-blocks: -4
                join-signs:
                  glowing-text: true
                """);
        write(server, "network.yml", "network-version: 3\nbungee:\n  auto-join:\n    max-attempts: 3\n  restart-after-round:\n    action: RESTART\n");
        write(server, "messages.yml", "messages-version: 10\nmessages:\n  stats-usage: '<yellow>Usage: <white>/rib stats [player]'\n  round-stop-now: x\n");
        write(server, "interface.yml", "interface-version: 4\n");
        write(server, "scoreboard.yml", "scoreboard-version: 2\nscoreboard:\n  title: '<gradient:#22d3ee:#818cf8><bold>RIB</bold></gradient> <dark_gray>• <white>%round%'\n");
        write(server, "storage.yml", "storage-version: 2\n");
        write(server, "matches.yml", "matches-version: 1\n");

        String out = StandInHost.run(server);

        assertTrue(out.contains("Migrated the old elapsed-time loot slowdown"), out);
        // Each migration step leaves its own backup, and the set names their labels; loot-profiles
        // and modifiers backups appear although this test wrote neither file. The labels come from
        // cutting 20 characters off each matching name: a dash, eight digits, a dash, six digits
        // and .yml give 1 + 8 + 1 + 6 + 4 = 20.
        assertEquals(Set.of("config-before-halftime-migration", "network-before-reliable-backend-shutdown",
                "network-before-reliable-backend-autojoin", "network-before-immediate-backend-completion",
                "messages-before-immediate-backend-completion", "messages-before-direct-commands",
                "interface-before-full-customization", "interface-before-no-map-selected-placeholder",
                "scoreboard-before-no-map-selected-placeholder", "scoreboard-before-stable-differential-updates",
                "scoreboard-before-friendly-round-title", "storage-before-configurable-statistics",
                "matches-before-feature-opt-in", "config-before-all-optional-systems-opt-in",
                "matches-before-optional-gameplay-opt-in", "loot-profiles-before-optional-gameplay-opt-in",
                "modifiers-before-optional-gameplay-opt-in"),
                Arrays.stream(data.list()).filter(name -> name.matches(".*-\\d{8}-\\d{6}\\.yml"))
                        .map(name -> name.substring(0, name.length() - 20)).collect(Collectors.toSet()));
        YamlConfiguration core = yaml(data, "config.yml");
        // The late interval of 12 moves under halftime, and the old key is removed instead of left
        // beside it.
        assertEquals(12, core.getInt("halftime.random-item-interval-seconds"));
        assertFalse(core.contains("random-item-late-interval-seconds"));
        // combat-attribution-seconds was written as 12 and comes back as 30, so this migration
        // overrides the old value.
        assertEquals(30, core.getInt("combat-attribution-seconds"));
        // The void offset of -4 is not carried to the new key, which reads 0.
        assertEquals(0, core.getInt("gameplay.void.map-offset-blocks"));
        // glowing-text moves from join-signs into join-signs.back and keeps its value true.
        assertTrue(core.getBoolean("join-signs.back.glowing-text"));
        YamlConfiguration network = yaml(data, "network.yml");
        // max-attempts 3 becomes 30, action RESTART becomes STOP, and network-version goes from 3
        // to 8 in one boot.
        assertEquals(30, network.getInt("bungee.auto-join.max-attempts"));
        assertEquals("STOP", network.getString("bungee.restart-after-round.action"));
        assertEquals(8, network.getInt("network-version"));
        YamlConfiguration messages = yaml(data, "messages.yml");
        // Only the /rib prefix is dropped from the usage text; its colour tags stay, and
        // round-stop-now is deleted.
        assertEquals("<yellow>Usage: <white>/stats [player]", messages.getString("messages.stats-usage"));
        assertFalse(messages.contains("messages.round-stop-now"));
        // The custom title with RIB and %round% is replaced as a whole by the new title.
        assertEquals("<gradient:#22d3ee:#818cf8><bold>RANDOM ITEM BATTLE</bold></gradient>",
                yaml(data, "scoreboard.yml").getString("scoreboard.title"));
        // getBoolean is given true as its default, so this passes only if false is written
        // explicitly under initial-setup.completed.
        assertFalse(yaml(data, "matches.yml").getBoolean("initial-setup.completed", true));
        assertEquals(3, yaml(data, "storage.yml").getInt("storage-version"));
    }

    @Test
    void missingKeysAreAddedWithTheirCommentsAndValuesStay(@TempDir Path server) throws Exception {
        // The first boot on an empty folder writes the default messages.yml, which the edit below
        // then damages.
        StandInHost.run(server);
        File data = StandInHost.dataFolder(server);
        Path messages = data.toPath().resolve("messages.yml");
        // Three edits: the Lobby comment line and the joined line are removed, and the prefix gets
        // a custom value. [^\n]* stops at the end of the line, so each replaceFirst touches only
        // that one line.
        Files.writeString(messages, Files.readString(messages).replace("  # Lobby\n", "")
                .replaceFirst("\n  joined: [^\n]*", "").replaceFirst("prefix: [^\n]*", "prefix: '<red>RIB</red>'"));

        String out = StandInHost.run(server);

        // Exactly one option is counted because only the joined key was removed; a comment line is
        // not an option.
        assertTrue(out.contains("Added 1 new option(s) to messages.yml without changing existing values."), out);
        YamlConfiguration merged = yaml(data, "messages.yml");
        assertEquals("<red>RIB</red>", merged.getString("messages.prefix"));
        assertTrue(merged.getString("messages.joined").contains("%player% <gray>joined"));
        // The comment is written back directly above the restored key, so the merge restores
        // comments as well as values.
        assertTrue(Files.readString(messages).contains("  # Lobby\n  joined: "));
    }

    @Test
    void reloadRereadsTheEditedMessagesAndTexts(@TempDir Path server) throws Exception {
        // The first boot writes the default messages.yml and language.yml that the edit then
        // rewrites.
        StandInHost.writeArena(server, "a1", "SOLO", 2, 1, "m1");
        StandInHost.run(server);
        Path data = StandInHost.dataFolder(server).toPath();

        // The edit runs after the plugin is enabled, so the first join still uses the old texts,
        // and only console /rib reload picks up the new ones.
        String out = runAfterEdit(server, () -> {
            try {
                Path messages = data.resolve("messages.yml");
                // The not-playing line is removed so that Alice's later second leave asks for a
                // message that no longer exists.
                Files.writeString(messages, Files.readString(messages)
                        .replaceFirst("prefix: [^\n]*", "prefix: '<red>RIB</red>'")
                        .replaceFirst("joined: [^\n]*", "joined: '%player% is in %arena% (%players%)'")
                        .replaceFirst("\n  not-playing: [^\n]*", ""));
                Path language = data.resolve("language.yml");
                // Each raw-text entry pairs a text to match with the text to show, and the empty
                // map from the default file is replaced by two entries.
                Files.writeString(language, Files.readString(language).replace("raw-text: {}", """
                        raw-text:
                          list:
                            match: 'Available arenas'
                            text: 'Arenen'
                          players:
                            match: 'only available to players.'
                            text: 'nur für Spieler.'"""));
            } catch (Exception exception) {
                // A Runnable cannot throw checked exceptions, so I/O failures are rethrown
                // unchecked and fail the run.
                throw new IllegalStateException(exception);
            }
        }, "join Alice", "Alice /rib join a1", "console /rib reload", "Alice /rib join a1", "Alice /rib leave",
                "Alice /rib leave", "Alice /rib list", "console /setup");

        // Before the reload, the default joined message appears with the default prefix and the
        // count 1/4.
        assertTrue(out.contains("[Alice] chat: VRandomItemBattle Alice joined a1 (1/4)"), out);
        // The reload sets Alice to survival and teleports her to world 0.5 64 0.5 right before the
        // console confirms, which lets her join a1 again.
        assertTrue(out.contains("[Alice] gamemode: SURVIVAL\n[Alice] teleport: world 0.5 64 0.5\n"
                + "[console] chat: Configuration and arenas reloaded."), out);
        // After the reload the new prefix and joined text apply, and %players% is filled with 1.
        assertTrue(out.contains("[Alice] chat: RIB Alice is in a1 (1)"), out);
        // Alice's second leave finds she is not playing, and with that key removed she gets the
        // prefixed missing-message text.
        assertTrue(out.contains("[Alice] chat: RIB Missing message: not-playing"), out);
        assertTrue(out.contains("[Alice] chat: Arenen"), out);
        // console /setup triggers the player-only reply, and only its matched tail is replaced.
        assertTrue(out.contains("[console] chat: This command is nur für Spieler."), out);
    }

    @Test
    void metricsStartWithTheirChartsButSendNothingOrAreSkipped(@TempDir Path server) throws Exception {
        String on = StandInHost.run(server);
        // The plugin instance is taken from StandInHost.lastServer, which holds the server of the
        // run that just ended.
        Object metrics = field(StandInHost.lastServer.getPluginManager().getPlugin("VRandomItemBattle"), "metrics");
        Object base = field(metrics, "metricsBase");
        // The bStats base is disabled, so the charts are registered but nothing is sent.
        assertEquals(false, field(base, "enabled"));
        // Charts are compared by their chartId fields, read by reflection from each registered
        // chart.
        assertEquals(Set.of("deployment_mode", "network_role", "world_templates"), ((Set<?>) field(base, "customCharts"))
                .stream().map(chart -> field(chart, "chartId")).collect(Collectors.toSet()));
        assertFalse(on.contains("metrics"), on);
        // The newlines around enabled: false ensure a whole line matches, not a longer key that
        // ends in enabled.
        assertTrue(Files.readString(server.resolve("plugins/bStats/config.yml")).contains("\nenabled: false\n"));

        Path config = StandInHost.dataFolder(server).toPath().resolve("config.yml");
        // Switching the plugin's own metrics setting off makes the next boot log the reason and
        // create no metrics object.
        Files.writeString(config, Files.readString(config).replace("metrics:\n  enabled: true", "metrics:\n  enabled: false"));
        String off = StandInHost.run(server);
        assertTrue(off.contains("Anonymous bStats metrics are disabled in config.yml."), off);
        assertNull(field(StandInHost.lastServer.getPluginManager().getPlugin("VRandomItemBattle"), "metrics"));
    }

    /** Runs the lines as StandInHost.run does, with the edit made once the plugin is enabled. */
    private static String runAfterEdit(Path server, Runnable edit, String... lines) throws Exception {
        // System.out is swapped for a UTF-8 autoflush stream so everything the host prints is
        // captured; the original is kept to restore and echo to.
        PrintStream original = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true, StandardCharsets.UTF_8));
        // The host starts reading its input after enabling the plugin; the first read makes the edit.
        InputStream editFirst = new InputStream() {
            @Override
            public int read() {
                // The edit happens inside the host's first read, once the plugin is up.
                edit.run();
                // Returning -1 ends this stream, so SequenceInputStream moves on to the typed
                // lines and does not come back, which runs the edit once.
                return -1;
            }
        };
        // The typed lines are joined with newlines and a final stop command closes the input.
        byte[] input = (String.join("\n", lines) + "\nstop\n").getBytes(StandardCharsets.UTF_8);
        try {
            StandInHost.lastServer = ConsoleHost.run(new SequenceInputStream(editFirst, new ByteArrayInputStream(input)),
                    server.toFile(), new File("target/classes"), true);
        } finally {
            // Restoring in finally keeps later output on the real console even when the host
            // throws.
            System.setOut(original);
        }
        String output = captured.toString(StandardCharsets.UTF_8);
        // The captured text is also echoed to the real console so the test log shows it.
        original.print(output);
        return output;
    }

    private static Object field(Object owner, String name) {
        try {
            // Walks from the runtime class through every superclass because the field may be
            // declared in a parent; the first match from the most derived class wins.
            for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
                for (Field field : type.getDeclaredFields()) {
                    if (field.getName().equals(name)) {
                        // setAccessible lets private fields, such as those inside the metrics
                        // objects, be read.
                        field.setAccessible(true);
                        return field.get(owner);
                    }
                }
            }
        } catch (IllegalAccessException exception) {
            throw new IllegalStateException(exception);
        }
        // Reached only when no class in the chain declares the name.
        throw new IllegalArgumentException(name);
    }

    private static File write(Path server, String name, String content) throws Exception {
        // mkdirs creates the data folder so files can be seeded before the first boot.
        File data = StandInHost.dataFolder(server);
        data.mkdirs();
        Files.writeString(data.toPath().resolve(name), content);
        // The folder, not the written file, is returned because yaml and backups resolve other
        // names inside it.
        return data;
    }

    private static YamlConfiguration yaml(File data, String name) {
        return YamlConfiguration.loadConfiguration(new File(data, name));
    }

    private static List<Path> backups(File data, String label) {
        // A name counts only if it starts with the label and ends with a dash, eight digits, a
        // dash, six digits and .yml, so one label such as config- can match backups from several
        // steps.
        return Arrays.stream(data.listFiles((folder, name) -> name.startsWith(label) && name.matches(".*-\\d{8}-\\d{6}\\.yml")))
                .map(File::toPath).toList();
    }

    private static Path backup(File data, String label) {
        List<Path> found = backups(data, label);
        // The label is the failure message, showing which backup was missing or duplicated.
        assertEquals(1, found.size(), label);
        return found.get(0);
    }
}
