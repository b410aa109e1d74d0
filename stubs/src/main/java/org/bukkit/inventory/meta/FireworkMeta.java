// Stand-in for the Paper server API (not Paper): only the members the plugin calls.
package org.bukkit.inventory.meta;

import org.bukkit.FireworkEffect;

/** The meta of a firework rocket: its effects and flight power. */
public interface FireworkMeta extends ItemMeta {
    void addEffect(FireworkEffect effect) throws IllegalArgumentException;

    void setPower(int power) throws IllegalArgumentException;

    @Override
    FireworkMeta clone();
}
