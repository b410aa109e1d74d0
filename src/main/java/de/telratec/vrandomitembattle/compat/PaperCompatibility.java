/*
 * Reads a player's maximum health and builds Adventure titles from tick counts. The max-health
 * attribute is looked up once by its namespaced key in the attribute registry. Both health methods
 * check that lookup before using it.
 */
package de.telratec.vrandomitembattle.compat;

import java.time.Duration;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;

import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Player;

public final class PaperCompatibility {
	/**
	 * Resolved once when the class loads. It is null when the registry has no entry for the key.
	 */
	private static final Attribute MAX_HEALTH = Registry.ATTRIBUTE.get(NamespacedKey.minecraft("max_health"));

	private PaperCompatibility() {
	}

	public static double maximumHealth(Player player) {
		AttributeInstance attribute = MAX_HEALTH == null ? null : player.getAttribute(MAX_HEALTH);
		// Falls back to 20 when either the registry lookup or the player's attribute instance is
		// missing.
		return attribute == null ? 20D : attribute.getValue();
	}

	public static AttributeInstance maximumHealthAttribute(Player player) {
		return MAX_HEALTH == null ? null : player.getAttribute(MAX_HEALTH);
	}

	public static Title title(Component title, Component subtitle, int fadeInTicks, int stayTicks, int fadeOutTicks) {
		return Title.title(title, subtitle, Title.Times.times(duration(fadeInTicks), duration(stayTicks), duration(fadeOutTicks)));
	}

	private static Duration duration(int ticks) {
		// One tick is 50 ms and negative counts are clamped to zero, so 10 ticks gives 500 ms and
		// -5 gives 0.
		return Duration.ofMillis(Math.max(0L, ticks) * 50L);
	}
}
