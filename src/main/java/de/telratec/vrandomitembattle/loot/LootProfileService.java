/*
 * Builds one random item drop per player for a battle round from a loot-profiles configuration
 * section. createDrops either draws from a flat material pool when profiles are off, or turns the
 * selected profile into weighted rarities with material pools, then picks a rarity and an item for
 * each player or shares them, depending on the fairness mode. The recent map lives across calls,
 * so chooseMaterial can steer each player away from materials they got in their last few drops.
 * Pools come from resolving group names or exact materials, removing blocked ones, and repeating
 * blocks by a block weight. Settings are read again from configuration on every call, not cached.
 */
package de.telratec.vrandomitembattle.loot;

import de.telratec.vrandomitembattle.config.ConfigurationFiles;

import io.papermc.paper.registry.RegistryAccess;
import io.papermc.paper.registry.RegistryKey;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public final class LootProfileService {
    /**
     * Result for one player; the display strings are copied as written in configuration, or are
     * fixed fallback values when a profile or rarity falls back.
     */
    public record LootDrop(ItemStack item, String profile, String profileDisplay, String rarity,
                           String rarityDisplay) {
    }

    /**
     * The pool comes from weighted, so a material may appear several times, and each copy raises
     * its odds.
     */
    private record Rarity(String name, String display, int weight, int minimumAmount, int maximumAmount,
                          List<Material> pool) {
    }

    private record Profile(String name, String display, List<Rarity> rarities,
                           EnchantmentSettings enchantments) {
    }

    private record EnchantmentSettings(boolean enabled, double chance, int minimumLevel, int maximumLevel) {
    }

    private final JavaPlugin plugin;
    private final ConfigurationFiles files;
    /**
     * Per-player queue of recently dropped materials, oldest first and trimmed to the
     * duplicate-memory size; it is read by chooseMaterial and written by remember.
     */
    private final Map<UUID, Deque<Material>> recent = new HashMap<>();

    public LootProfileService(final JavaPlugin plugin, final ConfigurationFiles files) {
        this.plugin = plugin;
        this.files = files;
    }

    public boolean enabled() {
        return this.config().getBoolean("loot-profiles.enabled", true);
    }

    /**
     * Keys keep the order of the configuration section, and a profile without an enabled flag
     * counts as enabled.
     */
    public List<String> profileNames() {
        final var profiles = this.config().getConfigurationSection("loot-profiles.profiles");
        if (profiles == null) return List.of();
        return profiles.getKeys(false).stream()
                .filter(name -> profiles.getBoolean(name + ".enabled", true))
                .toList();
    }

    /**
     * Tries a case-insensitive match on the requested name first, then the configured default in
     * FIXED mode, then a weighted roll in RANDOM mode; a matched name is returned as spelled in
     * configuration, so a request for "classic" can return "CLASSIC".
     */
    public String selectProfile(final String requested) {
        final var enabledProfiles = this.profileNames();
        // CLASSIC is returned even when no profile exists; readProfile then finds no rarities and
        // falls back to a single COMMON rarity.
        if (enabledProfiles.isEmpty()) return "CLASSIC";
        if (requested != null && enabledProfiles.stream().anyMatch(requested::equalsIgnoreCase))
            return enabledProfiles.stream().filter(requested::equalsIgnoreCase).findFirst()
                    .orElse(enabledProfiles.getFirst());

        final var fallbackProfile = this.config().getString("loot-profiles.default-profile", "CLASSIC");
        final var mode = this.config().getString("loot-profiles.selection-mode", "FIXED");
        if (!mode.equalsIgnoreCase("RANDOM"))
            return enabledProfiles.stream().filter(fallbackProfile::equalsIgnoreCase).findFirst()
                    .orElse(enabledProfiles.getFirst());

        final var profiles = this.config().getConfigurationSection("loot-profiles.profiles");
        final var totalWeight = enabledProfiles.stream()
                .mapToInt(name -> Math.max(0, profiles.getInt(name + ".selection-weight", 1))).sum();
        // When every weight is zero, nextInt would reject a bound of zero, so the first profile is
        // returned instead.
        if (totalWeight <= 0) return enabledProfiles.getFirst();
        // Cumulative roll: with weights A=1 and B=3 the total is 4, roll 0 picks A, and rolls 1 to
        // 3 pick B.
        var roll = ThreadLocalRandom.current().nextInt(totalWeight);
        for (final var name : enabledProfiles) {
            roll -= Math.max(0, profiles.getInt(name + ".selection-weight", 1));
            if (roll < 0) return name;
        }
        return enabledProfiles.getFirst();
    }

    /**
     * An explicit non-blank request wins over the arena override; with no override, the null falls
     * through to the default or random selection.
     */
    public String selectProfile(final String requestedProfile, final String arenaName) {
        if (requestedProfile != null && !requestedProfile.isBlank())
            return this.selectProfile(requestedProfile);
        final var arenaProfile = arenaName == null ? null
                : this.config().getString("loot-profiles.arena-overrides." + arenaName);
        return this.selectProfile(arenaProfile);
    }

    public String displayName(final String profileName) {
        return this.config().getString("loot-profiles.profiles." + profileName + ".display-name", profileName);
    }

    /**
     * Returns a map in the order of the players list; if a player id repeats, it keeps only its
     * last drop, but the material is remembered twice.
     */
    public Map<UUID, LootDrop> createDrops(final List<UUID> players, final String requestedProfile,
                                           final List<Material> mapItemPool) {
        final var drops = new LinkedHashMap<UUID, LootDrop>();
        if (players.isEmpty()) return drops;

        // With profiles off, the main plugin configuration supplies the block weight, and these
        // drops are never recorded in the duplicate memory.
        if (!this.enabled()) {
            var fallbackPool = mapItemPool == null || mapItemPool.isEmpty() ? this.resolve(List.of("ALL"))
                    : mapItemPool;
            fallbackPool = this.weighted(fallbackPool,
                    Math.max(1, this.plugin.getConfig().getInt("loot.block-weight", 3)));
            for (final var playerId : players) {
                // An empty pool, for example when every material is globally blocked, falls back
                // to STONE.
                final var material = fallbackPool.isEmpty() ? Material.STONE
                        : fallbackPool.get(ThreadLocalRandom.current().nextInt(fallbackPool.size()));
                drops.put(playerId,
                        new LootDrop(new ItemStack(material), "DISABLED", "<gray>Disabled", "DEFAULT", "<gray>Default"));
            }
            return drops;
        }

        final var profile = this.readProfile(requestedProfile, mapItemPool);
        // SAME_RARITY shares one rarity and SAME_ITEM shares one item; any other value, including
        // INDEPENDENT, rolls separately for each player.
        final var fairness = this.config().getString("loot-profiles.fairness-mode", "INDEPENDENT").toUpperCase(Locale.ROOT);
        final Rarity sharedRarity = fairness.equals("SAME_RARITY") || fairness.equals("SAME_ITEM")
                ? this.chooseRarity(profile)
                : null;
        final var sharedItem = fairness.equals("SAME_ITEM")
                ? this.createItem(profile, sharedRarity, null)
                : null;

        for (final var playerId : players) {
            final var rarity = sharedRarity == null ? this.chooseRarity(profile) : sharedRarity;
            // Each player gets a clone, so the players never hold the same ItemStack instance.
            final var item = sharedItem == null ? this.createItem(profile, rarity, playerId) : sharedItem.clone();
            this.remember(playerId, item.getType());
            drops.put(playerId,
                    new LootDrop(item, profile.name(), profile.display(), rarity.name(), rarity.display()));
        }
        return drops;
    }

    private Profile readProfile(final String requestedProfile, final List<Material> mapItemPool) {
        final var selectedProfile = this.selectProfile(requestedProfile);
        final var root = "loot-profiles.profiles." + selectedProfile;
        final var blockWeight = Math.max(1, this.config().getInt(root + ".block-weight", 3));
        // A non-empty map pool replaces all of the profile's rarities with one MAP rarity, but
        // still uses the profile's block weight and enchantment settings.
        final var useMapPools = this.config().getBoolean("loot-profiles.map-item-pools-override-profile", true);
        if (useMapPools && mapItemPool != null && !mapItemPool.isEmpty())
            return new Profile(selectedProfile, this.displayName(selectedProfile),
                    List.of(new Rarity("MAP", "<aqua>Map", 100, 1, 1, this.weighted(mapItemPool, blockWeight))),
                    this.enchantment(root));

        final var rarities = this.config().getConfigurationSection(root + ".rarities");
        final var parsedRarities = new ArrayList<Rarity>();
        if (rarities != null)
            for (final var rarityName : rarities.getKeys(false)) {
                final var path = root + ".rarities." + rarityName;
                if (!this.config().getBoolean(path + ".enabled", true)) continue;
                final var pool = this.resolve(this.config().getStringList(path + ".groups"));
                // Exclusions match exact material names only; group names here resolve to nothing.
                final var excluded = this.resolveExact(this.config().getStringList(path + ".excluded-materials"));
                pool.removeIf(excluded::contains);
                // A rarity left with no materials is skipped entirely, so it cannot be rolled.
                if (pool.isEmpty()) continue;
                // Minimum and maximum are each raised to at least 1 here; a reversed pair is put
                // in order in createItem.
                parsedRarities.add(new Rarity(rarityName,
                        this.config().getString(path + ".display-name", rarityName),
                        Math.max(0, this.config().getInt(path + ".weight", 1)),
                        Math.max(1, this.config().getInt(path + ".minimum-amount", 1)),
                        Math.max(1, this.config().getInt(path + ".maximum-amount", 1)),
                        this.weighted(pool, blockWeight)));
            }
        // Used when no rarity survives parsing, so chooseRarity and createItem always get a
        // non-empty rarity list and pool.
        if (parsedRarities.isEmpty())
            parsedRarities.add(new Rarity("COMMON", "<white>Common", 100, 1, 1,
                    this.weighted(this.resolve(List.of("ALL")), blockWeight)));
        return new Profile(selectedProfile, this.displayName(selectedProfile), parsedRarities, this.enchantment(root));
    }

    private EnchantmentSettings enchantment(final String root) {
        return new EnchantmentSettings(
                this.config().getBoolean(root + ".enchantments.enabled", false),
                this.clamp(this.config().getDouble(root + ".enchantments.chance", 0.0), 0.0, 1.0),
                Math.max(1, this.config().getInt(root + ".enchantments.minimum-level", 1)),
                Math.max(1, this.config().getInt(root + ".enchantments.maximum-level", 1)));
    }

    /**
     * Same cumulative roll as profile selection: with weights 70, 25 and 5, rolls 0 to 69 pick the
     * first rarity, 70 to 94 the second, and 95 to 99 the third.
     */
    private Rarity chooseRarity(final Profile profile) {
        final var totalWeight = profile.rarities().stream().mapToInt(Rarity::weight).sum();
        if (totalWeight <= 0) return profile.rarities().getFirst();
        var roll = ThreadLocalRandom.current().nextInt(totalWeight);
        for (final var rarity : profile.rarities()) {
            roll -= rarity.weight();
            if (roll < 0) return rarity;
        }
        return profile.rarities().getFirst();
    }

    private ItemStack createItem(final Profile profile, final Rarity rarity, final UUID playerId) {
        final var material = this.chooseMaterial(rarity.pool(), playerId);
        // Min and max are ordered, so a minimum of 5 and a maximum of 2 give an amount from 2 to
        // 5.
        final var minimum = Math.min(rarity.minimumAmount(), rarity.maximumAmount());
        final var maximum = Math.max(rarity.minimumAmount(), rarity.maximumAmount());
        final var amount = minimum + ThreadLocalRandom.current().nextInt(maximum - minimum + 1);
        // The amount is capped at the material's stack size, so a rolled 10 on a sword becomes 1.
        final var item = new ItemStack(material, Math.min(material.getMaxStackSize(), amount));
        final var enchantments = profile.enchantments();
        if (enchantments.enabled()
                && ThreadLocalRandom.current().nextDouble() < enchantments.chance())
            this.enchant(item, enchantments);
        return item;
    }

    /**
     * Makes up to 12 draws, looking for a material that is not in the player's recent queue, then
     * accepts any draw. The size check only catches a list of one entry: a single block repeated
     * three times by weighted has size 3, so it uses all 12 attempts before the final draw.
     */
    private Material chooseMaterial(final List<Material> pool, final UUID playerId) {
        if (pool.isEmpty()) return Material.STONE;
        final var preventDuplicates = this.config().getBoolean("loot-profiles.prevent-consecutive-duplicates", true);
        final var queue = playerId == null ? null : this.recent.get(playerId);
        for (var attempt = 0; attempt < 12; attempt++) {
            final var material = pool.get(ThreadLocalRandom.current().nextInt(pool.size()));
            if (!preventDuplicates || queue == null || !queue.contains(material) || pool.size() == 1)
                return material;
        }
        return pool.get(ThreadLocalRandom.current().nextInt(pool.size()));
    }

    private void remember(final UUID playerId, final Material material) {
        if (playerId == null) return;
        // The memory size is clamped to 0 through 64, and 0 drops the player's queue entirely,
        // which turns duplicate avoidance off for them.
        final var memorySize = Math.max(0, Math.min(64, this.config().getInt("loot-profiles.duplicate-memory", 3)));
        if (memorySize == 0) {
            this.recent.remove(playerId);
            return;
        }
        final var queue = this.recent.computeIfAbsent(playerId, ignored -> new ArrayDeque<>());
        queue.addLast(material);
        while (queue.size() > memorySize) queue.removeFirst();
    }

    /**
     * Picks one enchantment uniformly from every registry entry that can apply to the item, with
     * its level range clamped to that enchantment's own maximum.
     */
    private void enchant(final ItemStack item, final EnchantmentSettings settings) {
        final var applicable = RegistryAccess.registryAccess().getRegistry(RegistryKey.ENCHANTMENT).stream()
                .filter(enchantment -> enchantment.canEnchantItem(item))
                .toList();
        if (applicable.isEmpty()) return;
        final var enchantment = applicable.get(ThreadLocalRandom.current().nextInt(applicable.size()));
        // Example: configured levels 2 to 5 on an enchantment with max level 3 give 2 to 3;
        // configured levels 4 to 4 on a max-level-1 enchantment give 1.
        final var minimum = Math.max(1, Math.min(settings.minimumLevel(), enchantment.getMaxLevel()));
        final var maximum = Math.max(minimum, Math.min(settings.maximumLevel(), enchantment.getMaxLevel()));
        final var level = minimum + ThreadLocalRandom.current().nextInt(maximum - minimum + 1);
        final var meta = item.getItemMeta();
        // addEnchant with level restrictions on returns false when the enchantment is not added,
        // and the meta is then left unset.
        if (meta.addEnchant(enchantment, level, false))
            item.setItemMeta(meta);
    }

    private List<Material> resolve(final List<String> inputs) {
        final var materials = new HashSet<Material>();
        // An empty group list means every eligible material.
        final var groups = inputs.isEmpty() ? List.of("ALL") : inputs;
        // The global block list comes from the main plugin configuration, not the loot-profile
        // file.
        final var globallyBlocked = this.resolveExact(this.plugin.getConfig().getStringList("blocked-random-items"));
        for (final var raw : groups) {
            final var group = raw.toUpperCase(Locale.ROOT);
            final var exact = Material.matchMaterial(group);
            // An exact item name is taken as-is, unless it also names a group that holds it
            // (REDSTONE): then it is read as that group.
            if (exact != null && exact.isItem() && exact != Material.AIR && !this.matchesGroup(exact, group)) {
                materials.add(exact);
                continue;
            }
            for (final var material : Material.values())
                if (this.eligible(material) && this.matchesGroup(material, group))
                    materials.add(material);
        }
        // Blocked materials are removed after all groups resolve, so an exact name cannot bring a
        // blocked material back.
        materials.removeAll(globallyBlocked);
        // The order of the list follows the HashSet, which does not matter because every pick is
        // random.
        return new ArrayList<>(materials);
    }

    private Set<Material> resolveExact(final List<String> materialNames) {
        final var result = new HashSet<Material>();
        for (final var name : materialNames) {
            final var material = Material.matchMaterial(name);
            if (material != null) result.add(material);
        }
        return result;
    }

    /**
     * The group arrives upper-cased, and unknown groups match nothing; ELYTRA and SHIELD each fall
     * in two groups, but resolve collects into a set, so they are not doubled.
     */
    private boolean matchesGroup(final Material material, final String group) {
        final var name = material.name();
        return switch (group) {
            case "ALL" -> true;
            case "BLOCKS" -> material.isBlock();
            case "WEAPONS" -> name.endsWith("_SWORD") || name.endsWith("_AXE") || name.equals("BOW")
                    || name.equals("CROSSBOW") || name.equals("TRIDENT") || name.equals("MACE");
            case "TOOLS" -> name.endsWith("_PICKAXE") || name.endsWith("_SHOVEL") || name.endsWith("_HOE")
                    || name.equals("SHEARS") || name.equals("FISHING_ROD")
                    || name.equals("FLINT_AND_STEEL");
            case "ARMOR" -> name.endsWith("_HELMET") || name.endsWith("_CHESTPLATE")
                    || name.endsWith("_LEGGINGS") || name.endsWith("_BOOTS") || name.equals("ELYTRA")
                    || name.equals("SHIELD");
            case "FOOD" -> material.isEdible();
            case "PROJECTILES" -> name.contains("ARROW") || name.equals("SNOWBALL") || name.equals("EGG")
                    || name.equals("FIRE_CHARGE") || name.equals("WIND_CHARGE");
            case "SPAWN_EGGS" -> name.endsWith("_SPAWN_EGG");
            case "TRANSPORT" -> name.contains("BOAT") || name.contains("MINECART")
                    || name.equals("ELYTRA") || name.equals("SADDLE");
            case "REDSTONE" -> name.contains("REDSTONE") || name.contains("REPEATER")
                    || name.contains("COMPARATOR") || name.contains("PISTON")
                    || name.contains("OBSERVER") || name.contains("DISPENSER");
            case "POTIONS" -> name.contains("POTION") || name.equals("MILK_BUCKET")
                    || name.equals("HONEY_BOTTLE");
            case "UTILITY" -> name.contains("BUCKET") || name.equals("ENDER_PEARL")
                    || name.equals("TOTEM_OF_UNDYING") || name.equals("COBWEB")
                    || name.equals("LADDER") || name.equals("SCAFFOLDING") || name.equals("SHIELD");
            default -> false;
        };
    }

    /**
     * Blocks are repeated blockWeight times and other items once: STONE and STICK with weight 3
     * give four entries, so STONE is drawn three times in four.
     */
    private List<Material> weighted(final List<Material> materials, final int blockWeight) {
        final var weighted = new ArrayList<Material>();
        for (final var material : materials) {
            final var weight = material.isBlock() ? blockWeight : 1;
            for (var index = 0; index < weight; index++) weighted.add(material);
        }
        return weighted;
    }

    private boolean eligible(final Material material) {
        // Excludes non-items, AIR, and the LEGACY_ materials from group resolution; exact names
        // are checked separately in resolve.
        return material.isItem() && material != Material.AIR && !material.name().startsWith("LEGACY_");
    }

    private ConfigurationSection config() {
        return this.files.lootProfiles();
    }

    private double clamp(final double value, final double minimum, final double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }
}
