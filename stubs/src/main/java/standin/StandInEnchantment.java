// Stand-in for the Paper server (not Paper): an in-memory implementation behind the API.
package standin;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;

/** A vanilla enchantment: key, max level and the item kinds it fits (armor, boots, sword, mining, durable...). */
public final class StandInEnchantment extends Enchantment {
    private static final Set<String> DURABLE_EXTRA = Set.of("FLINT_AND_STEEL", "SHIELD", "CARROT_ON_A_STICK",
            "WARPED_FUNGUS_ON_A_STICK", "BRUSH");
    private final NamespacedKey key;
    private final int maxLevel;
    private final Set<String> kinds;

    private StandInEnchantment(NamespacedKey key, int maxLevel, Set<String> kinds) {
        this.key = key;
        this.maxLevel = maxLevel;
        this.kinds = kinds;
    }

    /** kinds: space separated item kinds, see kindsOf. */
    public static StandInEnchantment of(String key, int maxLevel, String kinds) {
        return new StandInEnchantment(NamespacedKey.minecraft(key), maxLevel, Set.of(kinds.split(" ")));
    }

    /** The kinds an item belongs to for enchanting. */
    static Set<String> kindsOf(Material material) {
        // Kinds come from name suffixes and a few fixed names, where Paper uses the server's item
        // tags; for example DIAMOND_BOOTS gives boots, armor and durable.
        Set<String> kinds = new HashSet<>();
        String name = material.name();
        for (String piece : List.of("HELMET", "CHESTPLATE", "LEGGINGS", "BOOTS", "SWORD"))
            if (name.endsWith("_" + piece)) kinds.add(piece.toLowerCase(java.util.Locale.ROOT));
        if (kinds.contains("helmet") || kinds.contains("chestplate") || kinds.contains("leggings")
                || kinds.contains("boots")) kinds.add("armor");
        if (name.endsWith("_AXE") && !name.endsWith("_PICKAXE")) kinds.add("axe");
        if (name.endsWith("_AXE") || name.endsWith("_PICKAXE") || name.endsWith("_SHOVEL") || name.endsWith("_HOE")) kinds.add("mining");
        switch (name) {
            case "BOW", "CROSSBOW", "TRIDENT", "MACE", "FISHING_ROD", "SHEARS", "ELYTRA" -> kinds.add(name.toLowerCase(java.util.Locale.ROOT));
            default -> {
            }
        }
        if (!kinds.isEmpty() || DURABLE_EXTRA.contains(name)) kinds.add("durable");
        if (name.equals("COMPASS") || name.equals("RECOVERY_COMPASS")) kinds.add("compass");
        return kinds;
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    @Override
    public int getMaxLevel() {
        return maxLevel;
    }

    @Override
    public int getStartLevel() {
        return 1;
    }

    @Override
    public boolean canEnchantItem(ItemStack item) {
        if (item == null) return false;
        for (String kind : kindsOf(item.getType())) if (kinds.contains(kind)) return true;
        return false;
    }

    @Override
    public String toString() {
        return "Enchantment[" + key + ", max " + maxLevel + "]";
    }
}
