/*
 * Immutable snapshot of one player's counters as read by either repository; value picks the
 * counter that matches a StatType, which the file repository's top uses for sorting.
 */
package de.telratec.vrandomitembattle.stats;

import java.util.UUID;

public record PlayerStats(
        UUID playerId,
        String playerName,
        long games,
        long wins,
        long kills,
        long deaths,
        long damageDealt,
        long damageTaken,
        long itemsReceived,
        long disconnects,
        long currentWinStreak,
        long bestWinStreak) {
    public static PlayerStats empty(UUID id, String name) {
        return new PlayerStats(id, name, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
    }

    public long value(StatType type) {
        // The switch has no default, so a new StatType constant fails to compile until a case is
        // added here.
        return switch (type) {
            case GAMES -> games;
            case WINS -> wins;
            case KILLS -> kills;
            case DEATHS -> deaths;
            case DAMAGE_DEALT -> damageDealt;
            case DAMAGE_TAKEN -> damageTaken;
            case ITEMS_RECEIVED -> itemsReceived;
            case DISCONNECTS -> disconnects;
            case CURRENT_WIN_STREAK -> currentWinStreak;
            case BEST_WIN_STREAK -> bestWinStreak;
        };
    }
}
