/*
 * Plays public rounds on arena alpha with map meadow through StandInHost and checks the console
 * output and the resulting world. The arena helper writes the arena, boots once, and then patches
 * single YAML entries. The round helper logs the players in, has them all join alpha, and appends
 * the test's commands. The tests cover the freeze, item delivery, build limits and restoring,
 * damage credit, spectators, team play, ties, ending choices and the sidebar.
 */
package de.telratec.vrandomitembattle.game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.telratec.vrandomitembattle.StandInHost;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A public round on a legacy map, from the start freeze to the winner and back to the lobby. */
class RoundTest {
    /**
     * A fresh server folder for each test method, so no arena or setting is carried over.
     */
    @TempDir Path server;

    /** Writes arena alpha (map meadow), starts once, then applies "file:path=value" settings. */
    private void arena(String mode, int minimum, int perTeam, String... settings) throws Exception {
        // The first start must come before the settings, because it writes the files that the loop
        // below edits.
        StandInHost.writeArena(server, "alpha", mode, minimum, perTeam, "meadow");
        StandInHost.run(server);
        for (String setting : settings) {
            // The limit of 3 splits at the first ':' or '=' and keeps any later ones in the value.
            // For example, "arenas.yml:arenas.alpha.maps.meadow.item-pool=[STONE]" gives the file,
            // the path and "[STONE]".
            String[] parts = setting.split("[:=]", 3);
            File file = new File(StandInHost.dataFolder(server), parts[0]);
            YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
            // The value is parsed as YAML under a dummy key, so "true" becomes a boolean, "30" a
            // number and "[STONE]" a list, instead of staying strings.
            YamlConfiguration value = new YamlConfiguration();
            value.loadFromString("v: " + parts[2]);
            yaml.set(parts[1], value.get("v"));
            yaml.save(file);
        }
    }

    /** The players join alpha, then the lines run ("wait 11" ends the countdown, "wait 16" the freeze). */
    private String round(List<String> players, String... lines) throws Exception {
        // Every player logs in before any joins, and the joins then follow in list order.
        List<String> all = new ArrayList<>();
        for (String player : players) all.add("join " + player);
        for (String player : players) all.add(player + " /rib join alpha");
        all.addAll(List.of(lines));
        return StandInHost.run(server, all.toArray(String[]::new));
    }

    @Test
    void theFreezeRefusesMovesAndHitsThenTheFightStarts() throws Exception {
        arena("SOLO", 2, 1);
        // After "wait 11" the round is frozen, so the teleport is cancelled and the 30-damage hit
        // eliminates no one. "wait 5" ends the freeze.
        String out = round(List.of("Alice", "Bob"), "wait 11", "tp Alice meadow 0 64 0", "hit Alice Bob 30", "wait 5");
        // Alice is switched to SURVIVAL right before she is teleported onto the map.
        assertTrue(out.contains("[Alice] gamemode: SURVIVAL\n[Alice] teleport: meadow "), out);
        assertTrue(out.contains("[Bob] title: 5 | Get ready!"), out);
        assertTrue(out.contains("[Alice] move: cancelled"), out);
        assertFalse(out.contains("eliminated"), out);
        assertTrue(out.contains("[Bob] title: FIGHT! | Good luck!"), out);
        assertTrue(out.contains("[Bob] chat: VRandomItemBattle The battle has begun! A random item arrives every 5 seconds."), out);
    }

