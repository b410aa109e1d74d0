/*
 * Loads, migrates and caches the plugin's YAML settings, split across config.yml and nine
 * companion files in the plugin data folder. prepare runs once at startup in a fixed order: it
 * first splits or rewrites the core file, then copies any missing companion files from the jar,
 * then runs version-gated backups and upgrades, merges new default keys, stamps each file's
 * version, and finally calls reload. reload fills the cached YamlConfiguration fields that the
 * getters return, and the save methods write those cached objects back. Each migration step is a
 * private method that handles file I/O, backups and logging. It delegates the actual key changes
 * to a static method that only mutates YamlConfiguration objects, so that logic can be run without
 * files.
 */
package de.telratec.vrandomitembattle.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class ConfigurationFiles {

    /**
     * Target value of config-version in config.yml. Every core migration writes it, and the end of
     * prepare forces the file to this value, so the version-gated migration in prepare runs only
     * while a file is below it.
     */
    public static final int CORE_VERSION = 807;

    /**
     * Top-level keys that a single legacy config.yml used to hold and that now live in network.yml
     * (deployment-mode, bungee) and messages.yml (messages). migrateLegacy skips them when copying
     * into the new core file.
     */
    private static final Set<String> EXTERNAL_ROOTS = Set.of("deployment-mode", "bungee", "messages");

    /**
     * File handles built in the constructor. All of them point into the plugin data folder, and
     * the constructor performs no I/O.
     */
    private final JavaPlugin plugin;
    private final File coreFile;
    private final File networkFile;
    private final File messagesFile;
    private final File languageFile;
    private final File scoreboardFile;
    private final File interfaceFile;
    private final File storageFile;
    private final File lootProfilesFile;
    private final File modifiersFile;
    private final File matchesFile;

    /**
     * Cached contents filled only by reload. They stay null until prepare or reload has run, and
     * the getters and save methods use these exact objects.
     */
    private YamlConfiguration network;
    private YamlConfiguration messages;
    private YamlConfiguration language;
    private YamlConfiguration scoreboard;
    private YamlConfiguration interfaceConfig;
    private YamlConfiguration storage;
    private YamlConfiguration lootProfiles;
    private YamlConfiguration modifiers;
    private YamlConfiguration matches;

    public ConfigurationFiles(JavaPlugin plugin) {
        this.plugin = plugin;
        coreFile = new File(plugin.getDataFolder(), "config.yml");
        networkFile = new File(plugin.getDataFolder(), "network.yml");
        messagesFile = new File(plugin.getDataFolder(), "messages.yml");
        languageFile = new File(plugin.getDataFolder(), "language.yml");
        scoreboardFile = new File(plugin.getDataFolder(), "scoreboard.yml");
        interfaceFile = new File(plugin.getDataFolder(), "interface.yml");
        storageFile = new File(plugin.getDataFolder(), "storage.yml");
        lootProfilesFile = new File(plugin.getDataFolder(), "loot-profiles.yml");
        modifiersFile = new File(plugin.getDataFolder(), "modifiers.yml");
        matchesFile = new File(plugin.getDataFolder(), "matches.yml");
    }

    /**
     * Order is significant. Core rewrites come first, then ensureResource, then backups and
     * upgrades that read companion files, then mergeDefaults, then setVersion. The upgrades
     * compare stored version numbers that setVersion overwrites afterwards, so moving setVersion
     * earlier would skip them all. Any load, save or backup failure throws IllegalStateException
     * and stops the remaining steps.
     */
    public void prepare() {
        // A missing config.yml loads as an empty configuration, so every contains check below is
        // false and every getInt falls back to its default.
        var existing = load(coreFile);
        // Tracks whether config.yml has already been copied during this run. Later core steps then
        // skip their own backup, so the one backup taken holds the file as it was before any
        // migration.
        boolean coreBackedUp = false;
        // Any of the three roots from EXTERNAL_ROOTS marks the old single-file layout that still
        // holds network and message settings.
        boolean monolithic = existing.contains("deployment-mode") || existing.contains("bungee") || existing.contains("messages");
        if (monolithic) {
            splitLegacyConfiguration(existing);
            coreBackedUp = true;
        }
        // Reloaded after each step because the previous step may have rewritten config.yml on
        // disk, and later checks must see that result.
        existing = load(coreFile);
        if (existing.contains("scoreboard")) {
            splitScoreboardConfiguration(existing, !coreBackedUp);
            coreBackedUp = true;
        }
        existing = load(coreFile);
        // Either old elapsed-time key triggers migrateHalftime, which removes both keys. On the
        // next start this branch is therefore skipped.
        if (existing.contains("random-item-slowdown-after-seconds") || existing.contains("random-item-late-interval-seconds")) {
            if (!coreBackedUp) backup(coreFile, "config-before-halftime-migration");
            coreBackedUp = true;
            migrateHalftime(existing);
            save(existing, coreFile);
            plugin.getLogger().info("Migrated the old elapsed-time loot slowdown to the new remaining-time halftime system.");
        }
        existing = load(coreFile);
        // The migration runs when the version is behind, the old flat void key is still present,
        // or any of the four newer keys is absent. So a file that is already at the current
        // version but was edited by hand to drop one of these keys is repaired again.
        if (existing.getInt("config-version", 0) < CORE_VERSION
                || existing.contains("gameplay.void-death-offset-blocks")
                || !existing.contains("gameplay.void.use-map-offset")
                || !existing.contains("gameplay.void.instant-elimination")
                || !existing.contains("join-signs.front.glowing-text")
                || !existing.contains("join-signs.back.glowing-text")) {
            if (!coreBackedUp) backup(coreFile, "config-before-8.0.5-wither-team-protection");
            coreBackedUp = true;
            migrateGameplay730(existing);
            save(existing, coreFile);
            plugin.getLogger().info("Migrated gameplay defaults and configurable Wither team protection for 8.0.5.");
        }
        existing = load(coreFile);
        if (existing.contains("lobby-items.force-start.material") || existing.contains("lobby-items.force-start.slot")) {
            if (!coreBackedUp) backup(coreFile, "config-before-interface-split");
            // The bundled interface.yml is the base. The two old force-start values are copied
            // onto it under items.force-start, and a user's existing interface.yml is then laid
            // over it so none of its values are lost.
            YamlConfiguration splitInterface = resource("interface.yml");
            if (existing.contains("lobby-items.force-start.material")) {
                splitInterface.set("items.force-start.material", existing.getString("lobby-items.force-start.material", "NETHER_STAR"));
            }
            if (existing.contains("lobby-items.force-start.slot")) {
                splitInterface.set("items.force-start.slot", existing.getInt("lobby-items.force-start.slot", 7));
            }
            // Setting a path to null removes the key, so the old lobby-items entries disappear
            // from config.yml once they have been copied.
            existing.set("lobby-items.force-start.material", null);
            existing.set("lobby-items.force-start.slot", null);
            existing.set("config-version", CORE_VERSION);
            save(existing, coreFile);
            // overlay copies only leaf values from the user's file onto the resource-based copy.
            // Keys present only in the bundled file keep their default values.
            if (interfaceFile.isFile()) overlay(splitInterface, load(interfaceFile), Set.of());
            save(splitInterface, interfaceFile);
            plugin.getLogger().info("Moved lobby item appearance settings to interface.yml. Existing values were preserved.");
        }
        // Copies each bundled file that is not yet on disk. This must run before the backups
        // below, which copy these files with Files.copy.
        ensureResource(networkFile, "network.yml");
        ensureResource(messagesFile, "messages.yml");
        ensureResource(languageFile, "language.yml");
        ensureResource(scoreboardFile, "scoreboard.yml");
        ensureResource(interfaceFile, "interface.yml");
        ensureResource(storageFile, "storage.yml");
        ensureResource(lootProfilesFile, "loot-profiles.yml");
        ensureResource(modifiersFile, "modifiers.yml");
        ensureResource(matchesFile, "matches.yml");
        // Each backup step is gated on a stored version number. Because setVersion later writes
        // the newest number, each one fires only once per file.
        backupStorageBeforeConfigurableStatistics();
        backupInterfaceBeforeExpandedCustomization();
        backupInterfaceBeforeSetupStudio();
        backupInterfaceBeforeMenuPagination();
        backupInterfaceBeforeCompactMapVote();
        backupScoreboardBeforeStableUpdates();
        // Upgrades that rewrite values do so only where the stored value still equals an old
        // bundled default, or where a version gate is open. Each upgrade saves its own file before
        // the next one loads it again.
        upgradeReliableBackendShutdown();
        upgradeReliableBackendAutoJoin();
        upgradeImmediateBackendCompletion();
        initializeMatchFeatureOptIn();
        initializeOptionalGameplayOptIn();
        upgradeScoreboardStyle();
        upgradeScoreboardRoundTitle();
        upgradeTeamMemberList();
        upgradeDirectCommandMessages();
        upgradePolishedAvailabilityMessages();
        upgradeNoMapSelectedPlaceholders();
        // Adds keys present in the bundled copy but missing on disk. The file is saved only when
        // the merger reports a positive count.
        mergeDefaults(coreFile, "config.yml");
        mergeDefaults(networkFile, "network.yml");
        mergeDefaults(messagesFile, "messages.yml");
        mergeDefaults(languageFile, "language.yml");
        mergeDefaults(scoreboardFile, "scoreboard.yml");
        mergeDefaults(interfaceFile, "interface.yml");
        mergeDefaults(storageFile, "storage.yml");
        mergeDefaults(lootProfilesFile, "loot-profiles.yml");
        mergeDefaults(modifiersFile, "modifiers.yml");
        mergeDefaults(matchesFile, "matches.yml");
        // Stamps the current version of each companion file after all upgrades have compared
        // against the old numbers.
        setVersion(networkFile, "network-version", 8);
        setVersion(messagesFile, "messages-version", 14);
        setVersion(languageFile, "language-version", 1);
        setVersion(interfaceFile, "interface-version", 10);
        setVersion(scoreboardFile, "scoreboard-version", 6);
        setVersion(modifiersFile, "modifiers-version", 3);
        setVersion(matchesFile, "matches-version", 4);
        setVersion(storageFile, "storage-version", 3);
        // Some paths above, such as an interface split that skips the gated migration, may leave
        // config-version unchanged. This final check makes sure the file ends at CORE_VERSION and
        // rewrites it only when needed.
        var core = load(coreFile);
        if (core.getInt("config-version", 0) != CORE_VERSION) {
            core.set("config-version", CORE_VERSION);
            save(core, coreFile);
        }
        // Only now are the cached fields filled, so the getters return the fully migrated
        // contents.
        reload();
    }

    /**
     * A missing interface.yml or missing version counts as 0, which takes a backup. Versions 5 and
     * above skip it.
     */
    private void backupInterfaceBeforeExpandedCustomization() {
        var current = load(interfaceFile);
        if (current.getInt("interface-version", 0) >= 5) return;
        backup(interfaceFile, "interface-before-full-customization");
        plugin.getLogger().info("Backed up interface.yml before adding the expanded item, menu, layout and sound options. Existing customized values will be preserved.");
    }

    /**
     * storage.yml is copied only while its storage-version is below 3. setVersion later sets it to
     * 3, so the copy is made once.
     */
    private void backupStorageBeforeConfigurableStatistics() {
        var current = load(storageFile);
        int version = current.getInt("storage-version", 0);
        if (version >= 3) {
            return;
        }
        backup(storageFile, "storage-before-configurable-statistics");
        plugin.getLogger().info("Backed up storage.yml before adding individually configurable statistics and batched writes. Existing storage settings and recorded player data are preserved.");
    }

    /**
     * Together with the expanded-customization, pagination and compact-map-vote backups, this
     * splits the interface versions into bands so that each old file gets exactly one backup here.
     * For example, version 7 falls only in this 5–7 band, version 8 only in the pagination band,
     * and version 4 only in the expanded-customization check.
     */
    private void backupInterfaceBeforeSetupStudio() {
        var current = load(interfaceFile);
        int version = current.getInt("interface-version", 0);
        if (version >= 5 && version < 8) {
            backup(interfaceFile, "interface-before-setup-studio");
            plugin.getLogger().info("Backed up interface.yml before adding the redesigned setup studio options. Existing customized values will be preserved.");
        }
    }

    /**
     * Matches exactly version 8, the one version between the setup-studio band and the
     * compact-map-vote band.
     */
    private void backupInterfaceBeforeMenuPagination() {
        var current = load(interfaceFile);
        int version = current.getInt("interface-version", 0);
        if (version >= 8 && version < 9) {
            backup(interfaceFile, "interface-before-menu-pagination");
            plugin.getLogger().info("Backed up interface.yml before adding page navigation to every list menu. Existing customized values and slots will be preserved.");
        }
    }

    /**
     * Matches exactly version 9. setVersion raises interface-version to 10 afterwards, which
     * closes this band.
     */
    private void backupInterfaceBeforeCompactMapVote() {
        var current = load(interfaceFile);
        int version = current.getInt("interface-version", 0);
        if (version >= 9 && version < 10) {
            backup(interfaceFile, "interface-before-compact-map-vote");
            plugin.getLogger().info("Backed up interface.yml before adding compact, map-count-based voting menu rows. Existing customized values and slots will be preserved.");
        }
    }

    /**
     * A missing scoreboard-version counts as 0 here, so a file without the key is backed up.
     */
    private void backupScoreboardBeforeStableUpdates() {
        var current = load(scoreboardFile);
        if (current.getInt("scoreboard-version", 0) >= 6) {
            return;
        }
        backup(scoreboardFile, "scoreboard-before-stable-differential-updates");
        plugin.getLogger().info("Backed up scoreboard.yml before adding stable differential updates and dedicated phase layouts. Existing customized lines will be preserved.");
    }

    /**
     * interface.yml's no-map-vote value moves at version 6 and scoreboard.yml's at version 5. Each
     * file gets its own backup label.
     */
    private void upgradeNoMapSelectedPlaceholders() {
        upgradeNoMapSelectedPlaceholder(interfaceFile, "interface-version", 6,
                "placeholder-values.no-map-vote", "interface-before-no-map-selected-placeholder");
        upgradeNoMapSelectedPlaceholder(scoreboardFile, "scoreboard-version", 5,
                "scoreboard.placeholder-values.no-map-vote", "scoreboard-before-no-map-selected-placeholder");
    }

    /**
     * Runs the static upgrade on one file and writes a backup and the new contents only when the
     * version gate was open. The backup copies the disk file before save, so it still holds the
     * pre-upgrade text.
     */
    private void upgradeNoMapSelectedPlaceholder(
            File file,
            String versionPath,
            int targetVersion,
            String valuePath,
            String backupLabel) {
        var current = load(file);
        // Read before the upgrade mutates the value, so the log can tell whether the label was the
        // old default or a customized text.
        boolean unchangedOldLabel = Objects.equals(current.getString(valuePath), "None");
        if (!upgradeNoMapSelectedDefault(current, versionPath, targetVersion, valuePath)) return;
        backup(file, backupLabel);
        save(current, file);
        plugin.getLogger().info((unchangedOldLabel
                ? "Updated the unchanged empty map-vote label to 'No map selected'."
                : "Preserved the customized empty map-vote label while updating its configuration version.")
                + " The previous " + file.getName() + " was backed up.");
    }

    /**
     * Returns false without changes once the version has reached the target. Otherwise it swaps
     * the exact text "None" for the new label, leaves any other text alone, and raises the
     * version. For example, a version of 4 with "None" becomes version 6 with the new label when
     * the target is 6.
     */
    static boolean upgradeNoMapSelectedDefault(
            YamlConfiguration config,
            String versionPath,
            int targetVersion,
            String valuePath) {
        if (config.getInt(versionPath, 0) >= targetVersion) return false;
        // Objects.equals also covers a missing key (null), which is left missing rather than set.
        if (Objects.equals(config.getString(valuePath), "None")) {
            config.set(valuePath, "No map selected");
        }
        config.set(versionPath, targetVersion);
        return true;
    }

    /**
     * Writes the file and a backup only when at least one message still held its old default.
     */
    private void upgradeDirectCommandMessages() {
        var current = load(messagesFile);
        int updated = upgradeDirectCommandDefaults(current);
        if (updated <= 0) return;
        backup(messagesFile, "messages-before-direct-commands");
        save(current, messagesFile);
        plugin.getLogger().info("Updated " + updated + " unchanged command message(s) to the new direct commands. The previous messages.yml was backed up.");
    }

    /**
     * Backup and save happen only when the static upgrade reports a change, which means the
     * network-version was below 4.
     */
    private void upgradeReliableBackendShutdown() {
        var current = load(networkFile);
        if (!upgradeReliableBackendShutdown(current)) return;
        backup(networkFile, "network-before-reliable-backend-shutdown");
        save(current, networkFile);
        plugin.getLogger().info("Changed the legacy round-completion action to reliable STOP. The previous network.yml was backed up.");
    }

    /**
     * Below version 4 this forces the round-completion action to STOP regardless of its current
     * value and sets the version to 4. At 4 or higher the configuration is untouched.
     */
    static boolean upgradeReliableBackendShutdown(YamlConfiguration network) {
        if (network.getInt("network-version", 0) >= 4) return false;
        network.set("network-version", 4);
        network.set("bungee.restart-after-round.action", "STOP");
        return true;
    }

    /**
     * Shares network.yml with the shutdown upgrade that just saved it, so it loads the file again
     * to see the version that upgrade wrote.
     */
    private void upgradeReliableBackendAutoJoin() {
        var current = load(networkFile);
        if (!upgradeReliableBackendAutoJoin(current)) return;
        backup(networkFile, "network-before-reliable-backend-autojoin");
        save(current, networkFile);
        plugin.getLogger().info("Extended GAME backend auto-join retries for startup world loading. The previous network.yml was backed up.");
    }

    /**
     * Raises the version to 5 and the attempt limit only when the limit is low. For example, 3 or
     * a missing key (read as 5) becomes 30, while 10 stays 10.
     */
    static boolean upgradeReliableBackendAutoJoin(YamlConfiguration network) {
        if (network.getInt("network-version", 0) >= 5) return false;
        network.set("network-version", 5);
        if (network.getInt("bungee.auto-join.max-attempts", 5) <= 5) {
            network.set("bungee.auto-join.max-attempts", 30);
        }
        return true;
    }

    /**
     * Both files are backed up before either one is saved, so a save failure leaves a backup of
     * each file's earlier state.
     */
    private void upgradeImmediateBackendCompletion() {
        var currentNetwork = load(networkFile);
        var currentMessages = load(messagesFile);
        if (!upgradeImmediateBackendCompletion(currentNetwork, currentMessages)) return;
        backup(networkFile, "network-before-immediate-backend-completion");
        backup(messagesFile, "messages-before-immediate-backend-completion");
        save(currentNetwork, networkFile);
        save(currentMessages, messagesFile);
        plugin.getLogger().info("Removed the extra backend-stop countdown. GAME servers now transfer players immediately after the normal winner phase; previous network/messages files were backed up.");
    }

    /**
     * Triggers on an old version in either file or on any leftover countdown key. It then deletes
     * all three countdown keys and sets the versions to 8 and 11. setVersion in prepare writes the
     * final version numbers afterwards.
     */
    static boolean upgradeImmediateBackendCompletion(YamlConfiguration network, YamlConfiguration messages) {
        boolean changed = network.getInt("network-version", 0) < 8
                || messages.getInt("messages-version", 0) < 11
                || network.contains("bungee.restart-after-round.shutdown-countdown-seconds")
                || messages.contains("messages.round-stop-countdown")
                || messages.contains("messages.round-stop-now");
        if (!changed) return false;
        network.set("bungee.restart-after-round.shutdown-countdown-seconds", null);
        messages.set("messages.round-stop-countdown", null);
        messages.set("messages.round-stop-now", null);
        network.set("network-version", 8);
        messages.set("messages-version", 11);
        return true;
    }

    /**
     * Each entry maps a message path to a list of two strings: the old default first and the
     * replacement last. The return value is the number of paths replaced.
     */
    static int upgradeDirectCommandDefaults(YamlConfiguration messages) {
        var replacements = Map.of(
                "messages.stats-usage",
                List.of("<yellow>Usage: <white>/rib stats [player]", "<yellow>Usage: <white>/stats [player]"),
                "messages.top-usage",
                List.of("<yellow>Usage: <white>/rib top [wins|kills|deaths|games|damage_dealt|damage_taken|items_received|disconnects|best_win_streak] [amount]",
                        "<yellow>Usage: <white>/top [wins|kills|deaths|games|damage_dealt|damage_taken|items_received|disconnects|best_win_streak] [amount]"),
                "messages.private-invite-received",
                List.of("<yellow>You were invited to a private match. Use <white>/rib private join %code%",
                        "<yellow>You were invited to a private match. Use <white>/private join %code%"));
        int updated = 0;
        for (var replacement : replacements.entrySet()) {
            // A path is changed only when its text equals the old default exactly. Customized or
            // missing messages are skipped, so running this again replaces nothing.
            if (!Objects.equals(messages.getString(replacement.getKey()), replacement.getValue().getFirst())) continue;
            messages.set(replacement.getKey(), replacement.getValue().getLast());
            updated++;
        }
        return updated;
    }

    /**
     * As with the direct-command messages, no backup or save happens when no message matched its
     * old default.
     */
    private void upgradePolishedAvailabilityMessages() {
        var current = load(messagesFile);
        int updated = upgradePolishedAvailabilityDefaults(current);
        if (updated <= 0) return;
        backup(messagesFile, "messages-before-polished-availability-notices");
        save(current, messagesFile);
        plugin.getLogger().info("Updated " + updated + " unchanged availability notice(s) to the polished style. Customized messages were preserved and the previous messages.yml was backed up.");
    }

    /**
     * Same first/last replacement scheme as upgradeDirectCommandDefaults, covering the
     * availability and error notices. Every entry is checked independently, so Map iteration order
     * does not affect the result.
     */
    static int upgradePolishedAvailabilityDefaults(YamlConfiguration messages) {
        var replacements = Map.ofEntries(
                Map.entry("messages.team-selection-unavailable",
                        List.of("<red>Team selection is not available for this round.",
                                "<red><bold>TEAM SELECTION UNAVAILABLE</bold><newline><gray>This round does not use selectable teams.")),
                Map.entry("messages.start-voting-disabled",
                        List.of("<red>Start voting is disabled for this arena.",
                                "<yellow><bold>START VOTING UNAVAILABLE</bold><newline><gray>This arena starts automatically when its requirements are met.")),
                Map.entry("messages.force-start-unavailable",
                        List.of("<red>This round needs at least two players and must still be waiting.",
                                "<red><bold>ROUND CANNOT START</bold><newline><gray>At least two players are required and the round must still be waiting.")),
                Map.entry("messages.top-disabled",
                        List.of("<red>Leaderboards are disabled or that statistic is not allowed.",
                                "<red><bold>LEADERBOARD UNAVAILABLE</bold><newline><gray>This leaderboard or statistic is not enabled on this server.")),
                Map.entry("messages.arena-not-ready",
                        List.of("<red>This arena is not ready yet.",
                                "<red><bold>ARENA NOT READY</bold><newline><gray>This arena is still being prepared. Please choose another arena.")),
                Map.entry("messages.arena-running",
                        List.of("<red>This round is already running.",
                                "<red><bold>ROUND ALREADY STARTED</bold><newline><gray>Join the next available lobby instead.")),
                Map.entry("messages.arena-maintenance",
                        List.of("<gold>This arena is currently under maintenance. Please try again later.",
                                "<gold><bold>ARENA UNDER MAINTENANCE</bold><newline><gray>This arena is temporarily unavailable. Please try again later.")),
                Map.entry("messages.arena-full",
                        List.of("<red>This arena is full.",
                                "<red><bold>ARENA FULL</bold><newline><gray>There are no free player slots in this lobby.")),
                Map.entry("messages.searching-new-lobby",
                        List.of("<yellow>Searching for a new lobby. Please try again in a moment.",
                                "<yellow><bold>FINDING A NEW LOBBY</bold><newline><gray>Please wait a moment and try again.")),
                Map.entry("messages.already-playing",
                        List.of("<red>You are already in an arena.",
                                "<red><bold>ALREADY IN A ROUND</bold><newline><gray>Leave your current arena before joining another one.")),
                Map.entry("messages.not-playing",
                        List.of("<red>You are not in an arena.",
                                "<yellow><bold>NOT IN A ROUND</bold><newline><gray>Join an arena before using this action.")),
                Map.entry("messages.spectator-no-targets",
                        List.of("<red>No living players are available to watch.",
                                "<yellow><bold>NO SPECTATOR TARGETS</bold><newline><gray>No living players are currently available to watch.")),
                Map.entry("messages.spectator-target-unavailable",
                        List.of("<red>That player is no longer available to watch.",
                                "<yellow><bold>PLAYER NO LONGER AVAILABLE</bold><newline><gray>Choose another living player from the teleporter.")),
                Map.entry("messages.spectator-teleport-failed",
                        List.of("<red>The teleport was blocked. Please try again.",
                                "<red><bold>TELEPORT FAILED</bold><newline><gray>The destination was unavailable. Please choose another player."))
        );
        // Counts only the exact old defaults that were replaced. For example, a file where two of
        // these messages are unchanged and the rest are customized returns 2.
        int updated = 0;
        for (var replacement : replacements.entrySet()) {
            if (!Objects.equals(messages.getString(replacement.getKey()), replacement.getValue().getFirst())) continue;
            messages.set(replacement.getKey(), replacement.getValue().getLast());
            updated++;
        }
        return updated;
    }

    /**
     * Adds the member-list marker to the team selector lore only when the lore has lines and none
     * of them contains the marker. This makes the step a no-op after it has run once.
     */
    private void upgradeTeamMemberList() {
        var current = load(interfaceFile);
        String path = "menus.team-selector.item-lore";
        // The marker text itself can be configured. It defaults to %members% when the key is
        // absent.
        String marker = current.getString("menus.team-selector.members.placeholder", "%members%");
        List<String> lore = current.getStringList(path);
        if (lore.isEmpty() || lore.stream().anyMatch(line -> line.contains(marker))) return;
        backup(interfaceFile, "interface-before-team-member-list");
        current.set(path, insertMemberMarker(lore, marker));
        save(current, interfaceFile);
        plugin.getLogger().info("Added the configurable team-member list to the existing team selector lore. The previous interface.yml was backed up.");
    }

    /**
     * Returns an unmodifiable copy and leaves the input list untouched. It places the marker after
     * the last blank line when that blank is not the final line, and appends it otherwise.
     */
    static List<String> insertMemberMarker(List<String> lore, String marker) {
        List<String> upgraded = new ArrayList<>(lore);
        // Ends as the index of the last blank line, or -1 if there is none.
        int lastBlank = -1;
        for (int index = 0; index < upgraded.size(); index++) {
            if (upgraded.get(index).isBlank()) lastBlank = index;
        }
        // For example, ["A", "", "B"] has its last blank at 1, before the end, so the result is
        // ["A", "", "%members%", "", "B"].
        if (lastBlank >= 0 && lastBlank < upgraded.size() - 1) {
            upgraded.add(lastBlank + 1, marker);
            upgraded.add(lastBlank + 2, "");
        } else {
            // For example, ["A", "B"] becomes ["A", "", "%members%"]. ["A", ""] has its blank in
            // last place and becomes ["A", "", "%members%"] without a second blank.
            if (!upgraded.isEmpty() && !upgraded.getLast().isBlank()) upgraded.add("");
            upgraded.add(marker);
        }
        return List.copyOf(upgraded);
    }

    /**
     * Replaces every cached configuration with a fresh read from disk, discarding unsaved changes
     * to the cached objects. config.yml is not cached here.
     */
    public void reload() {
        network = load(networkFile);
        messages = load(messagesFile);
        language = load(languageFile);
        scoreboard = load(scoreboardFile);
        interfaceConfig = load(interfaceFile);
        storage = load(storageFile);
        lootProfiles = load(lootProfilesFile);
        modifiers = load(modifiersFile);
        matches = load(matchesFile);
    }

    /**
     * Each getter returns the cached object itself, so changes made through it are written only by
     * the matching save method, and only network, matches, loot profiles and modifiers have one.
     */
    public YamlConfiguration network() { return network; }

    public YamlConfiguration messages() { return messages; }

    public YamlConfiguration language() { return language; }

    public YamlConfiguration scoreboard() { return scoreboard; }

    public YamlConfiguration interfaceConfig() { return interfaceConfig; }

    public YamlConfiguration storage() { return storage; }

    public YamlConfiguration lootProfiles() { return lootProfiles; }

    public YamlConfiguration modifiers() { return modifiers; }

    public YamlConfiguration matches() { return matches; }

    /**
     * Writes the cached object to its file. Calling this before reload has run passes a null
     * configuration to save.
     */
    public void saveNetwork() {
        save(network, networkFile);
    }

    public void saveMatches() {
        save(matches, matchesFile);
    }

    public void saveLootProfiles() {
        save(lootProfiles, lootProfilesFile);
    }

    public void saveModifiers() {
        save(modifiers, modifiersFile);
    }

    /**
     * Runs only on the first start where matches.yml has no initial-setup.completed key.
     */
    private void initializeMatchFeatureOptIn() {
        var current = load(matchesFile);
        if (!initializeMatchFeatureOptIn(current)) return;
        backup(matchesFile, "matches-before-feature-opt-in");
        save(current, matchesFile);
        plugin.getLogger().info("Private matches and tournaments were disabled until an administrator chooses both options in the first /setup. The previous matches.yml was backed up.");
    }

    /**
     * The presence of initial-setup.completed acts as the marker. Once the key exists, whether
     * true or false, this returns false and leaves the file alone.
     */
    static boolean initializeMatchFeatureOptIn(YamlConfiguration current) {
        if (current.contains("initial-setup.completed")) return false;
        current.set("initial-setup.completed", false);
        current.set("private-matches.enabled", false);
        current.set("tournaments.enabled", false);
        current.set("matches-version", 2);
        return true;
    }

    /**
     * All four files are loaded together because the static step changes keys in each of them in a
     * single decision.
     */
    private void initializeOptionalGameplayOptIn() {
        var matchSettings = load(matchesFile);
        var lootSettings = load(lootProfilesFile);
        var modifierSettings = load(modifiersFile);
        var coreSettings = load(coreFile);
        if (!initializeOptionalGameplayOptIn(matchSettings, lootSettings, modifierSettings, coreSettings)) return;
        backup(coreFile, "config-before-all-optional-systems-opt-in");
        backup(matchesFile, "matches-before-optional-gameplay-opt-in");
        backup(lootProfilesFile, "loot-profiles-before-optional-gameplay-opt-in");
        backup(modifiersFile, "modifiers-before-optional-gameplay-opt-in");
        save(matchSettings, matchesFile);
        save(lootSettings, lootProfilesFile);
        save(modifierSettings, modifiersFile);
        save(coreSettings, coreFile);
        plugin.getLogger().info("Every optional gameplay system was disabled until an administrator answers each individual /setup question. Previous files were backed up.");
    }

    /**
     * Gated only on initial-setup.systems-version in matches.yml. Below 3, it switches off every
     * optional feature listed, resets setup completion and stamps the versions. At 3 or above,
     * none of the four configurations is touched.
     */
    static boolean initializeOptionalGameplayOptIn(YamlConfiguration matches, YamlConfiguration loot, YamlConfiguration modifiers, YamlConfiguration core) {
        if (matches.getInt("initial-setup.systems-version", 0) >= 3) return false;
        matches.set("initial-setup.completed", false);
        matches.set("initial-setup.systems-version", 3);
        matches.set("matches-version", 4);
        matches.set("reconnect.enabled", false);
        matches.set("spectator.enabled", false);
        matches.set("spectator.allow-teleport-menu", false);
        matches.set("spectator.allow-next-previous-items", false);
        matches.set("spectator.play-again.enabled", false);
        matches.set("ending.return-item.enabled", false);
        loot.set("loot-profiles.enabled", false);
        modifiers.set("round-modifiers.enabled", false);
        modifiers.set("sudden-death.enabled", false);
        core.set("halftime.enabled", false);
        core.set("winner-celebration.enabled", false);
        return true;
    }

    /**
     * The new core file starts from the bundled config.yml, so keys that only the bundled file has
     * receive defaults. The legacy values are then copied over it.
     */
    private void splitLegacyConfiguration(YamlConfiguration legacy) {
        backup(coreFile, "config-before-split");
        YamlConfiguration core = resource("config.yml");
        YamlConfiguration splitNetwork = resource("network.yml");
        YamlConfiguration splitMessages = resource("messages.yml");
        // Fills the three new configurations from the legacy one, each split by top-level root.
        migrateLegacy(legacy, core, splitNetwork, splitMessages);
        // If a network.yml or messages.yml already exists, its values override the values moved
        // from the legacy file.
        if (networkFile.isFile()) overlay(splitNetwork, load(networkFile), Set.of());
        if (messagesFile.isFile()) overlay(splitMessages, load(messagesFile), Set.of());
        save(core, coreFile);
        save(splitNetwork, networkFile);
        save(splitMessages, messagesFile);
        plugin.getLogger().info("Split the previous configuration into config.yml, network.yml, and messages.yml. The original config.yml was backed up first.");
    }

    /**
     * createBackup is false when the legacy split in the same prepare run already copied
     * config.yml.
     */
    private void splitScoreboardConfiguration(YamlConfiguration core, boolean createBackup) {
        if (createBackup) backup(coreFile, "config-before-scoreboard-split");
        YamlConfiguration splitScoreboard = resource("scoreboard.yml");
        migrateScoreboard(core, splitScoreboard);
        if (scoreboardFile.isFile()) overlay(splitScoreboard, load(scoreboardFile), Set.of());
        save(core, coreFile);
        save(splitScoreboard, scoreboardFile);
        plugin.getLogger().info("Moved scoreboard settings to the fully customizable scoreboard.yml file.");
    }

    /**
     * Moves the whole scoreboard subtree into the scoreboard configuration, then deletes it from
     * the core one.
     */
    static void migrateScoreboard(YamlConfiguration core, YamlConfiguration scoreboard) {
        copyPath(core, scoreboard, "scoreboard");
        core.set("scoreboard", null);
        core.set("config-version", CORE_VERSION);
    }

    /**
     * Keeps an existing halftime interval. Otherwise it takes the old late interval with a floor
     * of 1, so 0 or a negative value becomes 1 and a missing key becomes 10.
     */
    static void migrateHalftime(YamlConfiguration core) {
        if (!core.contains("halftime.random-item-interval-seconds")) {
            core.set("halftime.random-item-interval-seconds", Math.max(1, core.getInt("random-item-late-interval-seconds", 10)));
        }
        core.set("random-item-slowdown-after-seconds", null);
        core.set("random-item-late-interval-seconds", null);
        core.set("config-version", CORE_VERSION);
    }

    /**
     * Raises the combat attribution time only when it still equals 12 or is absent. Any other
     * value is kept.
     */
    static void migrateCombatAttribution(YamlConfiguration core) {
        if (core.getInt("combat-attribution-seconds", 12) == 12) core.set("combat-attribution-seconds", 30);
        core.set("config-version", CORE_VERSION);
    }

    /**
     * Moves the flat void offset into gameplay.void, clamped at 0, so -4 becomes 0. It adds only
     * the void, Wither-protection and sign-glow keys that are absent, and stamps the core version.
     */
    static void migrateGameplay730(YamlConfiguration core) {
        if (core.getInt("combat-attribution-seconds", 12) == 12) core.set("combat-attribution-seconds", 30);
        if (core.contains("gameplay.void-death-offset-blocks")) {
            // The default of 8 applies only when the key holds a value that is not a number, since
            // this branch runs only when the key exists.
            core.set("gameplay.void.map-offset-blocks", Math.max(0, core.getInt("gameplay.void-death-offset-blocks", 8)));
            core.set("gameplay.void-death-offset-blocks", null);
        }
        if (!core.contains("gameplay.void.use-map-offset")) core.set("gameplay.void.use-map-offset", false);
        if (!core.contains("gameplay.void.instant-elimination")) core.set("gameplay.void.instant-elimination", true);
        // The seven Wither-protection keys are written together only when the enabled flag is
        // missing. If that flag exists, the other six are not added here.
        if (!core.contains("gameplay.wither-team-protection.enabled")) {
            core.set("gameplay.wither-team-protection.enabled", true);
            core.set("gameplay.wither-team-protection.protect-summoner", true);
            core.set("gameplay.wither-team-protection.protect-teammates", true);
            core.set("gameplay.wither-team-protection.clear-wither-effect", true);
            core.set("gameplay.wither-team-protection.detect-player-built-withers", true);
            core.set("gameplay.wither-team-protection.builder-detection-radius", 12.0D);
            core.set("gameplay.wither-team-protection.builder-memory-seconds", 10);
        }
        // The old single glow flag seeds both sign sides, so true gives front and back true. The
        // old key itself is not removed.
        boolean oldGlow = core.getBoolean("join-signs.glowing-text", false);
        if (!core.contains("join-signs.front.glowing-text")) core.set("join-signs.front.glowing-text", oldGlow);
        if (!core.contains("join-signs.back.glowing-text")) core.set("join-signs.back.glowing-text", oldGlow);
        core.set("config-version", CORE_VERSION);
    }

    /**
     * Defaults to 1 when the version key is missing, so files without one are treated as the first
     * layout. Unlike the other scoreboard steps, the backup comes after the in-memory upgrade, but
     * it still copies the unchanged disk file.
     */
    private void upgradeScoreboardStyle() {
        var current = load(scoreboardFile);
        if (current.getInt("scoreboard-version", 1) >= 2) return;
        var classic = resource("defaults/scoreboard-v1.yml");
        var modern = resource("scoreboard.yml");
        int updated = upgradeScoreboardDefaults(current, classic, modern);
        backup(scoreboardFile, "scoreboard-before-modern-style");
        save(current, scoreboardFile);
        plugin.getLogger().info("Upgraded " + updated + " unchanged scoreboard layout section(s) to the modern style. Customized sections were preserved.");
    }

    /**
     * Runs below version 3 and always takes a backup and saves, because the version number must
     * advance even when the title is customized.
     */
    private void upgradeScoreboardRoundTitle() {
        var current = load(scoreboardFile);
        if (current.getInt("scoreboard-version", 1) >= 3) return;
        backup(scoreboardFile, "scoreboard-before-friendly-round-title");
        boolean updated = upgradeScoreboardRoundTitle(current);
        save(current, scoreboardFile);
        plugin.getLogger().info(updated
                ? "Removed the technical live round ID from the unchanged default scoreboard title."
                : "Preserved the customized scoreboard title while adding friendly round placeholders.");
    }

    /**
     * Replaces the title only when it equals the old default exactly. The return value reports
     * whether that happened, and the version is set to 3 in both cases.
     */
    static boolean upgradeScoreboardRoundTitle(YamlConfiguration current) {
        String oldDefault = "<gradient:#22d3ee:#818cf8><bold>RIB</bold></gradient> <dark_gray>• <white>%round%";
        String newDefault = "<gradient:#22d3ee:#818cf8><bold>RANDOM ITEM BATTLE</bold></gradient>";
        boolean updated = Objects.equals(current.getString("scoreboard.title"), oldDefault);
        if (updated) current.set("scoreboard.title", newDefault);
        current.set("scoreboard-version", 3);
        return updated;
    }

    /**
     * Compares each listed scoreboard path against the classic bundled layout and swaps it for the
     * modern one only when the user's value is identical. It returns how many paths changed.
     */
    static int upgradeScoreboardDefaults(YamlConfiguration current, YamlConfiguration classic,
                                         YamlConfiguration modern) {
        int updated = 0;
        for (String path : List.of("scoreboard.title", "scoreboard.hide-score-numbers", "scoreboard.max-lines",
                "scoreboard.lines.waiting", "scoreboard.lines.countdown", "scoreboard.lines.preparing",
                "scoreboard.lines.starting", "scoreboard.lines.running", "scoreboard.lines.spectating",
                "scoreboard.lines.ending")) {
            // Paths missing from either bundled layout are skipped, so nothing is set to null by
            // accident.
            if (!classic.contains(path) || !modern.contains(path)) continue;
            // Uses equals on the stored values. A list of lines counts as unchanged only when
            // every line and the order match the classic default.
            if (!Objects.equals(current.get(path), classic.get(path))) continue;
            current.set(path, modern.get(path));
            updated++;
        }
        // Set even when nothing matched, so a fully customized file does not reach this upgrade
        // again.
        current.set("scoreboard-version", 2);
        return updated;
    }

    /**
     * The core configuration receives every leaf outside EXTERNAL_ROOTS. The three external roots
     * go to network and messages with their nested structure kept.
     */
    static void migrateLegacy(YamlConfiguration legacy, YamlConfiguration core, YamlConfiguration network,
                              YamlConfiguration messages) {
        overlay(core, legacy, EXTERNAL_ROOTS);
        copyPath(legacy, network, "deployment-mode");
        copyPath(legacy, network, "bungee");
        copyPath(legacy, messages, "messages");
        core.set("config-version", CORE_VERSION);
    }

    /**
     * Copies only leaf values from source to target at the same dotted paths, overwriting existing
     * target values. Sections themselves are skipped, so an empty section in the source is not
     * recreated.
     */
    static void overlay(ConfigurationSection target, ConfigurationSection source, Set<String> excludedRoots) {
        for (String path : source.getKeys(true)) {
            // The root is the part before the first dot. For example,
            // "bungee.auto-join.max-attempts" has root "bungee" and is skipped when "bungee" is
            // excluded.
            String root = path.contains(".") ? path.substring(0, path.indexOf('.')) : path;
            if (excludedRoots.contains(root) || source.isConfigurationSection(path)) continue;
            target.set(path, source.get(path));
        }
    }

    /**
     * Copies a single value, or a whole section as its leaf values. Nested empty sections are
     * skipped, because their keys appear in getKeys(true) as sections.
     */
    private static void copyPath(ConfigurationSection source,
                                 ConfigurationSection target, String path) {
        if (!source.contains(path)) return;
        if (!source.isConfigurationSection(path)) {
            target.set(path, source.get(path));
            return;
        }
        var section = source.getConfigurationSection(path);
        if (section == null) return;
        // Only a top-level section with no keys at all is created explicitly. Otherwise the empty
        // section would vanish from the target.
        if (section.getKeys(false).isEmpty()) target.createSection(path);
        for (String child : section.getKeys(true)) {
            if (!section.isConfigurationSection(child)) target.set(path + "." + child, section.get(child));
        }
    }

    private void mergeDefaults(File file, String resourceName) {
        var existing = load(file);
        // The bundled resource is read fresh for each file. The returned count controls whether
        // the file is rewritten and logged.
        int added = ConfigDefaultsMerger.mergeMissing(existing, resource(resourceName));
        if (added <= 0) return;
        save(existing, file);
        plugin.getLogger().info("Added " + added + " new option(s) to " + file.getName() + " without changing existing values.");
    }

    /**
     * Files that already exist are left as they are, so bundled changes reach them only through
     * mergeDefaults and the upgrades.
     */
    private void ensureResource(File file, String name) {
        if (!file.isFile()) plugin.saveResource(name, false);
    }

    /**
     * Writes the version only when it differs, which avoids rewriting an unchanged file on every
     * start. A missing key counts as 0, so a version argument of 0 would never be written.
     */
    private void setVersion(File file, String path, int version) {
        var yaml = load(file);
        if (yaml.getInt(path, 0) == version) return;
        yaml.set(path, version);
        save(yaml, file);
    }

    /**
     * Reads a YAML file bundled in the plugin jar as UTF-8, keeping its comments.
     */
    private YamlConfiguration resource(String name) {
        try (InputStream stream = plugin.getResource(name)) {
            // This exception is thrown inside the try and caught below, so a missing resource
            // surfaces as "Could not load bundled resource" with this message as its cause.
            if (stream == null) throw new IllegalStateException("Missing bundled resource: " + name);
            YamlConfiguration yaml = new YamlConfiguration();
            yaml.options().parseComments(true);
            yaml.load(new InputStreamReader(stream, StandardCharsets.UTF_8));
            return yaml;
        } catch (Exception exception) {
            throw new IllegalStateException("Could not load bundled resource " + name + ".", exception);
        }
    }

    /**
     * A missing file is not an error and yields an empty configuration. A file that exists but
     * cannot be parsed throws IllegalStateException.
     */
    private static YamlConfiguration load(File file) {
        // Comment parsing is enabled so that saving a loaded file keeps its YAML comments.
        if (!file.isFile()) return new YamlConfiguration();
        try {
            YamlConfiguration yaml = new YamlConfiguration();
            yaml.options().parseComments(true);
            yaml.load(file);
            return yaml;
        } catch (Exception exception) {
            throw new IllegalStateException("Could not load " + file.getName() + ".", exception);
        }
    }

    /**
     * Wraps the checked IOException so that callers such as prepare stop with an unchecked
     * exception.
     */
    private static void save(YamlConfiguration yaml, File file) {
        try {
            yaml.save(file);
        } catch (IOException exception) {
            throw new IllegalStateException("Could not save " + file.getName() + ".", exception);
        }
    }

    /**
     * The backup file name is the label plus a timestamp with one-second resolution, for example
     * label-20240101-120000.yml. A second backup with the same label in the same second replaces
     * the first because of REPLACE_EXISTING.
     */
    private void backup(File source, String label) {
        String timestamp = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss").format(LocalDateTime.now());
        File target = new File(plugin.getDataFolder(), label + "-" + timestamp + ".yml");
        try {
            // Files.copy needs the source to exist. That is why prepare runs ensureResource before
            // the companion-file backups.
            Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException exception) {
            throw new IllegalStateException("Could not back up " + source.getName() + ".", exception);
        }
    }
}
