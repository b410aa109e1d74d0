/*
 * Fills a target configuration section with every key it lacks from a defaults section. It walks
 * all default paths deeply, creates missing sections, and copies default comments where the target
 * has none. The returned count covers only leaf values that were added.
 */
package de.telratec.vrandomitembattle.config;

import org.bukkit.configuration.ConfigurationSection;

public final class ConfigDefaultsMerger {
	private ConfigDefaultsMerger() {
	}

	public static int mergeMissing(ConfigurationSection target, ConfigurationSection defaults) {
		int added = 0;
		for (String path : defaults.getKeys(true)) {
			// Skips paths under a value the user set as a plain value, e.g. target "menu: 5" with
			// default "menu.size", so that value is kept rather than turned into a section.
			if (hasScalarAncestor(target, path)) {
				continue;
			}
			if (defaults.isConfigurationSection(path)) {
				// contains with ignoreDefault true counts only keys actually stored in target, not
				// defaults attached to it.
				if (!target.contains(path, true)) {
					target.createSection(path);
				}
				copyMissingComments(target, defaults, path);
				continue;
			}
			if (target.contains(path, true)) {
				copyMissingComments(target, defaults, path);
				continue;
			}
			target.set(path, defaults.get(path));
			copyMissingComments(target, defaults, path);
			added++;
		}
		return added;
	}

	private static boolean hasScalarAncestor(ConfigurationSection target, String path) {
		// Tests each prefix that ends before a dot: for "a.b.c" it checks "a" then "a.b".
		for (int separator = path.indexOf('.'); separator > 0; separator = path.indexOf('.', separator + 1)) {
			String parent = path.substring(0, separator);
			if (target.contains(parent) && !target.isConfigurationSection(parent)) {
				return true;
			}
		}
		return false;
	}

	private static void copyMissingComments(ConfigurationSection target, ConfigurationSection defaults, String path) {
		if (target.getComments(path).isEmpty() && !defaults.getComments(path).isEmpty()) {
			target.setComments(path, defaults.getComments(path));
		}
		if (target.getInlineComments(path).isEmpty() && !defaults.getInlineComments(path).isEmpty()) {
			target.setInlineComments(path, defaults.getInlineComments(path));
		}
	}
}