    @Test
    void itemsComeFromTheMapPoolAndBuildingStaysInTheMapAndIsUndone() throws Exception {
        // The map pool holds only STONE, so every delivery is stone.
        arena("SOLO", 2, 1, "arenas.yml:arenas.alpha.maps.meadow.item-pool=[STONE]");
        // "wait 26" is 10 seconds of fight at a 5-second interval, giving two stones. The stone at
        // x 30 lies outside the map.
        String out = round(List.of("Alice", "Bob"), "wait 26", "inv Alice", "place Alice STONE 0 65 0",
                "place Alice STONE 30 65 0", "inv Alice", "hit Alice Bob 30", "wait 6");
        assertTrue(out.contains("[Alice] inv  : 0: STONE x2"), out);
        // The first stone was placed inside the map, the second refused outside it.
        assertTrue(out.contains("[Alice] inv  : 0: STONE x1"), out);
        // The stone placed inside the map is removed once the round has ended.
        assertEquals(Material.AIR, StandInHost.lastServer.getWorld("meadow").getBlockAt(0, 65, 0).getType());
    }

    @Test
    void hitsAreCreditedAndVoidAndLethalDamageEliminate() throws Exception {
        arena("SOLO", 3, 1);
        // Alice's hit on Bob comes first, so his later death in the void is credited to her.
        String out = round(List.of("Alice", "Bob", "Carol"), "wait 16", "hit Alice Bob 5", "damage Bob 100 VOID",
                "inv Bob", "hit Carol Alice 30");
        assertTrue(out.contains("[Carol] chat: VRandomItemBattle Bob was eliminated by Alice."), out);
        // With spectators off, the eliminated player waits in the lobby with a leave item.
        assertTrue(out.contains("[Bob] teleport: world 0.5 64 0.5"), out);
        // Slot 8 holds the leave item, named as shown in the output.
        assertTrue(out.contains("[Bob] inv  : 8: RED_DYE x1 \"Leave (Right-click)\""), out);
        assertTrue(out.contains("[Bob] chat: VRandomItemBattle Alice was eliminated by Carol."), out);
        assertFalse(out.contains("slain"), out);
    }

    @Test
    void spectatorsTeleportCycleAndChatAmongThemselves() throws Exception {
        arena("SOLO", 3, 1, "matches.yml:spectator.enabled=true", "matches.yml:spectator.allow-teleport-menu=true",
                "matches.yml:spectator.allow-next-previous-items=true", "matches.yml:spectator.teleport-cooldown-milliseconds=0");
        String out = round(List.of("Alice", "Bob", "Carol"), "wait 16", "hit Alice Bob 30", "see Alice", "see Bob", "inv Bob",
                "hold Bob 0", "use Bob", "click Bob 1", "hold Bob 2", "use Bob", "Bob gg", "hold Bob 8", "use Bob");
        // The spectating Bob is hidden from Alice but sees both live players while flying.
        assertTrue(out.contains("[Alice] see: not flying, sees Carol, not Bob"), out);
        assertTrue(out.contains("[Bob] see: flying, sees Alice Carol"), out);
        // Bob, now a spectator, is given invisibility.
        assertTrue(out.contains("effects invisibility:0"), out);
        // The teleport menu opened from slot 0 lists live players as heads. Clicking slot 1 picks
        // Carol, and the item in slot 2 cycles to Alice.
        assertTrue(out.contains("[Bob] menu   0: PLAYER_HEAD x1 \"Alice\""), out);
        assertTrue(out.contains("[Bob] chat: VRandomItemBattle You are now watching Carol."), out);
        assertTrue(out.contains("[Bob] chat: VRandomItemBattle You are now watching Alice."), out);
        assertTrue(out.contains("[Bob] chat: [Spectator] Bob: gg"), out);
        // Spectator chat is sent to spectators only, so Alice does not get it.
        assertFalse(out.contains("[Alice] chat: [Spectator]"), out);
        assertTrue(out.contains("[Bob] gamemode: SURVIVAL"), out);
    }

    @Test
    void withPrivateChatOffASpectatorChatsWithEveryone() throws Exception {
        arena("SOLO", 3, 1, "matches.yml:spectator.enabled=true", "matches.yml:spectator.private-chat=false");
        // Bob dies in the void and becomes a spectator; with private chat off, his message is sent
        // to Alice too.
        String out = round(List.of("Alice", "Bob", "Carol"), "wait 16", "damage Bob 100 VOID", "Bob gg");
        assertTrue(out.contains("[Alice] chat: <Bob> gg"), out);
    }

