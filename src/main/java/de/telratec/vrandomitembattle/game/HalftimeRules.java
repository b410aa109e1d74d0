/*
 * Pure checks for the halftime phase and item interval. A limit under 30 s counts as 30; for
 * example, limit 300, elapsed 250 and trigger 60 leave 50 remaining, so halftime is active.
 */
package de.telratec.vrandomitembattle.game;

final class HalftimeRules {
    private HalftimeRules() {
    }

    static boolean active(boolean enabled, int roundLimitSeconds, int elapsedSeconds,
            int triggerRemainingSeconds) {
        if (!enabled) {
            return false;
        }
        int remaining = Math.max(0, Math.max(30, roundLimitSeconds) - Math.max(0, elapsedSeconds));
        return remaining <= Math.max(0, triggerRemainingSeconds);
    }

    static int itemInterval(boolean halftime, int normalInterval, int halftimeInterval) {
        return Math.max(1, halftime ? halftimeInterval : normalInterval);
    }
}
