package com.nordaria.funnysmsringtones;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * A foreground service that records a finished download in a cache file that is no longer
 * current: KEY is marked downloaded at PATH in the map of AUDIO_CACHE_FILENAME (the registered
 * one, else the file's), and the file is written back. It broadcasts SAVED or ERROR with the
 * extras it was started with.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it goes to the foreground at once.
        startForeground(3, new NotificationCompat.Builder(this, "audio_cache").setSmallIcon(android.R.drawable.stat_sys_download_done).setOngoing(true).build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.nordaria.funnysmsringtones.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.nordaria.funnysmsringtones.extra.KEY");
        String path = intent.getStringExtra("com.nordaria.funnysmsringtones.extra.PATH");
        String action = "com.nordaria.funnysmsringtones.AudioCacheUpdater.broadcast.SAVED";
        try {
            File file = getFileStreamPath(fileName);
            AudioCacheMap cache = AudioCacheService.getCache(fileName);
            if (cache == null) {
                cache = AudioCacheMap.read(file);
            }
            cache.setFileName(key, new File(path).getName());
            cache.setDownloaded(key, true);
            cache.write(file);
        } catch (IOException e) {
            action = "com.nordaria.funnysmsringtones.AudioCacheUpdater.broadcast.ERROR";
        }
        Intent result = new Intent(action);
        result.addCategory("android.intent.category.DEFAULT");
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
