// Stand-in for the Paper server API (not Paper): only the members the plugin calls.
package org.bukkit.potion;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Keyed;

import standin.StandInPotionEffectType;

public abstract class PotionEffectType implements Keyed {
    private static final List<PotionEffectType> ALL = new ArrayList<>();

    /**
     * Each constant is built here and kept in a private list, whereas Bukkit fetches every
     * constant from the server's effect registry by its key.
     */
    public static final PotionEffectType SPEED = register(new StandInPotionEffectType("speed", false));
    public static final PotionEffectType SLOWNESS = register(new StandInPotionEffectType("slowness", false));
    public static final PotionEffectType HASTE = register(new StandInPotionEffectType("haste", false));
    public static final PotionEffectType MINING_FATIGUE = register(new StandInPotionEffectType("mining_fatigue", false));
    public static final PotionEffectType STRENGTH = register(new StandInPotionEffectType("strength", false));
    public static final PotionEffectType INSTANT_HEALTH = register(new StandInPotionEffectType("instant_health", true));
    public static final PotionEffectType INSTANT_DAMAGE = register(new StandInPotionEffectType("instant_damage", true));
    public static final PotionEffectType JUMP_BOOST = register(new StandInPotionEffectType("jump_boost", false));
    public static final PotionEffectType NAUSEA = register(new StandInPotionEffectType("nausea", false));
    public static final PotionEffectType REGENERATION = register(new StandInPotionEffectType("regeneration", false));
    public static final PotionEffectType RESISTANCE = register(new StandInPotionEffectType("resistance", false));
    public static final PotionEffectType FIRE_RESISTANCE = register(new StandInPotionEffectType("fire_resistance", false));
    public static final PotionEffectType WATER_BREATHING = register(new StandInPotionEffectType("water_breathing", false));
    public static final PotionEffectType INVISIBILITY = register(new StandInPotionEffectType("invisibility", false));
    public static final PotionEffectType BLINDNESS = register(new StandInPotionEffectType("blindness", false));
    public static final PotionEffectType NIGHT_VISION = register(new StandInPotionEffectType("night_vision", false));
    public static final PotionEffectType HUNGER = register(new StandInPotionEffectType("hunger", false));
    public static final PotionEffectType WEAKNESS = register(new StandInPotionEffectType("weakness", false));
    public static final PotionEffectType POISON = register(new StandInPotionEffectType("poison", false));
    public static final PotionEffectType WITHER = register(new StandInPotionEffectType("wither", false));
    public static final PotionEffectType HEALTH_BOOST = register(new StandInPotionEffectType("health_boost", false));
    public static final PotionEffectType ABSORPTION = register(new StandInPotionEffectType("absorption", false));
    public static final PotionEffectType SATURATION = register(new StandInPotionEffectType("saturation", true));
    public static final PotionEffectType GLOWING = register(new StandInPotionEffectType("glowing", false));
    public static final PotionEffectType LEVITATION = register(new StandInPotionEffectType("levitation", false));
    public static final PotionEffectType LUCK = register(new StandInPotionEffectType("luck", false));
    public static final PotionEffectType UNLUCK = register(new StandInPotionEffectType("unluck", false));
    public static final PotionEffectType SLOW_FALLING = register(new StandInPotionEffectType("slow_falling", false));
    public static final PotionEffectType CONDUIT_POWER = register(new StandInPotionEffectType("conduit_power", false));
    public static final PotionEffectType DOLPHINS_GRACE = register(new StandInPotionEffectType("dolphins_grace", false));
    public static final PotionEffectType BAD_OMEN = register(new StandInPotionEffectType("bad_omen", false));
    public static final PotionEffectType HERO_OF_THE_VILLAGE = register(new StandInPotionEffectType("hero_of_the_village", false));
    public static final PotionEffectType DARKNESS = register(new StandInPotionEffectType("darkness", false));
    public static final PotionEffectType TRIAL_OMEN = register(new StandInPotionEffectType("trial_omen", false));
    public static final PotionEffectType RAID_OMEN = register(new StandInPotionEffectType("raid_omen", false));
    public static final PotionEffectType WIND_CHARGED = register(new StandInPotionEffectType("wind_charged", false));
    public static final PotionEffectType WEAVING = register(new StandInPotionEffectType("weaving", false));
    public static final PotionEffectType OOZING = register(new StandInPotionEffectType("oozing", false));
    public static final PotionEffectType INFESTED = register(new StandInPotionEffectType("infested", false));

    private static PotionEffectType register(PotionEffectType type) {
        ALL.add(type);
        return type;
    }

    protected PotionEffectType() {
    }

    // The constant name, e.g. GLOWING.
    @Deprecated
    public abstract String getName();

    @Override
    public String toString() {
        return getName();
    }
}
