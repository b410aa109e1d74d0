// Stand-in for the Paper server API (not Paper): only the members the plugin calls.
package org.bukkit.inventory.meta;

import java.util.List;
import java.util.Map;
import net.kyori.adventure.text.Component;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.persistence.PersistentDataHolder;

/** The extra data of an item: names, lore, enchantments, flags, tooltip switches, persistent data. */
public interface ItemMeta extends PersistentDataHolder, Cloneable {
    boolean hasDisplayName();

    Component displayName();

    boolean hasItemName();

    Component itemName();

    void itemName(Component name);

    boolean hasLore();

    List<Component> lore();

    void lore(List<? extends Component> lore);

    void setCustomModelData(Integer data);

    void setEnchantmentGlintOverride(Boolean override);

    void setHideTooltip(boolean hideTooltip);

    void setUnbreakable(boolean unbreakable);

    Map<Enchantment, Integer> getEnchants();

    /** Adds or changes an enchantment; the level must fit the enchantment unless restrictions are ignored. */
    boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction);

    void addItemFlags(ItemFlag... flags);

    ItemMeta clone();
}
