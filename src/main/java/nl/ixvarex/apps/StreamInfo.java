/*
 * An immutable snapshot of one server status line as StreamInfoTask parses it. When nothing could
 * be parsed, the single instance returned by none() takes its place.
 */
package nl.ixvarex.apps;

/**
 * The status of an internet radio server, as its 7.html page gives it.
 */
public class StreamInfo {
    /**
     * Shared, so none() always returns the same object; that makes an identity check (info ==
     * StreamInfo.none()) tell "no data" apart from a real reading with zeros.
     */
    private static final StreamInfo NONE = new StreamInfo(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** Non-zero when the server has a source (is on the air). */
    public final int online;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String currentSong;

    StreamInfo(int currentListeners, int online, int peakListeners, int maxListeners, int uniqueListeners,
            int bitrate, String currentSong) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.currentSong = currentSong;
    }

    /**
     * The shared "no information" instance; callers compare with it by identity.
     */
    public static StreamInfo none() {
        return NONE;
    }

    /**
     * The title of the song on the air, or "" when unknown.
     */
    public String getCurrentSong() {
        return currentSong;
    }
}
