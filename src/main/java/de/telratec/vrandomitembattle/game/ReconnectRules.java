package de.telratec.vrandomitembattle.game;

final class ReconnectRules {
    private ReconnectRules() {
    }

    /**
     * Long.MAX_VALUE marks a participant kept after elimination, which never expires again.
     */
    static boolean expired(long now, long disconnectedAt, int graceSeconds) {
        if (disconnectedAt == Long.MAX_VALUE) {
            return false;
        }
        return now - disconnectedAt >= Math.max(0, graceSeconds) * 1000L;
    }
}
