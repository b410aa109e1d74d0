/*
 * Runs full rounds through StandInHost with optional features switched on by editing the YAML
 * files that a first empty start has written. Each test first calls start, which writes arena a1
 * and boots once. It then calls set to change entries in loot-profiles, modifiers, matches, arenas
 * or config. A second run plays the round, usually behind the shared ROUND prefix. Results are
 * read from the returned console text, mostly through the items helper, which pulls a player's
 * inventory slot lines in order.
 */
package de.telratec.vrandomitembattle.game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.telratec.vrandomitembattle.StandInHost;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;

/** The optional round systems, switched on in their files after a first start. */
class RoundSystemsTest {
    /**
     * Two players join a1; "wait 16" ends the countdown and the start freeze, so commands after
     * this prefix run in the fight.
     */
    private static final String[] ROUND = {"join Alice", "join Bob", "Alice /rib join a1", "Bob /rib join a1", "wait 16"};

    /**
     * JUnit gives each test method a fresh server folder, so settings written by one test never
     * reach another.
     */
    @TempDir
    Path server;

    @Test
    void aLootProfileOfTwoRaritiesSetForTheArenaIsAnnouncedAndDealsFromBoth() throws Exception {
        // The first start must come before set, because set loads the files that this start wrote.
        start("m1");
        set("loot-profiles.yml", "loot-profiles.enabled", true, "loot-profiles.arena-overrides.a1", "DUO",
                "loot-profiles.profiles.DUO.display-name", "Duo",
                "loot-profiles.profiles.DUO.rarities.COMMON.groups", List.of("STONE"),
                "loot-profiles.profiles.DUO.rarities.COMMON.minimum-amount", 2,
                "loot-profiles.profiles.DUO.rarities.COMMON.maximum-amount", 2,
                "loot-profiles.profiles.DUO.rarities.RARE.groups", List.of("DIAMOND_SWORD"));
        set("config.yml", "random-item-interval-seconds", 1);
        // The prefix ends at fight start, so "wait 30" allows for several one-second deliveries
        // before the inventory is listed.
        String out = StandInHost.run(server, round("wait 30", "inv Alice"));
        assertTrue(out.contains("Loot profile: Duo"), out);
        // Only text from the inv command on is checked, so earlier lines cannot match.
        String inventory = out.substring(out.indexOf("> inv Alice"));
        // COMMON always deals exactly 2 stone, so any total must be even; the regex requires the
        // stone count to end in 0, 2, 4, 6 or 8. The rare group must have dealt exactly one sword.
        assertTrue(inventory.contains(": DIAMOND_SWORD x1") && inventory.matches("(?s).*: STONE x\\d*[02468]\\n.*"), inventory);
    }

    @Test
    void theRedstoneGroupDealsMoreThanRedstoneDust() throws Exception {
        // The default profile WIRING lists only the REDSTONE group for COMMON.
        start("m1");
        set("loot-profiles.yml", "loot-profiles.enabled", true, "loot-profiles.default-profile", "WIRING",
                "loot-profiles.profiles.WIRING.rarities.COMMON.groups", List.of("REDSTONE"));
        set("config.yml", "random-item-interval-seconds", 1);
        // The fight starts, and then 20 seconds of one-second deliveries follow.
        String out = StandInHost.run(server, round("wait 20", "inv Alice"));
        // Passes if at least one listed item is not redstone dust, so the group deals more than
        // that single material.
        assertTrue(items(out, "Alice").stream().anyMatch(item -> !item.startsWith("REDSTONE x")), out);
    }

