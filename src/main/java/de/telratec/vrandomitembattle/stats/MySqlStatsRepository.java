/*
 * Stores player statistics in one MySQL table keyed by player UUID, with one BIGINT column per
 * stat and a name column of up to 16 characters. The constructor turns the connection settings
 * into a JDBC URL and a table name. initialize must run before any other call: it loads the
 * driver, creates the table and adds any missing stat columns. Each public call opens its own
 * connection through DriverManager and closes it again. Writes are single upserts using ON
 * DUPLICATE KEY UPDATE, and updateAll wraps a batch in one transaction.
 */
package de.telratec.vrandomitembattle.stats;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

final class MySqlStatsRepository implements StatsRepository {
    /**
     * JDBC URL, built once here and reused for every connection.
     */
    private final String url;
    /**
     * Holds user and password, passed to every DriverManager call.
     */
    private final java.util.Properties properties = new java.util.Properties();
    /**
     * Table name, spliced into SQL text inside backticks; its prefix has already passed
     * safeIdentifier.
     */
    private final String table;

    MySqlStatsRepository(org.bukkit.configuration.ConfigurationSection config) {
        // Database and prefix are spliced into the URL and into SQL, so any value outside
        // [A-Za-z0-9_]{1,32}, such as my-db, reverts to the default.
        String database = safeIdentifier(config.getString("database", "vrandomitembattle"), "vrandomitembattle");
        String prefix = safeIdentifier(config.getString("table-prefix", "vrib_"), "vrib_");
        // Slashes and question marks are removed, so the host value cannot add a path or query to
        // the URL.
        String host = config.getString("host", "127.0.0.1").replace("/", "").replace("?", "");
        // The port is clamped to 1–65535 and the timeout to 1–60 seconds; a timeout of 5 seconds
        // becomes 5000 ms for both the connect and the socket timeout.
        int port = Math.max(1, Math.min(65535, config.getInt("port", 3306)));
        int timeout = Math.max(1, Math.min(60, config.getInt("connect-timeout-seconds", 5)));
        boolean ssl = config.getBoolean("use-ssl", false);
        url = "jdbc:mysql://" + host + ":" + port + "/" + database
                + "?useSSL=" + ssl
                + "&allowPublicKeyRetrieval=true&serverTimezone=UTC&connectTimeout=" + timeout * 1000
                + "&socketTimeout=" + timeout * 1000;
        properties.setProperty("user", config.getString("username", "root"));
        properties.setProperty("password", config.getString("password", ""));
        // With the default prefix this gives vrib_player_stats.
        table = prefix + "player_stats";
    }

    @Override
    public void initialize() throws Exception {
        // Loading the driver class by name registers it with DriverManager before the first
        // connection is opened.
        Class.forName("de.telratec.vrandomitembattle.libs.mysql.cj.jdbc.Driver");
        try (var connection = connection();
                var statement = connection.prepareStatement("CREATE TABLE IF NOT EXISTS `" + table + "` ("
                        + "player_uuid CHAR(36) NOT NULL PRIMARY KEY,"
                        + "player_name VARCHAR(16) NOT NULL,"
                        + "games BIGINT NOT NULL DEFAULT 0, wins BIGINT NOT NULL DEFAULT 0,"
                        + "kills BIGINT NOT NULL DEFAULT 0, deaths BIGINT NOT NULL DEFAULT 0,"
                        + "damage_dealt BIGINT NOT NULL DEFAULT 0, damage_taken BIGINT NOT NULL DEFAULT 0,"
                        + "items_received BIGINT NOT NULL DEFAULT 0, disconnects BIGINT NOT NULL DEFAULT 0,"
                        + "current_win_streak BIGINT NOT NULL DEFAULT 0, best_win_streak BIGINT NOT NULL DEFAULT 0,"
                        + "updated_at TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,"
                        + "INDEX idx_player_name (player_name)) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4")) {
            statement.executeUpdate();
        }
        // An existing table that lacks any of these columns gains it with default 0.
        for (String column : List.of("damage_dealt", "damage_taken", "items_received",
                "disconnects", "current_win_streak", "best_win_streak")) ensureColumn(column);
    }

