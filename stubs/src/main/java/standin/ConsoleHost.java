// Stand-in for the Paper server (not Paper): the console host that loads the plugin and plays the players.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.Sign;
import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.FoodLevelChangeEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Score;
import org.bukkit.scoreboard.Scoreboard;

/**
 * The console host: creates the server in a folder, loads and enables the plugin, runs the main thread at
 * 20 ticks a second and executes one action per input line, in order, each on the main thread.
 *
 * <pre>java -cp &lt;stubs jar + deps&gt; standin.ConsoleHost &lt;serverFolder&gt; [pluginJarOrClassesDir]</pre>
 */
public final class ConsoleHost {
    private static final Object END = new Object();

    private final StandInServer server;
    private final StandInScheduler scheduler;

    private ConsoleHost(StandInServer server) {
        this.server = server;
        this.scheduler = server.getScheduler();
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("Usage: java -cp <stubs jar + deps> standin.ConsoleHost <serverFolder> [pluginJarOrClassesDir]");
            System.exit(2);
        }
        File plugin = args.length > 1 ? new File(args[1]) : findDefaultPlugin(new File("."));
        run(System.in, new File(args[0]), plugin, Boolean.getBoolean("standin.manualTime"));
        System.exit(0);
    }

    /**
     * As {@link #run(InputStream, File, File)}; with manualTime the ticks do not run by themselves: one tick runs
     * after each line and "wait" runs its ticks at once (fast, repeatable tests).
     */
    public static StandInServer run(InputStream input, File serverFolder, File plugin, boolean manualTime) throws Exception {
        prepareFolder(serverFolder);
        StandInServer server = new StandInServer(serverFolder, manualTime);
        ConsoleHost host = new ConsoleHost(server);
        BlockingQueue<Object> lines = new LinkedBlockingQueue<>();
        server.setShutdownHandler(() -> lines.add(END));
        host.scheduler.runOnMain(() -> Bukkit.createWorld(new WorldCreator("world")));
        if (plugin == null) {
            StandInLog.error("No plugin given and no target/VRandomItemBattle-*.jar found; running without a plugin", null);
        } else {
            try {
                JavaPlugin loaded = host.scheduler.callOnMain(() -> StandInPluginLoader.load(server, plugin.getAbsoluteFile()));
                host.scheduler.runOnMain(() -> server.getPluginManager().enablePlugin(loaded));
            } catch (Exception e) {
                StandInLog.error("Could not load plugin " + plugin, e);
            }
        }
        StandInLog.info("Done! The stand-in server is running; type \"help\" for the line syntax.");

        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) lines.add(line);
            } catch (IOException e) {
                StandInLog.error("Could not read the input", e);
            } finally {
                lines.add(END);
            }
        }, "Console input");
        reader.setDaemon(true);
        reader.start();

        while (!server.isStopping()) {
            Object next = lines.poll(100, TimeUnit.MILLISECONDS);
            if (next == null) continue;
            if (next == END) break;
            if (!host.handle((String) next)) break;
        }
        server.stop();
        return server;
    }

    /** Creates the server folder, plugins/ and plugins/bStats/config.yml (enabled: false) when missing. */
    public static void prepareFolder(File serverFolder) throws IOException {
        File bstats = new File(serverFolder, "plugins/bStats");
        bstats.mkdirs();
        File config = new File(bstats, "config.yml");
        if (!config.exists()) Files.writeString(config.toPath(), "enabled: false\n", StandardCharsets.UTF_8);
    }

    /** The newest target/VRandomItemBattle-*.jar below the directory (not original-*); null when there is none. */
    public static File findDefaultPlugin(File directory) throws IOException {
        try (Stream<Path> files = Files.walk(directory.toPath(), 4)) {
            Optional<Path> newest = files
                    .filter(p -> p.getParent() != null && p.getParent().getFileName() != null
                            && p.getParent().getFileName().toString().equals("target"))
                    .filter(p -> {
                        String name = p.getFileName().toString();
                        return name.startsWith("VRandomItemBattle-") && name.endsWith(".jar");
                    })
                    .max(Comparator.comparingLong(p -> p.toFile().lastModified()));
            return newest.map(Path::toFile).orElse(null);
        }
    }

    // ---- lines ----

    /** Executes one line; false when the host should stop. */
    private boolean handle(String raw) {
        String line = raw.strip();
        if (line.isEmpty() || line.startsWith("#")) return true;
        StandInLog.line("> " + line);
        String[] t = line.split("\\s+");
        String word = t[0].toLowerCase(Locale.ROOT);
        try {
            switch (word) {
                case "stop" -> {
                    return false;
                }
                case "help" -> help();
                case "wait" -> {
                    if (t.length != 2) throw new IllegalArgumentException("wait <seconds>");
                    scheduler.advance(Math.max(1, Math.round(Double.parseDouble(t[1]) * 20)));
                    return true;
                }
                case "sleep" -> {
                    if (t.length != 2) throw new IllegalArgumentException("sleep <seconds>");
                    Thread.sleep(Math.round(Double.parseDouble(t[1]) * 1000));
                }
                case "join" -> main(() -> {
                    need(t, 2, "join <player> [op]");
                    if (server.getPlayerExact(t[1]) != null) {
                        StandInLog.line(t[1] + " is already online");
                        return;
                    }
                    server.join(t[1], t.length > 2 && t[2].equalsIgnoreCase("op"));
                });
                case "quit" -> main(() -> {
                    need(t, 2, "quit <player>");
                    Player p = player(t[1]);
                    if (p != null) server.quit(p);
                });
                case "tab" -> main(() -> tab(t, raw.stripLeading()));
                case "hold" -> main(() -> {
                    need(t, 3, "hold <player> <slot 0-8>");
                    Player p = player(t[1]);
                    if (p != null) p.getInventory().setHeldItemSlot(Integer.parseInt(t[2]));
                });
                case "use" -> main(() -> use(t));
                case "click" -> main(() -> click(t));
                case "close" -> main(() -> {
                    need(t, 2, "close <player>");
                    Player p = player(t[1]);
                    if (p != null) p.closeInventory();
                });
                case "tp" -> main(() -> tp(t));
                case "hit" -> main(() -> {
                    need(t, 3, "hit <attacker> <victim> [damage]");
                    Player victim = player(t[2]);
                    Entity attacker = victim == null ? null : attacker(t[1], victim);
                    if (attacker == null || victim == null) return;
                    double damage = t.length > 3 ? Double.parseDouble(t[3]) : 1.0;
                    StandInEntity.hurt(victim, damage, DamageCause.ENTITY_ATTACK, attacker);
                });
                case "damage" -> main(() -> {
                    need(t, 3, "damage <player> <amount> [cause]");
                    Player p = player(t[1]);
                    if (p == null) return;
                    DamageCause cause = t.length > 3 ? DamageCause.valueOf(t[3].toUpperCase(Locale.ROOT)) : DamageCause.CUSTOM;
                    StandInEntity.hurt(p, Double.parseDouble(t[2]), cause, null);
                });
                case "break" -> main(() -> breakBlock(t));
                case "place" -> main(() -> place(t));
                case "sign" -> main(() -> sign(t, line));
                case "look" -> main(() -> look(t));
                case "sneak" -> main(() -> {
                    need(t, 3, "sneak <player> on|off");
                    Player p = player(t[1]);
                    if (p != null) p.setSneaking(t[2].equalsIgnoreCase("on") || t[2].equalsIgnoreCase("true"));
                });
                case "op", "deop" -> main(() -> {
                    need(t, 2, word + " <player>");
                    Player p = player(t[1]);
                    if (p != null) p.setOp(word.equals("op"));
                });
                case "world" -> main(() -> {
                    need(t, 2, "world <name>");
                    World world = Bukkit.createWorld(new WorldCreator(t[1]));
                    StandInLog.line("World " + world.getName() + " loaded (time " + world.getTime() + ", difficulty "
                            + world.getDifficulty() + ", locator_bar " + world.getGameRuleValue("locator_bar") + ")");
                });
                case "explode" -> main(() -> explode(t));
                case "natural" -> main(() -> natural(t));
                case "spawn" -> main(() -> spawn(t));
                case "entities" -> main(() -> entities(t));
                case "see" -> main(() -> see(t));
                case "weather" -> main(() -> weather(t));
                case "hunger" -> main(() -> hunger(t));
                case "border" -> main(() -> {
                    need(t, 2, "border <world>");
                    World world = Bukkit.getWorld(t[1]);
                    if (world == null) StandInLog.line("No world named " + t[1] + " is loaded");
                    else {
                        org.bukkit.WorldBorder border = world.getWorldBorder();
                        StandInLog.line("Border of " + t[1] + ": centre " + border.getCenter().getX() + " " + border.getCenter().getZ()
                                + ", size " + border.getSize() + ", damage " + border.getDamageAmount() + " buffer " + border.getDamageBuffer()
                                + ", warning " + border.getWarningDistance() + " blocks " + border.getWarningTime() + " s");
                    }
                });
                case "inv" -> main(() -> inv(t));
                case "give" -> main(() -> give(t));
                case "drop" -> main(() -> drop(t));
                case "swap" -> main(() -> swap(t));
                case "board" -> main(() -> board(t));
                case "proxy" -> main(() -> {
                    need(t, 3, "proxy <player> <subchannel> [fields...]  e.g. proxy alice GetServers lobby,game-1");
                    Player p = player(t[1]);
                    if (p != null) StandInProxy.reply(p, t[2], Arrays.asList(t).subList(3, t.length));
                });
                case "console" -> {
                    String rest = line.substring(t[0].length()).strip();
                    if (!rest.startsWith("/")) throw new IllegalArgumentException("console /<command ...>");
                    main(() -> server.dispatchCommand(server.getConsoleSender(), rest.substring(1)));
                }
                default -> {
                    if (t.length < 2) {
                        help();
                        return true;
                    }
                    String rest = line.substring(t[0].length()).strip();
                    if (rest.startsWith("/")) {
                        main(() -> {
                            Player p = player(t[0]);
                            if (p != null) server.dispatchCommand(p, rest.substring(1));
                        });
                    } else {
                        // Chat is fired off the main thread, as Paper does.
                        Player p = server.getPlayerExact(t[0]);
                        if (p == null) StandInLog.line("No player named " + t[0] + " is online");
                        else server.chat(p, rest);
                    }
                }
            }
        } catch (IllegalArgumentException e) {
            StandInLog.line("Bad line: " + e.getMessage());
        } catch (Throwable e) {
            StandInLog.error("The line failed: " + line, e);
        }
        // Let one tick pass so that the work the line scheduled for the next tick has run before the next line.
        scheduler.advance(1);
        return true;
    }

    private interface Action0 {
        void run() throws Exception;
    }

    /** Runs the action on the main thread and waits; exceptions are printed with their stack trace. */
    private void main(Action0 action) {
        try {
            scheduler.callOnMain(() -> {
                action.run();
                return null;
            });
        } catch (IllegalArgumentException e) {
            StandInLog.line("Bad line: " + e.getMessage());
        } catch (Exception e) {
            StandInLog.error("Exception while executing the line", e);
        }
    }

    /** The line after its first n words (spacing inside the rest kept). */
    private static String restAfter(String line, int n) {
        String rest = line.stripLeading();
        for (int i = 0; i < n; i++) {
            int space = rest.indexOf(' ');
            int tab = rest.indexOf('\t');
            int cut = space < 0 ? tab : tab < 0 ? space : Math.min(space, tab);
            rest = cut < 0 ? "" : rest.substring(cut).stripLeading();
        }
        return rest;
    }

    private static void need(String[] t, int count, String usage) {
        if (t.length < count) throw new IllegalArgumentException(usage);
    }

    private Player player(String name) {
        Player p = server.getPlayerExact(name);
        if (p == null) StandInLog.line("No player named " + name + " is online");
        return p;
    }

    private Block blockOf(Player p, String[] t, int from) {
        return p.getWorld().getBlockAt(Integer.parseInt(t[from]), Integer.parseInt(t[from + 1]), Integer.parseInt(t[from + 2]));
    }

    private static String plain(Component component) {
        return component == null ? "" : PlainTextComponentSerializer.plainText().serialize(component);
    }

    private void tab(String[] t, String line) {
        need(t, 3, "tab <player>|console /<command ...>");
        CommandSender sender = t[1].equalsIgnoreCase("console") ? server.getConsoleSender() : player(t[1]);
        if (sender == null) return;
        String rest = restAfter(line, 2);
        if (!rest.startsWith("/")) throw new IllegalArgumentException("tab <player> /<command ...>");
        List<String> completions = server.tabComplete(sender, rest.substring(1));
        String name = sender instanceof Player p ? p.getName() : "console";
        if (completions == null) StandInLog.print(name, "tab", "(unknown command)");
        else StandInLog.print(name, "tab", String.join(", ", completions));
    }

    private void use(String[] t) {
        need(t, 2, "use <player> [x y z]");
        Player p = player(t[1]);
        if (p == null) return;
        ItemStack item = p.getInventory().getItemInMainHand();
        if (item != null && item.getType() == Material.AIR) item = null;
        PlayerInteractEvent event;
        if (t.length >= 5) {
            Block block = blockOf(p, t, 2);
            // The face is always UP and the hand always the main hand here, whereas the game
            // reports the face the player actually clicked.
            event = new PlayerInteractEvent(p, Action.RIGHT_CLICK_BLOCK, item, block, BlockFace.UP, EquipmentSlot.HAND);
        } else {
            event = new PlayerInteractEvent(p, Action.RIGHT_CLICK_AIR, item, null, BlockFace.SELF, EquipmentSlot.HAND);
        }
        Bukkit.getPluginManager().callEvent(event);
        // A snowball or egg in hand is thrown, as vanilla does, unless a handler denied the item use.
        if (item != null && (item.getType() == Material.SNOWBALL || item.getType() == Material.EGG)
                && event.useItemInHand() != org.bukkit.event.Event.Result.DENY) {
            p.launchProjectile(item.getType() == Material.EGG ? org.bukkit.entity.Egg.class : org.bukkit.entity.Snowball.class);
            // The snowball or egg is used up in every game mode here; in creative the game leaves
            // the stack whole.
            item.setAmount(item.getAmount() - 1);
            p.getInventory().setItemInMainHand(item.getAmount() > 0 ? item : null);
        }
    }

    private void click(String[] t) {
        need(t, 3, "click <player> <raw slot>");
        Player p = player(t[1]);
        if (p == null) return;
        int raw = Integer.parseInt(t[2]);
        InventoryView view = p.getOpenInventory();
        Inventory top = view.getTopInventory();
        Inventory bottom = view.getBottomInventory();
        int topSize = top.getSize();
        int total = topSize + (bottom instanceof PlayerInventory ? 36 : bottom.getSize());
        if (raw < 0 || raw >= total) throw new IllegalArgumentException("slot " + raw + " is outside the view (0-" + (total - 1) + ")");
        Inventory clicked = raw < topSize ? top : bottom;
        int slot = raw < topSize ? raw : toBottomSlot(bottom, raw - topSize);
        ItemStack current = clicked.getItem(slot);
        ItemStack cursor = view.getCursor();
        boolean currentEmpty = current == null || current.getType() == Material.AIR;
        boolean cursorEmpty = cursor == null || cursor.getType() == Material.AIR;
        // Only these four actions arise and every click counts as a left click; a cursor stack
        // dropped onto a stack of the same item swaps with it here, where the game merges the two.
        InventoryAction action = currentEmpty ? (cursorEmpty ? InventoryAction.NOTHING : InventoryAction.PLACE_ALL)
                : (cursorEmpty ? InventoryAction.PICKUP_ALL : InventoryAction.SWAP_WITH_CURSOR);
        InventoryType.SlotType type = raw >= topSize && bottom instanceof PlayerInventory && slot < 9
                ? InventoryType.SlotType.QUICKBAR : InventoryType.SlotType.CONTAINER;
        InventoryClickEvent event = new InventoryClickEvent(view, type, raw, ClickType.LEFT, action);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) return;
        // The event's handlers may have closed or replaced the view; the move applies to the clicked view.
        clicked.setItem(slot, cursorEmpty ? null : cursor);
        view.setCursor(currentEmpty ? null : current);
    }

    private static int toBottomSlot(Inventory bottom, int local) {
        if (bottom instanceof PlayerInventory) {
            if (local < 27) return local + 9;
            return local - 27;
        }
        return local;
    }

    private void tp(String[] t) {
        need(t, 6, "tp <player> <world> <x> <y> <z>");
        Player p = player(t[1]);
        if (p == null) return;
        World world = Bukkit.getWorld(t[2]);
        if (world == null) {
            StandInLog.line("No world named " + t[2] + " is loaded");
            return;
        }
        Location from = p.getLocation().clone();
        // This move may go to another world and cover any distance, which a client's own movement
        // never does; in the game a player changes worlds only by teleport or portal.
        Location to = new Location(world, Double.parseDouble(t[3]), Double.parseDouble(t[4]), Double.parseDouble(t[5]),
                from.getYaw(), from.getPitch());
        PlayerMoveEvent event = new PlayerMoveEvent(p, from, to);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled() || event.getTo() == null) {
            StandInLog.print(p.getName(), "move", "cancelled");
            return;
        }
        // The stand-in moves the player through the API (a teleport with cause UNKNOWN, printed as "teleport").
        p.teleport(event.getTo(), PlayerTeleportEvent.TeleportCause.UNKNOWN);
    }

    private void breakBlock(String[] t) {
        need(t, 5, "break <player> <x> <y> <z>");
        Player p = player(t[1]);
        if (p == null) return;
        Block block = blockOf(p, t, 2);
        // Breaking starts with a left click on the block; a denied click breaks nothing.
        ItemStack item = p.getInventory().getItemInMainHand();
        PlayerInteractEvent click = new PlayerInteractEvent(p, Action.LEFT_CLICK_BLOCK,
                item == null || item.getType() == Material.AIR ? null : item, block, BlockFace.UP, EquipmentSlot.HAND);
        Bukkit.getPluginManager().callEvent(click);
        if (click.useInteractedBlock() == org.bukkit.event.Event.Result.DENY) return;
        BlockBreakEvent event = new BlockBreakEvent(block, p);
        Bukkit.getPluginManager().callEvent(event);
        // Only the block turns to air: no items drop and no experience appears, whatever the
        // event's drop and experience settings say, whereas in survival the game drops the block's
        // items.
        if (!event.isCancelled()) block.setType(Material.AIR, true);
    }

    /** A primed TNT at that spot explodes (EntityExplodeEvent; the blocks left in its list break). */
    private void explode(String[] t) {
        need(t, 5, "explode <world> <x> <y> <z> [power]");
        World world = Bukkit.getWorld(t[1]);
        if (world == null) throw new IllegalArgumentException("no world named " + t[1] + " is loaded");
        Location at = new Location(world, Double.parseDouble(t[2]), Double.parseDouble(t[3]), Double.parseDouble(t[4]));
        Entity tnt = world.spawnEntity(at, EntityType.TNT);
        world.createExplosion(at, t.length > 5 ? Float.parseFloat(t[5]) : 4F, false, true, tnt);
        tnt.remove();
    }

    /**
     * Fire, fluids and pistons as the world runs them: the event fires and, unless cancelled, its plain effect
     * follows (burn and fade leave AIR, ignite makes FIRE, spread and flow copy the block's type onto the block at
     * its face, a piston pushes the row of blocks before its face one step).
     */
    private void natural(String[] t) {
        need(t, 6, "natural <burn|fade|ignite|spread|flow|piston> <world> <x> <y> <z> [face, DOWN unless given]");
        World world = Bukkit.getWorld(t[2]);
        if (world == null) throw new IllegalArgumentException("no world named " + t[2] + " is loaded");
        Block block = world.getBlockAt(Integer.parseInt(t[3]), Integer.parseInt(t[4]), Integer.parseInt(t[5]));
        BlockFace face = t.length > 6 ? BlockFace.valueOf(t[6].toUpperCase(Locale.ROOT)) : BlockFace.DOWN;
        String kind = t[1].toLowerCase(Locale.ROOT);
        List<Block> moved = new ArrayList<>();
        if (kind.equals("piston")) {
            // The row runs on to the first empty block with no limit and whatever the blocks are,
            // whereas a real piston pushes at most 12 blocks and stops at immovable ones such as
            // obsidian.
            for (Block next = block.getRelative(face); !next.isEmpty(); next = next.getRelative(face)) moved.add(next);
        }
        Block target = kind.equals("spread") || kind.equals("flow") ? block.getRelative(face) : block;
        BlockState after = target.getState();
        after.setType(kind.equals("ignite") ? Material.FIRE : target == block ? Material.AIR : block.getType());
        org.bukkit.event.Event event = switch (kind) {
            case "burn" -> new org.bukkit.event.block.BlockBurnEvent(block, null);
            case "fade" -> new org.bukkit.event.block.BlockFadeEvent(block, after);
            case "ignite" -> new org.bukkit.event.block.BlockIgniteEvent(block,
                    org.bukkit.event.block.BlockIgniteEvent.IgniteCause.SPREAD, (Block) null);
            case "spread" -> new org.bukkit.event.block.BlockSpreadEvent(target, block, after);
            case "flow" -> new org.bukkit.event.block.BlockFromToEvent(block, face);
            case "piston" -> new org.bukkit.event.block.BlockPistonExtendEvent(block, moved, face);
            default -> throw new IllegalArgumentException("natural <burn|fade|ignite|spread|flow|piston> <world> <x> <y> <z> [face]");
        };
        Bukkit.getPluginManager().callEvent(event);
        if (((org.bukkit.event.Cancellable) event).isCancelled()) return;
        if (!kind.equals("piston")) {
            after.update(true);
            return;
        }
        // The far end moves first; the place before the face is left empty.
        for (int i = moved.size() - 1; i >= 0; i--) moved.get(i).getRelative(face).setType(moved.get(i).getType(), true);
        // No piston head takes the emptied place and the piston block is left as it was, whereas
        // an extending piston in the game fills that place with its head.
        if (!moved.isEmpty()) moved.get(0).setType(Material.AIR, true);
    }

    // The attacker of a hit: the online player of that name, else the nearest living entity of that type (e.g. WITHER).
    private Entity attacker(String name, Player victim) {
        if (server.getPlayerExact(name) != null) return server.getPlayerExact(name);
        EntityType type = Arrays.stream(EntityType.values()).filter(e -> e.name().equalsIgnoreCase(name)).findFirst().orElse(null);
        if (type == null) return player(name);
        Entity nearest = victim.getWorld().getLivingEntities().stream().filter(e -> e.getType() == type)
                .min(Comparator.comparingDouble(e -> e.getLocation().distanceSquared(victim.getLocation()))).orElse(null);
        if (nearest == null) StandInLog.line("No " + type + " in " + victim.getWorld().getName());
        return nearest;
    }

    /** A mob spawns there as the game spawns it (CreatureSpawnEvent with the reason, NATURAL unless given). */
    private void spawn(String[] t) {
        need(t, 6, "spawn <world> <type> <x> <y> <z> [reason]");
        World world = Bukkit.getWorld(t[1]);
        if (world == null) throw new IllegalArgumentException("no world named " + t[1] + " is loaded");
        EntityType type = EntityType.valueOf(t[2].toUpperCase(Locale.ROOT));
        Location at = new Location(world, Double.parseDouble(t[3]), Double.parseDouble(t[4]), Double.parseDouble(t[5]));
        StandInEntity entity = StandInEntity.create(type, at);
        if (!(entity instanceof LivingEntity living)) throw new IllegalArgumentException("not a mob: " + t[2]);
        CreatureSpawnEvent event = new CreatureSpawnEvent(living, CreatureSpawnEvent.SpawnReason.valueOf(
                t.length > 6 ? t[6].toUpperCase(Locale.ROOT) : "NATURAL"));
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled() || entity.isDead()) StandInLog.line("The " + type + " did not spawn");
        else ((StandInWorld) world).track(entity);
    }

    /** Prints the entities of a world other than players: type, position, and a mob's target or an item's stack. */
    private void entities(String[] t) {
        need(t, 2, "entities <world>");
        World world = Bukkit.getWorld(t[1]);
        if (world == null) throw new IllegalArgumentException("no world named " + t[1] + " is loaded");
        for (Entity entity : world.getEntities()) {
            if (entity instanceof Player) continue;
            Location at = entity.getLocation();
            String extra = entity instanceof org.bukkit.entity.Mob mob && mob.getTarget() != null ? " target " + mob.getTarget().getName()
                    : entity instanceof Item item ? " " + item.getItemStack().getType() + " x" + item.getItemStack().getAmount() : "";
            StandInLog.line("entity " + entity.getType() + " at " + at.getBlockX() + " " + at.getBlockY() + " " + at.getBlockZ() + extra);
        }
    }

    /** Prints whether the player flies and which online players it can see. */
    private void see(String[] t) {
        need(t, 2, "see <player>");
        Player p = player(t[1]);
        if (p == null) return;
        List<String> seen = new ArrayList<>();
        List<String> hidden = new ArrayList<>();
        for (Player other : server.getOnlinePlayers()) {
            if (other != p) (p.canSee(other) ? seen : hidden).add(other.getName());
        }
        StandInLog.print(p.getName(), "see", (p.isFlying() ? "flying" : "not flying") + ", sees " + String.join(" ", seen)
                + (hidden.isEmpty() ? "" : ", not " + String.join(" ", hidden)));
    }

    /** The weather turns (WeatherChangeEvent, ThunderChangeEvent unless cancelled); prints the weather then. */
    private void weather(String[] t) {
        need(t, 3, "weather <world> clear|rain|thunder");
        World world = Bukkit.getWorld(t[1]);
        if (world == null) throw new IllegalArgumentException("no world named " + t[1] + " is loaded");
        world.setStorm(!t[2].equalsIgnoreCase("clear"));
        world.setThundering(t[2].equalsIgnoreCase("thunder"));
        StandInLog.line("Weather in " + world.getName() + ": storm " + world.hasStorm() + ", thunder " + world.isThundering());
    }

    /** The player's food level drops by the points, as exhaustion does (FoodLevelChangeEvent unless cancelled). */
    private void hunger(String[] t) {
        need(t, 3, "hunger <player> <points>");
        Player p = player(t[1]);
        if (p == null) return;
        // The points come straight off the food level, whereas exhaustion in the game uses up
        // saturation before it lowers food.
        FoodLevelChangeEvent event = new FoodLevelChangeEvent(p, Math.max(0, p.getFoodLevel() - Integer.parseInt(t[2])));
        Bukkit.getPluginManager().callEvent(event);
        if (!event.isCancelled()) p.setFoodLevel(event.getFoodLevel());
    }

    private void place(String[] t) {
        need(t, 6, "place <player> <material> <x> <y> <z>");
        Player p = player(t[1]);
        if (p == null) return;
        Material material = Material.matchMaterial(t[2]);
        if (material == null || !material.isBlock()) throw new IllegalArgumentException("not a block material: " + t[2]);
        Block block = blockOf(p, t, 3);
        BlockState replaced = block.getState();
        ItemStack held = p.getInventory().getItemInMainHand();
        boolean fromHand = held != null && held.getType() == material;
        // When the hand holds another material, the block still goes down from a fresh stack and
        // nothing is taken from the inventory, which a real player cannot do.
        ItemStack item = fromHand ? held : new ItemStack(material);
        block.setType(material, true);
        // The placed-against block is always the one below, whatever side a player would have
        // aimed at.
        BlockPlaceEvent event = new BlockPlaceEvent(block, replaced, block.getRelative(BlockFace.DOWN), item, p, true, EquipmentSlot.HAND);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled() || !event.canBuild()) {
            replaced.update(true, false);
            return;
        }
        if (fromHand) {
            // The held stack shrinks in every game mode, whereas in creative the game keeps it
            // whole.
            if (held.getAmount() > 1) held.setAmount(held.getAmount() - 1);
            else p.getInventory().setItemInMainHand(null);
        }
    }

    private void sign(String[] t, String line) {
        need(t, 6, "sign <player> <x> <y> <z> <line1>|<line2>|<line3>|<line4>");
        Player p = player(t[1]);
        if (p == null) return;
        Block block = blockOf(p, t, 2);
        // The text is everything after the coordinates, split at '|'.
        String rest = restAfter(line, 5);
        String[] parts = rest.split("\\|", -1);
        List<Component> lines = new ArrayList<>();
        for (int i = 0; i < 4; i++) lines.add(Component.text(i < parts.length ? parts[i].strip() : ""));
        // The sign appears without a BlockPlaceEvent and stays even when the change is cancelled,
        // whereas in the game a sign is placed first and edited afterwards.
        block.setType(Material.OAK_SIGN, true);
        SignChangeEvent event = new SignChangeEvent(block, p, lines, Side.FRONT);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) return;
        if (block.getState() instanceof Sign sign) {
            SignSide front = sign.getSide(Side.FRONT);
            for (int i = 0; i < 4; i++) front.line(i, event.line(i));
            sign.update(true, false);
        }
    }

    private void look(String[] t) {
        need(t, 5, "look <player> <x> <y> <z>");
        Player p = player(t[1]);
        if (p == null) return;
        Block block = blockOf(p, t, 2);
        if (!(block.getState() instanceof Sign sign)) {
            StandInLog.print(p.getName(), "look", block.getType().name());
            return;
        }
        StandInLog.print(p.getName(), "look", block.getType().name() + (sign.isWaxed() ? " waxed" : ""));
        for (Side side : Side.values()) {
            SignSide text = sign.getSide(side);
            List<String> lines = new ArrayList<>();
            for (int i = 0; i < 4; i++) lines.add(plain(text.line(i)));
            StandInLog.print(p.getName(), "look ", side.name().toLowerCase(Locale.ROOT) + ": " + String.join(" | ", lines)
                    + " (" + text.getColor() + (text.isGlowingText() ? ", glowing)" : ")"));
        }
    }

    private void inv(String[] t) {
        need(t, 2, "inv <player>");
        Player p = player(t[1]);
        if (p == null) return;
        PlayerInventory inventory = p.getInventory();
        StandInLog.print(p.getName(), "inv", "held slot " + inventory.getHeldItemSlot());
        StringBuilder status = new StringBuilder("level " + p.getLevel() + " xp " + p.getExp() + " health " + p.getHealth()
                + " food " + p.getFoodLevel() + " at " + p.getWorld().getName() + " " + p.getLocation().getX() + " "
                + p.getLocation().getY() + " " + p.getLocation().getZ() + ", effects");
        for (org.bukkit.potion.PotionEffect effect : p.getActivePotionEffects())
            status.append(' ').append(effect.getType().getKey().getKey()).append(':').append(effect.getAmplifier());
        StandInLog.print(p.getName(), "inv", status.toString());
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item == null || item.getType() == Material.AIR) continue;
            StringBuilder text = new StringBuilder().append(slot).append(": ").append(item.getType().name())
                    .append(" x").append(item.getAmount());
            if (item.hasItemMeta()) {
                ItemMeta meta = item.getItemMeta();
                Component name = meta.itemName();
                if (name != null && !plain(name).isEmpty()) text.append(" \"").append(plain(name)).append('"');
                meta.getEnchants().forEach((enchantment, level) -> text.append(' ').append(enchantment.getKey().getKey()).append(':').append(level));
            }
            StandInLog.print(p.getName(), "inv  ", text.toString());
        }
    }

    // Puts items into a slot (0-40, as PlayerInventory numbers them) or adds them as a pickup would.
    private void give(String[] t) {
        need(t, 3, "give <player> <material> [amount] [slot]");
        Player p = player(t[1]);
        if (p == null) return;
        Material material = Material.matchMaterial(t[2]);
        if (material == null || !material.isItem()) throw new IllegalArgumentException("not an item material: " + t[2]);
        ItemStack item = new ItemStack(material, t.length > 3 ? Integer.parseInt(t[3]) : 1);
        if (t.length > 4) p.getInventory().setItem(Integer.parseInt(t[4]), item);
        else p.getInventory().addItem(item);
    }

    // The Q key: the held stack leaves the hand as an item entity unless the event is cancelled.
    private void drop(String[] t) {
        need(t, 2, "drop <player>");
        Player p = player(t[1]);
        if (p == null) return;
        ItemStack held = p.getInventory().getItemInMainHand();
        if (held == null || held.getType() == Material.AIR) return;
        // The whole stack leaves the hand, as Ctrl+Q does, whereas Q alone drops a single item in
        // the game.
        p.getInventory().setItemInMainHand(null);
        Item drop = p.getWorld().dropItem(p.getLocation(), held);
        PlayerDropItemEvent event = new PlayerDropItemEvent(p, drop);
        Bukkit.getPluginManager().callEvent(event);
        if (!event.isCancelled()) return;
        drop.remove();
        p.getInventory().setItemInMainHand(held);
    }

    // The F key: main hand and off-hand trade places unless the event is cancelled.
    private void swap(String[] t) {
        need(t, 2, "swap <player>");
        Player p = player(t[1]);
        if (p == null) return;
        PlayerInventory inventory = p.getInventory();
        PlayerSwapHandItemsEvent event = new PlayerSwapHandItemsEvent(p, inventory.getItemInOffHand(), inventory.getItemInMainHand());
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) return;
        inventory.setItemInMainHand(event.getMainHandItem());
        inventory.setItemInOffHand(event.getOffHandItem());
    }

    private void board(String[] t) {
        need(t, 2, "board <player>");
        Player p = player(t[1]);
        if (p == null) return;
        Scoreboard scoreboard = p.getScoreboard();
        Objective objective = scoreboard == null ? null : scoreboard.getObjective(DisplaySlot.SIDEBAR);
        if (objective == null) {
            StandInLog.print(p.getName(), "board", "(no sidebar)");
            return;
        }
        StandInLog.print(p.getName(), "board", plain(objective.displayName()));
        List<Score> scores = new ArrayList<>();
        for (String entry : scoreboard.getEntries()) {
            Score score = objective.getScore(entry);
            if (score.isScoreSet()) scores.add(score);
        }
        // As the client shows them: highest score first, ties by entry name.
        scores.sort(Comparator.comparingInt(Score::getScore).reversed().thenComparing(Score::getEntry));
        for (Score score : scores) {
            Component custom = score.customName();
            StandInLog.print(p.getName(), "board  ", custom != null ? plain(custom) : score.getEntry());
        }
    }

    private static void help() {
        StandInLog.line(String.join("\n",
                "Lines (one action each):",
                "  join <player> [op] | quit <player> | op <player> | deop <player> | sneak <player> on|off",
                "  <player> /<command ...> | console /<command ...> | <player> <chat text>",
                "  tab <player>|console /<command ...>",
                "  hold <player> <slot 0-8> | use <player> [x y z] | click <player> <raw slot> | close <player>",
                "  give <player> <material> [amount] [slot 0-40] | drop <player> | swap <player>",
                "  tp <player> <world> <x> <y> <z>",
                "  hit <attacker> <victim> [damage] | damage <player> <amount> [cause]",
                "  break <player> <x> <y> <z> | place <player> <material> <x> <y> <z>",
                "  sign <player> <x> <y> <z> <line1>|<line2>|<line3>|<line4>",
                "  look <player> <x> <y> <z>",
                "  world <name> | wait <seconds> | sleep <seconds> | inv <player> | board <player>",
                "  natural <burn|fade|ignite|spread|flow|piston> <world> <x> <y> <z> [face]",
                "  explode <world> <x> <y> <z> [power] | spawn <world> <type> <x> <y> <z> [reason] | entities <world>",
                "  see <player> | weather <world> clear|rain|thunder | hunger <player> <points>",
                "  border <world>",
                "  proxy <player> GetServers <a,b,...> | stop",
                "  blank lines and lines starting with # are skipped"));
    }
}