    @Test
    void itemsThatDoNotFitAFullInventoryAreDropped() throws Exception {
        arena("SOLO", 2, 1, "arenas.yml:arenas.alpha.maps.meadow.item-pool=[STONE]");
        // 2304 dirt is 36 slots × 64, which fills each inventory, so the next delivery cannot be
        // stored.
        String out = round(List.of("Alice", "Bob"), "wait 16", "give Alice DIRT 2304", "give Bob DIRT 2304", "wait 5",
                "entities meadow");
        // The stone delivered into the full inventory is spawned as an item entity on the map.
        assertTrue(out.contains(" STONE x1\nentity ITEM at "), out);
    }

    @Test
    void noHungerRainOrPhantomsDuringARound() throws Exception {
        arena("SOLO", 2, 1);
        // Each request is expected to be undone or refused: food stays at 20, the thunder request
        // leaves no storm, and no phantom appears.
        String out = round(List.of("Alice", "Bob"), "wait 16", "hunger Alice 5", "inv Alice", "weather meadow thunder",
                "spawn meadow PHANTOM 0 90 0");
        assertTrue(out.contains("health 20.0 food 20 at meadow"), out);
        assertTrue(out.contains("Weather in meadow: storm false, thunder false"), out);
        assertTrue(out.contains("The PHANTOM did not spawn"), out);
    }

    @Test
    void eggsHurtAndAThrownSpawnEggBringsAMobThatSparesItsOwnerUntilTheRoundEnds() throws Exception {
        arena("SOLO", 3, 1);
        // Bob stands 3 blocks in front of Alice, who throws an egg; Carol, behind Alice, throws a
        // zombie spawn egg. The spawned zombie then targets Alice. Hits are then made on Carol and
        // Bob. After both eliminations, "wait 12" carries past the round end.
        String out = round(List.of("Alice", "Bob", "Carol"), "wait 16", "tp Bob meadow 0 64 3", "tp Alice meadow 0 64 0",
                "give Alice EGG 1 0", "hold Alice 0", "use Alice", "wait 1", "tp Carol meadow 0 64 -1",
                "give Carol ZOMBIE_SPAWN_EGG 1 0", "hold Carol 0", "use Carol", "wait 1", "entities meadow",
                "hit ZOMBIE Carol 3", "hit ZOMBIE Bob 3", "inv Alice", "inv Bob", "inv Carol", "hit Alice Bob 30",
                "hit Alice Carol 30", "wait 12", "entities meadow");
        assertTrue(out.contains("entity ZOMBIE at 0 64 0 target Alice"), out);
        // Egg 1, spawn egg 2, Carol's zombie 3 (but not on Carol).
        assertTrue(out.contains("[Bob] inv: level 0 xp 0.0 health 16.0"), out);
        assertTrue(out.contains("[Alice] inv: level 0 xp 0.0 health 18.0"), out);
        assertTrue(out.contains("[Carol] inv: level 0 xp 0.0 health 20.0"), out);
        // No zombie is left in the final entity list after the round.
        assertFalse(out.substring(out.lastIndexOf("> entities")).contains("ZOMBIE"), out);
    }

