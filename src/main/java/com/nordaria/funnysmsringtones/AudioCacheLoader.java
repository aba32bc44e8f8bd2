package com.nordaria.funnysmsringtones;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's cache file FILENAME on its worker thread and registers the map under that name.
 * It broadcasts LOADED, FILE_NOT_FOUND or ERROR with the extras it was started with. A
 * MERGE_AND_DELETE source already marked not found is answered FILE_NOT_FOUND at once.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.nordaria.funnysmsringtones.extra.FILENAME");
        String action = "com.nordaria.funnysmsringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        if (!intent.getBooleanExtra("com.nordaria.funnysmsringtones.extra.MERGE_AND_DELETE", false) || !AudioCacheService.isNotFound(this, fileName)) {
            try {
                AudioCacheService.registerCache(fileName, AudioCacheMap.read(getFileStreamPath(fileName)));
                action = "com.nordaria.funnysmsringtones.AudioCacheLoader.broadcast.LOADED";
            } catch (FileNotFoundException e) {
            } catch (IOException e) {
                action = "com.nordaria.funnysmsringtones.AudioCacheLoader.broadcast.ERROR";
            }
        }
        Intent result = new Intent(action);
        result.addCategory("android.intent.category.DEFAULT");
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
