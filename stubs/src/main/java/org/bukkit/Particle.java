// Stand-in for the Paper server API (not Paper): only the members the plugin calls.
package org.bukkit;

import org.bukkit.block.data.BlockData;
import org.bukkit.inventory.ItemStack;

public enum Particle {
    POOF(Void.class),
    EXPLOSION(Void.class),
    EXPLOSION_EMITTER(Void.class),
    FIREWORK(Void.class),
    BUBBLE(Void.class),
    SPLASH(Void.class),
    FISHING(Void.class),
    UNDERWATER(Void.class),
    CRIT(Void.class),
    ENCHANTED_HIT(Void.class),
    SMOKE(Void.class),
    LARGE_SMOKE(Void.class),
    EFFECT(Void.class),
    INSTANT_EFFECT(Void.class),
    ENTITY_EFFECT(Color.class),
    WITCH(Void.class),
    DRIPPING_WATER(Void.class),
    DRIPPING_LAVA(Void.class),
    ANGRY_VILLAGER(Void.class),
    HAPPY_VILLAGER(Void.class),
    MYCELIUM(Void.class),
    NOTE(Void.class),
    PORTAL(Void.class),
    ENCHANT(Void.class),
    FLAME(Void.class),
    LAVA(Void.class),
    CLOUD(Void.class),
    DUST(Particle.DustOptions.class),
    ITEM_SNOWBALL(Void.class),
    ITEM_SLIME(Void.class),
    HEART(Void.class),
    ITEM(ItemStack.class),
    BLOCK(BlockData.class),
    RAIN(Void.class),
    ELDER_GUARDIAN(Void.class),
    DRAGON_BREATH(Void.class),
    END_ROD(Void.class),
    DAMAGE_INDICATOR(Void.class),
    SWEEP_ATTACK(Void.class),
    FALLING_DUST(BlockData.class),
    TOTEM_OF_UNDYING(Void.class),
    SPIT(Void.class),
    SQUID_INK(Void.class),
    BUBBLE_POP(Void.class),
    CURRENT_DOWN(Void.class),
    BUBBLE_COLUMN_UP(Void.class),
    NAUTILUS(Void.class),
    DOLPHIN(Void.class),
    SNEEZE(Void.class),
    CAMPFIRE_COSY_SMOKE(Void.class),
    CAMPFIRE_SIGNAL_SMOKE(Void.class),
    COMPOSTER(Void.class),
    FLASH(Void.class),
    FALLING_LAVA(Void.class),
    LANDING_LAVA(Void.class),
    FALLING_WATER(Void.class),
    DRIPPING_HONEY(Void.class),
    FALLING_HONEY(Void.class),
    LANDING_HONEY(Void.class),
    FALLING_NECTAR(Void.class),
    SOUL_FIRE_FLAME(Void.class),
    ASH(Void.class),
    CRIMSON_SPORE(Void.class),
    WARPED_SPORE(Void.class),
    SOUL(Void.class),
    DRIPPING_OBSIDIAN_TEAR(Void.class),
    FALLING_OBSIDIAN_TEAR(Void.class),
    LANDING_OBSIDIAN_TEAR(Void.class),
    REVERSE_PORTAL(Void.class),
    WHITE_ASH(Void.class),
    DUST_COLOR_TRANSITION(Particle.DustTransition.class),
    FALLING_SPORE_BLOSSOM(Void.class),
    SPORE_BLOSSOM_AIR(Void.class),
    SMALL_FLAME(Void.class),
    SNOWFLAKE(Void.class),
    DRIPPING_DRIPSTONE_LAVA(Void.class),
    FALLING_DRIPSTONE_LAVA(Void.class),
    DRIPPING_DRIPSTONE_WATER(Void.class),
    FALLING_DRIPSTONE_WATER(Void.class),
    GLOW_SQUID_INK(Void.class),
    GLOW(Void.class),
    WAX_ON(Void.class),
    WAX_OFF(Void.class),
    ELECTRIC_SPARK(Void.class),
    SCRAPE(Void.class),
    SONIC_BOOM(Void.class),
    SCULK_SOUL(Void.class),
    SCULK_CHARGE(Float.class),
    SCULK_CHARGE_POP(Void.class),
    SHRIEK(Integer.class),
    CHERRY_LEAVES(Void.class),
    EGG_CRACK(Void.class),
    DUST_PLUME(Void.class),
    WHITE_SMOKE(Void.class),
    GUST(Void.class),
    SMALL_GUST(Void.class),
    GUST_EMITTER_LARGE(Void.class),
    GUST_EMITTER_SMALL(Void.class),
    TRIAL_SPAWNER_DETECTION(Void.class),
    TRIAL_SPAWNER_DETECTION_OMINOUS(Void.class),
    VAULT_CONNECTION(Void.class),
    INFESTED(Void.class),
    ITEM_COBWEB(Void.class),
    DUST_PILLAR(BlockData.class),
    OMINOUS_SPAWNING(Void.class),
    RAID_OMEN(Void.class),
    TRIAL_OMEN(Void.class),
    BLOCK_MARKER(BlockData.class);

    private final Class<?> dataType;

    Particle(Class<?> dataType) {
        this.dataType = dataType;
    }

    public Class<?> getDataType() {
        return dataType;
    }

    // Colour and size of a DUST particle.
    public static class DustOptions {
        private final Color color;
        private final float size;

        /**
         * This stub keeps the values without checking them and has no getters; Bukkit's
         * DustOptions rejects a null colour and offers getColor and getSize.
         */
        public DustOptions(Color color, float size) {
            this.color = color;
            this.size = size;
        }
    }

    // A DUST particle fading from one colour to another.
    public static class DustTransition extends DustOptions {
        private final Color toColor;

        /**
         * This stub has no getToColor, unlike Bukkit's DustTransition.
         */
        public DustTransition(Color fromColor, Color toColor, float size) {
            super(fromColor, size);
            this.toColor = toColor;
        }
    }
}
