// Stand-in for the Paper server (not Paper): an in-memory implementation behind the API.
package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;

/** Plain item meta; ItemStack keeps one of these (or a skull/firework subclass). */
public class StandInItemMeta implements ItemMeta {
    private Component displayName;
    private Component itemName;
    private List<Component> lore;
    private Integer customModelData;
    private Boolean glintOverride;
    private boolean hideTooltip;
    private boolean unbreakable;
    private LinkedHashMap<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private EnumSet<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    private StandInPersistentDataContainer data = new StandInPersistentDataContainer();

    public StandInItemMeta() {
    }

    /** A fresh meta of the kind the material uses: skull meta for PLAYER_HEAD, firework meta for FIREWORK_ROCKET. */
    public static StandInItemMeta forMaterial(Material material) {
        // Every other material gets plain meta here, while Paper gives many other materials their
        // own meta types, such as potion meta for potions or book meta for written books.
        return switch (material) {
            case PLAYER_HEAD -> new StandInSkullMeta();
            case FIREWORK_ROCKET -> new StandInFireworkMeta();
            default -> new StandInItemMeta();
        };
    }

    /** True when nothing is set. */
    public boolean isEmpty() {
        return displayName == null && itemName == null && lore == null && customModelData == null
                && glintOverride == null && !hideTooltip && !unbreakable && enchants.isEmpty() && flags.isEmpty()
                && data.isEmpty();
    }

    @Override
    public boolean hasDisplayName() {
        return displayName != null;
    }

    @Override
    public Component displayName() {
        return displayName;
    }

    @Override
    public boolean hasItemName() {
        return itemName != null;
    }

    @Override
    public Component itemName() {
        return itemName;
    }

    @Override
    public void itemName(Component name) {
        this.itemName = name;
    }

    @Override
    public boolean hasLore() {
        return lore != null && !lore.isEmpty();
    }

    @Override
    public List<Component> lore() {
        return lore == null ? null : new ArrayList<>(lore);
    }

    @Override
    public void lore(List<? extends Component> lore) {
        this.lore = lore == null || lore.isEmpty() ? null : List.copyOf(lore);
    }

    @Override
    public void setCustomModelData(Integer data) {
        this.customModelData = data;
    }

    @Override
    public void setEnchantmentGlintOverride(Boolean override) {
        this.glintOverride = override;
    }

    @Override
    public void setHideTooltip(boolean hideTooltip) {
        this.hideTooltip = hideTooltip;
    }

    @Override
    public void setUnbreakable(boolean unbreakable) {
        this.unbreakable = unbreakable;
    }

    @Override
    public Map<Enchantment, Integer> getEnchants() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(enchants));
    }

    @Override
    public boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
        Objects.requireNonNull(enchantment, "Enchantment cannot be null");
        if (!ignoreLevelRestriction && (level < enchantment.getStartLevel() || level > enchantment.getMaxLevel()))
            return false;
        Integer old = enchants.put(enchantment, level);
        return old == null || old != level;
    }

    @Override
    public void addItemFlags(ItemFlag... flags) {
        Collections.addAll(this.flags, flags);
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    @Override
    public StandInItemMeta clone() {
        try {
            StandInItemMeta copy = (StandInItemMeta) super.clone();
            copy.enchants = new LinkedHashMap<>(enchants);
            copy.flags = EnumSet.copyOf(flags);
            copy.data = data.copy();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new Error(e);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (other == null || other.getClass() != getClass()) return false;
        StandInItemMeta that = (StandInItemMeta) other;
        return Objects.equals(displayName, that.displayName) && Objects.equals(itemName, that.itemName)
                && Objects.equals(lore, that.lore) && Objects.equals(customModelData, that.customModelData)
                && Objects.equals(glintOverride, that.glintOverride) && hideTooltip == that.hideTooltip
                && unbreakable == that.unbreakable && enchants.equals(that.enchants) && flags.equals(that.flags)
                && data.equals(that.data);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getClass(), displayName, itemName, lore, customModelData, glintOverride, hideTooltip,
                unbreakable, enchants, flags, data);
    }

    @Override
    public String toString() {
        PlainTextComponentSerializer plain = PlainTextComponentSerializer.plainText();
        // This text layout is the stub's own; Paper's item meta prints its meta type and
        // serialized fields instead.
        StringBuilder text = new StringBuilder(getClass().getSimpleName().replace("StandIn", "")).append('{');
        if (itemName != null) text.append("item-name=\"").append(plain.serialize(itemName)).append("\" ");
        if (displayName != null) text.append("display-name=\"").append(plain.serialize(displayName)).append("\" ");
        if (lore != null) text.append("lore=").append(lore.stream().map(plain::serialize).toList()).append(' ');
        if (!enchants.isEmpty()) text.append("enchants=").append(enchants).append(' ');
        if (customModelData != null) text.append("custom-model-data=").append(customModelData).append(' ');
        if (glintOverride != null) text.append("glint=").append(glintOverride).append(' ');
        if (hideTooltip) text.append("hide-tooltip ");
        if (unbreakable) text.append("unbreakable ");
        if (!flags.isEmpty()) text.append("flags=").append(flags).append(' ');
        if (!data.isEmpty()) text.append("data=").append(data).append(' ');
        return text.toString().trim() + '}';
    }
}
