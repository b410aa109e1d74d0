// Stand-in for the Paper server (not Paper): an online player; what the player receives is printed.
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import com.destroystokyo.paper.profile.PlayerProfile;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.damage.DamageSource;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.EntityRegainHealthEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.Plugin;
import org.bukkit.scoreboard.Scoreboard;

public class StandInPlayer extends StandInLivingEntity implements Player {
    private final String name;
    private final PlayerInventory inventory;
    private final Map<UUID, Set<Plugin>> hiddenBy = new HashMap<>();
    private final Map<UUID, Set<Plugin>> shownBy = new HashMap<>();
    private final List<String> particles = new ArrayList<>();
    private InventoryView openView;
    private InventoryView craftingView;
    private GameMode gameMode = GameMode.SURVIVAL;
    private int foodLevel = 20;
    private float saturation = 5F;
    private float exp;
    private int level;
    private boolean allowFlight;
    private boolean flying;
    private boolean sneaking;
    private Scoreboard scoreboard;

    public StandInPlayer(String name, UUID id, boolean op, Location location) {
        super(EntityType.PLAYER, id, location);
        this.name = name;
        setOp(op);
        registerAttribute(Attribute.MOVEMENT_SPEED);
        getAttribute(Attribute.MOVEMENT_SPEED).setBaseValue(0.1D);
        registerAttribute(Attribute.ATTACK_DAMAGE);
        getAttribute(Attribute.ATTACK_DAMAGE).setBaseValue(1D);
        registerAttribute(Attribute.ATTACK_SPEED);
        registerAttribute(Attribute.ARMOR);
        registerAttribute(Attribute.LUCK);
        this.inventory = new StandInPlayerInventory(this);
        if (Bukkit.getServer() != null && Bukkit.getScoreboardManager() != null) {
            this.scoreboard = Bukkit.getScoreboardManager().getMainScoreboard();
        }
    }

    private void print(String kind, String text) {
        System.out.println("[" + name + "] " + kind + ": " + text);
    }

    private static String number(double value) {
        return value == Math.rint(value) && !Double.isInfinite(value) ? Long.toString((long) value)
                : Double.toString(value);
    }

    // ---- records for the host (not Paper) ------------------------------------------------------

    // Particles shown to this player, as "<PARTICLE> x<count>".
    public List<String> recordedParticles() {
        return new ArrayList<>(particles);
    }

    // The saved player data of an earlier login of this UUID (inventory, game mode, health, food,
    // experience, flight, effects), as Paper loads it on join.
    void load(Player saved) {
        inventory.setContents(saved.getInventory().getContents());
        inventory.setHeldItemSlot(saved.getInventory().getHeldItemSlot());
        gameMode = saved.getGameMode();
        getAttribute(Attribute.MAX_HEALTH).setBaseValue(saved.getAttribute(Attribute.MAX_HEALTH).getBaseValue());
        restoreHealth(saved.getHealth());
        foodLevel = saved.getFoodLevel();
        saturation = saved.getSaturation();
        level = saved.getLevel();
        exp = saved.getExp();
        allowFlight = saved.getAllowFlight();
        flying = saved.isFlying();
        addPotionEffects(saved.getActivePotionEffects());
    }

    // Natural regeneration as in vanilla: with a food level of 18 or more, 1 health every 80 ticks
    // (EntityRegainHealthEvent, reason SATIATED).
    @Override
    public void tick() {
        super.tick();
        // Vanilla also requires the naturalRegeneration game rule, adds exhaustion for each heal,
        // and heals every 10 ticks while food is full and saturation remains. This stub checks
        // none of that and times healing from the entity's age instead of a food timer.
        if (foodLevel >= 18 && !isDead() && getHealth() < getMaxHealth() && getTicksLived() % 80 == 0) {
            EntityRegainHealthEvent event = new EntityRegainHealthEvent(this, 1D, EntityRegainHealthEvent.RegainReason.SATIATED);
            Bukkit.getPluginManager().callEvent(event);
            if (!event.isCancelled()) setHealth(Math.min(getMaxHealth(), getHealth() + event.getAmount()));
        }
    }

