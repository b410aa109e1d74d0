// Stand-in for the Paper server API (not Paper): only the members the plugin calls.
package org.bukkit.entity;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public enum EntityType implements Keyed {
    ACACIA_BOAT("acacia_boat", Entity.class, true),
    ACACIA_CHEST_BOAT("acacia_chest_boat", Entity.class, true),
    ALLAY("allay", Creature.class, true),
    AREA_EFFECT_CLOUD("area_effect_cloud", AreaEffectCloud.class, true),
    ARMADILLO("armadillo", Animals.class, true),
    ARMOR_STAND("armor_stand", LivingEntity.class, true),
    ARROW("arrow", Projectile.class, true),
    AXOLOTL("axolotl", Animals.class, true),
    BAMBOO_CHEST_RAFT("bamboo_chest_raft", Entity.class, true),
    BAMBOO_RAFT("bamboo_raft", Entity.class, true),
    BAT("bat", Mob.class, true),
    BEE("bee", Animals.class, true),
    BIRCH_BOAT("birch_boat", Entity.class, true),
    BIRCH_CHEST_BOAT("birch_chest_boat", Entity.class, true),
    BLAZE("blaze", Monster.class, true),
    BLOCK_DISPLAY("block_display", Entity.class, true),
    BOGGED("bogged", Monster.class, true),
    BREEZE("breeze", Monster.class, true),
    BREEZE_WIND_CHARGE("breeze_wind_charge", Projectile.class, true),
    CAMEL("camel", Tameable.class, true),
    CAT("cat", Tameable.class, true),
    CAVE_SPIDER("cave_spider", Monster.class, true),
    CHERRY_BOAT("cherry_boat", Entity.class, true),
    CHERRY_CHEST_BOAT("cherry_chest_boat", Entity.class, true),
    CHEST_MINECART("chest_minecart", Entity.class, true),
    CHICKEN("chicken", Animals.class, true),
    COD("cod", Creature.class, true),
    COMMAND_BLOCK_MINECART("command_block_minecart", Entity.class, true),
    COW("cow", Animals.class, true),
    CREAKING("creaking", Monster.class, true),
    CREEPER("creeper", Monster.class, true),
    DARK_OAK_BOAT("dark_oak_boat", Entity.class, true),
    DARK_OAK_CHEST_BOAT("dark_oak_chest_boat", Entity.class, true),
    DOLPHIN("dolphin", Creature.class, true),
    DONKEY("donkey", Tameable.class, true),
    DRAGON_FIREBALL("dragon_fireball", Projectile.class, true),
    DROWNED("drowned", Monster.class, true),
    EGG("egg", Egg.class, true),
    ELDER_GUARDIAN("elder_guardian", Monster.class, true),
    END_CRYSTAL("end_crystal", Entity.class, true),
    ENDER_DRAGON("ender_dragon", Mob.class, true),
    ENDER_PEARL("ender_pearl", ThrowableProjectile.class, true),
    ENDERMAN("enderman", Monster.class, true),
    ENDERMITE("endermite", Monster.class, true),
    EVOKER("evoker", Monster.class, true),
    EVOKER_FANGS("evoker_fangs", EvokerFangs.class, true),
    EXPERIENCE_BOTTLE("experience_bottle", ThrowableProjectile.class, true),
    EXPERIENCE_ORB("experience_orb", Entity.class, true),
    EYE_OF_ENDER("eye_of_ender", Entity.class, true),
    FALLING_BLOCK("falling_block", Entity.class, true),
    FIREBALL("fireball", Projectile.class, true),
    FIREWORK_ROCKET("firework_rocket", Firework.class, true),
    FOX("fox", Animals.class, true),
    FROG("frog", Animals.class, true),
    FURNACE_MINECART("furnace_minecart", Entity.class, true),
    GHAST("ghast", Flying.class, true),
    GIANT("giant", Monster.class, true),
    GLOW_ITEM_FRAME("glow_item_frame", Entity.class, true),
    GLOW_SQUID("glow_squid", Creature.class, true),
    GOAT("goat", Animals.class, true),
    GUARDIAN("guardian", Monster.class, true),
    HAPPY_GHAST("happy_ghast", Animals.class, true),
    HOGLIN("hoglin", Animals.class, true),
    HOPPER_MINECART("hopper_minecart", Entity.class, true),
    HORSE("horse", Tameable.class, true),
    HUSK("husk", Monster.class, true),
    ILLUSIONER("illusioner", Monster.class, true),
    INTERACTION("interaction", Entity.class, true),
    IRON_GOLEM("iron_golem", Creature.class, true),
    ITEM("item", Item.class, true),
    ITEM_DISPLAY("item_display", Entity.class, true),
    ITEM_FRAME("item_frame", Entity.class, true),
    JUNGLE_BOAT("jungle_boat", Entity.class, true),
    JUNGLE_CHEST_BOAT("jungle_chest_boat", Entity.class, true),
    LEASH_KNOT("leash_knot", Entity.class, true),
    LIGHTNING_BOLT("lightning_bolt", Entity.class, true),
    LINGERING_POTION("lingering_potion", ThrowableProjectile.class, true),
    LLAMA("llama", Tameable.class, true),
    LLAMA_SPIT("llama_spit", Projectile.class, true),
    MAGMA_CUBE("magma_cube", Mob.class, true),
    MANGROVE_BOAT("mangrove_boat", Entity.class, true),
    MANGROVE_CHEST_BOAT("mangrove_chest_boat", Entity.class, true),
    MARKER("marker", Entity.class, true),
    MINECART("minecart", Entity.class, true),
    MOOSHROOM("mooshroom", Animals.class, true),
    MULE("mule", Tameable.class, true),
    OAK_BOAT("oak_boat", Entity.class, true),
    OAK_CHEST_BOAT("oak_chest_boat", Entity.class, true),
    OCELOT("ocelot", Animals.class, true),
    OMINOUS_ITEM_SPAWNER("ominous_item_spawner", Entity.class, true),
    PAINTING("painting", Entity.class, true),
    PALE_OAK_BOAT("pale_oak_boat", Entity.class, true),
    PALE_OAK_CHEST_BOAT("pale_oak_chest_boat", Entity.class, true),
    PANDA("panda", Animals.class, true),
    PARROT("parrot", Tameable.class, true),
    PHANTOM("phantom", Phantom.class, true),
    PIG("pig", Animals.class, true),
    PIGLIN("piglin", Monster.class, true),
    PIGLIN_BRUTE("piglin_brute", Monster.class, true),
    PILLAGER("pillager", Monster.class, true),
    POLAR_BEAR("polar_bear", Animals.class, true),
    PUFFERFISH("pufferfish", Creature.class, true),
    RABBIT("rabbit", Animals.class, true),
    RAVAGER("ravager", Monster.class, true),
    SALMON("salmon", Creature.class, true),
    SHEEP("sheep", Animals.class, true),
    SHULKER("shulker", Creature.class, true),
    SHULKER_BULLET("shulker_bullet", Projectile.class, true),
    SILVERFISH("silverfish", Monster.class, true),
    SKELETON("skeleton", Monster.class, true),
    SKELETON_HORSE("skeleton_horse", Tameable.class, true),
    SLIME("slime", Mob.class, true),
    SMALL_FIREBALL("small_fireball", Projectile.class, true),
    SNIFFER("sniffer", Animals.class, true),
    SNOW_GOLEM("snow_golem", Creature.class, true),
    SNOWBALL("snowball", Snowball.class, true),
    SPAWNER_MINECART("spawner_minecart", Entity.class, true),
    SPECTRAL_ARROW("spectral_arrow", Projectile.class, true),
    SPIDER("spider", Monster.class, true),
    SPLASH_POTION("splash_potion", ThrowableProjectile.class, true),
    SPRUCE_BOAT("spruce_boat", Entity.class, true),
    SPRUCE_CHEST_BOAT("spruce_chest_boat", Entity.class, true),
    SQUID("squid", Creature.class, true),
    STRAY("stray", Monster.class, true),
    STRIDER("strider", Animals.class, true),
    TADPOLE("tadpole", Creature.class, true),
    TEXT_DISPLAY("text_display", Entity.class, true),
    TNT("tnt", TNTPrimed.class, true),
    TNT_MINECART("tnt_minecart", Entity.class, true),
    TRADER_LLAMA("trader_llama", Tameable.class, true),
    TRIDENT("trident", Projectile.class, true),
    TROPICAL_FISH("tropical_fish", Creature.class, true),
    TURTLE("turtle", Animals.class, true),
    VEX("vex", Monster.class, true),
    VILLAGER("villager", Creature.class, true),
    VINDICATOR("vindicator", Monster.class, true),
    WANDERING_TRADER("wandering_trader", Creature.class, true),
    WARDEN("warden", Warden.class, true),
    WIND_CHARGE("wind_charge", Projectile.class, true),
    WITCH("witch", Monster.class, true),
    WITHER("wither", Wither.class, true),
    WITHER_SKELETON("wither_skeleton", Monster.class, true),
    WITHER_SKULL("wither_skull", Projectile.class, true),
    WOLF("wolf", Tameable.class, true),
    ZOGLIN("zoglin", Monster.class, true),
    ZOMBIE("zombie", Monster.class, true),
    ZOMBIE_HORSE("zombie_horse", Tameable.class, true),
    ZOMBIE_VILLAGER("zombie_villager", Monster.class, true),
    ZOMBIFIED_PIGLIN("zombified_piglin", Monster.class, true),
    FISHING_BOBBER("fishing_bobber", Projectile.class, false),
    PLAYER("player", Player.class, false),
    UNKNOWN(null, null, false);

    private final String key;
    private final Class<? extends Entity> clazz;
    private final boolean independent;

    EntityType(String key, Class<? extends Entity> clazz, boolean independent) {
        this.key = key;
        this.clazz = clazz;
        this.independent = independent;
    }

    // The vanilla name without namespace, e.g. "zombie"; null for UNKNOWN.
    @Deprecated
    public String getName() {
        return key;
    }

    @Override
    public NamespacedKey getKey() {
        if (key == null) {
            throw new IllegalArgumentException("EntityType.UNKNOWN has no key");
        }
        return NamespacedKey.minecraft(key);
    }

    /**
     * Returns the class given in the constant, which is often a broad interface such as Monster,
     * Animals or Projectile; Paper returns the specific interface instead, for example Zombie for
     * ZOMBIE or Arrow for ARROW.
     */
    public Class<? extends Entity> getEntityClass() {
        return clazz;
    }

    // Whether the type can be spawned by a plugin (not the player, the fishing bobber or UNKNOWN).
    public boolean isSpawnable() {
        return independent && clazz != null;
    }

    public boolean isAlive() {
        return clazz != null && LivingEntity.class.isAssignableFrom(clazz);
    }
}
