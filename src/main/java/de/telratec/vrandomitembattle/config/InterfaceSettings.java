/*
 * Reads menu and item styling from the interface YAML supplied by ConfigurationFiles. The
 * configuration is fetched anew on every lookup through config(). Values are clamped or validated,
 * and invalid entries fall back to the caller's defaults. Texts become components through Messages
 * with placeholders. The three item builders share styledItem, differing only in key prefix and
 * tagging. Inventory helpers derive menu sizes and slot positions.
 */
package de.telratec.vrandomitembattle.config;

import de.telratec.vrandomitembattle.messaging.Messages;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.Sound;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

public final class InterfaceSettings {
	private final ConfigurationFiles files;
	private final Messages messages;

	public InterfaceSettings(ConfigurationFiles files, Messages messages) {
		this.files = files;
		this.messages = messages;
	}

	public String text(String path, String fallback) {
		return config().getString(path, fallback);
	}

	public List<String> strings(String path, List<String> fallback) {
		List<String> configured = config().getStringList(path);
		// An empty list counts as configured only when the key exists, so an explicit empty list
		// overrides the fallback while a missing key does not.
		return configured.isEmpty() && !config().contains(path) ? fallback : configured;
	}

	public Component component(String path, String fallback, Map<String, ?> placeholders) {
		return messages.raw(text(path, fallback), placeholders);
	}

	public List<Component> components(String path, List<String> fallback, Map<String, ?> placeholders) {
		List<String> configured = config().getStringList(path);
		List<String> lines = configured.isEmpty() && !config().contains(path) ? fallback : configured;
		return lines.stream().map(line -> messages.raw(line, placeholders)).toList();
	}

	public Material material(String path, Material fallback) {
		Material material = Material.matchMaterial(text(path, fallback.name()));
		// Unknown names, AIR and materials that cannot be items all yield the fallback.
		return material == null || material == Material.AIR || !material.isItem() ? fallback : material;
	}

	public int slot(String path, int fallback, int inventorySize) {
		// Clamps into 0..size-1, e.g. 40 in a 27-slot inventory becomes 26.
		return Math.max(0, Math.min(Math.max(0, inventorySize - 1), config().getInt(path, fallback)));
	}

	public int relativeSlot(String path, int fallback, int inventorySize) {
		int configured = config().getInt(path, fallback);
		// Negative values count from the end: -1 in 27 slots resolves to 26, and -30 resolves to
		// -3, then clamps to 0.
		int resolved = configured < 0 ? inventorySize + configured : configured;
		return Math.max(0, Math.min(Math.max(0, inventorySize - 1), resolved));
	}

	public int inventorySize(String path, int fallback) {
		int requested = config().getInt(path, fallback);
		// Rounds up to a multiple of 9, then clamps to 9..54: 10 becomes 18, 0 becomes 9, 60
		// becomes 54.
		return Math.max(9, Math.min(54, (requested + 8) / 9 * 9));
	}

	public int menuSize(String path, int entries, int fallbackMaximum, boolean fallbackFixed) {
		int maximum = inventorySize(path + ".size", fallbackMaximum);
		boolean fixed = bool(path + ".fixed-size", fallbackFixed);
		if (fixed) {
			return maximum;
		}
		// The minimum is capped at the maximum so a larger configured minimum cannot exceed it.
		int minimum = Math.min(maximum, inventorySize(path + ".minimum-size", 9));
		// Zero entries are treated as one; 20 entries round up to 27.
		int automatic = Math.max(9, Math.min(54, (Math.max(1, entries) + 8) / 9 * 9));
		// With maximum 54, minimum 18 and 5 entries, automatic is 9 and the result is 18.
		return Math.max(minimum, Math.min(maximum, automatic));
	}

	public List<Integer> entrySlots(String path, int inventorySize) {
		List<?> configured = config().getList(path + ".entry-slots", List.of());
		// Keeps configured order while dropping duplicates; out-of-range or unparseable entries
		// are skipped below.
		Set<Integer> result = new LinkedHashSet<>();
		if (configured != null) {
			for (Object value : configured) {
				Integer slot = parseInteger(value);
				if (slot != null && slot >= 0 && slot < inventorySize) {
					result.add(slot);
				}
			}
		}
		if (!result.isEmpty()) {
			return List.copyOf(result);
		}
		// Used only when no valid explicit slot exists: start 10, step 2 in 27 slots gives 10, 12,
		// ... 26.
		int start = Math.max(0, config().getInt(path + ".entry-start-slot", 0));
		int step = Math.max(1, config().getInt(path + ".entry-slot-step", 1));
		for (int slot = start; slot < inventorySize; slot += step) {
			result.add(slot);
		}
		return List.copyOf(result);
	}

	public int ticks(String path, int fallback) {
		return Math.max(0, config().getInt(path, fallback));
	}

	public int integer(String path, int fallback) {
		return config().getInt(path, fallback);
	}

	public boolean bool(String path, boolean fallback) {
		return config().getBoolean(path, fallback);
	}

	public float decimal(String path, float fallback) {
		// Negative volume or pitch is clamped to zero.
		return (float) Math.max(0D, config().getDouble(path, fallback));
	}

