/*
 * Mutable per-player record of a session: id, name, the snapshot taken on joining, alive flag,
 * team, chosen team and disconnect time.
 */
package de.telratec.vrandomitembattle.game;

import java.util.UUID;

public final class Participant {
    private final UUID playerId; private final String playerName; private final PlayerSnapshot snapshot;
    /**
     * selectedTeam starts at -1, and disconnectedAt at 0, which connected() reads as connected.
     */
    private boolean alive; private int team; private int selectedTeam = -1; private long disconnectedAt;
    public Participant(UUID playerId, String playerName, PlayerSnapshot snapshot) {
        this.playerId = playerId; this.playerName = playerName; this.snapshot = snapshot; }
    public UUID playerId() { return playerId; }
    public String playerName() { return playerName; }
    public PlayerSnapshot snapshot() { return snapshot; }
    public boolean alive() { return alive; }
    public void alive(boolean alive) { this.alive = alive; }
    public int team() { return team; }
    public void team(int team) { this.team = team; }
    public int selectedTeam() { return selectedTeam; }
    public void selectedTeam(int selectedTeam) { this.selectedTeam = selectedTeam; }
    public boolean connected() { return disconnectedAt == 0L; }
    public long disconnectedAt() { return disconnectedAt; }
    /**
     * Negative times clamp to 0, so passing 0 marks the player connected again.
     */
    public void disconnectedAt(long disconnectedAt) { this.disconnectedAt = Math.max(0L, disconnectedAt); }
}
