// Stand-in for the Paper server (not Paper): implementation of the Sound constants.
package standin;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.NamespacedKey;
import org.bukkit.Sound;

public record StandInSound(String soundKey, String name, int ordinal) implements Sound {
    private static final AtomicInteger NEXT = new AtomicInteger();

    // key is the vanilla sound key without namespace, e.g. "entity.player.levelup".
    public static Sound of(String key) {
        return new StandInSound(key, key.replace('.', '_').toUpperCase(Locale.ROOT), NEXT.getAndIncrement());
    }

    @Override
    public NamespacedKey getKey() {
        return NamespacedKey.minecraft(soundKey);
    }

    @Override
    public int compareTo(Sound other) {
        return Integer.compare(ordinal, other.ordinal());
    }

    @Override
    public String toString() {
        return name;
    }
}
