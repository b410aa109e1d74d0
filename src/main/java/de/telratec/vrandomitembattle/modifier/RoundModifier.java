/*
 * Round modifiers a round may run with, with `NONE` meaning no modifier.
 */
package de.telratec.vrandomitembattle.modifier;

public enum RoundModifier {
    NONE,
    DOUBLE_ITEMS,
    FAST_ITEMS,
    HOTBAR_ONLY,
    NO_NATURAL_REGENERATION,
    SPEED,
    GLOWING,
    EXPLOSIVE_PROJECTILES
}
