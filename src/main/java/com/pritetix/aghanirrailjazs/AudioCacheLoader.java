/*
 * IntentService that turns the cache file into an AudioCacheMap on its worker thread and answers
 * with a broadcast limited to this package. Callers start it with the FILENAME extra and listen
 * for the LOADED or ERROR action; the reply always echoes the FILENAME it got, so a receiver can
 * match it to its request.
 */
package com.pritetix.aghanirrailjazs;

import android.app.IntentService;
import android.content.Intent;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the app-private cache file FILENAME and broadcasts LOADED with the map as AUDIO_CACHE, or
 * ERROR when the file cannot be read. A file that does not exist yet loads as an empty map.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String fileName = intent.getStringExtra("com.pritetix.aghanirrailjazs.extra.FILENAME");
        // Built as ERROR up front and switched to LOADED only after a full read, so a missing or
        // empty name and every failure still send exactly one reply.
        final Intent result = new Intent("com.pritetix.aghanirrailjazs.AudioCacheLoader.broadcast.ERROR")
                .setPackage(getPackageName())
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.pritetix.aghanirrailjazs.extra.FILENAME", fileName);
        if (fileName != null && fileName.length() > 0) {
            final File file = getFileStreamPath(fileName);
            try {
                AudioCacheMap cache = new AudioCacheMap();
                if (file.exists()) {
                    // Sized from the file length, then filled by readFully, which throws
                    // EOFException if the file ends early.
                    final byte[] bytes = new byte[(int) file.length()];
                    try (FileInputStream in = new FileInputStream(file)) {
                        new DataInputStream(in).readFully(bytes);
                    }
                    // fromBytes throws IOException on truncated data and IllegalArgumentException
                    // for an unknown state name; both leave the ERROR action.
                    cache = AudioCacheMap.fromBytes(bytes);
                }
                result.setAction("com.pritetix.aghanirrailjazs.AudioCacheLoader.broadcast.LOADED")
                        .putExtra("com.pritetix.aghanirrailjazs.extra.AUDIO_CACHE", cache);
            } catch (IOException | IllegalArgumentException e) {
                // The ERROR action stays.
            }
        }
        sendBroadcast(result);
    }
}