    // ---- identity and permissions --------------------------------------------------------------

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uniqueId;
    }

    @Override
    public PlayerProfile getPlayerProfile() {
        return new StandInPlayerProfile(uniqueId, name);
    }

    @Override
    public boolean isOnline() {
        return Bukkit.getServer() != null && Bukkit.getPlayer(uniqueId) == this;
    }

    // Ops have every permission; others get the permission's default from plugin.yml.
    @Override
    public boolean hasPermission(String permission) {
        // Paper first checks permissions set on the player, then applies a registered permission's
        // default to op status, so an op is denied a permission whose default is FALSE; here op
        // status alone grants everything, and nothing set on the player is consulted.
        if (isOp()) {
            return true;
        }
        Permission known = Bukkit.getPluginManager().getPermission(permission);
        if (known == null) {
            return false;
        }
        return switch (known.getDefault()) {
            case TRUE -> true;
            case FALSE, OP -> false;
            case NOT_OP -> true;
        };
    }

    // ---- what the player receives ----------------------------------------------------------------

    @Override
    public void sendMessage(Component message) {
        print("chat", plain(message));
    }

    @Override
    public void sendActionBar(Component message) {
        print("actionbar", plain(message));
    }

    @Override
    public void showTitle(Title title) {
        print("title", plain(title.title()) + " | " + plain(title.subtitle()));
    }

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        // Sounds reach only the player's client, which the stand-in does not have.
    }

    @Override
    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
            double offsetZ, double extra) {
        particles.add(particle.name() + " x" + count);
    }

    @Override
    public void sendPluginMessage(Plugin source, String channel, byte[] message) {
        StandInProxy.received(this, channel, message);
    }

    // Prints the kick, then the player leaves: PlayerQuitEvent and removal from the server.
    @Override
    public void kick(Component message) {
        print("kick", plain(message));
        if (!isOnline()) {
            return;
        }
        // the server's quit path: PlayerQuitEvent, inventory closed, removePlayer, quit message
        ((StandInServer) Bukkit.getServer()).quit(this, PlayerQuitEvent.QuitReason.KICKED);
    }

    // ---- movement ------------------------------------------------------------------------------

    // Fires PlayerTeleportEvent; cancelled means no move and false. The event may change the target.
    @Override
    public boolean teleport(Location destination, PlayerTeleportEvent.TeleportCause cause) {
        if (destination == null || destination.getWorld() == null) {
            return false;
        }
        PlayerTeleportEvent event = new PlayerTeleportEvent(this, getLocation(), destination.clone(), cause);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled() || event.getTo() == null || event.getTo().getWorld() == null) {
            return false;
        }
        Location to = event.getTo().clone();
        if (openView != null) {
            closeInventory(InventoryCloseEvent.Reason.TELEPORT);
        }
        moveTo(to);
        setFallDistance(0F);
        print("teleport", to.getWorld().getName() + " " + number(to.getX()) + " " + number(to.getY()) + " "
                + number(to.getZ()));
        return true;
    }

    @Override
    public boolean isSneaking() {
        return sneaking;
    }

    @Override
    public void setSneaking(boolean sneak) {
        this.sneaking = sneak;
    }

    @Override
    public boolean getAllowFlight() {
        return allowFlight;
    }

    @Override
    public void setAllowFlight(boolean flight) {
        this.allowFlight = flight;
        if (!flight) {
            flying = false;
        }
    }

    @Override
    public boolean isFlying() {
        return flying;
    }

    @Override
    public void setFlying(boolean value) {
        if (value && !allowFlight) {
            throw new IllegalArgumentException("Cannot make player fly if getAllowFlight() is false");
        }
        this.flying = value;
    }

    // ---- game mode, food, experience -----------------------------------------------------------

    @Override
    public GameMode getGameMode() {
        return gameMode;
    }

    // Prints the change; flight follows the mode as in vanilla.
    @Override
    public void setGameMode(GameMode mode) {
        // Paper rejects a null mode with IllegalArgumentException and fires
        // PlayerGameModeChangeEvent, which can cancel the change; this stub silently ignores null
        // and changes the mode without any event.
        if (mode == null || mode == gameMode) {
            return;
        }
        gameMode = mode;
        switch (mode) {
            case CREATIVE -> allowFlight = true;
            case SPECTATOR -> {
                allowFlight = true;
                flying = true;
            }
            default -> {
                allowFlight = false;
                flying = false;
            }
        }
        print("gamemode", mode.name());
    }

    @Override
    public int getFoodLevel() {
        return foodLevel;
    }

    @Override
    public void setFoodLevel(int value) {
        this.foodLevel = value;
    }

    @Override
    public float getSaturation() {
        return saturation;
    }

    @Override
    public void setSaturation(float value) {
        this.saturation = Math.min(value, foodLevel);
    }

    @Override
    public float getExp() {
        return exp;
    }

    @Override
    public void setExp(float exp) {
        this.exp = exp;
    }

    @Override
    public int getLevel() {
        return level;
    }

    @Override
    public void setLevel(int level) {
        this.level = level;
    }

    // ---- inventories ---------------------------------------------------------------------------

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    @Override
    public InventoryView getOpenInventory() {
        if (openView != null) {
            return openView;
        }
        if (craftingView == null) {
            Component title = Component.text("Crafting");
            craftingView = new StandInInventoryView(new StandInInventory(this, 5, title), inventory, this, title);
        }
        return craftingView;
    }

    // Fires InventoryOpenEvent; unless cancelled the view is open and the menu is printed.
    @Override
    public InventoryView openInventory(Inventory top) {
        if (top == null) {
            return null;
        }
        if (openView != null) {
            closeInventory(InventoryCloseEvent.Reason.OPEN_NEW);
        }
        Component title = top instanceof StandInInventory standIn && standIn.title() != null ? standIn.title()
                : Component.text("Inventory");
        InventoryView view = new StandInInventoryView(top, inventory, this, title);
        InventoryOpenEvent event = new InventoryOpenEvent(view);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return null;
        }
        openView = view;
        printMenu(view);
        return view;
    }

    // Prints the open menu: its title, then each non-empty slot.
    public void printMenu(InventoryView view) {
        print("menu", plain(view.title()));
        Inventory top = view.getTopInventory();
        for (int slot = 0; slot < top.getSize(); slot++) {
            ItemStack item = top.getItem(slot);
            if (item == null || StandInWorld.isAir(item.getType())) {
                continue;
            }
            StringBuilder line = new StringBuilder();
            line.append("[").append(name).append("] menu   ").append(slot).append(": ")
                    .append(item.getType().name()).append(" x").append(item.getAmount());
            if (item.hasItemMeta()) {
                ItemMeta meta = item.getItemMeta();
                String itemName = meta.hasItemName() ? plain(meta.itemName())
                        : meta.hasDisplayName() ? plain(meta.displayName()) : null;
                if (itemName != null) {
                    line.append(" \"").append(itemName).append('"');
                }
                List<Component> lore = meta.hasLore() ? meta.lore() : null;
                if (lore != null) {
                    for (Component loreLine : lore) {
                        line.append(" | ").append(plain(loreLine));
                    }
                }
            }
            System.out.println(line);
        }
    }

    @Override
    public void closeInventory() {
        closeInventory(InventoryCloseEvent.Reason.PLUGIN);
    }

    private void closeInventory(InventoryCloseEvent.Reason reason) {
        InventoryView view = openView;
        if (view == null) {
            return;
        }
        openView = null;
        Bukkit.getPluginManager().callEvent(new InventoryCloseEvent(view, reason));
    }

    // ---- scoreboard and visibility -------------------------------------------------------------

    @Override
    public Scoreboard getScoreboard() {
        if (scoreboard == null && Bukkit.getServer() != null) {
            scoreboard = Bukkit.getScoreboardManager().getMainScoreboard();
        }
        return scoreboard;
    }

    @Override
    public void setScoreboard(Scoreboard scoreboard) {
        if (scoreboard == null) {
            throw new IllegalArgumentException("Scoreboard cannot be null");
        }
        this.scoreboard = scoreboard;
    }

    @Override
    public void hidePlayer(Plugin plugin, Player player) {
        hideEntity(plugin, player);
    }

    @Override
    public void showPlayer(Plugin plugin, Player player) {
        showEntity(plugin, player);
    }

    @Override
    public boolean canSee(Player player) {
        return canSee((Entity) player);
    }

    @Override
    public void hideEntity(Plugin plugin, Entity entity) {
        if (entity == null || entity == this) {
            return;
        }
        UUID id = entity.getUniqueId();
        hiddenBy.computeIfAbsent(id, key -> new HashSet<>()).add(plugin);
        removeFrom(shownBy, id, plugin);
    }

    @Override
    public void showEntity(Plugin plugin, Entity entity) {
        if (entity == null || entity == this) {
            return;
        }
        UUID id = entity.getUniqueId();
        removeFrom(hiddenBy, id, plugin);
        shownBy.computeIfAbsent(id, key -> new HashSet<>()).add(plugin);
    }

    private static void removeFrom(Map<UUID, Set<Plugin>> map, UUID id, Plugin plugin) {
        Set<Plugin> plugins = map.get(id);
        if (plugins != null) {
            plugins.remove(plugin);
            if (plugins.isEmpty()) {
                map.remove(id);
            }
        }
    }

    // Visible-by-default entities are seen unless a plugin hid them; the others only once shown.
    @Override
    public boolean canSee(Entity entity) {
        if (entity == null) {
            return false;
        }
        UUID id = entity.getUniqueId();
        if (entity.isVisibleByDefault()) {
            return !hiddenBy.containsKey(id);
        }
        return shownBy.containsKey(id);
    }

    // ---- death and respawn ---------------------------------------------------------------------

    // The vanilla-like death message for the last damage cause and the causing entity.
    private String deathMessage(DamageSource source) {
        Entity killer = source == null ? null : source.getCausingEntity();
        String by = killer != null && killer != this ? killer.getName() : null;
        DamageCause cause = lastCause;
        lastCause = null;
        if (cause == null) {
            return name + " died";
        }
        // Vanilla builds a translatable component from the damage type and covers many more cases;
        // this stub returns plain English for the causes listed and a generic line for all others.
        return switch (cause) {
            case ENTITY_EXPLOSION, BLOCK_EXPLOSION -> by == null ? name + " blew up" : name + " was blown up by " + by;
            case PROJECTILE -> by == null ? name + " was shot" : name + " was shot by " + by;
            case ENTITY_ATTACK, ENTITY_SWEEP_ATTACK -> by == null ? name + " died" : name + " was slain by " + by;
            case VOID -> name + " fell out of the world";
            case FALL -> name + " hit the ground too hard";
            case FIRE, FIRE_TICK -> name + " burned to death";
            case LAVA -> name + " tried to swim in lava";
            case DROWNING -> name + " drowned";
            case WITHER -> name + " withered away";
            case MAGIC, POISON -> name + " was killed by magic";
            case STARVATION -> name + " starved to death";
            default -> by == null ? name + " died" : name + " died because of " + by;
        };
    }

    // Fires PlayerDeathEvent, broadcasts its message, drops the inventory (unless kept) and
    // respawns the player at the default world's spawn with full health.
    @Override
    protected void die(DamageSource source) {
        World world = getWorld();
        boolean keep = world != null && Boolean.parseBoolean(world.getGameRuleValue("keepInventory"));
        List<ItemStack> drops = new ArrayList<>();
        if (!keep) {
            for (int slot = 0; slot < inventory.getSize(); slot++) {
                ItemStack item = inventory.getItem(slot);
                if (item != null && !StandInWorld.isAir(item.getType())) {
                    drops.add(item);
                }
            }
        }
        Component message = Component.text(deathMessage(source));
        PlayerDeathEvent event = new PlayerDeathEvent(this, source, drops, keep ? 0 : Math.min(100, level * 7),
                message);
        event.setKeepInventory(keep);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            restoreHealth(Math.max(1D, getHealth()));
            return;
        }
        if (event.deathMessage() != null && world != null
                && Boolean.parseBoolean(world.getGameRuleValue("showDeathMessages"))) {
            Bukkit.broadcast(event.deathMessage());
        }
        System.out.println("[" + name + "] died");
        Location deathSpot = getLocation();
        if (!event.getKeepInventory()) {
            inventory.clear();
            if (deathSpot != null && deathSpot.getWorld() != null) {
                for (ItemStack drop : event.getDrops()) {
                    if (drop != null && !StandInWorld.isAir(drop.getType())) {
                        deathSpot.getWorld().dropItemNaturally(deathSpot, drop);
                    }
                }
            }
            exp = 0F;
            level = 0;
        }
        closeInventory(InventoryCloseEvent.Reason.DEATH);
        clearActivePotionEffects();
        restoreHealth(getMaxHealth());
        foodLevel = 20;
        saturation = 5F;
        setFireTicks(0);
        setFallDistance(0F);
        setVelocity(null);
        // In Paper the player stays dead until respawning, and PlayerRespawnEvent chooses the
        // spot, using a set bed or anchor; this stub respawns at once at the first world's spawn
        // and fires no respawn event.
        List<World> worlds = Bukkit.getWorlds();
        if (!worlds.isEmpty()) {
            moveTo(worlds.get(0).getSpawnLocation());
        }
    }
}
