// Stand-in for the Paper server API (not Paper): only the members the plugin calls.
package org.bukkit;

import java.util.ArrayList;
import java.util.List;

import standin.StandInSound;

// Paper >= 1.21.3 shape: an interface whose constants are public static final fields.
public interface Sound extends Keyed, Comparable<Sound> {
    Sound AMBIENT_CAVE = StandInSound.of("ambient.cave");
    Sound BLOCK_ANVIL_LAND = StandInSound.of("block.anvil.land");
    Sound BLOCK_ANVIL_PLACE = StandInSound.of("block.anvil.place");
    Sound BLOCK_ANVIL_USE = StandInSound.of("block.anvil.use");
    Sound BLOCK_AMETHYST_BLOCK_CHIME = StandInSound.of("block.amethyst_block.chime");
    Sound BLOCK_BEACON_ACTIVATE = StandInSound.of("block.beacon.activate");
    Sound BLOCK_BEACON_DEACTIVATE = StandInSound.of("block.beacon.deactivate");
    Sound BLOCK_BEACON_POWER_SELECT = StandInSound.of("block.beacon.power_select");
    Sound BLOCK_BELL_USE = StandInSound.of("block.bell.use");
    Sound BLOCK_CHEST_CLOSE = StandInSound.of("block.chest.close");
    Sound BLOCK_CHEST_OPEN = StandInSound.of("block.chest.open");
    Sound BLOCK_ENDER_CHEST_OPEN = StandInSound.of("block.ender_chest.open");
    Sound BLOCK_ENDER_CHEST_CLOSE = StandInSound.of("block.ender_chest.close");
    Sound BLOCK_END_PORTAL_SPAWN = StandInSound.of("block.end_portal.spawn");
    Sound BLOCK_END_PORTAL_FRAME_FILL = StandInSound.of("block.end_portal_frame.fill");
    Sound BLOCK_FIRE_EXTINGUISH = StandInSound.of("block.fire.extinguish");
    Sound BLOCK_GLASS_BREAK = StandInSound.of("block.glass.break");
    Sound BLOCK_GRASS_BREAK = StandInSound.of("block.grass.break");
    Sound BLOCK_LAVA_POP = StandInSound.of("block.lava.pop");
    Sound BLOCK_LEVER_CLICK = StandInSound.of("block.lever.click");
    Sound BLOCK_NOTE_BLOCK_BANJO = StandInSound.of("block.note_block.banjo");
    Sound BLOCK_NOTE_BLOCK_BASEDRUM = StandInSound.of("block.note_block.basedrum");
    Sound BLOCK_NOTE_BLOCK_BASS = StandInSound.of("block.note_block.bass");
    Sound BLOCK_NOTE_BLOCK_BELL = StandInSound.of("block.note_block.bell");
    Sound BLOCK_NOTE_BLOCK_BIT = StandInSound.of("block.note_block.bit");
    Sound BLOCK_NOTE_BLOCK_CHIME = StandInSound.of("block.note_block.chime");
    Sound BLOCK_NOTE_BLOCK_COW_BELL = StandInSound.of("block.note_block.cow_bell");
    Sound BLOCK_NOTE_BLOCK_DIDGERIDOO = StandInSound.of("block.note_block.didgeridoo");
    Sound BLOCK_NOTE_BLOCK_FLUTE = StandInSound.of("block.note_block.flute");
    Sound BLOCK_NOTE_BLOCK_GUITAR = StandInSound.of("block.note_block.guitar");
    Sound BLOCK_NOTE_BLOCK_HARP = StandInSound.of("block.note_block.harp");
    Sound BLOCK_NOTE_BLOCK_HAT = StandInSound.of("block.note_block.hat");
    Sound BLOCK_NOTE_BLOCK_IRON_XYLOPHONE = StandInSound.of("block.note_block.iron_xylophone");
    Sound BLOCK_NOTE_BLOCK_PLING = StandInSound.of("block.note_block.pling");
    Sound BLOCK_NOTE_BLOCK_SNARE = StandInSound.of("block.note_block.snare");
    Sound BLOCK_NOTE_BLOCK_XYLOPHONE = StandInSound.of("block.note_block.xylophone");
    Sound BLOCK_PORTAL_TRAVEL = StandInSound.of("block.portal.travel");
    Sound BLOCK_PORTAL_TRIGGER = StandInSound.of("block.portal.trigger");
    Sound BLOCK_RESPAWN_ANCHOR_CHARGE = StandInSound.of("block.respawn_anchor.charge");
    Sound BLOCK_RESPAWN_ANCHOR_DEPLETE = StandInSound.of("block.respawn_anchor.deplete");
    Sound BLOCK_STONE_BREAK = StandInSound.of("block.stone.break");
    Sound BLOCK_STONE_PLACE = StandInSound.of("block.stone.place");
    Sound BLOCK_STONE_BUTTON_CLICK_ON = StandInSound.of("block.stone_button.click_on");
    Sound BLOCK_WOODEN_BUTTON_CLICK_ON = StandInSound.of("block.wooden_button.click_on");
    Sound BLOCK_WOOD_BREAK = StandInSound.of("block.wood.break");
    Sound BLOCK_WOOD_PLACE = StandInSound.of("block.wood.place");
    Sound ENTITY_ARROW_HIT = StandInSound.of("entity.arrow.hit");
    Sound ENTITY_ARROW_HIT_PLAYER = StandInSound.of("entity.arrow.hit_player");
    Sound ENTITY_ARROW_SHOOT = StandInSound.of("entity.arrow.shoot");
    Sound ENTITY_BAT_TAKEOFF = StandInSound.of("entity.bat.takeoff");
    Sound ENTITY_BLAZE_SHOOT = StandInSound.of("entity.blaze.shoot");
    Sound ENTITY_CAT_AMBIENT = StandInSound.of("entity.cat.ambient");
    Sound ENTITY_CHICKEN_EGG = StandInSound.of("entity.chicken.egg");
    Sound ENTITY_CREEPER_PRIMED = StandInSound.of("entity.creeper.primed");
    Sound ENTITY_DRAGON_FIREBALL_EXPLODE = StandInSound.of("entity.dragon_fireball.explode");
    Sound ENTITY_EGG_THROW = StandInSound.of("entity.egg.throw");
    Sound ENTITY_ELDER_GUARDIAN_CURSE = StandInSound.of("entity.elder_guardian.curse");
    Sound ENTITY_ENDER_DRAGON_DEATH = StandInSound.of("entity.ender_dragon.death");
    Sound ENTITY_ENDER_DRAGON_GROWL = StandInSound.of("entity.ender_dragon.growl");
    Sound ENTITY_ENDERMAN_TELEPORT = StandInSound.of("entity.enderman.teleport");
    Sound ENTITY_ENDER_PEARL_THROW = StandInSound.of("entity.ender_pearl.throw");
    Sound ENTITY_EVOKER_PREPARE_ATTACK = StandInSound.of("entity.evoker.prepare_attack");
    Sound ENTITY_EXPERIENCE_ORB_PICKUP = StandInSound.of("entity.experience_orb.pickup");
    Sound ENTITY_FIREWORK_ROCKET_BLAST = StandInSound.of("entity.firework_rocket.blast");
    Sound ENTITY_FIREWORK_ROCKET_LARGE_BLAST = StandInSound.of("entity.firework_rocket.large_blast");
    Sound ENTITY_FIREWORK_ROCKET_LAUNCH = StandInSound.of("entity.firework_rocket.launch");
    Sound ENTITY_FIREWORK_ROCKET_TWINKLE = StandInSound.of("entity.firework_rocket.twinkle");
    Sound ENTITY_GENERIC_EXPLODE = StandInSound.of("entity.generic.explode");
    Sound ENTITY_GENERIC_HURT = StandInSound.of("entity.generic.hurt");
    Sound ENTITY_GHAST_SHOOT = StandInSound.of("entity.ghast.shoot");
    Sound ENTITY_ITEM_BREAK = StandInSound.of("entity.item.break");
    Sound ENTITY_ITEM_PICKUP = StandInSound.of("entity.item.pickup");
    Sound ENTITY_IRON_GOLEM_DEATH = StandInSound.of("entity.iron_golem.death");
    Sound ENTITY_LIGHTNING_BOLT_IMPACT = StandInSound.of("entity.lightning_bolt.impact");
    Sound ENTITY_LIGHTNING_BOLT_THUNDER = StandInSound.of("entity.lightning_bolt.thunder");
    Sound ENTITY_PHANTOM_AMBIENT = StandInSound.of("entity.phantom.ambient");
    Sound ENTITY_PHANTOM_SWOOP = StandInSound.of("entity.phantom.swoop");
    Sound ENTITY_PLAYER_ATTACK_CRIT = StandInSound.of("entity.player.attack.crit");
    Sound ENTITY_PLAYER_ATTACK_STRONG = StandInSound.of("entity.player.attack.strong");
    Sound ENTITY_PLAYER_BURP = StandInSound.of("entity.player.burp");
    Sound ENTITY_PLAYER_DEATH = StandInSound.of("entity.player.death");
    Sound ENTITY_PLAYER_HURT = StandInSound.of("entity.player.hurt");
    Sound ENTITY_PLAYER_LEVELUP = StandInSound.of("entity.player.levelup");
    Sound ENTITY_PLAYER_TELEPORT = StandInSound.of("entity.player.teleport");
    Sound ENTITY_SNOWBALL_THROW = StandInSound.of("entity.snowball.throw");
    Sound ENTITY_SPLASH_POTION_BREAK = StandInSound.of("entity.splash_potion.break");
    Sound ENTITY_TNT_PRIMED = StandInSound.of("entity.tnt.primed");
    Sound ENTITY_VILLAGER_CELEBRATE = StandInSound.of("entity.villager.celebrate");
    Sound ENTITY_VILLAGER_NO = StandInSound.of("entity.villager.no");
    Sound ENTITY_VILLAGER_TRADE = StandInSound.of("entity.villager.trade");
    Sound ENTITY_VILLAGER_YES = StandInSound.of("entity.villager.yes");
    Sound ENTITY_WARDEN_EMERGE = StandInSound.of("entity.warden.emerge");
    Sound ENTITY_WARDEN_ROAR = StandInSound.of("entity.warden.roar");
    Sound ENTITY_WARDEN_SONIC_BOOM = StandInSound.of("entity.warden.sonic_boom");
    Sound ENTITY_WITHER_AMBIENT = StandInSound.of("entity.wither.ambient");
    Sound ENTITY_WITHER_DEATH = StandInSound.of("entity.wither.death");
    Sound ENTITY_WITHER_SHOOT = StandInSound.of("entity.wither.shoot");
    Sound ENTITY_WITHER_SPAWN = StandInSound.of("entity.wither.spawn");
    Sound ENTITY_ZOMBIE_VILLAGER_CURE = StandInSound.of("entity.zombie.villager.cure");
    Sound EVENT_RAID_HORN = StandInSound.of("event.raid.horn");
    Sound ITEM_ARMOR_EQUIP_GENERIC = StandInSound.of("item.armor.equip_generic");
    Sound ITEM_BOOK_PAGE_TURN = StandInSound.of("item.book.page_turn");
    Sound ITEM_BOTTLE_FILL = StandInSound.of("item.bottle.fill");
    Sound ITEM_CHORUS_FRUIT_TELEPORT = StandInSound.of("item.chorus_fruit.teleport");
    Sound ITEM_GOAT_HORN_SOUND_0 = StandInSound.of("item.goat_horn.sound.0");
    Sound ITEM_SHIELD_BLOCK = StandInSound.of("item.shield.block");
    Sound ITEM_TOTEM_USE = StandInSound.of("item.totem.use");
    Sound ITEM_TRIDENT_THUNDER = StandInSound.of("item.trident.thunder");
    Sound MUSIC_DISC_PIGSTEP = StandInSound.of("music_disc.pigstep");
    Sound UI_BUTTON_CLICK = StandInSound.of("ui.button.click");
    Sound UI_CARTOGRAPHY_TABLE_TAKE_RESULT = StandInSound.of("ui.cartography_table.take_result");
    Sound UI_LOOM_TAKE_RESULT = StandInSound.of("ui.loom.take_result");
    Sound UI_STONECUTTER_TAKE_RESULT = StandInSound.of("ui.stonecutter.take_result");
    Sound UI_TOAST_CHALLENGE_COMPLETE = StandInSound.of("ui.toast.challenge_complete");
    Sound UI_TOAST_IN = StandInSound.of("ui.toast.in");
    Sound UI_TOAST_OUT = StandInSound.of("ui.toast.out");

    // The constant name, e.g. ENTITY_PLAYER_LEVELUP.
    @Deprecated
    String name();

    @Deprecated
    int ordinal();

    @Deprecated
    static Sound valueOf(String name) {
        for (Sound sound : values()) {
            if (sound.name().equals(name)) {
                return sound;
            }
        }
        throw new IllegalArgumentException("No sound named " + name);
    }

    @Deprecated
    static Sound[] values() {
        List<Sound> sounds = new ArrayList<>();
        for (java.lang.reflect.Field field : Sound.class.getFields()) {
            if (field.getType() == Sound.class) {
                try {
                    sounds.add((Sound) field.get(null));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return sounds.toArray(new Sound[0]);
    }
}
