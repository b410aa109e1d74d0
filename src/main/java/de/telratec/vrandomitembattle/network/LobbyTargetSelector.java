/*
 * Parses comma-separated server selectors, in which a star matches any run of characters, and
 * resolves them into lists of proxy server names. isValid enforces limits on length, selector
 * count and characters. directTargets and matchingTargets both return nothing for invalid
 * expressions: the first returns only literal names, and the second filters a supplied server
 * collection through the patterns. Both drop the current server and collapse names that differ
 * only in case to one entry.
 */
package de.telratec.vrandomitembattle.network;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/** Bounded wildcard syntax for proxy targets: names separated by commas. `*` matches any run of characters. */
public final class LobbyTargetSelector {
    private static final int MAX_EXPRESSION_LENGTH = 512;
    private static final int MAX_SELECTORS = 32;
    /**
     * Each selector must be 1 to 64 letters, digits, underscores, dots, hyphens or stars; a
     * selector with an inner space fails here.
     */
    private static final Pattern TOKEN = Pattern.compile("[A-Za-z0-9_.\\-*]{1,64}");

    private LobbyTargetSelector() {
    }

    public static boolean isValid(final String expression) {
        if (expression == null || expression.isBlank() || expression.length() > MAX_EXPRESSION_LENGTH) return false;
        // The split limit of -1 keeps trailing empty pieces, so "lobby," or "a,,b" is rejected
        // here before selectors() would silently drop the empty entries.
        if (Arrays.stream(expression.split(",", -1)).anyMatch(String::isBlank)) return false;
        final List<String> selectors = selectors(expression);
        if (selectors.isEmpty() || selectors.size() > MAX_SELECTORS) return false;
        for (final String selector : selectors) {
            // A selector made only of stars, such as "*" or "**", would match every server and is
            // refused.
            if (!TOKEN.matcher(selector).matches() || selector.chars().allMatch(character -> character == '*')) {
                return false;
            }
        }
        return true;
    }

    public static String normalize(final String expression) {
        return String.join(",", selectors(expression));
    }

    public static boolean usesWildcard(final String expression) {
        return selectors(expression).stream().anyMatch(selector -> selector.indexOf('*') >= 0);
    }

    /**
     * Only literal selectors count: "game-*" does not explicitly contain "game-1" even though
     * matches() would accept it.
     */
    public static boolean explicitlyContains(final String expression, final String serverName) {
        if (serverName == null || serverName.isBlank()) return false;
        return selectors(expression).stream()
                .filter(selector -> selector.indexOf('*') < 0)
                .anyMatch(selector -> selector.equalsIgnoreCase(serverName.trim()));
    }

    static List<String> directTargets(final String expression, final String currentServer) {
        // Any wildcard makes this return an empty list; wildcard expressions resolve only through
        // matchingTargets against a supplied server collection.
        if (!isValid(expression) || usesWildcard(expression)) return List.of();
        return unique(selectors(expression).stream()
                .filter(selector -> currentServer == null || !selector.equalsIgnoreCase(currentServer.trim()))
                .toList());
    }

    static List<String> matchingTargets(
            final String expression,
            final Collection<String> availableServers,
            final String currentServer) {
        if (!isValid(expression) || availableServers == null) return List.of();
        final List<String> selectors = selectors(expression);
        final List<String> matches = new ArrayList<>();
        for (final String server : availableServers) {
            // Null, blank and current-server entries are skipped, with names compared trimmed and
            // ignoring case; because && binds tighter than ||, the current-server test applies
            // only when one is given.
            if (server == null || server.isBlank()
                    || currentServer != null && server.trim().equalsIgnoreCase(currentServer.trim())) {
                continue;
            }
            final String normalized = server.trim();
            if (selectors.stream().anyMatch(selector -> matches(selector, normalized))) {
                matches.add(normalized);
            }
        }
        // Results come back in alphabetical order ignoring case before near-duplicates are
        // collapsed.
        matches.sort(String.CASE_INSENSITIVE_ORDER);
        return unique(matches);
    }

    private static boolean matches(final String selector, final String server) {
        if (selector.indexOf('*') < 0) return selector.equalsIgnoreCase(server);
        // Example: "game-*-eu" splits into "game-" and "-eu" and becomes ^\Qgame-\E.*\Q-eu\E$,
        // matching "GAME-7-EU". The -1 limit keeps the empty trailing part of "game-*", so the
        // trailing .* is still emitted.
        final String[] parts = selector.split("\\*", -1);
        final StringBuilder regex = new StringBuilder("^");
        for (int index = 0; index < parts.length; index++) {
            if (index > 0) regex.append(".*");
            regex.append(Pattern.quote(parts[index]));
        }
        return Pattern.compile(regex.append('$').toString(), Pattern.CASE_INSENSITIVE).matcher(server).matches();
    }

    private static List<String> selectors(final String expression) {
        if (expression == null) return List.of();
        return Arrays.stream(expression.split(",", -1))
                .map(String::trim)
                .filter(selector -> !selector.isEmpty())
                .toList();
    }

    private static List<String> unique(final Collection<String> values) {
        final Map<String, String> unique = new LinkedHashMap<>();
        // Lowercased keys make "Game1" and "game1" one entry; putIfAbsent keeps the first spelling
        // seen, and the LinkedHashMap preserves input order.
        for (final String value : values) unique.putIfAbsent(value.toLowerCase(Locale.ROOT), value);
        return List.copyOf(unique.values());
    }
}
