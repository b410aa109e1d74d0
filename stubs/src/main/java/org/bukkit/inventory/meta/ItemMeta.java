// Stand-in for the Paper server API (not Paper): only the members the plugin calls.
package org.bukkit.inventory.meta;

import java.util.List;
import java.util.Map;
import java.util.Set;
import net.kyori.adventure.text.Component;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.persistence.PersistentDataHolder;

/** The extra data of an item: names, lore, enchantments, flags, tooltip switches, persistent data. */
public interface ItemMeta extends PersistentDataHolder, Cloneable {
    boolean hasDisplayName();

    Component displayName();

    void displayName(Component displayName);

    boolean hasItemName();

    Component itemName();

    void itemName(Component name);

    boolean hasLore();

    List<Component> lore();

    void lore(List<? extends Component> lore);

    boolean hasCustomModelData();

    int getCustomModelData();

    void setCustomModelData(Integer data);

    boolean hasEnchantmentGlintOverride();

    Boolean getEnchantmentGlintOverride();

    void setEnchantmentGlintOverride(Boolean override);

    boolean isHideTooltip();

    void setHideTooltip(boolean hideTooltip);

    boolean isUnbreakable();

    void setUnbreakable(boolean unbreakable);

    boolean hasEnchants();

    boolean hasEnchant(Enchantment enchantment);

    int getEnchantLevel(Enchantment enchantment);

    Map<Enchantment, Integer> getEnchants();

    /** Adds or changes an enchantment; the level must fit the enchantment unless restrictions are ignored. */
    boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction);

    boolean removeEnchant(Enchantment enchantment);

    void addItemFlags(ItemFlag... flags);

    void removeItemFlags(ItemFlag... flags);

    Set<ItemFlag> getItemFlags();

    boolean hasItemFlag(ItemFlag flag);

    ItemMeta clone();
}