    @Test
    void everyRoundModifierHasItsEffect() throws Exception {
        // With active-count 7, all seven modifiers named in the assertion below are active. The
        // SPEED amplifier 1 shows up as "speed:1".
        start("m1");
        set("modifiers.yml", "round-modifiers.enabled", true, "round-modifiers.active-count", 7,
                "round-modifiers.types.SPEED.amplifier", 1);
        set("loot-profiles.yml", "loot-profiles.enabled", true,
                "loot-profiles.profiles.CLASSIC.rarities.COMMON.groups", List.of("SNOWBALL"));
        // Alice takes 6 damage, leaving 14 health. The pair then stands 3 blocks apart on the x
        // line so that Alice's thrown snowball reaches Bob.
        String out = StandInHost.run(server, round("damage Alice 6", "wait 9", "inv Alice",
                "tp Alice m1 0.5 64 0.5", "tp Bob m1 0.5 64 3.5", "use Alice", "wait 1", "inv Bob"));
        // The assertion text fixes both the set of modifiers and their order in the announcement.
        assertTrue(out.contains("Round modifiers: DOUBLE_ITEMS, FAST_ITEMS, HOTBAR_ONLY, NO_NATURAL_REGENERATION, "
                + "SPEED, GLOWING, EXPLOSIVE_PROJECTILES"), out);
        // Three deliveries in 9 seconds (FAST_ITEMS), two each (DOUBLE_ITEMS), all in the hotbar;
        // no health came back; speed II and glowing.
        assertTrue(Pattern.compile("\\[Alice\\] inv: level .* health 14\\.0 .*, effects speed:1 glowing:0\n"
                + "\\[Alice\\] inv  : 0: SNOWBALL x6\n> tp").matcher(out).find(), out);
        // The snowball explodes at Bob.
        assertFalse(Pattern.compile("\\[Bob\\] inv: level \\S+ xp \\S+ health 20\\.0").matcher(out).find(), out);
    }

    @Test
    void halftimeThenSuddenDeathOnItsOwnMap() throws Exception {
        // Two maps, m1 and sd. The setting below marks sd as used only for sudden death, so the
        // round is played on m1.
        start("m1", "sd");
        set("arenas.yml", "arenas.a1.maps.sd.sudden-death-only", true);
        set("config.yml", "round-time-limit-seconds", 40, "halftime.enabled", true, "halftime.remaining-seconds", 30,
                "halftime.random-item-interval-seconds", 3);
        set("modifiers.yml", "sudden-death.enabled", true, "sudden-death.start-at-remaining-seconds", 20,
                "sudden-death.teleport-countdown-seconds", 3);
        // With a 40-second limit, halftime starts 10 seconds into the fight (30 remaining), and
        // sudden death starts at 20 seconds (20 remaining). The first board is read at 10 seconds,
        // and the first inv at 21 seconds, after the teleport.
        String out = StandInHost.run(server, round("wait 10", "board Alice", "wait 11", "inv Alice", "board Alice",
                "wait 6", "inv Alice"));
        assertTrue(out.contains("HALFTIME! Random items now arrive every 3 seconds.")
                && out.contains("[Alice] title: HALFTIME | Items now arrive every 3s")
                && out.contains("board  : Round 1 • HALFTIME"), out);
        // The countdown of 3 seconds is shown as titles before the fight in sd resumes; sd is
        // expected to offer 4 spawns.
        assertTrue(out.contains("SUDDEN DEATH! 20 seconds remain.") && out.contains("[Alice] teleport: sd ")
                && out.contains("Living players were moved to sd (4 spawns).")
                && out.contains("[Alice] title: 3 | Sudden Death starts soon!")
                && out.contains("[Alice] title: FIGHT! | Sudden Death has begun!"), out);
        assertTrue(out.contains("effects glowing:0") && out.contains("board  : Round 1 • SUDDEN DEATH"), out);
        // Deliveries stopped with sudden death.
        String[] inventories = out.split("> inv Alice");
        // Splitting on the command echo puts everything after the first and the second "inv Alice"
        // in parts 1 and 2. Equal lists six seconds apart show that nothing arrived.
        assertEquals(items(inventories[1], "Alice"), items(inventories[2], "Alice"), out);
    }

