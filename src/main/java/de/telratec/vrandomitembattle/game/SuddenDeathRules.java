package de.telratec.vrandomitembattle.game;

final class SuddenDeathRules {
    private SuddenDeathRules() {
    }

    /**
     * Only a tie between two or more leaders is extended, and only when a winner is required.
     */
    static boolean shouldExtendTiedRound(boolean requireWinner, int leaderCount) {
        return requireWinner && leaderCount > 1;
    }

    // An extension of at least one second, so a configured 0 still moves the limit.
    static int extensionSeconds(int configured) {
        return Math.max(1, configured);
    }

    static boolean stopsItemDeliveries(boolean suddenDeath, boolean configuredStop) {
        return suddenDeath && configuredStop;
    }
}
