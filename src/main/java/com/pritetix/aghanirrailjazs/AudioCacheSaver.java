/*
 * IntentService that writes an AudioCacheMap, received as a parcelable extra, to an app-private
 * file in the toBytes form AudioCacheLoader reads back. It answers with a broadcast limited to
 * this package whose action ends in SAVED or ERROR and which echoes FILENAME.
 */
package com.pritetix.aghanirrailjazs;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map to the app-private file FILENAME and broadcasts SAVED, or ERROR when
 * it cannot.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String fileName = intent.getStringExtra("com.pritetix.aghanirrailjazs.extra.FILENAME");
        final AudioCacheMap cache = intent.getParcelableExtra("com.pritetix.aghanirrailjazs.extra.AUDIO_CACHE");
        // Stays ERROR for a missing name, a missing map or a failed write.
        String result = "ERROR";
        if (fileName != null && fileName.length() > 0 && cache != null) {
            // MODE_PRIVATE replaces the earlier contents rather than appending to them.
            try (FileOutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
                out.write(cache.toBytes());
                result = "SAVED";
            } catch (IOException e) {
                // The ERROR result stays.
            }
        }
        sendBroadcast(new Intent("com.pritetix.aghanirrailjazs.AudioCacheSaver.broadcast." + result)
                .setPackage(getPackageName())
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.pritetix.aghanirrailjazs.extra.FILENAME", fileName));
    }
}
