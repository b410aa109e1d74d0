package de.telratec.vrandomitembattle.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.telratec.vrandomitembattle.StandInHost;

class ArenaAdminCommandsTest {
    @TempDir
    Path server;

    private String run(String... lines) throws Exception {
        StandInHost.writeArena(server, "alpha", "SOLO", 2, 1, "meadow", "canyon");
        String[] all = new String[lines.length + 1];
        all[0] = "join Admin op";
        System.arraycopy(lines, 0, all, 1, lines.length);
        return StandInHost.run(server, all);
    }

    private YamlConfiguration arenas() {
        return YamlConfiguration.loadConfiguration(new File(StandInHost.dataFolder(server), "arenas.yml"));
    }

    @Test
    void listShowsEachArenaWithItsRound() throws Exception {
        String output = run("Admin /rib list");
        assertTrue(output.contains("[Admin] chat: - alpha | SOLO | 0/4 | WAITING | rounds 0"), output);
    }

    @Test
    void maintenanceBlocksAMapAndReportsIt() throws Exception {
        String output = run("Admin /rib maintenance alpha meadow on", "Admin /rib maintenance alpha",
                "Admin /rib maintenance alpha canyon", "Admin /rib maintenance ghost", "Admin /rib maintenance alpha meadow maybe");
        assertTrue(output.contains("[Admin] chat: Maintenance enabled. The map is blocked from new rounds."), output);
        assertTrue(output.contains("[Admin] chat: - meadow | MAINTENANCE"), output);
        assertTrue(output.contains("[Admin] chat: Map alpha/canyon is available for matchmaking. Active rounds: 0."), output);
        assertTrue(output.contains("[Admin] chat: Unknown arena."), output);
        assertTrue(output.contains("[Admin] chat: Use on, off, or status."), output);
        assertTrue(arenas().getBoolean("arenas.alpha.maps.meadow.maintenance"));
    }

    @Test
    void mapSettingsAreSavedAndAnIncompleteMapStaysOff() throws Exception {
        StandInHost.writeArena(server, "alpha", "SOLO", 2, 1, "meadow", "canyon");
        StandInHost.writeArena(server, "beta", "SOLO", 2, 1, "forest");
        YamlConfiguration yaml = arenas();
        yaml.set("arenas.beta.maps.forest.spawns", null);
        yaml.set("arenas.beta.maps.forest.enabled", false);
        yaml.save(new File(StandInHost.dataFolder(server), "arenas.yml"));
        String output = StandInHost.run(server, "join Admin op", "Admin /rib map alpha meadow icon diamond",
                "Admin /rib map alpha meadow icon fire", "Admin /rib map alpha canyon delete confirm",
                "Admin /rib map alpha meadow disable", "Admin /rib map beta forest enable");
        assertTrue(output.contains("[Admin] chat: Unknown or invalid item material."), output);
        assertTrue(output.contains("[Admin] chat: Set both corners and at least two spawns first."), output);
        YamlConfiguration saved = arenas();
        assertEquals("DIAMOND", saved.getString("arenas.alpha.maps.meadow.icon"));
        assertNull(saved.getConfigurationSection("arenas.alpha.maps.canyon"));
        assertFalse(saved.getBoolean("arenas.alpha.enabled"));
        assertFalse(saved.getBoolean("arenas.beta.maps.forest.enabled"));
    }

    @Test
    void mapsAreKeptWhileAnyRoundOfTheArenaHasPlayers() throws Exception {
        String output = run("join Carl", "join Dave", "Carl /rib join alpha", "Dave /rib join alpha", "wait 11",
                "sleep 2.1", "wait 1", "Admin /rib round list", "Admin /rib map alpha meadow disable",
                "Admin /rib map alpha canyon delete confirm");
        // The empty new lobby is the arena's current session while the first round is on a map.
        assertTrue(output.contains("[Admin] chat: - R2 | alpha | WAITING | 0/4 | map -"), output);
        assertEquals(2, output.split("\\[Admin\\] chat: Stop the arena before changing its maps\\.", -1).length - 1, output);
        assertTrue(arenas().getBoolean("arenas.alpha.maps.meadow.enabled") && arenas().contains("arenas.alpha.maps.canyon"));
    }

