/*
 * Lists each tracked statistic with its hyphenated key, used as a YAML path segment and, with
 * hyphens turned to underscores, as the SQL column name.
 */
package de.telratec.vrandomitembattle.stats;

public enum StatType {
    GAMES("games"),
    WINS("wins"),
    KILLS("kills"),
    DEATHS("deaths"),
    DAMAGE_DEALT("damage-dealt"),
    DAMAGE_TAKEN("damage-taken"),
    ITEMS_RECEIVED("items-received"),
    DISCONNECTS("disconnects"),
    CURRENT_WIN_STREAK("current-win-streak"),
    BEST_WIN_STREAK("best-win-streak");

    private final String column;

    StatType(String column) {
        this.column = column;
    }

    public String column() {
        return column;
    }
}
