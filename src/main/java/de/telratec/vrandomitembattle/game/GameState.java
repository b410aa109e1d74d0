/*
 * Lifecycle states of a session: GameManager treats WAITING and COUNTDOWN as lobby and the rest as
 * an active round.
 */
package de.telratec.vrandomitembattle.game;

public enum GameState {
    WAITING, COUNTDOWN, PREPARING, STARTING, RUNNING, ENDING
}