    @Test
    void aTieAtTheTimeLimitStartsSuddenDeathWithFasterItemsAndAShrinkingBorder() throws Exception {
        // At the 30-second limit both players are alive, so the tie adds 60 seconds and starts
        // sudden death. Deliveries are kept on, and the border shrinks in every world.
        start("m1");
        set("config.yml", "round-time-limit-seconds", 30, "random-item-interval-seconds", 4,
                "round-timeout.tie-extension-seconds", 60);
        set("modifiers.yml", "sudden-death.stop-item-deliveries", false,
                "sudden-death.world-border.template-worlds-only", false, "sudden-death.world-border.shrink-seconds", 20);
        set("loot-profiles.yml", "loot-profiles.enabled", true,
                "loot-profiles.profiles.CLASSIC.rarities.COMMON.groups", List.of("WEAPONS"));
        // The first inv comes at the time limit. The second comes 8 seconds into sudden death. The
        // border is read then and again 12 seconds later, at the end of the 20-second shrink.
        String out = StandInHost.run(server, round("wait 30", "inv Alice", "wait 8", "inv Alice", "border m1",
                "wait 12", "border m1"));
        assertTrue(out.contains("The round ended in a tie and was extended by 1 minute(s) (60s).")
                && out.contains("SUDDEN DEATH! 60 seconds remain."), out);
        // Items every 2 instead of 4 seconds.
        String[] inventories = out.split("> inv Alice");
        // At 2 seconds instead of 4, the 8 seconds bring 4 more weapons to the list than before.
        assertEquals(items(inventories[1], "Alice").size() + 4, items(inventories[2], "Alice").size(), out);
        // From 41 blocks and 8 padding on each side down to 12 within 20 seconds.
        Matcher border = Pattern.compile("Border of m1: centre 0.0 0.0, size ([\\d.]+), damage 1.0 buffer 2.0, "
                + "warning 8 blocks 10 s\n").matcher(out);
        // A map 41 wide plus 8 padding per side gives 57, so mid-shrink the size lies strictly
        // between 57 and 12. The damage, buffer and warning values are fixed by the pattern.
        assertTrue(border.find() && Double.parseDouble(border.group(1)) < 57 && Double.parseDouble(border.group(1)) > 12, out);
        // The second border line must show the final size of 12.
        assertTrue(border.find() && border.group(1).equals("12.0"), out);
    }

    @Test
    void aRandomProfileByWeightDealsEnchantedItemsWithoutRecentRepeats() throws Exception {
        // With weight 0 on CLASSIC, the RANDOM selection can only pick PAIR. With chance 1.0,
        // every item is enchanted at a level from 1 to 3. A duplicate memory of 1 forbids the same
        // item twice in a row.
        start("m1");
        set("loot-profiles.yml", "loot-profiles.enabled", true, "loot-profiles.selection-mode", "RANDOM",
                "loot-profiles.duplicate-memory", 1, "loot-profiles.profiles.CLASSIC.selection-weight", 0,
                "loot-profiles.profiles.PAIR.display-name", "Pair",
                "loot-profiles.profiles.PAIR.rarities.A.groups", List.of("BOW", "CROSSBOW"),
                "loot-profiles.profiles.PAIR.enchantments.enabled", true,
                "loot-profiles.profiles.PAIR.enchantments.chance", 1.0,
                "loot-profiles.profiles.PAIR.enchantments.maximum-level", 3);
        set("config.yml", "random-item-interval-seconds", 2);
        // Deliveries every 2 seconds over 9 seconds give exactly 4 items.
        String out = StandInHost.run(server, round("wait 9", "inv Alice"));
        assertTrue(out.contains("Loot profile: Pair"), out);
        List<String> items = items(out.substring(out.indexOf("> inv Alice")), "Alice");
        assertEquals(4, items.size(), out);
        // Each item must look like "BOW x1 power:2". Its first four characters ("BOW " or "CROS")
        // must differ from the next item's, and slot 3 is compared with slot 0 through the modulo.
        // Together these force the items to alternate.
        for (int slot = 0; slot < 4; slot++) {
            assertTrue(items.get(slot).matches("(BOW|CROSSBOW) x1 [a-z_]+:[1-3]")
                    && !items.get(slot).startsWith(items.get((slot + 1) % 4).substring(0, 4)), out);
        }
    }

