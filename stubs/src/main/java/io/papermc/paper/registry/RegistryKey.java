// Stand-in for the Paper server API (not Paper): only the members the plugin calls.
package io.papermc.paper.registry;

import net.kyori.adventure.key.Keyed;
import org.bukkit.enchantments.Enchantment;
import standin.StandInRegistryKey;

/** The key that names one registry. */
public interface RegistryKey<T> extends Keyed {
    RegistryKey<Enchantment> ENCHANTMENT = new StandInRegistryKey<>("enchantment");
}
