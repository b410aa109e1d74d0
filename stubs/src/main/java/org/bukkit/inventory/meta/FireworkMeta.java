// Stand-in for the Paper server API (not Paper): only the members the plugin calls.
package org.bukkit.inventory.meta;

import java.util.List;
import org.bukkit.FireworkEffect;

/** The meta of a firework rocket: its effects and flight power. */
public interface FireworkMeta extends ItemMeta {
    void addEffect(FireworkEffect effect) throws IllegalArgumentException;

    void addEffects(FireworkEffect... effects) throws IllegalArgumentException;

    List<FireworkEffect> getEffects();

    int getEffectsSize();

    void removeEffect(int index) throws IndexOutOfBoundsException;

    void clearEffects();

    boolean hasEffects();

    int getPower();

    void setPower(int power) throws IllegalArgumentException;

    @Override
    FireworkMeta clone();
}