    @Test
    void sameItemFairnessDealsEveryoneTheMapPoolWhereItOverridesTheProfile() throws Exception {
        // The map pool of three weapons replaces the profile's groups on m1.
        start("m1");
        set("arenas.yml", "arenas.a1.maps.m1.item-pool", List.of("BOW", "CROSSBOW", "TRIDENT"));
        set("loot-profiles.yml", "loot-profiles.enabled", true, "loot-profiles.fairness-mode", "SAME_ITEM");
        set("config.yml", "random-item-interval-seconds", 2);
        // Four deliveries in 9 seconds, then both inventories are listed.
        String out = StandInHost.run(server, round("wait 9", "inv Alice", "inv Bob"));
        List<String> items = items(out, "Alice");
        assertTrue(items.size() == 4 && items.stream().allMatch(item -> item.matches("(BOW|CROSSBOW|TRIDENT) x1")), out);
        // SAME_ITEM deals each player the same item at each delivery, so the two lists match slot
        // for slot.
        assertEquals(items, items(out, "Bob"), out);
    }

    @Test
    void aPlayerWhoStaysAwayFromTheLobbyPastTheGraceGetsTheirOwnStateBackAtTheNextLogin() throws Exception {
        // A grace of 1 second lets the test outlast it with a short sleep.
        start("m1");
        set("matches.yml", "reconnect.enabled", true, "reconnect.grace-seconds", 1);
        // Alice carries 5 diamonds and stands at 30 70 30 before joining the lobby. She quits, and
        // "sleep 1.5" plus "wait 1" carry time past the grace before she logs in again.
        String out = StandInHost.run(server, "join Alice", "give Alice DIAMOND 5", "tp Alice world 30 70 30",
                "Alice /rib join a1", "quit Alice", "sleep 1.5", "wait 1", "join Alice", "inv Alice");
        // lastIndexOf picks the second join, so the first login's teleports are left out.
        String back = out.substring(out.lastIndexOf("> join Alice"));
        // Her pre-lobby position is restored instead of the lobby spawn.
        assertTrue(back.contains("[Alice] teleport: world 30 70 30"), out);
        assertEquals(List.of("DIAMOND x5"), items(back, "Alice"), out);
    }

    @Test
    void winnersAreCelebratedAndPlayAgainOrReturn() throws Exception {
        // A 4-second ending is shorter than the "wait 5" below, so the ending runs out within the
        // test. A search time of 0 sends the play-again player to the next lobby at once.
        start("m1");
        set("config.yml", "winner-celebration.enabled", true, "ending-seconds", 4,
                "matchmaking.new-lobby-search-seconds", 0);
        set("matches.yml", "spectator.play-again.enabled", true, "ending.return-item.enabled", true);
        // Bob is eliminated, and Alice wins. Alice uses the item in slot 7 (play again), and Bob
        // uses the item in slot 8.
        String out = StandInHost.run(server, round("hit Alice Bob 30", "hold Alice 7", "use Alice", "hold Bob 8",
                "use Bob", "wait 5"));
        assertTrue(out.contains("[Alice] title: VICTORY! | You won the round!")
                && out.contains("[Alice] actionbar: ★ You are the champion! ★"), out);
        // The celebration is also checked through particles: the particles recorded for Bob, a
        // loser watching, must include a totem effect.
        assertTrue(((StandInPlayer) StandInHost.lastServer.getPlayerExact("Bob")).recordedParticles().stream()
                .anyMatch(particle -> particle.startsWith("TOTEM_OF_UNDYING")), out);
        // Only lines after Bob's item use are checked for the rejoin messages.
        String after = out.substring(out.indexOf("> use Bob"));
        // Alice alone rejoins a1, counted as 1 of 4, while Bob does not.
        assertTrue(out.contains("[Alice] chat: VRandomItemBattle You will join the next round of this arena.")
                && after.contains("[Alice] chat: VRandomItemBattle Alice joined a1 (1/4)") && !after.contains("Bob joined a1"), out);
    }

