/*
 * Drives the setup wizard through chat answers and checks both its chat replies and the YAML files
 * it writes in the data folder. map builds the answer sequence for one map: the world name twice,
 * two teleports each marked with set, two teleports added as spawns, done, and an icon. The tests
 * cover a fresh install that survives a restart, cancelling, one wizard being replaced by another,
 * and saving the BUNGEE block to network.yml. yaml reads one file of the data folder for the
 * assertions.
 */
package de.telratec.vrandomitembattle.setup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.telratec.vrandomitembattle.StandInHost;

class SetupWizardTest {
    /**
     * The spawn at x -5.5 is added first and the one at x 2.5 second. The fresh-install test
     * therefore reads 2.5 back under spawns.1.
     */
    private static List<String> map(String world, String icon) {
        return List.of("Admin " + world, "Admin " + world, "tp Admin " + world + " -20 0 -20", "Admin set",
                "tp Admin " + world + " 20 120 20", "Admin set", "tp Admin " + world + " -5.5 64 0.5", "Admin add",
                "tp Admin " + world + " 2.5 64 0.5", "Admin add", "Admin done", "Admin " + icon);
    }

    @Test
    void aFreshInstallIsSetUpInChatAndTheArenaSurvivesARestart(@TempDir Path server) throws Exception {
        // Two worlds exist before the admin runs /setup and picks multigame. Twelve "enable"
        // answers follow, and afterwards the saved files show private matches, tournaments, loot
        // profiles, sudden death and the winner celebration switched on.
        List<String> lines = new ArrayList<>(List.of("world meadow", "world canyon", "join Admin op", "Admin /setup",
                "Admin multigame"));
        lines.addAll(Collections.nCopies(12, "Admin enable"));
        // "Admin 1" lies below the allowed range of 2 to 100, so the wizard asks again and later
        // accepts 2.
        lines.addAll(List.of("Admin alpha", "Admin world", "tp Admin world 0.5 64 0.5", "Admin set", "Admin solo",
                "Admin 1", "Admin help", "Admin 2", "Admin 10", "Admin off", "Admin 60"));
        lines.addAll(map("meadow", "grass_block"));
        // Answering "yes" adds a second map, built from canyon with the same points. Its custom
        // item pool is later saved as ENDER_PEARL only.
        lines.addAll(List.of("Admin global", "Admin legacy", "Admin yes"));
        lines.addAll(map("canyon", "stone"));
        lines.addAll(List.of("Admin custom", "Admin ender_pearl", "Admin done", "Admin legacy", "Admin no",
                "Admin normal", "Admin confirm"));
        String output = StandInHost.run(server, lines.toArray(String[]::new));
        assertTrue(output.contains("[Admin] chat: ✓ Optional systems saved: private matches ENABLED, tournaments ENABLED, loot profiles ENABLED."), output);
        assertTrue(output.contains("[Admin] chat: Enter a number between 2 and 100."), output);
        assertTrue(output.contains("[Admin] chat: - canyon | World: canyon | Spawns: 2 | Capacity: 2"), output);
        assertTrue(output.contains("[Admin] chat: Arena alpha is ready and enabled."), output);
        assertTrue(output.contains("[Admin] chat: ✓ You were automatically added to arena alpha."), output);
        // None of the admin's wizard answers may reach the console as ordinary chat.
        assertTrue(!output.contains("[console] chat: <Admin>"), output);
        File data = StandInHost.dataFolder(server);
        assertEquals("MULTIGAME", yaml(data, "network.yml").getString("deployment-mode"));
        YamlConfiguration matches = yaml(data, "matches.yml");
        assertTrue(matches.getBoolean("initial-setup.completed") && matches.getBoolean("reconnect.enabled")
                && matches.getBoolean("ending.return-item.enabled"));
        assertTrue(yaml(data, "loot-profiles.yml").getBoolean("loot-profiles.enabled"));
        assertTrue(yaml(data, "modifiers.yml").getBoolean("sudden-death.enabled"));
        assertTrue(yaml(data, "config.yml").getBoolean("winner-celebration.enabled"));
        YamlConfiguration arenas = yaml(data, "arenas.yml");
        assertEquals(2.5, arenas.getDouble("arenas.alpha.maps.canyon.spawns.1.x"));
        assertEquals(List.of("ENDER_PEARL"), arenas.getStringList("arenas.alpha.maps.canyon.item-pool"));

        // A second run on the same folder must load the canyon world at startup and list alpha as
        // waiting with 0 of 2 players.
        output = StandInHost.run(server, "join Admin op", "Admin /rib list");
        assertTrue(output.contains("Loaded configured arena world canyon"), output);
        assertTrue(output.contains("[Admin] chat: - alpha | SOLO | 0/2 | WAITING | rounds 0"), output);
    }

