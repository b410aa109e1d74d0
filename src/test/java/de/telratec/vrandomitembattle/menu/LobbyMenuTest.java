/*
 * Drives the lobby menus through StandInHost scripts and checks lines of the combined output. The
 * tests cover map voting by menu click and by command, and the paging of a one-row vote menu after
 * interface.yml has been edited. They also cover the team selector's member list, its refusal of a
 * full team and the balancing of teams when the round starts. Each test writes an arena into a
 * temporary server folder, runs a script of player actions and asserts on what the players see.
 */
package de.telratec.vrandomitembattle.menu;

import static org.junit.jupiter.api.Assertions.assertTrue;

import de.telratec.vrandomitembattle.StandInHost;

import java.nio.file.Path;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LobbyMenuTest {
    @Test
    void mapVoteMenuAndCommandDecideTheMap(@TempDir Path server) throws Exception {
        StandInHost.writeArena(server, "solo", "SOLO", 2, 1, "m1", "m2");
        // Clicking slot 1 gives Alice's vote to m2, since slot 0 shows m1. Bob also picks m2.
        // Carol's m3 is refused before she picks m1, so m2 leads two votes to one when the map is
        // announced after the wait.
        String output = StandInHost.run(server, "join Alice", "join Bob", "join Carol", "Alice /rib join solo",
                "Bob /rib join solo", "Carol /rib join solo", "use Alice", "click Alice 1", "Bob /rib vote m2",
                "Carol /rib vote m3", "Carol /rib vote m1", "wait 12");
        assertTrue(output.contains("[Alice] menu: Vote for a map (1/1)"), output);
        assertTrue(output.contains("[Alice] menu   0: GRASS_BLOCK x1 \"m1\" | Click to vote"), output);
        assertTrue(output.contains("[Carol] chat: VRandomItemBattle Alice voted for m2."), output);
        assertTrue(output.contains("[Carol] chat: That map is not available for this round."), output);
        assertTrue(output.contains("[Alice] chat: VRandomItemBattle Map: m2"), output);
    }

    @Test
    void compactPagesWithoutAReservedRowKeepTheControlSlotsFree(@TempDir Path server) throws Exception {
        StandInHost.writeArena(server, "solo", "SOLO", 2, 1, "m01", "m02", "m03", "m04", "m05", "m06", "m07", "m08",
                "m09", "m10");
        // The first run has no script lines and comes before the edit, so only the second run
        // reads the changed menu settings.
        StandInHost.run(server);
        Path ui = StandInHost.dataFolder(server).toPath().resolve("interface.yml");
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(ui.toFile());
        // One nine-slot row cannot show ten maps at once. Every map from m01 to m10 is expected to
        // appear only because clicking the free control slot 8 brings up the remaining maps.
        yaml.set("menus.map-vote.size", 9);
        yaml.set("menus.map-vote.pagination.reserve-bottom-row", false);
        yaml.set("menus.map-vote.pagination.compact-single-page", true);
        yaml.save(ui.toFile());
        String output = StandInHost.run(server, "join Alice", "Alice /rib join solo", "Alice /rib vote", "click Alice 8");
        // %02d pads the number to two digits, so map 3 is checked as "m03".
        for (int map = 1; map <= 10; map++) assertTrue(output.contains(String.format("\"m%02d\" | Click to vote", map)), output);
    }

    @Test
    void teamSelectorListsMembersRefusesFullTeamsAndBalancesAtTheStart(@TempDir Path server) throws Exception {
        StandInHost.writeArena(server, "teams", "TEAMS", 2, 2, "t1");
        // Alice and then Carol hold slot 1, open the selector and click Red Team in slot 0, which
        // fills it at 2/2. Bob's click on the same team is refused. He then uses the item in slot
        // 8 before the console starts the round, and one player is moved to Blue Team.
        String output = StandInHost.run(server, "join Alice", "join Bob", "join Carol", "Alice /rib join teams",
                "Bob /rib join teams", "Carol /rib join teams", "hold Alice 1", "use Alice", "click Alice 0",
                "hold Carol 1", "use Carol", "click Carol 0", "hold Bob 1", "use Bob", "click Bob 0", "hold Bob 8",
                "use Bob", "console /rib start teams");
        assertTrue(output.contains("[Alice] menu   0: RED_CONCRETE x1 \"Red Team\" | Players: 0/2 | Status: AVAILABLE"
                + " |  | • No players yet |  | Click to select"), output);
        assertTrue(output.contains("[Bob] menu   0: RED_CONCRETE x1 \"Red Team\" | Players: 2/2 | Status: FULL"
                + " |  | • Alice | • Carol |  | Click to select"), output);
        assertTrue(output.contains("[Carol] chat: VRandomItemBattle Alice joined Red Team."), output);
        assertTrue(output.contains("[Bob] chat: VRandomItemBattle Red Team is full."), output);
        assertTrue(output.contains("You were moved to Blue Team to keep the teams balanced."), output);
        // Both spawn positions of map t1 must be used once the teams are balanced.
        assertTrue(output.contains("teleport: t1 -2.5 64 0.5"), output);
        assertTrue(output.contains("teleport: t1 -6.5 64 0.5"), output);
    }
}
