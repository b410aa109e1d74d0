/*
 * Prepares the plugin's data files, builds its services and wires them into commands, listeners
 * and repeating tasks on enable, then shuts the long-lived ones down on disable. onEnable runs
 * legacy-file migration first, then configuration, then arenas, then the game manager that most
 * other services depend on, and only then the menus, signs, setup and command handler that need
 * it. One RandomItemBattleCommand instance serves every command name. The fields keep the services
 * that onDisable and reloadAllConfiguration need after enable returns. Network checks and metrics
 * run last, once routing is known.
 */
package de.telratec.vrandomitembattle;

import de.telratec.vrandomitembattle.arena.Arena;
import de.telratec.vrandomitembattle.arena.ArenaRepository;
import de.telratec.vrandomitembattle.build.BuildModeService;
import de.telratec.vrandomitembattle.command.RandomItemBattleCommand;
import de.telratec.vrandomitembattle.config.ConfigurationFiles;
import de.telratec.vrandomitembattle.config.InterfaceSettings;
import de.telratec.vrandomitembattle.game.GameManager;
import de.telratec.vrandomitembattle.libs.bstats.bukkit.Metrics;
import de.telratec.vrandomitembattle.libs.bstats.charts.SimplePie;
import de.telratec.vrandomitembattle.listener.GameListener;
import de.telratec.vrandomitembattle.listener.NetworkJoinListener;
import de.telratec.vrandomitembattle.menu.ArenaMenuService;
import de.telratec.vrandomitembattle.menu.MapVoteMenuService;
import de.telratec.vrandomitembattle.menu.SpectatorMenuService;
import de.telratec.vrandomitembattle.menu.TeamMenuService;
import de.telratec.vrandomitembattle.messaging.Messages;
import de.telratec.vrandomitembattle.network.DeploymentMode;
import de.telratec.vrandomitembattle.network.ProxyRoutingService;
import de.telratec.vrandomitembattle.setup.SetupService;
import de.telratec.vrandomitembattle.sign.JoinSignListener;
import de.telratec.vrandomitembattle.sign.JoinSignRepository;
import de.telratec.vrandomitembattle.sign.JoinSignService;
import de.telratec.vrandomitembattle.stats.StatsService;
import de.telratec.vrandomitembattle.world.WorldRuleService;
import de.telratec.vrandomitembattle.world.WorldTemplateService;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class VRandomItemBattlePlugin extends JavaPlugin {
    // Plugin id registered at bStats (placeholder)
    private static final int BSTATS_PLUGIN_ID = 0;

    private GameManager games;
    private WorldTemplateService worldTemplates;
    private ConfigurationFiles configurationFiles;
    private Metrics metrics;
    private StatsService stats;

    @Override
    public void onEnable() {
        // Runs before ConfigurationFiles and reloadConfig so a legacy config.yml is backed up and
        // replaced before anything reads it.
        prepareRecodeData();
        configurationFiles = new ConfigurationFiles(this);
        configurationFiles.prepare();

        // Re-reads config.yml from disk, because prepareRecodeData may have just overwritten it
        // with the bundled copy.
        reloadConfig();
        // Bukkit copies defaults from the bundled config.yml into the in-memory configuration when
        // it is saved, so keys missing from an older file are filled in.
        getConfig().options().copyDefaults(true);

        ArenaRepository arenas = new ArenaRepository(this);
        // Arenas must be loaded before loadConfiguredWorlds, which collects world names from the
        // loaded arenas.
        arenas.load();
        arenas.loadConfiguredWorlds();
        Messages messages = new Messages(configurationFiles);
        InterfaceSettings interfaceSettings = new InterfaceSettings(configurationFiles, messages);
        stats = new StatsService(this, configurationFiles);
        stats.start();
        ProxyRoutingService proxyRouting = new ProxyRoutingService(this, configurationFiles);
        worldTemplates = new WorldTemplateService(this);
        WorldRuleService worldRules = new WorldRuleService();
        // GameManager is built after every service it takes, and before the menus, signs, build
        // mode, setup and commands, which all receive it.
        games = new GameManager(
                this,
                arenas,
                messages,
                proxyRouting,
                worldTemplates,
                worldRules,
                configurationFiles,
                interfaceSettings,
                stats
        );
        ArenaMenuService menu = new ArenaMenuService(games, messages, interfaceSettings);
        MapVoteMenuService mapVote = new MapVoteMenuService(games, messages, interfaceSettings);
        TeamMenuService teamMenu = new TeamMenuService(games, messages, interfaceSettings);
        SpectatorMenuService spectatorMenu = new SpectatorMenuService(this, games, messages, interfaceSettings);
        JoinSignRepository joinSigns = new JoinSignRepository(this);
        joinSigns.load();
        JoinSignService signService = new JoinSignService(this, joinSigns, games, messages, proxyRouting);
        BuildModeService buildMode = new BuildModeService(this, games, messages);
        SetupService setup = new SetupService(this, arenas, games, messages, worldTemplates, proxyRouting, configurationFiles);
        RandomItemBattleCommand commands = new RandomItemBattleCommand(
                this,
                arenas,
                games,
                setup,
                menu,
                mapVote,
                messages,
                buildMode,
                worldTemplates,
                proxyRouting,
                stats
        );

        // The same handler is executor and tab completer for all six names; register throws when a
        // name is absent from plugin.yml, which stops the rest of enable.
        register("randomitembattle", commands);
        register("setup", commands);
        register("stats", commands);
        register("top", commands);
        register("private", commands);
        register("tournament", commands);
        getServer().getPluginManager().registerEvents(new GameListener(games, menu, this, buildMode, mapVote, interfaceSettings, teamMenu, spectatorMenu), this);
        NetworkJoinListener networkJoin = new NetworkJoinListener(this, arenas, games, messages, proxyRouting, setup::isRunning);
        getServer().getPluginManager().registerEvents(networkJoin, this);
        getServer().getPluginManager().registerEvents(setup, this);
        getServer().getPluginManager().registerEvents(
                new JoinSignListener(this, joinSigns, signService, games, messages), this);

        // Ticks the game manager every 20 server ticks, once per second at the normal 20 ticks per
        // second, starting after one second.
        getServer().getScheduler().runTaskTimer(this, games::tick, 20L, 20L);
        // Build-mode indicators update every 40 ticks, with the first run after 20.
        getServer().getScheduler().runTaskTimer(this, buildMode::updateIndicators, 20L, 40L);
        // A configured interval of 0 or below becomes 1 tick; the default is 10.
        long teamMenuRefresh = Math.max(
                1L,
                interfaceSettings.ticks("menus.team-selector.refresh-interval-ticks", 10));
        getServer().getScheduler().runTaskTimer(
                this,
                () -> teamMenu.refreshOpenMenus(),
                teamMenuRefresh,
                teamMenuRefresh);
        // Sign updates are never more frequent than every 10 ticks: a configured 5 becomes 10, and
        // an unset value gives 20.
        long signInterval = Math.max(10L, getConfig().getLong("join-signs.update-interval-ticks", 20L));
        getServer().getScheduler().runTaskTimer(this, signService::updateAll, 1L, signInterval);
        // Started only after the listeners are registered and the repeating tasks scheduled.
        networkJoin.start();

        getLogger().info("VRandomItemBattle " + getPluginMeta().getVersion() + " is ready. Open the setup wizard with /setup.");
        // The network role is appended only in BUNGEE mode, where it applies.
        getLogger().info("Deployment mode: " + proxyRouting.mode()
                + (proxyRouting.mode() == DeploymentMode.BUNGEE
                ? " (role " + proxyRouting.role() + ")" : ""));
        proxyRouting.validationIssues().forEach(issue ->
                getLogger().warning("Network configuration: " + issue));
        // Only a game server with a named backend arena is checked: the arena must exist, be
        // enabled and be ready, and the game manager must then create a joinable session; each of
        // the three outcomes is logged.
        if (proxyRouting.isGameServer() && !proxyRouting.backendArena().isBlank()) {
            Arena backendArena = arenas.get(proxyRouting.backendArena());
            if (backendArena == null || !backendArena.enabled() || !backendArena.isReady()) {
                getLogger().warning("Network configuration: backend arena '"
                        + proxyRouting.backendArena()
                        + "' is missing, disabled, or not ready");
            } else if (!games.ensureJoinableSession(backendArena)) {
                getLogger().warning("Network configuration: arena '"
                        + backendArena.name() + "' is configured, but Paper could not create its waiting round");
            } else {
                getLogger().info("GAME backend admission is ready: every arriving player will join arena "
                        + backendArena.name() + ".");
            }
        }
        // Metrics start last; the chart suppliers read proxyRouting and the config when data is
        // collected, not now.
        startMetrics(proxyRouting);
    }

    @Override
    public void onDisable() {
        // Each service is null-checked because onDisable can run after onEnable failed before
        // assigning it, for example when prepareRecodeData throws.
        if (games != null) {
            games.shutdown();
        }
        if (stats != null) {
            stats.close();
        }
        if (worldTemplates != null) {
            worldTemplates.shutdown();
        }
    }

    /**
     * Binds one command from plugin.yml to the shared handler for both execution and tab
     * completion.
     */
    private void register(String name, RandomItemBattleCommand commands) {
        PluginCommand command = getCommand(name);
        if (command == null) {
            throw new IllegalStateException("Command missing from plugin.yml: " + name);
        }
        command.setExecutor(commands);
        command.setTabCompleter(commands);
    }

    /**
     * Re-reads config.yml, then the other configuration files, then the stats settings; arenas and
     * join signs are not reloaded here.
     */
    public void reloadAllConfiguration() {
        reloadConfig();
        configurationFiles.reload();
        if (stats != null) {
            stats.reloadSettings();
        }
    }

    public ConfigurationFiles configurationFiles() {
        return configurationFiles;
    }

    /**
     * Skips metrics when metrics.enabled is false (default true); a RuntimeException while
     * creating Metrics or adding a chart is only logged, so the plugin stays enabled without
     * metrics.
     */
    private void startMetrics(ProxyRoutingService proxyRouting) {
        if (!getConfig().getBoolean("metrics.enabled", true)) {
            getLogger().info("Anonymous bStats metrics are disabled in config.yml.");
            return;
        }
        try {
            metrics = new Metrics(this, BSTATS_PLUGIN_ID);
            metrics.addCustomChart(new SimplePie(
                    "deployment_mode",
                    () -> proxyRouting.mode().name()
            ));
            metrics.addCustomChart(new SimplePie(
                    "network_role",
                    () -> proxyRouting.mode() == DeploymentMode.BUNGEE
                            ? proxyRouting.role().name() : "NOT_APPLICABLE"
            ));
            // Reads world-templates.enabled at collection time, so a later config reload changes
            // the reported value.
            metrics.addCustomChart(new SimplePie(
                    "world_templates",
                    () -> getConfig().getBoolean("world-templates.enabled", true)
                            ? "ENABLED" : "DISABLED"
            ));
        } catch (RuntimeException exception) {
            getLogger().warning("Could not start anonymous bStats metrics: "
                    + exception.getMessage());
        }
    }

    /**
     * Makes sure the data folder exists, then migrates old files in place: config.yml is replaced
     * by the bundled one, and arenas.yml is emptied when it holds old-format arenas; each replaced
     * file is backed up first, and a missing config.yml gets the default.
     */
    private void prepareRecodeData() {
        if (!getDataFolder().exists() && !getDataFolder().mkdirs()) {
            throw new IllegalStateException("Could not create the plugin data directory.");
        }
        File configFile = new File(getDataFolder(), "config.yml");
        if (configFile.isFile()) {
            YamlConfiguration existing = YamlConfiguration.loadConfiguration(configFile);
            int version = existing.getInt("config-version", -1);
            // A file without config-version reads as -1 and counts as legacy, as does any file
            // lacking random-item-interval-seconds.
            if (version < 200 || !existing.contains("random-item-interval-seconds")) {
                backup(configFile, "config-1.x");
                // Overwrites the existing config.yml only after the backup succeeded; a failed
                // backup throws before this line.
                saveResource("config.yml", true);
                getLogger().info("Replaced the legacy configuration with the English 3.0 format.");
            }
        } else {
            saveDefaultConfig();
        }

        File arenaFile = new File(getDataFolder(), "arenas.yml");
        if (!arenaFile.isFile()) {
            return;
        }
        // No arenas section means nothing to migrate; entries that are not sections are ignored by
        // the check.
        YamlConfiguration existingArenas = YamlConfiguration.loadConfiguration(arenaFile);
        ConfigurationSection root = existingArenas.getConfigurationSection("arenas");
        // Arenas without a "world" entry come from the old file format
        boolean legacy = root != null && root.getKeys(false).stream().anyMatch(name -> {
            ConfigurationSection arena = root.getConfigurationSection(name);
            return arena != null && !arena.contains("world");
        });
        if (legacy) {
            backup(arenaFile, "arenas-1.x");
            try {
                // Saving an empty configuration clears every arena, including any already in the
                // new layout; only the backup keeps them.
                new YamlConfiguration().save(arenaFile);
            } catch (IOException exception) {
                throw new IllegalStateException("Could not create the 2.0 arena file.", exception);
            }
            getLogger().warning("Legacy arenas were backed up. Recreate them with /setup <name> for the new format.");
        }
    }

    /**
     * Copies the file to <label>-<yyyyMMdd-HHmmss>.yml in the data folder; two backups with the
     * same label in the same second overwrite each other, and a failed copy throws to stop enable.
     */
    private void backup(File source, String label) {
        String timestamp = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")
                .format(LocalDateTime.now());
        File target = new File(getDataFolder(), label + "-" + timestamp + ".yml");
        try {
            Files.copy(source.toPath(), target.toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException exception) {
            throw new IllegalStateException("Could not back up " + source.getName() + ".", exception);
        }
    }
}
