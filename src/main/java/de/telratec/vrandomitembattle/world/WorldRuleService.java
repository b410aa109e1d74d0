/*
 * Turns off the locator_bar game rule per world and can later write back the earlier values.
 * disableLocatorBar can record each world's value by UID before setting the rule to false.
 * restoreAll writes the recorded values back and forgets them.
 */
package de.telratec.vrandomitembattle.world;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.World;

public final class WorldRuleService {
    private static final String LOCATOR_BAR = "locator_bar";
    private final Map<UUID, Boolean> previousLocatorBarValues = new LinkedHashMap<>();

    public void disableLocatorBar(World world, boolean restoreLater) {
        if (world == null) return;
        final String current = world.getGameRuleValue(LOCATOR_BAR);
        // A null value means the world has no such rule, so nothing is recorded or changed.
        if (current == null) return;

        if (restoreLater) {
            // putIfAbsent keeps the first recorded value, so a second disable before restoring
            // does not replace the original with false.
            previousLocatorBarValues.putIfAbsent(world.getUID(), Boolean.parseBoolean(current));
        }
        if (!current.equalsIgnoreCase("false")) {
            world.setGameRuleValue(LOCATOR_BAR, "false");
        }
    }

    public void restoreAll() {
        for (Map.Entry<UUID, Boolean> entry : previousLocatorBarValues.entrySet()) {
            final World world = Bukkit.getWorld(entry.getKey());
            // Worlds that are no longer loaded are skipped, but their entries are still cleared
            // below.
            if (world != null) {
                world.setGameRuleValue(LOCATOR_BAR, Boolean.toString(entry.getValue()));
            }
        }
        previousLocatorBarValues.clear();
    }
}
