package com.nordaria.funnysmsringtones;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * A foreground service that writes the map registered under FILENAME to the app's file of that
 * name on its worker thread, then broadcasts SAVED or ERROR with the extras it was started with.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it goes to the foreground at once.
        startForeground(2, new NotificationCompat.Builder(this, "audio_cache").setSmallIcon(android.R.drawable.stat_sys_download_done).setOngoing(true).build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.nordaria.funnysmsringtones.extra.FILENAME");
        String action = "com.nordaria.funnysmsringtones.AudioCacheSaver.broadcast.ERROR";
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        try {
            if (cache != null) {
                cache.write(getFileStreamPath(fileName));
                action = "com.nordaria.funnysmsringtones.AudioCacheSaver.broadcast.SAVED";
            }
        } catch (IOException e) {
        }
        Intent result = new Intent(action);
        result.addCategory("android.intent.category.DEFAULT");
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
