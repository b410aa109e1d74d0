/*
 * Turns configured and free-form text into Adventure components by parsing it with MiniMessage
 * after swapping `%name%` placeholders by plain string replacement, so placeholder values may
 * themselves carry MiniMessage tags. Keyed messages are read under `messages.` in the messages
 * configuration, and when a key is absent they fall back first to a small built-in table and then
 * to a red "Missing message" line. The editable path rewrites literal fragments of any text using
 * the `raw-text` section of the language configuration. The fragment map and its regex are rebuilt
 * lazily, only when `language()` returns a different object than it did on the last build.
 */
package de.telratec.vrandomitembattle.messaging;

import de.telratec.vrandomitembattle.config.ConfigurationFiles;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

public final class Messages {
    private final ConfigurationFiles configurationFiles;
    private final MiniMessage miniMessage = MiniMessage.miniMessage();
    /**
     * Identity of the language configuration the fragment map and pattern were last built from;
     * null before the first build.
     */
    private YamlConfiguration cachedLanguage;
    /**
     * Maps each literal fragment to its replacement text; empty until a build finds at least one
     * enabled entry.
     */
    private Map<String, String> editableFragments = Map.of();
    /**
     * Null whenever there is nothing to rewrite, which makes `editableText` return its input
     * untouched.
     */
    private Pattern editableFragmentPattern;

    public Messages(ConfigurationFiles configurationFiles) {
        this.configurationFiles = configurationFiles;
    }

    public void send(CommandSender receiver, String key, Map<String, ?> placeholders) {
        receiver.sendMessage(component(key, placeholders));
    }

    public void send(CommandSender receiver, String key) {
        send(receiver, key, Map.of());
    }

    public Component component(String key, Map<String, ?> placeholders) {
        ConfigurationSection config = configurationFiles.messages();
        String prefix = config.getString("messages.prefix", "<aqua><bold>VRandomItemBattle</bold></aqua>");
        String message = configuredMessage(config, key);
        // The prefix and message are joined with `<reset>` so the prefix's styling does not run
        // into the message, and placeholders are replaced in the prefix as well.
        return miniMessage.deserialize(replace(prefix + " <reset>" + message, placeholders));
    }

    public Component raw(String text) {
        return miniMessage.deserialize(text);
    }

    public Component raw(String text, Map<String, ?> placeholders) {
        return miniMessage.deserialize(replace(text, placeholders));
    }

    public Component configured(String text, Map<String, ?> placeholders) {
        String prefix = configurationFiles.messages().getString("messages.prefix", "<aqua><bold>VRandomItemBattle</bold></aqua>");
        // A null text yields just the prefix followed by the reset tag.
        return miniMessage.deserialize(replace(prefix + " <reset>" + (text == null ? "" : text), placeholders));
    }

    public Component editable(String text) {
        return miniMessage.deserialize(editableText(text));
    }

    public Component editable(String text, Map<String, ?> placeholders) {
        return miniMessage.deserialize(replace(editableText(text), placeholders));
    }

    /**
     * Same lookup as `component` but without the prefix.
     */
    public Component plain(String key, Map<String, ?> placeholders) {
        String message = configuredMessage(configurationFiles.messages(), key);
        return miniMessage.deserialize(replace(message, placeholders));
    }

    private String configuredMessage(ConfigurationSection config, String key) {
        // The configured value wins, then `COMPATIBILITY_DEFAULTS`, then a marker, e.g. an unknown
        // key "foo" renders as "Missing message: foo" in red.
        return config.getString("messages." + key, COMPATIBILITY_DEFAULTS.getOrDefault(key, "<red>Missing message: " + key));
    }

    private static final Map<String, String> COMPATIBILITY_DEFAULTS = Map.of(
            "world-preparing", "<yellow>Creating a fresh copy of <aqua>%map%<yellow>...",
            "world-preparation-failed", "<red>The fresh map world could not be prepared. The round returned to the lobby.",
            "ending-countdown", "<gold>Returning to the lobby in <yellow>%seconds%s<gold>...",
            "halftime", "<gold><bold>HALFTIME!</bold> <yellow>Random items now arrive every <white>%interval% <yellow>seconds.",
            "sudden-death-items-stopped", "<dark_red><bold>NO MORE ITEMS!</bold> <red>Sudden Death has begun.",
            "halftime-title", "<gold><bold>HALFTIME</bold>",
            "halftime-subtitle", "<yellow>Item deliveries have slowed down to every <white>%interval%s",
            "sudden-death-map", "<dark_red><bold>FINAL ARENA</bold> <gray>Living players were moved to <red>%map%<gray>."
    );

    /**
     * Replacements run one after another in map iteration order, so a value that contains another
     * key's `%token%` can be replaced again by a later entry; `String.valueOf` renders a null
     * value as "null".
     */
    private String replace(String text, Map<String, ?> placeholders) {
        String result = text;
        for (Map.Entry<String, ?> entry : placeholders.entrySet()) {
            result = result.replace("%" + entry.getKey() + "%", String.valueOf(entry.getValue()));
        }
        return result;
    }

    private String editableText(String text) {
        refreshEditableFragments();
        // A null text becomes "", while empty text or the absence of any fragment returns the
        // input as is.
        if (text == null || text.isEmpty() || editableFragmentPattern == null) {
            return text == null ? "" : text;
        }
        Matcher matcher = editableFragmentPattern.matcher(text);
        StringBuilder result = new StringBuilder(text.length());
        while (matcher.find()) {
            String match = matcher.group();
            // The pattern is built from the map's keys, so every match should find its
            // replacement; the default keeps the matched text unchanged otherwise.
            String replacement = editableFragments.getOrDefault(match, match);
            // Quoting keeps `$` and `\` in replacement text literal instead of being read as group
            // references.
            matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    private void refreshEditableFragments() {
        YamlConfiguration language = configurationFiles.language();
        // A reference comparison, so editing a loaded configuration in place does not trigger a
        // rebuild; only a new object does.
        if (language == cachedLanguage) {
            return;
        }
        cachedLanguage = language;
        ConfigurationSection section = language == null ? null : language.getConfigurationSection("raw-text");
        if (section == null) {
            editableFragments = Map.of();
            editableFragmentPattern = null;
            return;
        }
        // Keys are walked in sorted order, so when two entries share the same `match`, the
        // alphabetically later key's text overwrites the earlier one.
        List<String> keys = section.getKeys(false).stream()
                .sorted()
                .toList();
        Map<String, String> replacements = new LinkedHashMap<>();
        for (String key : keys) {
            // Entries count as enabled unless they set `enabled: false`.
            if (!section.getBoolean(key + ".enabled", true)) {
                continue;
            }
            String match = section.getString(key + ".match", "");
            // A missing `text` defaults to the match itself, which leaves that fragment unchanged.
            String replacement = section.getString(key + ".text", match);
            if (!match.isEmpty()) {
                replacements.put(match, replacement);
            }
        }
        editableFragments = Map.copyOf(replacements);
        List<String> matches = replacements.keySet().stream()
                .sorted(Comparator.comparingInt(String::length).reversed())
                .toList();
        editableFragmentPattern = matches.isEmpty()
                ? null
                : Pattern.compile(matches.stream().map(Pattern::quote).reduce((left, right) -> left + "|" + right).orElse(""));
    }
}
