/*
 * Handles one request per intent on IntentService's worker thread. It reads the item, folder and
 * type extras, then streams the track from an asset, a local file or a URL into a file of the same
 * name under the app's external ringtones folder. It then points the system default for the chosen
 * type at that copy. Success or failure is reported only as a local broadcast that carries the
 * ringtone type back, so the sender can tell which request finished.
 */
package com.cytabex.appssinhala;

import android.app.IntentService;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track (AUDIO_ITEM, assets under AUDIO_FOLDER) to the app's ringtone folder and sets it
 * as the default sound of RINGTONE_TYPE; broadcasts RINGTONE_SET or ERROR (ERROR_MESSAGE).
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.cytabex.appssinhala.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type falls back to TYPE_RINGTONE, and that same value is echoed in the result
        // broadcast.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            File dir = getExternalFilesDir(Environment.DIRECTORY_RINGTONES);
            // The copy takes the last path segment of item.uri as its name; for example,
            // a/b/song.mp3 becomes song.mp3 inside dir.
            File copy = new File(dir, new File(item.uri).getName());
            dir.mkdirs();
            try (InputStream in = open(item, folder); OutputStream out = new FileOutputStream(copy)) {
                byte[] buffer = new byte[16384];
                int n;
                // read returns -1 only at end of stream, so the copy stops there; a read of 0
                // bytes just loops again.
                while ((n = in.read(buffer)) >= 0) {
                    out.write(buffer, 0, n);
                }
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, Uri.fromFile(copy));
            result = new Intent(PREFIX + "RINGTONE_SET");
        } catch (IOException | RuntimeException e) {
            // A missing AUDIO_ITEM throws NullPointerException, which is a RuntimeException, so it
            // too ends in an ERROR broadcast whose message is e.toString().
            result = new Intent(PREFIX + "ERROR").putExtra("com.cytabex.appssinhala.extra.ERROR_MESSAGE", e.toString());
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(PREFIX + "RINGTONE_TYPE", type);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Asset paths join folder and uri with "/", so folder "audio" and uri "t.mp3" open
            // "audio/t.mp3"; a null or empty folder opens uri as given.
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        } else if (item.isLocalFile()) {
            return new FileInputStream(item.uri);
        }
        // Anything that is neither an asset nor a local file is read as a URL.
        return new URL(item.uri).openStream();
    }
}
