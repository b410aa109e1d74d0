// Stand-in for the Paper server (not Paper): implementation of the PotionEffectType constants.
package standin;

import java.util.Locale;

import org.bukkit.NamespacedKey;
import org.bukkit.potion.PotionEffectType;

public final class StandInPotionEffectType extends PotionEffectType {
    private final String key;
    private final boolean instant;

    // key is the vanilla effect key without namespace, e.g. "glowing".
    public StandInPotionEffectType(String key, boolean instant) {
        this.key = key;
        this.instant = instant;
    }

    @Override
    public NamespacedKey getKey() {
        return NamespacedKey.minecraft(key);
    }

    @Override
    public String getName() {
        return key.toUpperCase(Locale.ROOT);
    }
}
