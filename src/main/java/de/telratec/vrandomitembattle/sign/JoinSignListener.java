/*
 * Bukkit listener that creates, uses and protects join signs. A sign edit carrying a configured
 * marker is checked for admin rights and a live arena session, then registered and rendered on the
 * next tick. Right clicks on registered signs are passed to JoinSignService.join. Only sneaking
 * admins can break these signs, and explosions spare them. Every handler runs at HIGHEST priority
 * and ignores events that are already cancelled.
 */
package de.telratec.vrandomitembattle.sign;

import de.telratec.vrandomitembattle.game.GameManager;
import de.telratec.vrandomitembattle.messaging.Messages;

import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.block.Sign;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.plugin.java.JavaPlugin;

public final class JoinSignListener implements Listener {
    private final JavaPlugin plugin;
    private final JoinSignRepository signs;
    private final JoinSignService service;
    private final GameManager games;
    private final Messages messages;
    private final PlainTextComponentSerializer plainText = PlainTextComponentSerializer.plainText();

    public JoinSignListener(
            final JavaPlugin plugin,
            final JoinSignRepository signs,
            final JoinSignService service,
            final GameManager games,
            final Messages messages) {
        this.plugin = plugin;
        this.signs = signs;
        this.service = service;
        this.games = games;
        this.messages = messages;
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onSignChange(final SignChangeEvent event) {
        final int markerLine = Math.max(0, Math.min(3, plugin.getConfig().getInt("join-signs.creation.marker-line", 1) - 1));
        final int arenaLine = Math.max(0, Math.min(3, plugin.getConfig().getInt("join-signs.creation.arena-line", 2) - 1));
        final String marker = this.plainText.serialize(event.line(markerLine)).trim();
        List<String> markers = plugin.getConfig().getStringList("join-signs.creation.markers");
        // An empty or missing markers list falls back to the two built-in markers; matching
        // ignores case and surrounding spaces.
        if (markers.isEmpty()) markers = List.of("[rib]", "[vrib]");
        // Signs without a marker are not handled here at all.
        if (markers.stream().noneMatch(configured -> configured.equalsIgnoreCase(marker))) return;
        final Player player = event.getPlayer();
        // A marked sign is cancelled when signs are disabled or the player lacks admin rights.
        if (!this.service.enabled() || !player.hasPermission("vrandomitembattle.admin")) {
            event.setCancelled(true);
            this.messages.send(player, "sign-protected");
            return;
        }
        final String arenaName = this.plainText.serialize(event.line(arenaLine)).trim();
        // A live session is required, and the name registered and shown is taken from the
        // session's arena rather than from the typed text.
        if (this.games.session(arenaName) == null) {
            event.setCancelled(true);
            this.messages.send(player, "sign-arena-missing");
            return;
        }
        this.signs.register(event.getBlock(), this.games.session(arenaName).arena().name());
        this.messages.send(player, "sign-created", Map.of("arena", this.games.session(arenaName).arena().name()));
        // Rendering waits one tick because the typed lines are applied to the sign after the
        // event's handlers finish, which would overwrite an immediate update.
        this.plugin.getServer().getScheduler().runTask(this.plugin,
                () -> this.service.update(event.getBlock(), this.games.session(arenaName).arena().name()));
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onInteract(final PlayerInteractEvent event) {
        // The interact event fires once per hand, so only the main hand is handled to avoid
        // joining twice. Only a right click joins; a left click is left to breaking.
        if (event.getHand() != EquipmentSlot.HAND || event.getAction() != Action.RIGHT_CLICK_BLOCK
                || event.getClickedBlock() == null
                || !(event.getClickedBlock().getState() instanceof Sign)) {
            return;
        }
        // Signs that are not in the repository keep their normal behaviour.
        final JoinSign sign = this.signs.find(event.getClickedBlock());
        if (sign == null) return;
        // A registered join sign consumes the click and joins the player instead.
        event.setCancelled(true);
        this.service.join(event.getPlayer(), sign);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBreak(final BlockBreakEvent event) {
        final JoinSign sign = this.signs.find(event.getBlock());
        if (sign == null) return;
        // A sneaking admin removes the registration, and the block then breaks normally because
        // the event is left uncancelled.
        if (event.getPlayer().hasPermission("vrandomitembattle.admin") && event.getPlayer().isSneaking()) {
            this.signs.remove(event.getBlock());
            this.messages.send(event.getPlayer(), "sign-removed");
            return;
        }
        event.setCancelled(true);
        this.messages.send(event.getPlayer(), "sign-protected");
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onExplosion(final EntityExplodeEvent event) {
        // Registered join signs are taken out of the explosion's block list so they survive, while
        // other blocks still break.
        event.blockList().removeIf(block -> this.signs.find(block) != null);
    }
}
