/*
 * Lists the ways tracks can be played; only streaming exists.
 */
package nl.ixvarex.apps;

/**
 * How tracks are played.
 */
public enum PlayerType {
    STREAM
}
