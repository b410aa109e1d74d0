// Stand-in for the Paper server API (not Paper): only the members the plugin calls.
package org.bukkit.attribute;

import org.bukkit.Keyed;

import standin.StandInAttribute;

// Paper >= 1.21.3 shape: an interface whose constants are public static final fields.
public interface Attribute extends Keyed, Comparable<Attribute> {
    Attribute ARMOR = StandInAttribute.of("armor", 0D);
    Attribute ARMOR_TOUGHNESS = StandInAttribute.of("armor_toughness", 0D);
    Attribute ATTACK_DAMAGE = StandInAttribute.of("attack_damage", 2D);
    Attribute ATTACK_KNOCKBACK = StandInAttribute.of("attack_knockback", 0D);
    Attribute ATTACK_SPEED = StandInAttribute.of("attack_speed", 4D);
    Attribute BLOCK_BREAK_SPEED = StandInAttribute.of("block_break_speed", 1D);
    Attribute BLOCK_INTERACTION_RANGE = StandInAttribute.of("block_interaction_range", 4.5D);
    Attribute BURNING_TIME = StandInAttribute.of("burning_time", 1D);
    Attribute ENTITY_INTERACTION_RANGE = StandInAttribute.of("entity_interaction_range", 3D);
    Attribute EXPLOSION_KNOCKBACK_RESISTANCE = StandInAttribute.of("explosion_knockback_resistance", 0D);
    Attribute FALL_DAMAGE_MULTIPLIER = StandInAttribute.of("fall_damage_multiplier", 1D);
    Attribute FLYING_SPEED = StandInAttribute.of("flying_speed", 0.4D);
    Attribute FOLLOW_RANGE = StandInAttribute.of("follow_range", 32D);
    Attribute GRAVITY = StandInAttribute.of("gravity", 0.08D);
    Attribute JUMP_STRENGTH = StandInAttribute.of("jump_strength", 0.42D);
    Attribute KNOCKBACK_RESISTANCE = StandInAttribute.of("knockback_resistance", 0D);
    Attribute LUCK = StandInAttribute.of("luck", 0D);
    Attribute MAX_ABSORPTION = StandInAttribute.of("max_absorption", 0D);
    Attribute MAX_HEALTH = StandInAttribute.of("max_health", 20D);
    Attribute MINING_EFFICIENCY = StandInAttribute.of("mining_efficiency", 0D);
    Attribute MOVEMENT_EFFICIENCY = StandInAttribute.of("movement_efficiency", 0D);
    Attribute MOVEMENT_SPEED = StandInAttribute.of("movement_speed", 0.7D);
    Attribute OXYGEN_BONUS = StandInAttribute.of("oxygen_bonus", 0D);
    Attribute SAFE_FALL_DISTANCE = StandInAttribute.of("safe_fall_distance", 3D);
    Attribute SCALE = StandInAttribute.of("scale", 1D);
    Attribute SNEAKING_SPEED = StandInAttribute.of("sneaking_speed", 0.3D);
    Attribute SPAWN_REINFORCEMENTS = StandInAttribute.of("spawn_reinforcements", 0D);
    Attribute STEP_HEIGHT = StandInAttribute.of("step_height", 0.6D);
    Attribute SUBMERGED_MINING_SPEED = StandInAttribute.of("submerged_mining_speed", 0.2D);
    Attribute SWEEPING_DAMAGE_RATIO = StandInAttribute.of("sweeping_damage_ratio", 0D);
    Attribute TEMPT_RANGE = StandInAttribute.of("tempt_range", 10D);
    Attribute WATER_MOVEMENT_EFFICIENCY = StandInAttribute.of("water_movement_efficiency", 0D);

    @Deprecated
    int ordinal();
}
