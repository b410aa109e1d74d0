/*
 * Holds one arena: its world, lobby, lobby settings and its battle maps, keyed by lower-cased name
 * in insertion order. Maps marked sudden-death-only are kept apart from the regular maps, which
 * alone decide readiness and capacity. Setters clamp each value into its range, and the countdown
 * setters keep the shortened countdown below the full one. The corner and spawn accessors act on
 * primaryMap, which creates a map named default in the arena's world when no regular map exists,
 * so reading a corner or spawn list can add a map.
 */
package de.telratec.vrandomitembattle.arena;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.Location;

public final class Arena {
    private final String name;
    private final String world;
    private ArenaMode mode = ArenaMode.SOLO;
    private boolean enabled;
    private Position lobby;
    private int minimumPlayers = 2;
    private int countdownSeconds = 10;
    private int shortenAtPlayers;
    private int shortenedCountdownSeconds = 5;
    private int startVotePercent = 60;
    private int playersPerTeam = 2;
    /**
     * Keys are lower-cased map names; insertion order decides which map primaryMap, mapAt and
     * suddenDeathMap return.
     */
    private final Map<String, BattleMap> maps = new LinkedHashMap<>();

    public Arena(String name, String world) {
        this.name = name;
        this.world = world;
    }

    /**
     * Needs a lobby and at least one ready regular map; ready sudden-death maps alone do not make
     * the arena ready.
     */
    public boolean isReady() {
        return lobby != null && !readyMaps().isEmpty();
    }

    /**
     * Returns the largest capacity of any ready regular map for the current mode and the given
     * team size, or 0 when no map is ready.
     */
    public int maximumPlayers(int teamSize) {
        return readyMaps().stream()
                .mapToInt(map -> map.maximumPlayers(mode, teamSize))
                .max()
                .orElse(0);
    }

    public int maximumPlayers() {
        return maximumPlayers(playersPerTeam);
    }

    public boolean contains(Location location) {
        return maps.values().stream().anyMatch(map -> map.contains(location));
    }

    /**
     * Where maps overlap, the one added first wins; returns null when no map contains the
     * location.
     */
    public BattleMap mapAt(Location location) {
        return maps.values().stream()
                .filter(map -> map.contains(location))
                .findFirst()
                .orElse(null);
    }

    public List<BattleMap> readyMaps() {
        return maps.values().stream()
                .filter(map -> !map.suddenDeathOnly())
                .filter(BattleMap::isReady)
                .toList();
    }

    public BattleMap suddenDeathMap() {
        return maps.values().stream()
                .filter(BattleMap::suddenDeathOnly)
                .filter(BattleMap::isReady)
                .findFirst()
                .orElse(null);
    }

    /**
     * Removes every sudden-death map, ready or not.
     */
    public void clearSuddenDeathMaps() {
        maps.values().removeIf(BattleMap::suddenDeathOnly);
    }

    /**
     * Collects the lobby world and each map world, skipping null and blank names and duplicates,
     * and returns an unmodifiable copy.
     */
    public Set<String> configuredWorldNames() {
        Set<String> worlds = new LinkedHashSet<>();
        if (lobby != null && lobby.world() != null && !lobby.world().isBlank()) {
            worlds.add(lobby.world());
        }
        maps.values().stream()
                .map(BattleMap::world)
                .filter(value -> value != null && !value.isBlank())
                .forEach(worlds::add);
        return Set.copyOf(worlds);
    }

    public BattleMap map(String name) {
        // Lookup ignores case; a null name gives null.
        return name == null ? null : maps.get(name.toLowerCase(Locale.ROOT));
    }

    /**
     * Replaces any map whose name matches ignoring case.
     */
    public BattleMap createMap(String mapName, String mapWorld) {
        BattleMap map = new BattleMap(mapName, mapWorld);
        maps.put(mapName.toLowerCase(Locale.ROOT), map);
        return map;
    }

    public void addMap(BattleMap map) {
        maps.put(map.name().toLowerCase(Locale.ROOT), map);
    }

    public boolean removeMap(String mapName) {
        return maps.remove(mapName.toLowerCase(Locale.ROOT)) != null;
    }

    public Collection<BattleMap> maps() {
        return new ArrayList<>(maps.values());
    }

    /**
     * Has a side effect: with no regular map it creates and stores one named default in the
     * arena's world.
     */
    public BattleMap primaryMap() {
        return maps.values().stream()
                .filter(map -> !map.suddenDeathOnly())
                .findFirst()
                .orElseGet(() -> createMap("default", world));
    }

    public String name() { return name; }
    public String world() { return world; }
    public ArenaMode mode() { return mode; }
    /**
     * Null falls back to SOLO.
     */
    public void mode(ArenaMode mode) { this.mode = mode == null ? ArenaMode.SOLO : mode; }
    public boolean enabled() { return enabled; }
    public void enabled(boolean enabled) { this.enabled = enabled; }
    public Position lobby() { return lobby; }
    public void lobby(Position lobby) { this.lobby = lobby; }
    public int minimumPlayers() { return minimumPlayers; }
    public void minimumPlayers(int value) { minimumPlayers = Math.max(2, value); }
    public int countdownSeconds() { return countdownSeconds; }
    /**
     * The countdown is at least 3 and the shortened countdown is lowered to stay below it: setting
     * 4 while the shortened value is 5 leaves the shortened value at 3, and a later larger
     * countdown does not raise it back.
     */
    public void countdownSeconds(int value) {
        countdownSeconds = Math.max(3, value);
        shortenedCountdownSeconds = Math.min(
                shortenedCountdownSeconds, countdownSeconds - 1);
    }
    public int shortenAtPlayers() { return shortenAtPlayers; }
    public void shortenAtPlayers(int value) { shortenAtPlayers = Math.max(0, value); }
    public int shortenedCountdownSeconds() { return shortenedCountdownSeconds; }
    /**
     * Clamped to 1 through countdownSeconds minus 1, so with a countdown of 10 a value of 15
     * becomes 9; set the countdown first, since this clamps against the current one.
     */
    public void shortenedCountdownSeconds(int value) {
        shortenedCountdownSeconds = Math.max(1, Math.min(value, countdownSeconds - 1));
    }
    public int startVotePercent() { return startVotePercent; }
    public void startVotePercent(int value) {
        // Clamped to 0 through 100.
        startVotePercent = Math.max(0, Math.min(100, value));
    }
    public int playersPerTeam() { return playersPerTeam; }
    public void playersPerTeam(int value) {
        // Clamped to 1 through 100.
        playersPerTeam = Math.max(1, Math.min(100, value));
    }
    /**
     * These accessors go through primaryMap and may create the default map.
     */
    public Position cornerOne() { return primaryMap().cornerOne(); }
    public void cornerOne(Position value) { primaryMap().cornerOne(value); }
    public Position cornerTwo() { return primaryMap().cornerTwo(); }
    public void cornerTwo(Position value) { primaryMap().cornerTwo(value); }
    public List<Position> spawns() { return primaryMap().spawns(); }
    public void addSpawn(Position value) { primaryMap().addSpawn(value); }
    public boolean removeLastSpawn() { return primaryMap().removeLastSpawn(); }
}
