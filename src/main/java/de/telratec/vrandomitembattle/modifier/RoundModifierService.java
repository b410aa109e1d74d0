/*
 * Chooses the round modifiers for a round and turns a chosen set into gameplay values, reading the
 * modifiers configuration again on every call with no caching. The order of precedence is an
 * explicit request, then an arena override, then either a fixed list or a weighted random draw
 * among the enabled modifiers. Requests, overrides and fixed lists pass through `sanitize`, which
 * drops modifiers whose own `enabled` flag is off and keeps `NONE` only when nothing else is left,
 * so no `select` path returns an empty set. The remaining methods map the set to item multipliers,
 * delivery intervals, regeneration blocking, and explosion and speed settings, and expose
 * sudden-death settings, clamping numeric values to fixed ranges.
 */
package de.telratec.vrandomitembattle.modifier;

import de.telratec.vrandomitembattle.config.ConfigurationFiles;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.event.entity.EntityRegainHealthEvent;

public final class RoundModifierService {
    private final ConfigurationFiles files;

    public RoundModifierService(ConfigurationFiles files) {
        this.files = files;
    }

    public boolean enabled() {
        return config().getBoolean("round-modifiers.enabled", true);
    }

    public Set<RoundModifier> select(Set<RoundModifier> requested) {
        if (!enabled()) {
            return EnumSet.of(RoundModifier.NONE);
        }
        // A requested set bypasses selection mode and weights, but modifiers that are disabled are
        // still removed.
        if (requested != null && !requested.isEmpty()) {
            return sanitize(requested);
        }
        // Any selection mode other than RANDOM, compared case-insensitively, is treated as a fixed
        // list.
        if (!config().getString("round-modifiers.selection-mode", "RANDOM").equalsIgnoreCase("RANDOM")) {
            EnumSet<RoundModifier> fixed = EnumSet.noneOf(RoundModifier.class);
            for (String value : config().getStringList("round-modifiers.fixed-modifiers")) {
                parse(value, fixed);
            }
            return fixed.isEmpty() ? EnumSet.of(RoundModifier.NONE) : sanitize(fixed);
        }
        // Clamped to the range 0 to 7 (the number of constants other than `NONE`), e.g. an
        // active-count of 10 gives 7 and -2 gives 0, which ends in `NONE`.
        int count = Math.max(0, Math.min(
                RoundModifier.values().length - 1,
                config().getInt("round-modifiers.active-count", 1)
        ));

        List<RoundModifier> candidates = new ArrayList<>();
        for (RoundModifier modifier : RoundModifier.values()) {
            if (modifier == RoundModifier.NONE || !isEnabled(modifier)) {
                continue;
            }
            candidates.add(modifier);
        }
        EnumSet<RoundModifier> selected = EnumSet.noneOf(RoundModifier.class);
        // The default weight of 0 means `NONE` is never drawn unless a positive `none-weight` is
        // configured and `allow-none` is left on.
        int noneWeight = config().getBoolean("round-modifiers.allow-none", true)
                ? Math.max(0, config().getInt("round-modifiers.none-weight", 0))
                : 0;
        for (int index = 0; index < count && !candidates.isEmpty(); index++) {
            // `noneWeight` is added only to the first draw, so `NONE` can replace the whole
            // selection but never appears alongside other modifiers.
            int total = candidates.stream().mapToInt(this::weight).sum() + (index == 0 ? noneWeight : 0);
            // When every remaining candidate weighs 0, drawing stops and whatever has already been
            // picked is returned.
            if (total <= 0) {
                break;
            }
            // Worked example: with DOUBLE_ITEMS of weight 2, SPEED of weight 1 and `noneWeight` 1,
            // the total is 4; roll 0 gives NONE, rolls 1 and 2 give DOUBLE_ITEMS, and roll 3
            // becomes 2, survives DOUBLE_ITEMS (2-2=0) and lands on SPEED (0-1<0).
            int roll = ThreadLocalRandom.current().nextInt(total);
            if (index == 0 && roll < noneWeight) {
                return EnumSet.of(RoundModifier.NONE);
            }
            roll -= index == 0 ? noneWeight : 0;
            RoundModifier chosen = candidates.getFirst();
            for (RoundModifier candidate : candidates) {
                // A candidate with weight 0 never pushes the roll below zero, so it is never
                // chosen.
                roll -= weight(candidate);
                if (roll < 0) {
                    chosen = candidate;
                    break;
                }
            }
            selected.add(chosen);
            // The chosen modifier is removed so later draws cannot pick it again.
            candidates.remove(chosen);
        }
        return selected.isEmpty() ? EnumSet.of(RoundModifier.NONE) : selected;
    }

