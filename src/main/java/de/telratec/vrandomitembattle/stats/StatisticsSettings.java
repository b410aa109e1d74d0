/*
 * Reads the statistics section of a YAML configuration into immutable settings. These are a master
 * switch, a header switch, a write-behind delay, per-stat store, display, leaderboard and
 * line-template options, and a display order. Instances are built only through load. Queries
 * combine the master switch with the per-type flags. display and leaderboard both require the stat
 * to be stored, so turning storage off hides a stat everywhere.
 */
package de.telratec.vrandomitembattle.stats;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.configuration.file.YamlConfiguration;

public final class StatisticsSettings {
    /**
     * Built when the class initializes, before any load call; it supplies each type's fallback
     * line when the config has none.
     */
    private static final Map<StatType, String> DEFAULT_LINES = defaultLines();

    private final boolean enabled;
    private final boolean headerEnabled;
    private final int writeBehindSeconds;
    private final Map<StatType, TypeSettings> types;
    private final List<StatType> displayOrder;

    private StatisticsSettings(boolean enabled, boolean headerEnabled, int writeBehindSeconds,
            Map<StatType, TypeSettings> types, List<StatType> displayOrder) {
        this.enabled = enabled;
        this.headerEnabled = headerEnabled;
        this.writeBehindSeconds = writeBehindSeconds;
        // Copies are taken, so later changes to the caller's map or list cannot reach this object.
        this.types = Collections.unmodifiableMap(new EnumMap<>(types));
        this.displayOrder = List.copyOf(displayOrder);
    }

    public static StatisticsSettings load(YamlConfiguration config) {
        boolean enabled = config.getBoolean("statistics.enabled", true);
        boolean header = config.getBoolean("statistics.display.header-enabled", true);
        // Clamped to 1–60 seconds, with 2 as the default.
        int writeBehind = Math.max(1, Math.min(60, config.getInt("statistics.performance.write-behind-seconds", 2)));
        Map<StatType, TypeSettings> types = new EnumMap<>(StatType.class);
        for (StatType type : StatType.values()) {
            String root = "statistics.types." + type.column();
            types.put(type, new TypeSettings(
                    config.getBoolean(root + ".store", true),
                    config.getBoolean(root + ".display", true),
                    config.getBoolean(root + ".leaderboard", type != StatType.CURRENT_WIN_STREAK),
                    config.getString(root + ".line", DEFAULT_LINES.get(type))));
        }

        List<StatType> order = new ArrayList<>();
        for (String configured : config.getStringList("statistics.display.order")) {
            try {
                // Entries are matched loosely: " damage-dealt " becomes DAMAGE_DEALT; unknown
                // names are skipped and repeated names are kept once.
                StatType type = StatType.valueOf(configured.trim().toUpperCase(Locale.ROOT).replace('-', '_'));
                if (!order.contains(type)) order.add(type);
            } catch (IllegalArgumentException ignored) {}
        }
        // Types not listed are appended in enum order, so an order of [wins] yields WINS, GAMES,
        // KILLS and so on.
        for (StatType type : StatType.values()) if (!order.contains(type)) order.add(type);
        return new StatisticsSettings(enabled, header, writeBehind, types, order);
    }

    public boolean enabled() { return enabled; }
    /**
     * The header shows only when statistics are enabled at all.
     */
    public boolean headerEnabled() { return enabled && headerEnabled; }
    public int writeBehindSeconds() { return writeBehindSeconds; }

    public boolean stores(StatType type) {
        if (!enabled) return false;
        // The current win streak is always kept while the best win streak is stored.
        if (type == StatType.CURRENT_WIN_STREAK && types.get(StatType.BEST_WIN_STREAK).store()) return true;
        return types.get(type).store();
    }

    public boolean displays(StatType type) {
        TypeSettings settings = types.get(type);
        // stores already checks enabled, so the check here only short-circuits.
        return enabled && stores(type) && settings.display();
    }

    public boolean leaderboard(StatType type) {
        TypeSettings settings = types.get(type);
        return enabled && stores(type) && settings.leaderboard();
    }

    /**
     * Returns the template even when the type is not displayed.
     */
    public String line(StatType type) { return types.get(type).line(); }

    public List<StatType> displayedTypes() {
        return displayOrder.stream().filter(this::displays).toList();
    }

    public List<String> leaderboardNames() {
        // Follows enum order rather than the configured display order, and yields constant names
        // such as DAMAGE_DEALT.
        return EnumSet.allOf(StatType.class).stream().filter(this::leaderboard).map(StatType::name).toList();
    }

    private static Map<StatType, String> defaultLines() {
        Map<StatType, String> lines = new EnumMap<>(StatType.class);
        lines.put(StatType.GAMES, "<gray>Games: <white>%value%");
        lines.put(StatType.WINS, "<gray>Wins: <green>%value%");
        lines.put(StatType.KILLS, "<gray>Kills: <red>%value%");
        lines.put(StatType.DEATHS, "<gray>Deaths: <dark_red>%value%");
        lines.put(StatType.DAMAGE_DEALT, "<gray>Damage dealt: <red>%value%");
        lines.put(StatType.DAMAGE_TAKEN, "<gray>Damage taken: <gold>%value%");
        lines.put(StatType.ITEMS_RECEIVED, "<gray>Items received: <aqua>%value%");
        lines.put(StatType.DISCONNECTS, "<gray>Disconnects: <yellow>%value%");
        lines.put(StatType.CURRENT_WIN_STREAK, "<gray>Current win streak: <green>%value%");
        lines.put(StatType.BEST_WIN_STREAK, "<gray>Best win streak: <gold>%value%");
        return Map.copyOf(lines);
    }

    private record TypeSettings(boolean store, boolean display, boolean leaderboard, String line) {
        private TypeSettings {
            // A null template falls back to a bare value line.
            if (line == null) line = "<gray>%value%";
        }
    }
}
