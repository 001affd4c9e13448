/*
 * doInBackground turns a stream URI into its status-page URL, fetches the page, cuts out the text
 * between <body> and </body> and splits it into a TrackEntry. On any failure it returns null and
 * leaves the uri and an error code in fields, which onPostExecute reads to call onError and then
 * hand the listener an empty entry, so onTrackResult is called on every run. That state belongs to
 * one run per instance.
 */
package com.pritetix.aghanirrailjazs;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a stream server's SHOUTcast v1 status page: for the stream uri
 * scheme://host[:port]/anything it fetches scheme://host[:port]/7.html, whose body is
 * "current,status,peak,max,unique,bitrate,song title".
 */
public class StreamTrackInfoTask extends TrackInfoTask<String, TrackEntry> {
    /** The response is not a status page. */
    static final int NOT_A_STATUS_PAGE = -1;
    /** The page could not be fetched. */
    static final int FETCH_FAILED = -2;
    /** The status page's line does not parse. */
    static final int MALFORMED_STATUS = -3;

    /**
     * Reading stops once this many bytes are held; the last read may add up to one more 4 KiB
     * buffer, so a page is at most about 20 KiB.
     */
    private static final int MAX_PAGE_BYTES = 16 * 1024;

    public interface DownloadListener {
        void onError(String uri, int errorCode);

        void onTrackResult(TrackEntry result);
    }

    private final DownloadListener listener;
    private String uri;
    private int errorCode;

    public StreamTrackInfoTask(DownloadListener listener) {
        this.listener = listener;
    }

    static String statusPageUrl(String streamUri) {
        Uri parsed = Uri.parse(streamUri);
        if (parsed.getScheme() == null || parsed.getEncodedAuthority() == null) {
            return null;
        }
        return parsed.getScheme() + "://" + parsed.getEncodedAuthority() + "/7.html";
    }

    @Override
    protected TrackEntry doInBackground(String... uris) {
        uri = uris[0];
        String page;
        try {
            String url = statusPageUrl(uri);
            if (url == null) {
                // A uri without scheme or host counts as a fetch failure.
                errorCode = FETCH_FAILED;
                return null;
            }
            page = fetch(url);
        } catch (IOException | RuntimeException e) {
            errorCode = FETCH_FAILED;
            return null;
        }
        // Null from fetch means the server answered with a status other than 200.
        if (page == null) {
            errorCode = NOT_A_STATUS_PAGE;
            return null;
        }
        // Tags are searched in a lower-cased copy so <BODY> also matches, while the text is cut
        // from the original page.
        String lower = page.toLowerCase();
        int start = lower.indexOf("<body>");
        // Searching from start + 1 keeps </body> after <body>; when <body> is absent, start is -1
        // and the line is empty anyway.
        int end = lower.indexOf("</body>", start + 1);
        String line = start < 0 || end < 0 ? "" : page.substring(start + "<body>".length(), end).trim();
        // The status line starts with the current listener count; any other body is another page.
        if (line.isEmpty() || !Character.isDigit(line.charAt(0))) {
            errorCode = NOT_A_STATUS_PAGE;
            return null;
        }
        // Limit 7 keeps commas in the title: "12,1,40,100,30,128,Artist - Song, Live" gives
        // fields[6] "Artist - Song, Live".
        String[] fields = line.split(",", 7);
        if (fields.length < 7) {
            errorCode = MALFORMED_STATUS;
            return null;
        }
        try {
            // A single non-numeric count marks the whole line malformed, and no partial entry is
            // returned.
            TrackEntry entry = new TrackEntry(fields[6].trim());
            entry.currentListeners = Integer.parseInt(fields[0].trim());
            entry.online = Integer.parseInt(fields[1].trim());
            entry.peakListeners = Integer.parseInt(fields[2].trim());
            entry.maxListeners = Integer.parseInt(fields[3].trim());
            entry.uniqueListeners = Integer.parseInt(fields[4].trim());
            entry.bitrate = Integer.parseInt(fields[5].trim());
            return entry;
        } catch (NumberFormatException e) {
            errorCode = MALFORMED_STATUS;
            return null;
        }
    }

    /** The page's text, or null when the server answers with no page (HTTP status other than 200). */
    private static String fetch(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // SHOUTcast v1 sends the audio stream instead of the page to clients that are not browsers.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        // A timeout raises an IOException, which doInBackground maps to FETCH_FAILED.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while (out.size() < MAX_PAGE_BYTES && (n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            in.close();
            // The capped bytes are decoded as UTF-8.
            return out.toString("UTF-8");
        } finally {
            // Runs on every path, including the non-200 early return.
            connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(TrackEntry entry) {
        if (entry == null) {
            listener.onError(uri, errorCode);
            // After the error is reported, an empty entry replaces null, so onTrackResult never
            // receives null.
            entry = TrackEntry.empty();
        }
        listener.onTrackResult(entry);
    }
}
