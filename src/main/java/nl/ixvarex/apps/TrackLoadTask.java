package nl.ixvarex.apps;

/**
 * Type of a track-loading field that is only ever cleared; it has no members.
 */
final class TrackLoadTask {
}
