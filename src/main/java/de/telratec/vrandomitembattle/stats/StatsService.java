/*
 * Collects per-player statistic changes and writes them to a file or MySQL store on one background
 * thread. Plain counters are merged into a pending map under a lock and written in batches once
 * the write-behind interval passes. Wins, losses, lookups and leaderboard queries run on the same
 * thread and flush pending counts first, so they see every earlier increment. A failing non-file
 * store can be replaced by a file store when fallback is enabled. Until the initialization task
 * queued by start() has set the repository, storage operations write nothing and report failure.
 */
package de.telratec.vrandomitembattle.stats;

import de.telratec.vrandomitembattle.config.ConfigurationFiles;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class StatsService {

    private final JavaPlugin plugin;
    private final ConfigurationFiles files;
    private final ScheduledExecutorService executor;
    /**
     * Guards pending, which callers write from any thread while the executor thread drains it.
     */
    private final Object pendingLock = new Object();
    private final Map<UUID, PendingUpdate> pending = new HashMap<>();
    /**
     * Only read and changed on the executor thread, so it needs no lock.
     */
    private final Map<StatType, LeaderboardCache> leaderboardCache = new EnumMap<>(StatType.class);

    private volatile StatisticsSettings settings;
    private volatile boolean fallbackToFile;
    private volatile StatsRepository repository;
    private volatile String status = "STARTING";
    /**
     * Time of the last flush attempt, empty or not, which flushIfDue measures the write-behind
     * interval from.
     */
    private volatile long lastFlushMillis = System.currentTimeMillis();

    public StatsService(JavaPlugin plugin, ConfigurationFiles files) {
        this.plugin = plugin;
        this.files = files;
        this.settings = StatisticsSettings.load(files.storage());
        this.fallbackToFile = files.storage().getBoolean("storage.fallback-to-file", true);
        // A single thread runs every storage task in submission order, so a flush queued before a
        // read finishes first; daemon so it cannot keep the JVM alive.
        this.executor = Executors.newSingleThreadScheduledExecutor(task -> {
            Thread thread = new Thread(task, "VRandomItemBattle-Stats");
            thread.setDaemon(true);
            return thread;
        });
    }

    public void start() {
        // Runs on the executor so connecting to storage never blocks the caller, and tasks queued
        // afterwards already see the chosen repository.
        executor.execute(() -> {
            String requested = files.storage().getString("storage.type", "FILE").trim().toUpperCase(Locale.ROOT);
            // After trimming and upper-casing, any value other than MYSQL, including a
            // misspelling, selects the file store.
            StatsRepository selected = requested.equals("MYSQL") ? mysqlRepository() : fileRepository();
            try {
                selected.initialize();
                repository = selected;
                status = selected.type();
                plugin.getLogger().info("Statistics storage is ready: " + status + ".");
                if (settings.stores(StatType.BEST_WIN_STREAK)
                        && !files.storage().getBoolean("statistics.types.current-win-streak.store", true)) {
                    plugin.getLogger().info("Current win streak remains stored internally because best-win-streak depends on it.");
                }
            } catch (Exception exception) {
                activateFallback(selected, "Could not initialize " + requested + " statistics", exception);
            }
        });
        // Polls every second, but flushIfDue only writes once the configured interval has passed.
        executor.scheduleWithFixedDelay(this::flushIfDue, 1, 1, TimeUnit.SECONDS);
    }

    public void reloadSettings() {
        // Drains before the new settings apply, so counts gathered under the old settings are
        // still written, asynchronously.
        Map<UUID, PendingUpdate> beforeReload = drainPending();
        StatisticsSettings updated = StatisticsSettings.load(files.storage());
        this.fallbackToFile = files.storage().getBoolean("storage.fallback-to-file", true);
        this.settings = updated;
        executor.execute(() -> flush(beforeReload));
    }

    public StatisticsSettings settings() {
        return settings;
    }

    public boolean stores(StatType type) {
        return settings.stores(type);
    }

    public boolean displays(StatType type) {
        return settings.displays(type);
    }

    public boolean leaderboard(StatType type) {
        return settings.leaderboard(type);
    }

    public void recordGame(Player player) {
        add(player.getUniqueId(), player.getName(), StatType.GAMES, 1);
    }

    public void recordWin(Player player) {
        recordWin(player.getUniqueId(), player.getName());
    }

    public void recordWin(UUID playerId, String playerName) {
        boolean countWin = settings.stores(StatType.WINS);
        boolean current = settings.stores(StatType.CURRENT_WIN_STREAK);
        boolean best = settings.stores(StatType.BEST_WIN_STREAK);
        if (playerId == null || (!countWin && !current && !best)) {
            return;
        }

        // Flushing first keeps this read-modify-write of the streak in order with earlier queued
        // increments.
        executor.execute(() -> {
            flushPending();
            execute(active -> {
                // The stored record is read only when a streak is kept; with none found the streak
                // starts at 1.
                PlayerStats before = (current || best) ? active.find(playerId, playerName) : null;
                // Example: stored current 3 and best 5 give streak 4 and best max(4, 5) = 5; a
                // later win makes them 5 and 5.
                long streak = (before == null ? 0L : before.currentWinStreak()) + 1L;
                Map<StatType, Long> additions = new EnumMap<>(StatType.class);
                Map<StatType, Long> values = new EnumMap<>(StatType.class);
                if (countWin) {
                    additions.put(StatType.WINS, 1L);
                }
                if (current) {
                    values.put(StatType.CURRENT_WIN_STREAK, streak);
                }
                if (best) {
                    values.put(StatType.BEST_WIN_STREAK, Math.max(streak, before == null ? 0L : before.bestWinStreak()));
                }
                active.update(playerId, playerName, additions, values);
                invalidate(union(additions.keySet(), values.keySet()));
            });
        });
    }

    public void recordLoss(UUID playerId, String playerName) {
        // A loss only matters when the current streak is stored, and it is written as the value 0
        // rather than added.
        if (playerId == null || !settings.stores(StatType.CURRENT_WIN_STREAK)) {
            return;
        }
        executor.execute(() -> {
            flushPending();
            execute(active -> {
                active.update(playerId, playerName, Map.of(), Map.of(StatType.CURRENT_WIN_STREAK, 0L));
                invalidate(Set.of(StatType.CURRENT_WIN_STREAK));
            });
        });
    }

    public void recordKill(UUID playerId, String playerName) {
        add(playerId, playerName, StatType.KILLS, 1);
    }

    public void recordDeath(Player player) {
        add(player.getUniqueId(), player.getName(), StatType.DEATHS, 1);
    }

    public void recordDeath(UUID playerId, String playerName) {
        add(playerId, playerName, StatType.DEATHS, 1);
    }

    public void recordDisconnect(UUID playerId, String playerName) {
        add(playerId, playerName, StatType.DISCONNECTS, 1);
    }

    public void recordItems(UUID playerId, String playerName, long amount) {
        add(playerId, playerName, StatType.ITEMS_RECEIVED, amount);
    }

    public void recordDamage(UUID attackerId, String attackerName, UUID victimId, String victimName, double damage) {
        boolean dealt = settings.stores(StatType.DAMAGE_DEALT);
        boolean taken = settings.stores(StatType.DAMAGE_TAKEN);
        if (!dealt && !taken) {
            return;
        }
        // Damage is stored in hundredths so fractional values are kept as whole numbers.
        long units = Math.max(0L, Math.round(damage * 100.0));
        if (units == 0L) {
            return;
        }
        // Dealt damage needs a known attacker; a null victim id is dropped inside add.
        if (dealt && attackerId != null) {
            add(attackerId, attackerName, StatType.DAMAGE_DEALT, units);
        }
        if (taken) {
            add(victimId, victimName, StatType.DAMAGE_TAKEN, units);
        }
    }

    public void find(OfflinePlayer player, Consumer<PlayerStats> callback) {
        find(player.getUniqueId(), player.getName(), callback);
    }

    public void find(String playerName, Consumer<PlayerStats> callback) {
        find(null, playerName, callback);
    }

    public String status() {
        return status;
    }

    public void top(StatType type, int limit, Consumer<List<PlayerStats>> callback) {
        executor.execute(() -> {
            flushPending();
            int cacheSeconds = Math.max(0, files.storage().getInt("leaderboards.cache-seconds", 15));
            LeaderboardCache cached = leaderboardCache.get(type);
            // Cached rows are reused only when there are at least limit of them and they are young
            // enough: with 15 seconds and 10 cached rows, limit 5 after 8 seconds comes from
            // cache, limit 20 queries storage.
            if (cached != null && cached.rows().size() >= limit
                    && System.currentTimeMillis() - cached.createdAt() <= cacheSeconds * 1000L) {
                complete(callback, cached.rows().stream().limit(limit).toList());
                return;
            }
            // Holder the lambda can write to; stays empty if the query never runs.
            AtomicReference<List<PlayerStats>> result = new AtomicReference<>(List.of());
            boolean success = execute(active -> result.set(active.top(type, limit)));
            // With cache-seconds 0 nothing is stored, so every call queries storage.
            if (success && cacheSeconds > 0) {
                leaderboardCache.put(type, new LeaderboardCache(System.currentTimeMillis(), List.copyOf(result.get())));
            }
            // Callers receive null when storage failed or is not ready.
            complete(callback, success ? result.get() : null);
        });
    }

    public void close() {
        try {
            // Queued behind any earlier tasks, then waits at most 5 seconds for them and the final
            // flush.
            executor.submit(this::flushPending).get(5, TimeUnit.SECONDS);
        } catch (Exception exception) {
            plugin.getLogger().warning("Could not flush pending statistics cleanly: " + exception.getMessage());
        }
        // shutdown still runs tasks already queued; the repository is closed only after the wait.
        executor.shutdown();
        try {
            if (!executor.awaitTermination(5, TimeUnit.SECONDS)) {
                plugin.getLogger().warning("Statistics shutdown timed out; pending writes may not be complete.");
                executor.shutdownNow();
            }
            StatsRepository active = repository;
            if (active != null) {
                active.close();
            }
        } catch (Exception exception) {
            plugin.getLogger().warning("Could not close statistics storage cleanly: " + exception.getMessage());
        }
    }

    private void add(UUID playerId, String playerName, StatType type, long amount) {
        // Null ids, zero amounts and stat types not stored are ignored; negative amounts are kept.
        if (playerId == null || amount == 0L || !settings.stores(type)) {
            return;
        }
        synchronized (pendingLock) {
            // The latest name wins, and amounts add up: two kills before a flush leave KILLS at 2.
            PendingUpdate update = pending.computeIfAbsent(playerId, ignored -> new PendingUpdate(playerName));
            update.playerName = playerName;
            update.additions.merge(type, amount, Long::sum);
        }
    }

    /**
     * Name-only lookups pass a null id, leaving the repository to match by name.
     */
    private void find(UUID id, String name, Consumer<PlayerStats> callback) {
        executor.execute(() -> {
            flushPending();
            PlayerStats[] result = new PlayerStats[1];
            boolean success = execute(active -> result[0] = active.find(id, name));
            complete(callback, success ? result[0] : null);
        });
    }

    private void flushIfDue() {
        // Example: 5 write-behind seconds means a flush at most every 5000 ms, checked once per
        // second.
        long interval = settings.writeBehindSeconds() * 1000L;
        if (System.currentTimeMillis() - lastFlushMillis >= interval) {
            flushPending();
        }
    }

    private void flushPending() {
        flush(drainPending());
    }

    private Map<UUID, PendingUpdate> drainPending() {
        synchronized (pendingLock) {
            if (pending.isEmpty()) {
                return Map.of();
            }
            // Copying then clearing inside the lock lets add keep filling a fresh map while the
            // snapshot is written.
            Map<UUID, PendingUpdate> snapshot = new HashMap<>(pending);
            pending.clear();
            return snapshot;
        }
    }

    private void flush(Map<UUID, PendingUpdate> updates) {
        // An empty drain still resets the timer, so idle checks do not repeat at once.
        if (updates.isEmpty()) {
            lastFlushMillis = System.currentTimeMillis();
            return;
        }
        Set<StatType> changed = EnumSet.noneOf(StatType.class);
        List<StatsUpdate> batch = new ArrayList<>(updates.size());
        for (Map.Entry<UUID, PendingUpdate> entry : updates.entrySet()) {
            PendingUpdate update = entry.getValue();
            // Pending entries carry only additions; absolute values come solely from the win and
            // loss paths.
            batch.add(new StatsUpdate(entry.getKey(), update.playerName, Map.copyOf(update.additions), Map.of()));
            changed.addAll(update.additions.keySet());
        }
        // Cached leaderboards for the touched types are dropped only when the batch write
        // succeeded.
        if (execute(active -> active.updateAll(batch))) {
            invalidate(changed);
        }
        lastFlushMillis = System.currentTimeMillis();
    }

    private void invalidate(Set<StatType> types) {
        types.forEach(leaderboardCache::remove);
    }

    private Set<StatType> union(Set<StatType> first, Set<StatType> second) {
        Set<StatType> result = EnumSet.noneOf(StatType.class);
        result.addAll(first);
        result.addAll(second);
        return result;
    }

    private <T> void complete(Consumer<T> callback, T value) {
        // Callbacks run on the server's main thread through the Bukkit scheduler, never on the
        // stats thread.
        Bukkit.getScheduler().runTask(plugin, () -> callback.accept(value));
    }

    /**
     * Returns whether the operation succeeded; a failure on a non-file store with fallback enabled
     * swaps in the file store and runs the same operation once more on it.
     */
    private boolean execute(StorageOperation operation) {
        StatsRepository active = repository;
        if (active == null) {
            return false;
        }
        try {
            operation.run(active);
            return true;
        } catch (Exception exception) {
            if (!active.type().equals("FILE") && fallbackToFile
                    && activateFallback(active, "MySQL statistics operation failed", exception)) {
                try {
                    operation.run(repository);
                    return true;
                } catch (Exception fallbackException) {
                    status = "UNAVAILABLE";
                    plugin.getLogger().warning("FILE statistics fallback also failed: " + fallbackException.getMessage());
                    return false;
                }
            }
            plugin.getLogger().warning("Statistics operation failed: " + exception.getMessage());
            return false;
        }
    }

    /**
     * Closes the failed store, ignoring close errors, and switches to a new file store only when
     * the failed one is not already a file store; if the file store also fails, repository becomes
     * null, so later operations return false.
     */
    private boolean activateFallback(StatsRepository failed, String context, Exception cause) {
        try {
            failed.close();
        } catch (Exception ignored) {
        }
        plugin.getLogger().warning(context + ": " + cause.getMessage());
        if (fallbackToFile && !failed.type().equals("FILE")) {
            try {
                StatsRepository fallback = fileRepository();
                fallback.initialize();
                repository = fallback;
                status = "FILE (MYSQL FALLBACK)";
                plugin.getLogger().warning("Statistics switched to stats.yml. Check storage.yml and the MySQL server.");
                return true;
            } catch (Exception fallbackException) {
                repository = null;
                status = "UNAVAILABLE";
                plugin.getLogger().severe("Could not initialize FILE statistics fallback: " + fallbackException.getMessage());
                return false;
            }
        }
        // A failed file store stays as the repository here; only the status changes.
        status = "UNAVAILABLE";
        return false;
    }

    private StatsRepository fileRepository() {
        // Placed in the plugin's data folder, named stats.yml unless configured otherwise.
        return new FileStatsRepository(plugin.getDataFolder(), files.storage().getString("storage.file.name", "stats.yml"));
    }

    private StatsRepository mysqlRepository() {
        ConfigurationSection config = files.storage().getConfigurationSection("storage.mysql");
        // A missing mysql section is created empty so the repository always receives a section.
        return new MySqlStatsRepository(config == null ? files.storage().createSection("storage.mysql") : config);
    }

    @FunctionalInterface
    private interface StorageOperation {
        /**
         * May throw; execute catches the exception and decides on fallback.
         */
        void run(StatsRepository repository) throws Exception;
    }

    /**
     * createdAt is in epoch milliseconds; rows hold an unmodifiable copy of the query result.
     */
    private record LeaderboardCache(long createdAt, List<PlayerStats> rows) {
    }

    /**
     * Per-player increments waiting for the next flush, together with the name last reported for
     * that player.
     */
    private static final class PendingUpdate {
        private String playerName;
        private final Map<StatType, Long> additions = new EnumMap<>(StatType.class);

        private PendingUpdate(String playerName) {
            this.playerName = playerName;
        }
    }

}