    @Override
    public void add(UUID playerId, String playerName, StatType type, long amount) throws Exception {
        String column = dbColumn(type);
        // A new row stores the amount clamped at zero; on an existing UUID the amount is added to
        // the stored value and clamped at zero with GREATEST. The name is refreshed on every write.
        String sql = "INSERT INTO `" + table + "` (player_uuid, player_name, " + column + ") VALUES (?, ?, GREATEST(0, ?)) "
                + "ON DUPLICATE KEY UPDATE player_name=VALUES(player_name), "
                + column + "=GREATEST(0," + column + "+?)";
        try (var connection = connection(); var statement = connection.prepareStatement(sql)) {
            statement.setString(1, playerId.toString());
            statement.setString(2, trimName(playerName));
            // Parameter 3 is the value inserted for a new row and parameter 4 the increment for an
            // existing row; both carry the same amount.
            statement.setLong(3, amount);
            statement.setLong(4, amount);
            statement.executeUpdate();
        }
    }

    @Override
    public void set(UUID playerId, String playerName, StatType type, long value) throws Exception {
        String column = dbColumn(type);
        // On an existing row, only the name and this one column are overwritten; other columns
        // keep their values.
        String sql = "INSERT INTO `" + table + "` (player_uuid, player_name, " + column + ") VALUES (?, ?, ?) "
                + "ON DUPLICATE KEY UPDATE player_name=VALUES(player_name), " + column + "=VALUES(" + column + ")";
        try (var connection = connection(); var statement = connection.prepareStatement(sql)) {
            statement.setString(1, playerId.toString());
            statement.setString(2, trimName(playerName));
            // Clamping happens in Java, so a negative value is stored as 0.
            statement.setLong(3, Math.max(0, value));
            statement.executeUpdate();
        }
    }

    @Override
    public void update(UUID playerId, String playerName, Map<StatType, Long> additions, Map<StatType, Long> absoluteValues) throws Exception {
        // Uses the same private overload as updateAll, here on a fresh auto-commit connection.
        try (var connection = connection()) { update(connection, playerId, playerName, additions, absoluteValues); }
    }

    @Override
    public void updateAll(List<StatsUpdate> updates) throws Exception {
        if (updates.isEmpty()) return;
        try (var connection = connection()) {
            // Auto-commit is turned off so the whole batch commits or rolls back as one; the
            // finally block restores it before the connection closes.
            connection.setAutoCommit(false);
            try {
                for (StatsUpdate update : updates) update(
                                connection, update.playerId(), update.playerName(), update.additions(), update.absoluteValues());
                connection.commit();
            } catch (Exception exception) {
                // Any failure undoes every row written so far in this batch, and then the
                // exception is rethrown.
                connection.rollback();
                throw exception;
            } finally { connection.setAutoCommit(true); }
        }
    }

    private void update(Connection connection, UUID playerId, String playerName,
            Map<StatType, Long> additions, Map<StatType, Long> absoluteValues) throws Exception {
        // Keeps insertion order: addition keys first, then absolute keys not already present. The
        // column list, placeholders, update clauses and bindings all iterate this same set, so
        // positions line up.
        Set<StatType> changed = new LinkedHashSet<>(additions.keySet());
        changed.addAll(absoluteValues.keySet());
        // With nothing to change, no statement runs, so the name is not refreshed either.
        if (changed.isEmpty()) return;
        String columns = changed.stream().map(this::dbColumn).reduce((left, right) -> left + ", " + right).orElse("");
        String placeholders = changed.stream().map(ignored -> "?").reduce((left, right) -> left + ", " + right).orElse("");
        // Example: additions {WINS: 1} and absolutes {CURRENT_WIN_STREAK: 3} give
        // wins=GREATEST(0,wins+VALUES(wins)), current_win_streak=VALUES(current_win_streak).
        String updates = changed.stream().map(type -> {
            String column = dbColumn(type);
            // A type present in both maps is treated as absolute, so its addition is ignored.
            return absoluteValues.containsKey(type)
                    ? column + "=VALUES(" + column + ")" : column + "=GREATEST(0," + column + "+VALUES(" + column + "))";
        }).reduce((left, right) -> left + ", " + right).orElse("");
        String sql = "INSERT INTO `" + table + "` (player_uuid, player_name, " + columns + ") VALUES (?, ?, "
                + placeholders + ") ON DUPLICATE KEY UPDATE player_name=VALUES(player_name), " + updates;
        try (var statement = connection.prepareStatement(sql)) {
            statement.setString(1, playerId.toString());
            statement.setString(2, trimName(playerName));
            // Parameters 1 and 2 hold the UUID and name, so stat values start at 3; in the example
            // above, 1 binds to parameter 3 and 3 to parameter 4.
            int index = 3;
            for (StatType type : changed) {
                long value = absoluteValues.containsKey(type) ? absoluteValues.get(type) : additions.get(type);
                // Absolute values are clamped here. Additions are bound as given, and on an
                // existing row the GREATEST clause keeps the sum at or above zero.
                statement.setLong(index++, absoluteValues.containsKey(type) ? Math.max(0, value) : value);
            }
            statement.executeUpdate();
        }
    }

