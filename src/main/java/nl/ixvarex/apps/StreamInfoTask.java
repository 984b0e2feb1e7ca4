/*
 * Runs once per instance as an AsyncTask. doInBackground fetches and parses on a worker thread and
 * stores the page and a result code in fields. onPostExecute then hands both to the Listener on
 * the main thread, followed by the parsed info. Any failure yields StreamInfo.none(), with the
 * code telling a failed fetch from an unparsable page.
 */
package nl.ixvarex.apps;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the status page (7.html) of an internet radio server and parses it into a StreamInfo.
 * The page body is one comma-separated line: current listeners, stream status, peak listeners,
 * max listeners, unique listeners, bitrate and the song title (which may itself hold commas).
 */
public class StreamInfoTask extends AsyncTask<String, Void, StreamInfo> implements CancellableTask {

    /**
     * Receives the outcome on the main thread: first the page, then the parsed info.
     */
    public interface Listener {
        void onStreamInfo(StreamInfo info);

        /**
         * @param html the page body, or null when there is none.
         * @param responseCode 200 for a status page; -1 when the page could not be fetched, -3
         *     when it is not a status page.
         */
        void onPageFetched(String html, int responseCode);
    }

    private final Listener listener;
    /**
     * Written on the worker thread and read in onPostExecute; AsyncTask runs the two in that
     * order, so no locking is used.
     */
    private String html;
    private int responseCode;

    public StreamInfoTask(Listener listener) {
        this.listener = listener;
    }

    /**
     * @param urls the stream url, e.g. "http://host:8000" (its 7.html is fetched).
     */
    @Override
    protected StreamInfo doInBackground(String... urls) {
        String url = urls[0];
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url + (url.endsWith("/") ? "7.html" : "/7.html")).openConnection();
            // A server sends the audio stream instead of the page to clients that are not browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                // A non-200 answer takes the same path as a network error, so the listener sees
                // -1, not the HTTP code, and html stays null.
                throw new IOException("HTTP " + responseCode);
            }
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    page.write(buffer, 0, n);
                }
            }
            html = page.toString("UTF-8");
        } catch (IOException e) {
            responseCode = -1;
            return StreamInfo.none();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        // Tags are stripped first, and the limit of 7 keeps the commas of the title:
        // "<body>5,1,9,100,4,128,Me, Myself</body>" gives 5 current listeners and the title "Me,
        // Myself".
        String[] values = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        try {
            if (values.length == 7) {
                return new StreamInfo(Integer.parseInt(values[0].trim()), Integer.parseInt(values[1].trim()),
                    Integer.parseInt(values[2].trim()), Integer.parseInt(values[3].trim()),
                    Integer.parseInt(values[4].trim()), Integer.parseInt(values[5].trim()), values[6].trim());
            }
        } catch (NumberFormatException e) {
            // not a status page
        }
        // Reached with fewer than seven fields or a non-numeric count; html keeps the page so the
        // listener can still show it.
        responseCode = -3;
        return StreamInfo.none();
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        listener.onPageFetched(html, responseCode);
        listener.onStreamInfo(info);
    }
}
