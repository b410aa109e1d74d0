// Stand-in for the Paper server API (not Paper): only the members the plugin calls.
package org.bukkit;

import java.util.ArrayList;
import java.util.List;

/** One firework explosion: shape, colours, fade colours, flicker and trail. */
public final class FireworkEffect {
    public enum Type {
        BALL, BALL_LARGE, STAR, BURST, CREEPER
    }

    public static final class Builder {
        private Type type = Type.BALL;
        private boolean flicker;
        private boolean trail;
        private final List<Color> colors = new ArrayList<>();
        private final List<Color> fadeColors = new ArrayList<>();

        Builder() {
        }

        public Builder with(Type type) {
            if (type == null) throw new IllegalArgumentException("Cannot have null type");
            this.type = type;
            return this;
        }

        public Builder flicker(boolean flicker) {
            this.flicker = flicker;
            return this;
        }

        public Builder trail(boolean trail) {
            this.trail = trail;
            return this;
        }

        /**
         * This stub has only the Iterable form; Bukkit's Builder also takes a single Color or
         * Color varargs.
         */
        public Builder withColor(Iterable<?> colors) {
            return add(this.colors, colors);
        }

        public Builder withFade(Iterable<?> colors) {
            return add(fadeColors, colors);
        }

        private Builder add(List<Color> target, Iterable<?> colors) {
            if (colors == null) throw new IllegalArgumentException("Cannot have null colors");
            for (Object color : colors) {
                if (!(color instanceof Color c)) throw new IllegalArgumentException(color + " is not a Color in " + colors);
                target.add(c);
            }
            return this;
        }

        public FireworkEffect build() {
            if (colors.isEmpty()) throw new IllegalStateException("Must have at least one color");
            return new FireworkEffect(flicker, trail, colors, fadeColors, type);
        }
    }

    private final boolean flicker;
    private final boolean trail;
    private final List<Color> colors;
    private final List<Color> fadeColors;
    private final Type type;

    private FireworkEffect(boolean flicker, boolean trail, List<Color> colors, List<Color> fadeColors, Type type) {
        this.flicker = flicker;
        this.trail = trail;
        this.colors = List.copyOf(colors);
        this.fadeColors = List.copyOf(fadeColors);
        this.type = type;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof FireworkEffect that && flicker == that.flicker && trail == that.trail
                && type == that.type && colors.equals(that.colors) && fadeColors.equals(that.fadeColors);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(flicker, trail, colors, fadeColors, type);
    }

    @Override
    public String toString() {
        return "FireworkEffect:" + type + colors + fadeColors + (flicker ? " flicker" : "") + (trail ? " trail" : "");
    }
}
