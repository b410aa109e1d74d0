/*
 * Tests join signs. A sign whose first line is [rib] or [VRIB] and whose second line names an
 * arena becomes a join sign when an operator places it. It shows the arena's state on both faces,
 * joins the clicking player and is saved in join-signs.yml. stored reads that file back as "world
 * x arena" strings so the saved set can be compared. The second test checks protection against
 * breaking and explosions, removal by a sneaking admin, and reloading the signs after a restart.
 */
package de.telratec.vrandomitembattle.sign;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.telratec.vrandomitembattle.StandInHost;

import java.io.File;
import java.nio.file.Path;
import java.util.Set;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JoinSignTest {
    private static Set<String> stored(Path server) {
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(new File(StandInHost.dataFolder(server), "join-signs.yml"));
        // Each entry becomes its world, x and arena joined by spaces, for example "world 3 alpha".
        // y and z are left out.
        return yaml.getConfigurationSection("signs").getKeys(false).stream()
                .map(key -> yaml.getString("signs." + key + ".world") + " " + yaml.getInt("signs." + key + ".x")
                        + " " + yaml.getString("signs." + key + ".arena"))
                .collect(java.util.stream.Collectors.toSet());
    }

    @Test
    void adminsCreateSignsThatShowTheRoundAndJoinOnClick(@TempDir Path server) throws Exception {
        StandInHost.writeArena(server, "alpha", "SOLO", 2, 1, "alpha_map");
        // Admin places two valid signs, one in lower case and one in upper case, and one that
        // names the missing arena nope. Eve's sign must stay blank. Carl and Dave then join by
        // clicking the two valid signs.
        String out = StandInHost.run(server, "join Admin op", "join Carl", "join Dave", "join Eve",
                "sign Admin 3 64 3 [rib]|alpha||", "sign Admin 5 64 3 [VRIB]|ALPHA||",
                "sign Admin 7 64 3 [rib]|nope||", "sign Eve 9 64 3 [rib]|alpha||", "wait 1",
                "look Eve 3 64 3", "look Eve 9 64 3", "use Carl 3 64 3", "use Dave 5 64 3", "wait 2", "look Eve 5 64 3");
        assertTrue(out.contains("[Admin] chat: VRandomItemBattle Join sign created for alpha."), out);
        assertTrue(out.contains("[Admin] chat: VRandomItemBattle That arena does not exist or has no round."), out);
        assertTrue(out.contains("[Eve] chat: VRandomItemBattle This join sign is protected."), out);
        assertTrue(out.contains("[Eve] look: OAK_SIGN waxed"), out);
        assertTrue(out.contains("[Eve] look : front: [RIB] | alpha | ● JOIN | 0/4 PLAYERS (BLACK)"), out);
        assertTrue(out.contains("[Eve] look : back: [RIB] | alpha | ● JOIN | 0/4 PLAYERS (BLACK)"), out);
        assertTrue(out.contains("[Eve] look : front:  |  |  |  (BLACK)"), out);
        assertTrue(out.contains("[Carl] chat: VRandomItemBattle Carl joined alpha (1/4)"), out);
        assertTrue(out.contains("[Dave] chat: VRandomItemBattle Dave joined alpha (2/4)"), out);
        // With two of four players in the arena, the sign switches from JOIN to a start countdown.
        assertTrue(out.contains("[Eve] look : front: [RIB] | alpha | ● START 9s | 2/4 PLAYERS (BLACK)"), out);
        // Only the two valid admin signs are saved; the sign naming nope and Eve's sign are not.
        assertEquals(Set.of("world 3 alpha", "world 5 alpha"), stored(server));
    }

    @Test
    void signsResistPlayersAndExplosionsAndAreKeptAcrossARestart(@TempDir Path server) throws Exception {
        StandInHost.writeArena(server, "alpha", "SOLO", 2, 1, "alpha_map");
        // Breaking by Eve and by the admin without sneaking is refused. Only the sneaking admin
        // removes the sign at x 3. After the stone placements and the explosion, only the sign at
        // x 5 remains stored.
        String out = StandInHost.run(server, "join Admin op", "join Eve", "world hub", "tp Admin hub 0 64 0",
                "tp Eve hub 0 64 0", "sign Admin 3 64 3 [rib]|alpha||", "sign Admin 5 64 3 [rib]|alpha||",
                "sign Admin 11 64 3 [rib]|alpha||", "break Eve 3 64 3", "break Admin 3 64 3", "look Eve 3 64 3",
                "sneak Admin on", "break Admin 3 64 3", "place Eve STONE 6 64 3", "explode hub 5 64 4",
                "look Eve 5 64 3", "look Eve 6 64 3", "place Admin STONE 11 64 3", "wait 2");
        // The count is the number of parts the split returns minus one.
        assertEquals(2, out.split("This join sign is protected").length - 1, out);
        assertEquals(2, out.split("look: OAK_SIGN waxed").length - 1, out);
        assertTrue(out.contains("[Admin] chat: VRandomItemBattle Join sign removed."), out);
        assertTrue(out.contains("[Eve] look: AIR"), out);
        assertEquals(Set.of("hub 5 alpha"), stored(server));

        // The world hub is not loaded at the restart, so its sign is kept; the stand-in keeps no blocks,
        // so the sign block is put back after loading it.
        out = StandInHost.run(server, "join Eve", "wait 2", "world hub", "tp Eve hub 0 64 0", "sign Eve 5 64 3 |||",
                "wait 1", "look Eve 5 64 3", "use Eve 5 64 3");
        assertTrue(out.contains("[Eve] look : front: [RIB] | alpha | ● JOIN | 0/4 PLAYERS (BLACK)"), out);
        assertTrue(out.contains("[Eve] chat: VRandomItemBattle Eve joined alpha (1/4)"), out);
        assertFalse(out.contains("protected"), out);
    }
}