    @Test
    void cancellingGivesTheArenaItsEnabledFlagBack(@TempDir Path server) throws Exception {
        // After the cancel, alpha must be enabled again in arenas.yml and listed as waiting with
        // 0/4 players.
        StandInHost.writeArena(server, "alpha", "SOLO", 2, 1, "meadow");
        List<String> lines = new ArrayList<>(List.of("join Admin op", "Admin /rib setup alpha", "Admin multigame"));
        lines.addAll(Collections.nCopies(12, "Admin disable"));
        lines.addAll(List.of("Admin keep", "Admin repeat", "Admin cancel", "Admin /rib list"));
        String output = StandInHost.run(server, lines.toArray(String[]::new));
        assertTrue(output.contains("[Admin] chat: Setup cancelled. Already completed steps were saved."), output);
        assertTrue(output.contains("[Admin] chat: - alpha | SOLO | 0/4 | WAITING"), output);
        assertTrue(yaml(StandInHost.dataFolder(server), "arenas.yml").getBoolean("arenas.alpha.enabled"));
    }

    @Test
    void aWizardReplacedByAnotherGivesItsArenaBack(@TempDir Path server) throws Exception {
        StandInHost.writeArena(server, "alpha", "SOLO", 2, 1, "meadow");
        // Each new /rib setup replaces the admin's running wizard. After each cancel Tobi must be
        // able to join alpha, so the join message appears exactly twice.
        String output = StandInHost.run(server, "join Admin op", "join Tobi", "Admin /rib setup alpha",
                "Admin /rib setup glacier", "Admin cancel", "wait 1", "Tobi /rib join alpha", "Tobi /rib leave",
                "Admin /rib setup alpha", "Admin /rib setup alpha meadow", "Admin /setup", "Admin cancel", "wait 1",
                "Tobi /rib join alpha");
        // With the limit -1, split keeps trailing empty parts, so n occurrences always give n+1
        // parts, even when the output ends with the phrase.
        assertEquals(2, output.split("Tobi joined alpha", -1).length - 1, output);
    }

    @Test
    void theBungeeBlockIsSavedToNetworkYml(@TempDir Path server) throws Exception {
        // The first "rib-1" names this GAME backend. The second is offered as the lobby pool and
        // refused, because it is the backend itself, before lobby-* is accepted.
        String output = StandInHost.run(server, "join Admin op", "Admin /setup", "Admin bungee", "Admin game",
                "Admin confirm", "Admin rib-1", "Admin rib-1", "Admin lobby-*", "Admin enable", "Admin enable",
                "Admin restart", "Admin cancel");
        assertTrue(output.contains("The lobby pool cannot explicitly contain this GAME backend (rib-1)."), output);
        YamlConfiguration network = yaml(StandInHost.dataFolder(server), "network.yml");
        assertEquals("BUNGEE", network.getString("deployment-mode"));
        assertEquals("GAME", network.getString("bungee.server-role"));
        assertEquals("rib-1", network.getString("bungee.current-server-name"));
        assertEquals("lobby-*", network.getString("bungee.lobby-server"));
        // The final cancel still leaves these answers saved in network.yml.
        assertTrue(network.getBoolean("bungee.restart-after-setup.enabled"));
        assertEquals("RESTART", network.getString("bungee.restart-after-round.action"));
    }

    private static YamlConfiguration yaml(File data, String name) {
        return YamlConfiguration.loadConfiguration(new File(data, name));
    }
}