    @Test
    void aPlayerRejoinsWithinTheGraceAndAnotherIsEliminatedPastIt() throws Exception {
        // Spectators are on, but Carol returns after the grace and so is only shown in ADVENTURE
        // in the lobby.
        start("m1");
        set("matches.yml", "reconnect.enabled", true, "reconnect.grace-seconds", 1, "spectator.enabled", true);
        // Bob quits and logs back in at once, within the grace. Carol's login comes after sleep
        // and wait carry time past the 1-second grace.
        String out = StandInHost.run(server, "join Alice", "join Bob", "join Carol", "Alice /rib join a1",
                "Bob /rib join a1", "Carol /rib join a1", "wait 16", "quit Bob", "quit Carol", "join Bob",
                "sleep 1.5", "wait 1", "join Carol", "board Alice");
        // The messages show one return in time and one elimination by timeout.
        assertTrue(out.contains("Bob disconnected and has 1 seconds to return.")
                && out.contains("Bob is back in the round.") && out.contains("Carol did not return in time.")
                && out.contains("Carol was eliminated.")
                && out.substring(out.indexOf("> join Carol")).contains("[Carol] gamemode: ADVENTURE"), out);
        // Bob comes back where he left, in the round's map.
        assertTrue(out.contains("[Alice] board  : Alive: 2") && out.matches("(?s).*Bob\\[/127.0.0.1] logged in at \\([^)]*\\) in m1\n.*"), out);
    }

    @Test
    void aTimedOutPlayersKillDoesNotCountForAnAttackerWhoLeft() throws Exception {
        // With a 30-second limit, the round must end in a tie while Xaver and Yuna are both still
        // alive.
        start("m1");
        set("matches.yml", "reconnect.enabled", true, "reconnect.grace-seconds", 1);
        set("config.yml", "round-time-limit-seconds", 30);
        // Ansgar hits Vera and then leaves the arena. Vera quits, and her timeout credits the
        // elimination to Ansgar, who is gone. The final "wait 30" reaches the time limit.
        String out = StandInHost.run(server, "join Ansgar", "join Vera", "join Xaver", "join Yuna", "Ansgar /rib join a1",
                "Vera /rib join a1", "Xaver /rib join a1", "Yuna /rib join a1", "wait 16", "hit Ansgar Vera 4",
                "Ansgar /rib leave", "quit Vera", "sleep 1.3", "wait 1", "wait 30");
        // The kill is reported, yet Ansgar is not named winner, and the round ends tied.
        assertTrue(out.contains("Vera was eliminated by Ansgar.") && out.contains("The round ended in a tie")
                && !out.contains("Ansgar won the round!"), out);
    }

    /**
     * Writes a1 in SOLO mode, minimum 2 and 1 per team, on the given maps. It then runs the host
     * with no commands, so the plugin writes its default files for set to edit.
     */
    private void start(String... maps) throws Exception {
        StandInHost.writeArena(server, "a1", "SOLO", 2, 1, maps);
        StandInHost.run(server);
    }

    /**
     * Entries come in key/value pairs. An odd count runs off the array end, and a non-String key
     * fails the cast.
     */
    private void set(String file, Object... pathsAndValues) throws Exception {
        File target = new File(StandInHost.dataFolder(server), file);
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(target);
        // The path is a dotted YAML path, so missing sections are created. A value given as a List
        // is saved as a YAML list.
        for (int index = 0; index < pathsAndValues.length; index += 2) yaml.set((String) pathsAndValues[index], pathsAndValues[index + 1]);
        yaml.save(target);
    }

    /** The items of a player's inv lines in the given output, slot numbers left out. */
    private static List<String> items(String out, String player) {
        // Slot lines carry "inv  : " with two spaces, unlike the header "inv: ". The group stops
        // at the line end, and results keep output order across every inv of that player in the
        // text.
        return Pattern.compile("\\[" + player + "\\] inv  : \\d+: (.*)").matcher(out).results()
                .map(result -> result.group(1)).toList();
    }

    /**
     * Copies ROUND first and then the test's own lines into one array, keeping order.
     */
    private static String[] round(String... lines) {
        String[] all = new String[ROUND.length + lines.length];
        System.arraycopy(ROUND, 0, all, 0, ROUND.length);
        System.arraycopy(lines, 0, all, ROUND.length, lines.length);
        return all;
    }
}
