/*
 * Loads arenas from arenas.yml into an in-memory map keyed by lower-cased name, migrating older
 * layouts while reading, and rewrites the whole file from memory on every change. load must run
 * before get, all or loadConfiguredWorlds can see any arena; create and delete save straight away.
 * loadConfiguredWorlds then loads the worlds those arenas name, but only from existing folders
 * inside the server's world container.
 */
package de.telratec.vrandomitembattle.arena;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.WorldCreator;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class ArenaRepository {
    private final JavaPlugin plugin;
    private final File file;
    /**
     * Keys are lower-cased; each Arena keeps the name as written, and save uses that name.
     */
    private final Map<String, Arena> arenas = new LinkedHashMap<>();

    public ArenaRepository(JavaPlugin plugin) { this.plugin = plugin; file = new File(plugin.getDataFolder(), "arenas.yml"); }

    public void load() {
        // Clearing first makes a repeated load replace the previous state instead of merging into
        // it.
        arenas.clear();
        if (!file.isFile()) return;
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        ConfigurationSection root = yaml.getConfigurationSection("arenas");
        if (root == null) return;
        boolean teamCapacityMigration = false;
        for (String name : root.getKeys(false)) {
            ConfigurationSection section = root.getConfigurationSection(name);
            if (section == null) continue;
            // Older files had no world key, so the lobby world stands in; an arena with neither is
            // skipped and disappears from the file at the next save.
            String world = section.getString("world", section.getString("lobby.world"));
            if (world == null || world.isBlank()) continue;
            Arena arena = new Arena(name, world);
            try {
                // An unknown mode string falls back to SOLO.
                arena.mode(ArenaMode.valueOf(section.getString("mode", "SOLO").toUpperCase(Locale.ROOT)));
            } catch (IllegalArgumentException ignored) {
                arena.mode(ArenaMode.SOLO);
            }
            arena.lobby(Position.read(section.getConfigurationSection("lobby")));
            // Each per-arena setting falls back to the matching global config value, then to a
            // fixed default.
            arena.minimumPlayers(section.getInt("lobby-settings.minimum-players",
                    plugin.getConfig().getInt("minimum-players", 2)));
            // Set before the shortened countdown, because that setter clamps against the current
            // countdown.
            arena.countdownSeconds(section.getInt("lobby-settings.countdown-seconds",
                    plugin.getConfig().getInt("countdown-seconds", 10)));
            arena.shortenAtPlayers(section.getInt("lobby-settings.shorten-at-players", 0));
            arena.shortenedCountdownSeconds(section.getInt("lobby-settings.shortened-countdown-seconds", 5));
            arena.startVotePercent(section.getInt("lobby-settings.start-vote-percent", 60));
            arena.playersPerTeam(section.getInt("lobby-settings.players-per-team",
                    plugin.getConfig().getInt("team-size", 2)));
            // One arena missing players-per-team is enough to back up and rewrite the whole file
            // after loading.
            if (!section.contains("lobby-settings.players-per-team")) {
                teamCapacityMigration = true;
            }
            ConfigurationSection maps = section.getConfigurationSection("maps");
            if (maps != null) {
                for (String mapName : maps.getKeys(false)) {
                    ConfigurationSection mapSection = maps.getConfigurationSection(mapName);
                    // Entries that are not sections, or that BattleMap.read returns null for, are
                    // dropped.
                    BattleMap map = mapSection == null ? null : BattleMap.read(mapName, mapSection);
                    if (map != null) {
                        arena.addMap(map);
                    }
                }
            } else {
                // Older arenas stored a single map directly in the arena section
                BattleMap legacyMap = BattleMap.read("default", section);
                if (legacyMap != null) {
                    legacyMap.enabled(true);
                    arena.addMap(legacyMap);
                }
            }
            arena.enabled(section.getBoolean("enabled", false));
            arenas.put(key(name), arena);
        }
        // Runs after every arena is read, so the rewritten file contains all of them; a failed
        // backup throws before save overwrites the file.
        if (teamCapacityMigration) {
            backup("arenas-before-team-capacity");
            save();
            plugin.getLogger().info("Added the default players-per-team value to existing arenas. "
                    + "The old arenas.yml was backed up.");
        }
    }

    /**
     * Rebuilds the file from memory, so keys this code does not model are lost; an IOException is
     * only logged and the in-memory arenas keep their changes.
     */
    public void save() {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("format-version", 5);
        for (Arena arena : arenas.values()) {
            // Because keys are lower-cased, two arenas whose names differ only by case cannot both
            // be stored.
            ConfigurationSection section = yaml.createSection("arenas." + arena.name());
            section.set("world", arena.world());
            section.set("mode", arena.mode().name());
            section.set("enabled", arena.enabled());
            writePosition(section, "lobby", arena.lobby());
            section.set("lobby-settings.minimum-players", arena.minimumPlayers());
            section.set("lobby-settings.countdown-seconds", arena.countdownSeconds());
            section.set("lobby-settings.shorten-at-players", arena.shortenAtPlayers());
            section.set("lobby-settings.shortened-countdown-seconds", arena.shortenedCountdownSeconds());
            section.set("lobby-settings.start-vote-percent", arena.startVotePercent());
            section.set("lobby-settings.players-per-team", arena.playersPerTeam());
            // Written even when empty, so an arena without maps is not read back as the older
            // single-map layout.
            section.createSection("maps");
            for (BattleMap map : arena.maps()) {
                map.write(section.createSection("maps." + map.name()));
            }
        }
        try {
            yaml.save(file);
        } catch (IOException exception) {
            plugin.getLogger().severe("Could not save arenas.yml: " + exception.getMessage());
        }
    }

    public void loadConfiguredWorlds() {
        // The container path is made absolute and normalized so the containment check below
        // compares like with like.
        Path container = Bukkit.getWorldContainer().toPath().toAbsolutePath().normalize();
        Set<String> configured = new LinkedHashSet<>();
        arenas.values().forEach(arena -> configured.addAll(arena.configuredWorldNames()));
        for (String worldName : configured) {
            // Worlds that are already loaded are left alone.
            if (Bukkit.getWorld(worldName) != null) continue;
            // Only load existing world folders inside the server's world container
            Path folder = container.resolve(worldName).toAbsolutePath().normalize();
            // Rejects names that resolve outside the container, such as ../other, and folders that
            // do not exist, so no new world is generated here.
            if (!folder.startsWith(container) || !Files.isDirectory(folder)) {
                plugin.getLogger().warning("Configured arena world '" + worldName
                        + "' is not loaded and its existing world folder was not found.");
                continue;
            }
            try {
                // Each world is loaded on its own; a null result or an exception is logged and the
                // loop moves on to the next world.
                if (new WorldCreator(worldName).createWorld() != null) {
                    plugin.getLogger().info("Loaded configured arena world "
                            + worldName + " after server startup.");
                } else {
                    plugin.getLogger().warning("Paper could not load configured arena world '"
                            + worldName + "'.");
                }
            } catch (RuntimeException exception) {
                plugin.getLogger().warning("Could not load configured arena world '"
                        + worldName + "': " + exception.getMessage());
            }
        }
    }

    private void writePosition(ConfigurationSection section, String path, Position position) {
        if (position != null) position.write(section.createSection(path));
    }

    /**
     * Replaces any arena with the same name ignoring case and saves straight away.
     */
    public Arena create(String name, String world) {
        Arena arena = new Arena(name, world);
        arenas.put(key(name), arena);
        save();
        return arena;
    }

    /**
     * Saves only when an arena was actually removed.
     */
    public boolean delete(String name) {
        boolean removed = arenas.remove(key(name)) != null;
        if (removed) save();
        return removed;
    }

    public Arena get(String name) { return name == null ? null : arenas.get(key(name)); }
    public Collection<Arena> all() { return new ArrayList<>(arenas.values()); }
    /**
     * Allows 1 to 32 ASCII letters, digits, underscores and hyphens.
     */
    public static boolean validName(String name) { return name != null && name.matches("[A-Za-z0-9_-]{1,32}"); }
    private String key(String name) { return name.toLowerCase(Locale.ROOT); }

    /**
     * Does nothing when arenas.yml is missing; a failed copy throws so the caller does not
     * overwrite the file without a backup.
     */
    private void backup(String label) {
        if (!file.isFile()) {
            return;
        }
        String timestamp = DateTimeFormatter
                .ofPattern("yyyyMMdd-HHmmss")
                .format(LocalDateTime.now());
        File target = new File(plugin.getDataFolder(), label + "-" + timestamp + ".yml");
        try {
            Files.copy(file.toPath(), target.toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException exception) {
            throw new IllegalStateException("Could not back up arenas.yml before migration.", exception);
        }
    }
}