    /**
     * An arena override applies even when `round-modifiers.enabled` is off, though `sanitize`
     * still drops modifiers whose own flag is off, and an override made only of unknown names
     * yields `NONE`.
     */
    public Set<RoundModifier> select(Set<RoundModifier> requested, String arenaName) {
        if (requested != null && !requested.isEmpty()) {
            return select(requested);
        }
        List<String> override = arenaName == null ? List.of() : config().getStringList("round-modifiers.arena-overrides." + arenaName);
        if (!override.isEmpty()) {
            EnumSet<RoundModifier> parsed = EnumSet.noneOf(RoundModifier.class);
            override.forEach(value -> parse(value, parsed));
            return sanitize(parsed);
        }
        return select(Set.of());
    }

    /**
     * Names are comma-separated, trimmed and case-insensitive, and unknown ones are skipped; a
     * null input returns an empty set rather than `NONE`.
     */
    public Set<RoundModifier> parseList(String csv) {
        EnumSet<RoundModifier> result = EnumSet.noneOf(RoundModifier.class);
        if (csv == null) {
            return result;
        }
        for (String value : csv.split(",")) {
            parse(value, result);
        }
        return sanitize(result);
    }

    public List<String> enabledNames() {
        // `NONE` is always listed first, followed by the enabled modifiers in declaration order.
        List<String> result = new ArrayList<>(List.of("NONE"));
        for (RoundModifier modifier : RoundModifier.values()) {
            if (modifier != RoundModifier.NONE && isEnabled(modifier)) {
                result.add(modifier.name());
            }
        }
        return result;
    }

    public String display(Set<RoundModifier> modifiers) {
        // Any set containing `NONE` displays as None, even if it also holds other modifiers.
        if (modifiers == null || modifiers.isEmpty() || modifiers.contains(RoundModifier.NONE)) {
            return "<gray>None";
        }
        return modifiers.stream().map(this::displayName).collect(Collectors.joining("<gray>, "));
    }

    public String displayName(RoundModifier modifier) {
        return modifier == RoundModifier.NONE
                ? "<gray>None"
                : config().getString(path(modifier) + ".display-name", modifier.name());
    }

    /**
     * The multiplier has a floor of 1, so a configured 0 or a negative amount still gives each
     * item once.
     */
    public int itemMultiplier(Set<RoundModifier> modifiers) {
        return modifiers.contains(RoundModifier.DOUBLE_ITEMS)
                ? Math.max(1, config().getInt(path(RoundModifier.DOUBLE_ITEMS) + ".amount-multiplier", 2))
                : 1;
    }

    /**
     * The multipliers stack and the larger minimum wins; for example, base 20 with FAST_ITEMS at
     * 0.5 and sudden death at 0.5 gives round(20*0.25)=5 seconds, and a base below 1 counts as 1.
     */
    public int itemInterval(Set<RoundModifier> modifiers, int base, boolean suddenDeath) {
        double multiplier = 1.0D;
        int minimum = 1;
        if (modifiers.contains(RoundModifier.FAST_ITEMS)) {
            // A floor of 0.01 keeps a zero or negative multiplier from collapsing the interval
            // below the minimum.
            multiplier *= Math.max(0.01D, config().getDouble(path(RoundModifier.FAST_ITEMS) + ".interval-multiplier", 0.5D));
            minimum = Math.max(minimum, config().getInt(path(RoundModifier.FAST_ITEMS) + ".minimum-interval-seconds", 1));
        }
        if (suddenDeath) {
            multiplier *= Math.max(0.01D, config().getDouble("sudden-death.item-interval-multiplier", 0.5D));
            minimum = Math.max(minimum, config().getInt("sudden-death.minimum-item-interval-seconds", 1));
        }
        return Math.max(minimum, (int) Math.round(Math.max(1, base) * multiplier));
    }

