// Stand-in for the Paper server API (not Paper): only the members the plugin calls.
package org.bukkit.enchantments;

import org.bukkit.Keyed;
import org.bukkit.inventory.ItemStack;
import standin.StandInEnchantment;

/** An enchantment; the vanilla ones are the constants (key, max level, the item kinds it fits). */
public abstract class Enchantment implements Keyed {
    /**
     * Each constant is built in place by StandInEnchantment.of from the arguments shown, whereas
     * Paper looks these constants up in the server's enchantment registry.
     */
    public static final Enchantment PROTECTION = StandInEnchantment.of("protection", 4, "armor");
    public static final Enchantment FIRE_PROTECTION = StandInEnchantment.of("fire_protection", 4, "armor");
    public static final Enchantment FEATHER_FALLING = StandInEnchantment.of("feather_falling", 4, "boots");
    public static final Enchantment BLAST_PROTECTION = StandInEnchantment.of("blast_protection", 4, "armor");
    public static final Enchantment PROJECTILE_PROTECTION = StandInEnchantment.of("projectile_protection", 4, "armor");
    public static final Enchantment RESPIRATION = StandInEnchantment.of("respiration", 3, "helmet");
    public static final Enchantment AQUA_AFFINITY = StandInEnchantment.of("aqua_affinity", 1, "helmet");
    public static final Enchantment THORNS = StandInEnchantment.of("thorns", 3, "armor");
    public static final Enchantment DEPTH_STRIDER = StandInEnchantment.of("depth_strider", 3, "boots");
    public static final Enchantment FROST_WALKER = StandInEnchantment.of("frost_walker", 2, "boots");
    public static final Enchantment BINDING_CURSE = StandInEnchantment.of("binding_curse", 1, "armor elytra");
    public static final Enchantment SOUL_SPEED = StandInEnchantment.of("soul_speed", 3, "boots");
    public static final Enchantment SWIFT_SNEAK = StandInEnchantment.of("swift_sneak", 3, "leggings");
    public static final Enchantment SHARPNESS = StandInEnchantment.of("sharpness", 5, "sword axe");
    public static final Enchantment SMITE = StandInEnchantment.of("smite", 5, "sword axe mace");
    public static final Enchantment BANE_OF_ARTHROPODS = StandInEnchantment.of("bane_of_arthropods", 5, "sword axe mace");
    public static final Enchantment KNOCKBACK = StandInEnchantment.of("knockback", 2, "sword");
    public static final Enchantment FIRE_ASPECT = StandInEnchantment.of("fire_aspect", 2, "sword mace");
    public static final Enchantment LOOTING = StandInEnchantment.of("looting", 3, "sword");
    public static final Enchantment SWEEPING_EDGE = StandInEnchantment.of("sweeping_edge", 3, "sword");
    public static final Enchantment EFFICIENCY = StandInEnchantment.of("efficiency", 5, "mining shears");
    public static final Enchantment SILK_TOUCH = StandInEnchantment.of("silk_touch", 1, "mining");
    public static final Enchantment UNBREAKING = StandInEnchantment.of("unbreaking", 3, "durable");
    public static final Enchantment FORTUNE = StandInEnchantment.of("fortune", 3, "mining");
    public static final Enchantment POWER = StandInEnchantment.of("power", 5, "bow");
    public static final Enchantment PUNCH = StandInEnchantment.of("punch", 2, "bow");
    public static final Enchantment FLAME = StandInEnchantment.of("flame", 1, "bow");
    public static final Enchantment INFINITY = StandInEnchantment.of("infinity", 1, "bow");
    public static final Enchantment LUCK_OF_THE_SEA = StandInEnchantment.of("luck_of_the_sea", 3, "fishing_rod");
    public static final Enchantment LURE = StandInEnchantment.of("lure", 3, "fishing_rod");
    public static final Enchantment LOYALTY = StandInEnchantment.of("loyalty", 3, "trident");
    public static final Enchantment IMPALING = StandInEnchantment.of("impaling", 5, "trident");
    public static final Enchantment RIPTIDE = StandInEnchantment.of("riptide", 3, "trident");
    public static final Enchantment CHANNELING = StandInEnchantment.of("channeling", 1, "trident");
    public static final Enchantment MULTISHOT = StandInEnchantment.of("multishot", 1, "crossbow");
    public static final Enchantment QUICK_CHARGE = StandInEnchantment.of("quick_charge", 3, "crossbow");
    public static final Enchantment PIERCING = StandInEnchantment.of("piercing", 4, "crossbow");
    public static final Enchantment DENSITY = StandInEnchantment.of("density", 5, "mace");
    public static final Enchantment BREACH = StandInEnchantment.of("breach", 4, "mace");
    public static final Enchantment WIND_BURST = StandInEnchantment.of("wind_burst", 3, "mace");
    public static final Enchantment MENDING = StandInEnchantment.of("mending", 1, "durable");
    public static final Enchantment VANISHING_CURSE = StandInEnchantment.of("vanishing_curse", 1, "durable compass");

    public abstract int getMaxLevel();

    public abstract int getStartLevel();

    /** Whether this enchantment fits the item. */
    public abstract boolean canEnchantItem(ItemStack item);
}
