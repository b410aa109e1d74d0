/*
 * Contract shared by the file and MySQL backends. initialize must run before any other call, since
 * both set up their storage there. increment and the one-by-one updateAll are defaults, and
 * implementations may replace them with batched versions.
 */
package de.telratec.vrandomitembattle.stats;

import java.util.List;
import java.util.Map;
import java.util.UUID;

interface StatsRepository extends AutoCloseable {
    void initialize() throws Exception;

    void add(UUID playerId, String playerName, StatType type, long amount) throws Exception;

    default void increment(UUID playerId, String playerName, StatType type) throws Exception {
        add(playerId, playerName, type, 1);
    }

    void set(UUID playerId, String playerName, StatType type, long value) throws Exception;

    void update(UUID playerId, String playerName, Map<StatType, Long> additions, Map<StatType, Long> absoluteValues) throws Exception;

    default void updateAll(List<StatsUpdate> updates) throws Exception {
        for (StatsUpdate update : updates) update(update.playerId(), update.playerName(), update.additions(), update.absoluteValues());
    }

    PlayerStats find(UUID playerId, String playerName) throws Exception;
    List<PlayerStats> top(StatType type, int limit) throws Exception;

    String type();

    /**
     * Does nothing by default, and neither backend overrides it.
     */
    @Override
    default void close() throws Exception {}
}