	public Sound sound(String path, Sound fallback) {
		NamespacedKey fallbackKey = Registry.SOUNDS.getKey(fallback);
		String configured = text(path, fallbackKey == null ? "entity.player.levelup" : fallbackKey.value()).trim();
		// Legacy constant names such as ENTITY_PLAYER_LEVELUP are tried first
		try {
			Object legacyConstant = Sound.class.getField(configured.toUpperCase(Locale.ROOT)).get(null);
			if (legacyConstant instanceof Sound sound) {
				return sound;
			}
		} catch (ReflectiveOperationException ignored) {
		}
		// Otherwise the text is read as a namespaced key, defaulting to the minecraft namespace,
		// so "entity.player.levelup" becomes "minecraft:entity.player.levelup".
		String value = configured.toLowerCase(Locale.ROOT);
		if (value.indexOf(':') < 0) {
			value = "minecraft:" + value;
		}
		NamespacedKey key = NamespacedKey.fromString(value);
		Sound sound = key == null ? null : Registry.SOUNDS.get(key);
		// An unparseable key or an unregistered sound yields the fallback.
		return sound == null ? fallback : sound;
	}

	public ItemStack item(String path, Material fallbackMaterial, String fallbackName, List<String> fallbackLore,
			Map<String, ?> placeholders, NamespacedKey key) {
		return styledItem(path, "", fallbackMaterial, fallbackName, fallbackLore, placeholders, key);
	}

	public ItemStack menuItem(String path, Material fallbackMaterial, String fallbackName, List<String> fallbackLore,
			Map<String, ?> placeholders) {
		// Reads prefixed keys such as "item-material" and "item-name" under path, and adds no data
		// tag.
		return styledItem(path, "item-", fallbackMaterial, fallbackName, fallbackLore, placeholders, null);
	}

	public ItemStack prefixedItem(String path, String prefix, Material fallbackMaterial, String fallbackName,
			List<String> fallbackLore, Map<String, ?> placeholders) {
		return styledItem(path, prefix, fallbackMaterial, fallbackName, fallbackLore, placeholders, null);
	}

	public void fillEmpty(Inventory inventory, String menuPath) {
		String path = menuPath + ".filler";
		if (!bool(path + ".enabled", false)) {
			return;
		}
		for (int slot = 0; slot < inventory.getSize(); slot++) {
			if (inventory.getItem(slot) == null) {
				// Builds a separate filler item for each empty slot; slots already holding an item
				// are left alone.
				inventory.setItem(slot, item(path, Material.GRAY_STAINED_GLASS_PANE, " ", List.of(), Map.of(), null));
			}
		}
	}

	public void setGlint(ItemStack item, boolean glint) {
		// Items without meta are left unchanged.
		if (item == null || !item.hasItemMeta()) {
			return;
		}
		ItemMeta meta = item.getItemMeta();
		meta.setEnchantmentGlintOverride(glint);
		item.setItemMeta(meta);
	}

	public void playSound(Player player, String path, Sound fallback) {
		// Sounds play only when enabled is explicitly true.
		if (!bool(path + ".enabled", false)) {
			return;
		}
		player.playSound(player.getLocation(), sound(path + ".sound", fallback), decimal(path + ".volume", 1F),
				decimal(path + ".pitch", 1F));
	}

	private ItemStack styledItem(String path, String prefix, Material fallbackMaterial, String fallbackName,
			List<String> fallbackLore, Map<String, ?> placeholders, NamespacedKey key) {
		// With path "menus.main" and prefix "item-", keys such as "menus.main.item-material" are
		// read.
		String property = path + "." + prefix;
		Material selectedMaterial = material(property + "material", fallbackMaterial);
		ItemStack item = new ItemStack(selectedMaterial);
		// Clamped to 1..max stack size of the chosen material.
		int amount = Math.max(1, Math.min(selectedMaterial.getMaxStackSize(), config().getInt(property + "amount", 1)));
		item.setAmount(amount);
		ItemMeta meta = item.getItemMeta();
		meta.itemName(component(property + "name", fallbackName, placeholders));
		List<Component> lore = components(property + "lore", fallbackLore, placeholders);
		if (!lore.isEmpty()) {
			meta.lore(lore);
		}
		meta.setEnchantmentGlintOverride(bool(property + "glow", false));
		meta.setHideTooltip(bool(property + "hide-tooltip", false));
		meta.setUnbreakable(bool(property + "unbreakable", false));
		// The default -1 means unset; only non-negative values are applied.
		int customModelData = config().getInt(property + "custom-model-data", -1);
		if (customModelData >= 0) {
			meta.setCustomModelData(customModelData);
		}
		List<String> configuredFlags = strings(property + "flags", List.of());
		List<ItemFlag> flags = new ArrayList<>();
		for (String configuredFlag : configuredFlags) {
			try {
				// Unknown flag names are dropped silently.
				flags.add(ItemFlag.valueOf(configuredFlag.trim().toUpperCase(Locale.ROOT)));
			} catch (IllegalArgumentException ignored) {
			}
		}
		if (!flags.isEmpty()) {
			meta.addItemFlags(flags.toArray(ItemFlag[]::new));
		}
		if (key != null) {
			// Tags the item with byte 1 under the given key.
			meta.getPersistentDataContainer().set(key, PersistentDataType.BYTE, (byte) 1);
		}
		item.setItemMeta(meta);
		return item;
	}

	private Integer parseInteger(Object value) {
		// Numbers are truncated through intValue, and other values are parsed as trimmed text;
		// failures give null.
		if (value instanceof Number number) {
			return number.intValue();
		}
		if (value == null) {
			return null;
		}
		try {
			return Integer.parseInt(String.valueOf(value).trim());
		} catch (NumberFormatException ignored) {
			return null;
		}
	}

	private YamlConfiguration config() {
		return files.interfaceConfig();
	}
}