    @Test
    void aBuiltWitherSparesItsSummonersTeam() throws Exception {
        arena("TEAMS", 4, 2);
        // The item in slot 1 opens the team menu. Alice and Bob click entry 0, and Carol and Dave
        // click entry 1. Alice places the skull, and the wither is spawned as one she built.
        String out = round(List.of("Alice", "Bob", "Carol", "Dave"), "hold Alice 1", "use Alice", "click Alice 0",
                "hold Bob 1", "use Bob", "click Bob 0", "hold Carol 1", "use Carol", "click Carol 1", "hold Dave 1",
                "use Dave", "click Dave 1", "wait 16", "place Alice WITHER_SKELETON_SKULL 0 66 0",
                "spawn meadow WITHER 0 64 0 BUILD_WITHER", "hit WITHER Alice 5", "hit WITHER Bob 5", "hit WITHER Carol 5",
                "inv Alice", "inv Bob", "inv Carol");
        // The wither's hits do no damage to Alice and Bob, on the summoner's team, but take 5 from
        // Carol.
        assertTrue(out.contains("[Alice] inv: level 0 xp 0.0 health 20.0"), out);
        assertTrue(out.contains("[Bob] inv: level 0 xp 0.0 health 20.0"), out);
        assertTrue(out.contains("[Carol] inv: level 0 xp 0.0 health 15.0"), out);
    }

    @Test
    void explodedBlocksComeBackAndSpawnedMobsGoAfterTheRound() throws Exception {
        arena("SOLO", 2, 1);
        // An admin places a stone in build mode before the round. During the fight, an explosion
        // clears it and a zombie is spawned. After the round, the admin looks again.
        String out = StandInHost.run(server, "join Admin op", "Admin /rib build", "tp Admin meadow 0 64 10",
                "place Admin STONE 0 64 10", "tp Admin world 0 64 0", "join Alice", "join Bob", "Alice /rib join alpha",
                "Bob /rib join alpha", "wait 16", "explode meadow 0 65 10 2", "spawn meadow ZOMBIE 0 64 12",
                "look Alice 0 64 10", "entities meadow", "hit Alice Bob 30", "wait 12", "tp Admin meadow 0 64 0",
                "look Admin 0 64 10", "entities meadow");
        // Mid-round the block is gone, and the zombie is listed.
        assertTrue(out.contains("[Alice] look: AIR\n> entities meadow\nentity ZOMBIE at 0 64 12\n"), out);
        // After the round the stone is back, and the entity list is empty: the next line is the
        // host's stop.
        assertTrue(out.contains("[Admin] look: STONE\n> entities meadow\n> stop"), out);
    }

    @Test
    void blocksInTheMapBrokenByABlastFromOutsideComeBackWithoutArenaProtection() throws Exception {
        arena("SOLO", 2, 1, "config.yml:build-mode.protect-inactive-arenas=false");
        // The blast is centred at x 22 with power 4 and still reaches the stone at x 19.
        String out = StandInHost.run(server, "join Admin op", "Admin /rib build", "tp Admin meadow 19 64 0",
                "place Admin STONE 19 64 0", "tp Admin world 0 64 0", "join Alice", "join Bob", "Alice /rib join alpha",
                "Bob /rib join alpha", "wait 16", "explode meadow 22 64 0 4", "look Alice 19 64 0", "hit Alice Bob 30",
                "wait 12", "tp Admin meadow 0 64 0", "look Admin 19 64 0");
        // The block is air during the round and stone again afterwards, with inactive-arena
        // protection switched off.
        assertTrue(out.contains("[Alice] look: AIR") && out.contains("[Admin] look: STONE"), out);
    }

    @Test
    void aPlayerQueuedToPlayAgainWaitsQuietlyForTheNextLobby() throws Exception {
        // A 60-second lobby search does not finish within "wait 10".
        arena("SOLO", 2, 1, "matches.yml:spectator.play-again.enabled=true", "config.yml:matchmaking.new-lobby-search-seconds=60");
        String out = round(List.of("Alice", "Bob"), "wait 16", "hit Alice Bob 30", "hold Alice 7", "use Alice", "wait 10");
        // The queue message is sent, but no new-lobby search message appears.
        assertTrue(out.contains("You will join the next round of this arena.") && !out.contains("FINDING A NEW LOBBY"), out);
    }

