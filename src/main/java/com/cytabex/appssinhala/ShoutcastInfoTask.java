/*
 * Fetches the status page from the stream's own host and port, strips HTML tags from the body and
 * parses what is left into a ShoutcastInfo, all on the background thread. An unparsable line or
 * any Exception along the way returns ShoutcastInfo.empty() instead, so the listener is handed a
 * ShoutcastInfo rather than null.
 */
package com.cytabex.appssinhala;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads a stream server's status page ("/7.html") and hands the listener a ShoutcastInfo, or
 * ShoutcastInfo.empty() when there is none.
 */
public class ShoutcastInfoTask extends TrackInfoTask<String> {

    public interface Listener {
        void onShoutcastInfo(ShoutcastInfo info);
    }

    private final Listener shoutcastListener;

    public ShoutcastInfoTask(Listener listener) {
        // The base listener stays null, so results reach the caller only through shoutcastListener
        // in onPostExecute below.
        super(null);
        this.shoutcastListener = listener;
    }

    /**
     * Left empty because doInBackground is replaced and uses no retriever.
     */
    @Override
    protected void setSource(MediaMetadataRetriever retriever, String source) {
    }

    @Override
    protected Object doInBackground(String... streamUris) {
        Uri stream = Uri.parse(streamUris[0]);
        try {
            // Uri.getPort gives -1 when the stream URI names no port, and URL then uses the
            // scheme's default port.
            URL status = new URL(stream.getScheme(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) status.openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // Stream servers answer browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[1024];
                int n;
                // The cap is checked after each read, so the body stops growing once it reaches
                // 65536 bytes and can end up to one buffer over, at most 65535 + 1024 = 66559
                // bytes.
                while ((n = in.read(buffer)) >= 0 && body.size() < 65536) {
                    body.write(buffer, 0, n);
                }
            } finally {
                connection.disconnect();
            }
            // ISO-8859-1 maps each byte to one char, so decoding cannot fail; for example,
            // "<body>3,1,5,10,4,128,Song</body>" becomes "3,1,5,10,4,128,Song".
            String text = new String(body.toByteArray(), StandardCharsets.ISO_8859_1)
                    .replaceAll("<[^>]*>", "").trim();
            ShoutcastInfo info = ShoutcastInfo.parse(text);
            return info == null ? ShoutcastInfo.empty() : info;
        } catch (Exception e) {
            return ShoutcastInfo.empty();
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (shoutcastListener != null) {
            shoutcastListener.onShoutcastInfo((ShoutcastInfo) result);
        }
    }
}
