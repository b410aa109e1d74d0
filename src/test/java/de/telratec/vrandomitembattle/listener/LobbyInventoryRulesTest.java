/*
 * Checks that a player in an arena lobby cannot lose or move the lobby hotbar items. The script
 * makes the player drop, swap, click inventory slots, use an item, click in the opened menu and
 * close it. The final inventory dump must still hold a compass in slot 0 and red dye in slot 8,
 * and nothing in slot 40.
 */
package de.telratec.vrandomitembattle.listener;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.telratec.vrandomitembattle.StandInHost;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LobbyInventoryRulesTest {
    @Test
    void lobbyItemsCannotBeDroppedSwappedOrMovedAndMenuClicksMoveNothing(@TempDir Path server) throws Exception {
        StandInHost.writeArena(server, "solo", "SOLO", 2, 1, "m1");
        // Raw slot 32 of the player's own view and raw slot 36 below a nine-slot menu are hotbar slot 0.
        String output = StandInHost.run(server, "join Alice", "Alice /rib join solo", "drop Alice", "swap Alice",
                "click Alice 32", "click Alice 40", "use Alice", "click Alice 36", "close Alice", "inv Alice");
        // The search starts at the "> inv Alice" marker, so earlier output cannot satisfy the
        // assertions below.
        String inventory = output.substring(output.indexOf("> inv Alice"));
        assertTrue(inventory.contains("[Alice] inv  : 0: COMPASS x1"), output);
        assertTrue(inventory.contains("[Alice] inv  : 8: RED_DYE x1"), output);
        assertFalse(inventory.contains("[Alice] inv  : 40:"), output);
    }
}