    @Test
    void lootEditsTheMapItemPool() throws Exception {
        String output = run("Admin /rib loot alpha meadow add diamond", "Admin /rib loot alpha meadow add apple",
                "Admin /rib loot alpha meadow remove diamond", "Admin /rib loot alpha canyon add water",
                "Admin /rib loot ghost meadow clear");
        assertTrue(output.contains("[Admin] chat: Map item pool updated. Items: 2"), output);
        assertTrue(output.contains("[Admin] chat: Unknown or invalid item material."), output);
        assertTrue(output.contains("[Admin] chat: Unknown arena or map."), output);
        assertEquals(List.of("APPLE"), arenas().getStringList("arenas.alpha.maps.meadow.item-pool"));
    }

    @Test
    void teamsizeChangesThePlayersPerTeam() throws Exception {
        String output = run("Admin /rib teamsize alpha 3", "Admin /rib teamsize alpha 17", "Admin /rib teamsize ghost 2");
        assertTrue(output.contains("[Admin] chat: alpha now allows 3 players per team."), output);
        assertTrue(output.contains("[Admin] chat: Players per team must be between 1 and 16."), output);
        assertTrue(output.contains("[Admin] chat: Unknown arena."), output);
        assertEquals(3, arenas().getInt("arenas.alpha.lobby-settings.players-per-team"));
    }

    @Test
    void deleteNeedsConfirmAndRemovesTheArena() throws Exception {
        String output = run("Admin /rib delete alpha", "Admin /rib delete ghost confirm",
                "Admin /rib delete alpha confirm", "Admin /rib list");
        assertTrue(output.contains("[Admin] chat: Usage: /rib delete <arena> confirm"), output);
        assertTrue(output.contains("[Admin] chat: Unknown arena."), output);
        assertTrue(output.contains("[Admin] chat: Arena deleted."), output);
        assertTrue(output.contains("[Admin] chat: No arenas have been created."), output);
        assertNull(arenas().getConfigurationSection("arenas.alpha"));
    }

    @Test
    void completionAndHelpShowAdminPartsOnlyToAdmins() throws Exception {
        String output = run("join Bob", "tab Admin /setup a", "tab Admin /rib setup alpha m", "tab Admin /rib ",
                "tab Bob /rib ", "tab Admin /rib map alpha meadow ", "tab Admin /rib loot alpha meadow add DIAMOND_B",
                "tab Admin /rib teamsize alpha 1", "Admin /rib help", "Bob /rib help");
        assertTrue(output.contains("[Admin] tab: alpha"), output);
        assertTrue(output.contains("[Admin] tab: meadow"), output);
        assertTrue(output.contains("[Admin] tab: join, leave, list, vote, stats, top, private, tournament, setup, start, stop, round, maintenance, network, storage, teamsize, delete, reload, build, loot, map, template"), output);
        assertTrue(output.contains("[Bob] tab: join, leave, list, vote, stats, top, private, tournament\n"), output);
        assertTrue(output.contains("[Admin] tab: enable, disable, icon, delete"), output);
        assertTrue(output.contains("[Admin] tab: DIAMOND_BLOCK, DIAMOND_BOOTS"), output);
        assertTrue(output.contains("[Admin] tab: 1, 10, 11, 12, 13, 14, 15, 16"), output);
        assertTrue(output.contains("[Admin] chat: /rib teamsize <arena> <1-16> - Change players per team"), output);
        assertFalse(output.contains("[Bob] chat: /setup"), output);
    }

    @Test
    void everyAdminSubcommandRefusesAPlayer() throws Exception {
        List<String> commands = List.of("setup", "rib setup alpha", "rib build", "rib start alpha", "rib stop alpha",
                "rib round list", "rib maintenance alpha", "rib network status", "rib storage", "rib teamsize alpha 2",
                "rib delete alpha confirm", "rib loot alpha meadow clear", "rib map alpha meadow disable",
                "rib template alpha meadow status", "rib reload");
        List<String> lines = new ArrayList<>(List.of("join Bob"));
        commands.forEach(command -> lines.add("Bob /" + command));
        String output = run(lines.toArray(String[]::new));
        assertEquals(commands.size(), output.split("\\[Bob\\] chat: You do not have permission to do that\\.", -1).length - 1, output);
        assertTrue(arenas().getBoolean("arenas.alpha.enabled"));
    }
}
