/*
 * Carries one player's statistic changes for a batched repository write.
 */
package de.telratec.vrandomitembattle.stats;

import java.util.Map;
import java.util.UUID;

record StatsUpdate(UUID playerId, String playerName, Map<StatType, Long> additions, Map<StatType, Long> absoluteValues) {
}