    @Test
    void theWinnerPlaysAgainFromTheEndingLobby() throws Exception {
        // A search time of 0 starts the next lobby at once, so Alice joins it within "wait 6".
        arena("SOLO", 2, 1, "matches.yml:spectator.play-again.enabled=true", "config.yml:matchmaking.new-lobby-search-seconds=0");
        String out = round(List.of("Alice", "Bob"), "wait 16", "hit Alice Bob 30", "inv Alice", "hold Alice 7",
                "use Alice", "wait 6");
        // Right after the win message, the winner is set to ADVENTURE and moved to the lobby
        // spawn.
        assertTrue(out.contains("[Bob] chat: VRandomItemBattle Alice won the round!\n[Alice] gamemode: ADVENTURE\n"
                + "[Alice] teleport: world 0.5 64 0.5"), out);
        assertTrue(out.contains("[Alice] inv  : 7: LIME_DYE x1 \"Play Again (Right-click)\""), out);
        assertTrue(out.contains("[Alice] chat: VRandomItemBattle You will join the next round of this arena."), out);
        // Alice is counted as 1 of 4 in the new lobby.
        assertTrue(out.contains("[Alice] chat: VRandomItemBattle Alice joined alpha (1/4)"), out);
    }

    @Test
    void aTeamWinsWhenTheOtherFallsAndTeammatesCannotHurtEachOther() throws Exception {
        arena("TEAMS", 4, 2);
        // Entries 0 and 1 of the team menu split the four into two pairs. Alice's hit on her
        // teammate Bob is blocked. Alice then eliminates Carol, and Bob eliminates Dave.
        String out = round(List.of("Alice", "Bob", "Carol", "Dave"), "hold Alice 1", "use Alice", "click Alice 0",
                "hold Bob 1", "use Bob", "click Bob 0", "hold Carol 1", "use Carol", "click Carol 1", "hold Dave 1",
                "use Dave", "click Dave 1", "wait 16", "hit Alice Bob 30", "hit Alice Carol 30", "hit Bob Dave 30");
        assertFalse(out.contains("Bob was eliminated"), out);
        assertTrue(out.contains("[Dave] chat: VRandomItemBattle Red Team won the round!"), out);
    }

    @Test
    void aTiedRoundIsExtendedAndThenEndsByKills() throws Exception {
        // A 30-second limit with a 10-second extension, and sudden death on a tie switched off.
        arena("SOLO", 3, 1, "config.yml:round-time-limit-seconds=30", "config.yml:round-timeout.tie-extension-seconds=10",
                "config.yml:round-timeout.force-sudden-death-on-tie=false");
        // "wait 46" is the 16-second start plus the 30-second limit, so the round is tied and
        // extended. The one kill then ends it with Carol still alive.
        String out = round(List.of("Alice", "Bob", "Carol"), "wait 46", "hit Alice Bob 30", "wait 10");
        assertTrue(out.contains("[Alice] chat: VRandomItemBattle The round ended in a tie and was extended by 1 minute(s) (10s)."), out);
        assertTrue(out.contains("[Carol] chat: VRandomItemBattle Alice won the round!"), out);
    }

    @Test
    void theSidebarFollowsEachPhase() throws Exception {
        arena("SOLO", 3, 1, "matches.yml:spectator.enabled=true");
        // The board is read in the countdown, after the freeze, after Bob falls, and after Carol
        // falls.
        String out = round(List.of("Alice", "Bob", "Carol"), "wait 11", "board Bob", "wait 5", "board Bob", "hit Alice Bob 30",
                "wait 1", "board Bob", "hit Alice Carol 30", "board Bob");
        // Five seconds of freeze remain after "wait 11".
        assertTrue(out.contains("[Bob] board  : Fight in: 5s"), out);
        // The full time left shown when the fight starts is 15:00.
        assertTrue(out.contains("[Bob] board  : Time left: 15:00"), out);
        assertTrue(out.contains("[Bob] board  : Status: Spectating"), out);
        // Once Carol is eliminated, the spectating Bob's board shows the result.
        assertTrue(out.contains("[Bob] board  : Result: Alice won"), out);
    }
}
