/*
 * Keeps player statistics in one YAML document under players.<uuid>, with a name and one long per
 * stat key, held in memory as a YamlConfiguration. initialize must run first: it loads or creates
 * the document and builds a lowercase-name-to-UUID index, which find uses when a UUID is null or
 * unknown. Every write changes the in-memory document and then rewrites the whole file through
 * save. save writes a .tmp sibling and moves it over the target. updateAll applies a whole batch
 * before a single save.
 */
package de.telratec.vrandomitembattle.stats;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.configuration.file.YamlConfiguration;

final class FileStatsRepository implements StatsRepository {
    /**
     * Target file; save creates its parent folder when needed.
     */
    private final File file;
    /**
     * Null until initialize runs; every other method reads or writes it.
     */
    private YamlConfiguration data;
    /**
     * Maps lowercased names to UUIDs; when two players share a name, the one indexed last wins.
     */
    private final Map<String, UUID> playerNames = new HashMap<>();

    FileStatsRepository(File dataFolder, String configuredName) {
        // A name of 1 to 80 letters, digits, dots, underscores or hyphens is used as given; null
        // or anything else, such as ../x.yml with its slashes, falls back to stats.yml.
        String name = configuredName != null && configuredName.matches("[A-Za-z0-9._-]{1,80}")
                ? configuredName : "stats.yml";
        file = new File(dataFolder, name);
    }

    @Override
    public void initialize() throws Exception {
        // A missing file gives an empty document, and the check below then writes the file at
        // once.
        data = file.isFile() ? YamlConfiguration.loadConfiguration(file) : new YamlConfiguration();
        rebuildNameIndex();
        if (!file.isFile()) save();
    }

    @Override
    public void add(UUID playerId, String playerName, StatType type, long amount) throws Exception {
        String root = "players." + playerId;
        data.set(root + ".name", playerName);
        index(playerId, playerName);
        String path = root + "." + type.column();
        // A missing path reads as 0, and the sum is clamped at zero: a stored 3 plus -5 becomes 0.
        data.set(path, Math.max(0, data.getLong(path) + amount));
        save();
    }

    @Override
    public void set(UUID playerId, String playerName, StatType type, long value) throws Exception {
        String root = "players." + playerId;
        data.set(root + ".name", playerName);
        index(playerId, playerName);
        // A negative target is stored as 0.
        data.set(root + "." + type.column(), Math.max(0, value));
        save();
    }

    @Override
    public void update(UUID playerId, String playerName, Map<StatType, Long> additions, Map<StatType, Long> absoluteValues) throws Exception {
        apply(playerId, playerName, additions, absoluteValues);
        save();
    }

    @Override
    public void updateAll(List<StatsUpdate> updates) throws Exception {
        // An empty batch skips the file rewrite.
        if (updates.isEmpty()) return;
        // All updates are applied in memory first, so the file is written once for the batch.
        for (StatsUpdate update : updates) apply(update.playerId(), update.playerName(), update.additions(), update.absoluteValues());
        save();
    }

    private void apply(
            UUID playerId, String playerName, Map<StatType, Long> additions, Map<StatType, Long> absoluteValues) {
        String root = "players." + playerId;
        // A null or blank name is stored and indexed as Unknown.
        String safeName = playerName == null || playerName.isBlank() ? "Unknown" : playerName;
        data.set(root + ".name", safeName);
        playerNames.put(safeName.toLowerCase(Locale.ROOT), playerId);
        for (var entry : additions.entrySet()) {
            String path = root + "." + entry.getKey().column();
            data.set(path, Math.max(0, data.getLong(path) + entry.getValue()));
        }
        // Absolute values are applied after additions, so a stat in both maps ends at the absolute
        // value: WINS +2 together with WINS = 5 leaves 5.
        for (var entry : absoluteValues.entrySet()) data.set(
                        root + "." + entry.getKey().column(), Math.max(0, entry.getValue()));
    }

    @Override
    public PlayerStats find(UUID playerId, String playerName) {
        // A known UUID takes precedence; a null or unknown UUID falls through to the
        // case-insensitive name index.
        if (playerId != null && data.isConfigurationSection("players." + playerId)) {
            return read(playerId, data.getConfigurationSection("players." + playerId));
        }
        if (playerName == null) return null;
        UUID indexed = playerNames.get(playerName.toLowerCase(Locale.ROOT));
        var section = indexed == null ? null : data.getConfigurationSection("players." + indexed);
        return section == null ? null : read(indexed, section);
    }

    @Override
    public List<PlayerStats> top(StatType type, int limit) {
        org.bukkit.configuration.ConfigurationSection players = data.getConfigurationSection("players");
        if (players == null) return List.of();
        List<PlayerStats> result = new java.util.ArrayList<>();
        // Keys that are not sections, or are not valid UUIDs, are skipped.
        for (String key : players.getKeys(false)) {
            var section = players.getConfigurationSection(key);
            if (section == null) continue;
            try { result.add(read(UUID.fromString(key), section)); } catch (IllegalArgumentException ignored) {}
        }
        // Sorts the highest value first and breaks ties by name, ignoring case. A negative limit
        // makes Stream.limit throw IllegalArgumentException.
        return result.stream()
                .sorted(java.util.Comparator.comparingLong((PlayerStats stats) -> stats.value(type))
                        .reversed().thenComparing(PlayerStats::playerName, String.CASE_INSENSITIVE_ORDER))
                .limit(limit).toList();
    }

    private PlayerStats read(UUID id, org.bukkit.configuration.ConfigurationSection section) {
        // A missing counter reads as 0 and a missing name as Unknown.
        return new PlayerStats(id, section.getString("name", "Unknown"), section.getLong("games"),
                section.getLong("wins"), section.getLong("kills"), section.getLong("deaths"),
                section.getLong("damage-dealt"), section.getLong("damage-taken"),
                section.getLong("items-received"),
                section.getLong("disconnects"), section.getLong("current-win-streak"),
                section.getLong("best-win-streak"));
    }

    private void rebuildNameIndex() {
        playerNames.clear();
        org.bukkit.configuration.ConfigurationSection players = data.getConfigurationSection("players");
        if (players == null) return;
        for (String key : players.getKeys(false)) {
            var section = players.getConfigurationSection(key);
            if (section == null) continue;
            // When two keys have the same lowercased name, the later key overwrites the earlier
            // one.
            try { playerNames.put(section.getString("name", "").toLowerCase(Locale.ROOT), UUID.fromString(key)); }
            catch (IllegalArgumentException ignored) {}
        }
    }

    private void index(UUID playerId, String playerName) {
        // Unlike apply, add and set skip indexing a null or blank name.
        if (playerName != null && !playerName.isBlank()) {
            playerNames.put(playerName.toLowerCase(Locale.ROOT), playerId);
        }
    }

    private void save() throws Exception {
        File parent = file.getParentFile();
        if (!parent.isDirectory() && !parent.mkdirs()) {
            throw new IllegalStateException("Could not create statistics folder");
        }
        // The document is written to a sibling .tmp file first, so the real file stays whole if
        // serialization fails partway.
        File temporary = new File(parent, file.getName() + ".tmp");
        data.save(temporary);
        try {
            // An atomic replace is tried first; if the file system refuses it, a plain replacing
            // move is used instead.
            java.nio.file.Files.move(temporary.toPath(), file.toPath(),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING,
                    java.nio.file.StandardCopyOption.ATOMIC_MOVE);
        } catch (java.nio.file.AtomicMoveNotSupportedException ignored) {
            java.nio.file.Files.move(temporary.toPath(), file.toPath(),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
    }

    @Override public String type() { return "FILE"; }
}