    public boolean hotbarOnly(Set<RoundModifier> modifiers) {
        return modifiers.contains(RoundModifier.HOTBAR_ONLY);
    }

    public boolean blocksRegeneration(Set<RoundModifier> modifiers, EntityRegainHealthEvent.RegainReason reason) {
        if (!modifiers.contains(RoundModifier.NO_NATURAL_REGENERATION)) {
            return false;
        }
        List<String> blocked = config().getStringList(path(RoundModifier.NO_NATURAL_REGENERATION) + ".blocked-reasons");
        // An empty list blocks every regain reason; otherwise the reason's enum name must match an
        // entry, ignoring case.
        return blocked.isEmpty() || blocked.stream().anyMatch(reason.name()::equalsIgnoreCase);
    }

    public boolean explosiveProjectiles(Set<RoundModifier> modifiers) {
        return modifiers.contains(RoundModifier.EXPLOSIVE_PROJECTILES);
    }

    public float explosionPower() {
        // The power is clamped to the range 0 to 16, with a default of 1.5.
        return (float) Math.max(0.0D, Math.min(16.0D, config().getDouble(path(RoundModifier.EXPLOSIVE_PROJECTILES) + ".power", 1.5D)));
    }

    public boolean explosionFire() {
        return config().getBoolean(path(RoundModifier.EXPLOSIVE_PROJECTILES) + ".set-fire", false);
    }

    public boolean explosionBreakBlocks() {
        return config().getBoolean(path(RoundModifier.EXPLOSIVE_PROJECTILES) + ".break-blocks", true);
    }

    public int speedAmplifier() {
        // The amplifier is clamped to the range 0 to 9, where 0 is the first potion level.
        return Math.max(0, Math.min(9, config().getInt(path(RoundModifier.SPEED) + ".amplifier", 0)));
    }

    public boolean speedParticles() {
        return config().getBoolean(path(RoundModifier.SPEED) + ".particles", false);
    }

    public boolean glowingParticles() {
        return config().getBoolean(path(RoundModifier.GLOWING) + ".particles", false);
    }

    public boolean suddenDeathEnabled() {
        return config().getBoolean("sudden-death.enabled", true);
    }

    public int suddenDeathAt() {
        // Remaining-time threshold in seconds, with negatives treated as 0.
        return Math.max(0, config().getInt("sudden-death.start-at-remaining-seconds", 180));
    }

    public boolean suddenDeathGlow() {
        return config().getBoolean("sudden-death.glow-living-players", true);
    }

    public boolean suddenDeathGlowParticles() {
        return config().getBoolean("sudden-death.glowing-particles", false);
    }

    public ConfigurationSection suddenDeathConfig() {
        return config().getConfigurationSection("sudden-death");
    }

    private boolean isEnabled(RoundModifier modifier) {
        // A modifier with no `enabled` entry counts as disabled.
        return config().getBoolean(path(modifier) + ".enabled", false);
    }

    private int weight(RoundModifier modifier) {
        // The weight defaults to 1, and negative weights count as 0.
        return Math.max(0, config().getInt(path(modifier) + ".weight", 1));
    }

    private String path(RoundModifier modifier) {
        return "round-modifiers.types." + modifier.name();
    }

    private ConfigurationSection config() {
        return files.modifiers();
    }

    /**
     * Names are trimmed and upper-cased, so " speed " parses as SPEED; unknown names are silently
     * ignored.
     */
    private void parse(String value, Set<RoundModifier> result) {
        try {
            result.add(RoundModifier.valueOf(value.trim().toUpperCase(Locale.ROOT)));
        } catch (IllegalArgumentException ignored) {
        }
    }

    /**
     * For example, {NONE, SPEED} with SPEED enabled becomes {SPEED}, while {SPEED} with SPEED
     * disabled becomes {NONE}.
     */
    private Set<RoundModifier> sanitize(Set<RoundModifier> requested) {
        EnumSet<RoundModifier> result = EnumSet.noneOf(RoundModifier.class);
        for (RoundModifier modifier : requested) {
            if (modifier != RoundModifier.NONE && !isEnabled(modifier)) {
                continue;
            }
            result.add(modifier);
        }
        if (result.size() > 1) {
            result.remove(RoundModifier.NONE);
        }
        return result.isEmpty() ? EnumSet.of(RoundModifier.NONE) : result;
    }
}