    @Override
    public PlayerStats find(UUID playerId, String playerName) throws Exception {
        // A non-null UUID is the only key used. Otherwise the name is matched case-insensitively
        // after trimName, so a null name searches for Unknown.
        boolean byId = playerId != null;
        String sql = "SELECT player_uuid, player_name, games, wins, kills, deaths, damage_dealt, damage_taken, items_received, disconnects, current_win_streak, best_win_streak FROM `" + table
                + "` WHERE " + (byId ? "player_uuid=?" : "LOWER(player_name)=LOWER(?)") + " LIMIT 1";
        try (var connection = connection(); var statement = connection.prepareStatement(sql)) {
            statement.setString(1, byId ? playerId.toString() : trimName(playerName));
            try (var result = statement.executeQuery()) { return result.next() ? read(result) : null; }
        }
    }

    @Override
    public List<PlayerStats> top(StatType type, int limit) throws Exception {
        String sql = "SELECT player_uuid, player_name, games, wins, kills, deaths, damage_dealt, damage_taken, items_received, disconnects, current_win_streak, best_win_streak FROM `"
                + table + "` ORDER BY `" + dbColumn(type) + "` DESC, player_name ASC LIMIT ?";
        try (var connection = connection(); var statement = connection.prepareStatement(sql)) {
            statement.setInt(1, limit);
            try (var result = statement.executeQuery()) {
                List<PlayerStats> rows = new ArrayList<>();
                while (result.next()) rows.add(read(result));
                return rows;
            }
        }
    }

    private PlayerStats read(ResultSet result) throws Exception {
        // The column names match the SELECT lists in find and top.
        return new PlayerStats(UUID.fromString(result.getString("player_uuid")), result.getString("player_name"),
                result.getLong("games"), result.getLong("wins"), result.getLong("kills"), result.getLong("deaths"),
                result.getLong("damage_dealt"), result.getLong("damage_taken"), result.getLong("items_received"),
                result.getLong("disconnects"), result.getLong("current_win_streak"), result.getLong("best_win_streak"));
    }

    private void ensureColumn(String column) throws Exception {
        // Looks the column up in the metadata of the current catalog; any returned row means the
        // column already exists.
        try (var connection = connection(); var columns = connection.getMetaData().getColumns(
                        connection.getCatalog(), null, table, column)) {
            if (columns.next()) return;
        }
        // A second connection issues the ALTER only when the lookup found nothing.
        try (var connection = connection(); var statement = connection.prepareStatement(
                "ALTER TABLE `" + table + "` ADD COLUMN `" + column + "` BIGINT NOT NULL DEFAULT 0")) {
            statement.executeUpdate();
        }
    }

    /**
     * Hyphenated stat keys become SQL column names: damage-dealt turns into damage_dealt.
     */
    private String dbColumn(StatType type) { return type.column().replace('-', '_'); }
    /**
     * No pooling: every call opens a new connection, which the caller closes through
     * try-with-resources.
     */
    private Connection connection() throws Exception { return DriverManager.getConnection(url, properties); }

    private static String safeIdentifier(String value, String fallback) {
        return value != null && value.matches("[A-Za-z0-9_]{1,32}") ? value : fallback;
    }

    private static String trimName(String name) {
        // Null or blank becomes Unknown, and longer names are cut to the 16 characters of
        // player_name: a 20-character name keeps its first 16.
        return name == null || name.isBlank() ? "Unknown" : name.length() > 16 ? name.substring(0, 16) : name;
    }

    @Override public String type() { return "MYSQL"; }
}
