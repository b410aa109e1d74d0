// Stand-in for the Paper server API (not Paper): only the members the plugin calls.
package org.bukkit.potion;

import java.util.Objects;

/**
 * Unlike Bukkit's PotionEffect, this stub does not implement ConfigurationSerializable, so an
 * effect cannot be written to or read from a configuration.
 */
public final class PotionEffect {
    public static final int INFINITE_DURATION = -1;

    private final PotionEffectType type;
    private final int duration;
    private final int amplifier;
    private final boolean ambient;
    private final boolean particles;
    private final boolean icon;

    public PotionEffect(PotionEffectType type, int duration, int amplifier, boolean ambient, boolean particles,
            boolean icon) {
        if (type == null) {
            throw new IllegalArgumentException("effect type cannot be null");
        }
        this.type = type;
        this.duration = duration;
        this.amplifier = amplifier;
        this.ambient = ambient;
        this.particles = particles;
        this.icon = icon;
    }

    public PotionEffectType getType() {
        return type;
    }

    public int getDuration() {
        return duration;
    }

    public int getAmplifier() {
        return amplifier;
    }

    public boolean isInfinite() {
        return duration == INFINITE_DURATION;
    }

    public PotionEffect withDuration(int duration) {
        return new PotionEffect(type, duration, amplifier, ambient, particles, icon);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof PotionEffect other && type.equals(other.type) && duration == other.duration
                && amplifier == other.amplifier && ambient == other.ambient && particles == other.particles
                && icon == other.icon;
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, duration, amplifier, ambient, particles, icon);
    }

    @Override
    public String toString() {
        return type.getName() + (ambient ? ":(" : ":") + duration + "t-x" + amplifier + (ambient ? ")" : "");
    }
}
