package de.telratec.vrandomitembattle.game;

final class TournamentRules {
    private TournamentRules() {
    }

    static boolean complete(int score, int bestOf) {
        return score >= winsToWin(bestOf);
    }

    /**
     * A series has at least one round.
     */
    static int normalizeBestOf(int bestOf) {
        return Math.max(1, bestOf);
    }

    // Best of 3 needs 2 wins, best of 5 needs 3.
    static int winsToWin(int bestOf) {
        return normalizeBestOf(bestOf) / 2 + 1;
    }
}
