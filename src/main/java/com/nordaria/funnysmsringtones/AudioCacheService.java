/*
 * Keeps an in-memory audio cache map for one named cache file and drives separate worker services
 * for downloading, loading, saving and updating entries. The service starts those workers with
 * intents, then listens for their local broadcasts and passes each result on to the app as its own
 * AudioCache broadcast. A static registry maps cache file names to maps, so a map can be found by
 * name. Per-instance state holds the current, loading, saving and deferred file names, the set of
 * URLs in flight, a download counter and change and save timestamps. A load asked for during a
 * save waits until the saver reports back. When the last counted download ends, the service saves
 * the map if it changed and leaves the foreground.
 */
package com.nordaria.funnysmsringtones;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Callers reach this class as an AudioCacheListener. Each listener method forwards to the current
 * cacheMap and returns a neutral value when the map is null, which is the case after onDestroy.
 */
public class AudioCacheService extends Service implements AudioCacheListener {
    /**
     * Static, so every instance shares it. registerCache creates it lazily as a ConcurrentHashMap
     * keyed by cache file name. startSaving registers the map here just before it hands only the
     * file name to AudioCacheSaver.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Set in onCreate. Every outgoing broadcast goes through this LocalBroadcastManager, so it is
     * delivered only inside the app process.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Optional extra observer, called after the STATUS_CHANGE broadcast for each status change;
     * null skips it.
     */
    private AudioCacheListener.StatusListener listener;
    /**
     * Name of the file a save is running for, or empty when none is. A second save of the same
     * name is dropped while this is set, and loadFile defers itself until it is cleared. Saver
     * results for any other name are ignored.
     */
    private String savingFileName;
    /**
     * When the running save started. SAVED records it as the save time, so a change made while
     * the saver writes stays unsaved.
     */
    private long savingStartTime;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the load in progress, or empty. loadFile drops a repeat request for this name, and
     * loader CANCELLED, FILE_NOT_FOUND and ERROR results count only when they name it.
     */
    private String loadingFileName;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloads handed to FileDownloader that have not yet ended. It is raised in
     * download and lowered by each finishing result for a current or pending URL. It is clamped at
     * zero, and reaching zero triggers saveIfChanged and stopForeground.
     */
    private int activeDownloads;
    /**
     * Set on every map status change and after a load or merge; hasUnsavedChanges compares it with
     * lastSavedTime.
     */
    private long lastChangeTime;
    private long lastSavedTime;
    /**
     * Source URIs with a download in flight, added by download and by DOWNLOADING broadcasts. The
     * field is reset to null once the set empties, and isPending treats null as empty.
     */
    private Set<String> pendingUrls;
    /**
     * Name of the cache file that cacheMap belongs to. It stays empty until setCurrentFile runs,
     * and saves to an empty name are skipped.
     */
    String currentFileName = "";
    /**
     * A load that arrived while a save was running. Only the latest such name is kept, and the
     * saver receiver starts it once the save ends.
     */
    private String pendingFileName = "";
    /**
     * Delete callback given to every map this service adopts. It turns the result into a DELETED
     * broadcast, or into an ERROR broadcast carrying a formatted message.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onFileDeleted(String fromUri, String toPath, boolean deleted) {
            if (deleted) {
                AudioCacheService.this.broadcastDeleted(fromUri, toPath);
            } else {
                AudioCacheService.this.broadcastErrorMessage(fromUri, AudioCacheService.this.getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };
    /**
     * Field initializers run in declaration order, so mapListener must stay above this line or the
     * map would receive null. The status listener is attached later, in onCreate, because
     * mapStatusListener is declared below this field.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(this.mapListener);
    /**
     * Every status change in the adopted map comes through here. Stamping lastChangeTime is what
     * makes hasUnsavedChanges true, and so what lets saveIfChanged write the map.
     */
    private AudioCacheListener.StatusListener mapStatusListener = new AudioCacheListener.StatusListener() {
        @Override
        public final void onStatusChanged(String fileName, CacheItem.Status status) {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.nordaria.funnysmsringtones.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory("android.intent.category.DEFAULT");
            // The status goes out as its enum name string, so receivers must map it back with
            // CacheItem.Status.valueOf.
            intent.putExtra("com.nordaria.funnysmsringtones.extra.STATUS", status.name());
            intent.putExtra("com.nordaria.funnysmsringtones.extra.FILE", fileName);
            AudioCacheService.this.broadcastManager.sendBroadcast(intent);
            if (AudioCacheService.this.listener != null) {
                AudioCacheService.this.listener.onStatusChanged(fileName, status);
            }
        }
    };

    /**
     * Handles AudioCacheLoader results. A LOADED with MERGE_AND_DELETE folds another cache file
     * into the current one. A plain LOADED acts only for currentFileName, and CANCELLED,
     * FILE_NOT_FOUND and ERROR act only for loadingFileName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.nordaria.funnysmsringtones.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.nordaria.funnysmsringtones.extra.FILENAME");
                // A LOADED without a file name is dropped, so nothing is broadcast.
                if (fileName == null || fileName.length() <= 0) {
                    return;
                }
                // In the merge path, the map the loader registered under fileName is adopted as
                // the current map after merging it with the previous current map. It is then
                // re-registered under currentFileName. Finally the loaded file is deleted from
                // disk, flagged as not found in preferences, and removed from the registry.
                boolean mergeAndDelete = intent.getBooleanExtra("com.nordaria.funnysmsringtones.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // Merge the loaded cache into the current one, then drop the loaded file.
                    boolean merged = false;
                    // Merging a file into itself is skipped, as is any name with no registered
                    // map; neither case broadcasts anything.
                    if (fileName != null && fileName.length() > 0 && !fileName.equals(AudioCacheService.this.currentFileName)) {
                        AudioCacheMap cache = AudioCacheService.getCache(fileName);
                        if (cache != null) {
                            // Rewiring both listeners makes the adopted map's later status changes
                            // and deletes reach this service.
                            cache.deleteListener = AudioCacheService.this.mapListener;
                            cache.statusListener = AudioCacheService.this.mapStatusListener;
                            // The merge is skipped when both references are the same map or there
                            // is no current map.
                            if (cache != AudioCacheService.this.cacheMap && AudioCacheService.this.cacheMap != null) {
                                cache.merge(AudioCacheService.this.cacheMap);
                            }
                            AudioCacheService.this.cacheMap = cache;
                            // Registering under currentFileName means later saves of the current
                            // file write the adopted, merged map.
                            AudioCacheService.registerCache(AudioCacheService.this.currentFileName, AudioCacheService.this.cacheMap);
                            File file = AudioCacheService.this.getFileStreamPath(fileName);
                            String path = file.getAbsolutePath();
                            if (file.exists()) {
                                // The delete runs in the background, and its result is ignored.
                                FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                                    @Override
                                    public final void onComplete(boolean success) {
                                    }
                                });
                                deleter.execute(path);
                            }
                            // The persisted flag makes isNotFound return true for this name from
                            // now on.
                            AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                            if (fileName != null && fileName.length() > 0 && AudioCacheService.cacheMaps != null) {
                                // This drops the registry entry under the loaded name only. The
                                // same map object stays reachable under currentFileName.
                                AudioCacheService.cacheMaps.remove(fileName);
                            }
                            merged = true;
                        }
                    }
                    if (merged) {
                        // Stamping the change time makes the next saveIfChanged write the merged
                        // content.
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(fileName);
                        return;
                    }
                    return;
                }
                // A plain LOADED for currentFileName calls setCurrentFile with transfer on, which
                // adopts the loaded map and merges the previous map into it. If no map was
                // registered for that name, setCurrentFile creates an empty one. Its follow-up
                // loadFile then returns at once, because loadingFileName still holds this name.
                if (fileName.equals(AudioCacheService.this.currentFileName)) {
                    AudioCacheService.this.setCurrentFile(fileName, true);
                    if (fileName.equals(AudioCacheService.this.pendingFileName)) {
                        AudioCacheService.this.pendingFileName = "";
                    }
                    // Stamping the change time here makes hasUnsavedChanges true right after a
                    // load, so the next saveIfChanged writes the file.
                    AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                    AudioCacheService.this.broadcastLoaded(fileName);
                    // Clearing the name last lets a new loadFile for the same file start again.
                    AudioCacheService.this.loadingFileName = "";
                }
            } else if ("com.nordaria.funnysmsringtones.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.nordaria.funnysmsringtones.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastCancelled(fileName);
                    AudioCacheService.this.loadingFileName = "";
                }
            } else if ("com.nordaria.funnysmsringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.nordaria.funnysmsringtones.extra.FILENAME");
                // A missing file in a merge is only flagged as not found. A missing file for the
                // tracked load becomes a generic error broadcast.
                if (intent.getBooleanExtra("com.nordaria.funnysmsringtones.extra.MERGE_AND_DELETE", false)) {
                    AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFileName = "";
                }
            } else if ("com.nordaria.funnysmsringtones.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.nordaria.funnysmsringtones.extra.FILENAME");
                // Loader errors during a merge are ignored without a broadcast.
                if (intent.getBooleanExtra("com.nordaria.funnysmsringtones.extra.MERGE_AND_DELETE", false)) {
                    return;
                }
                if (fileName == null || !fileName.equals(AudioCacheService.this.loadingFileName)) {
                    return;
                }
                AudioCacheService.this.broadcastError();
                AudioCacheService.this.loadingFileName = "";
            }
        }
    }

    /**
     * Handles AudioCacheSaver results, but only for the name in savingFileName. SAVED, CANCELLED
     * and ERROR each clear savingFileName and then start the deferred load, if there is one. The
     * clearing must come first: loadFile checks savingFileName and would otherwise just defer the
     * load again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.nordaria.funnysmsringtones.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.nordaria.funnysmsringtones.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    // Recording the time the save started makes hasUnsavedChanges false until the
                    // next status change, including one made while the saver wrote.
                    AudioCacheService.this.lastSavedTime = AudioCacheService.this.savingStartTime;
                    Intent intent2 = new Intent();
                    intent2.setAction("com.nordaria.funnysmsringtones.AudioCache.broadcast.SAVED");
                    intent2.addCategory("android.intent.category.DEFAULT");
                    intent2.putExtra("com.nordaria.funnysmsringtones.extra.FILENAME", fileName);
                    AudioCacheService.this.broadcastManager.sendBroadcast(intent2);
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.pendingFileName);
                        // This reset also covers the case where loadFile returned early because
                        // that name was already loading.
                        AudioCacheService.this.pendingFileName = "";
                    }
                }
            } else if (!"com.nordaria.funnysmsringtones.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                if (!"com.nordaria.funnysmsringtones.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                    return;
                }
                String fileName = intent.getStringExtra("com.nordaria.funnysmsringtones.extra.FILENAME");
                if (fileName == null || !fileName.equals(AudioCacheService.this.savingFileName)) {
                    return;
                }
                AudioCacheService.this.broadcastError();
                AudioCacheService.this.savingFileName = "";
                if (AudioCacheService.this.pendingFileName == null || AudioCacheService.this.pendingFileName.length() <= 0) {
                    return;
                }
                AudioCacheService.this.loadFile(AudioCacheService.this.pendingFileName);
                AudioCacheService.this.pendingFileName = "";
            } else {
                String fileName = intent.getStringExtra("com.nordaria.funnysmsringtones.extra.FILENAME");
                if (fileName == null || !fileName.equals(AudioCacheService.this.savingFileName)) {
                    return;
                }
                AudioCacheService.this.broadcastCancelled(fileName);
                AudioCacheService.this.savingFileName = "";
                if (AudioCacheService.this.pendingFileName == null || AudioCacheService.this.pendingFileName.length() <= 0) {
                    return;
                }
                AudioCacheService.this.loadFile(AudioCacheService.this.pendingFileName);
                AudioCacheService.this.pendingFileName = "";
            }
        }
    }

    /**
     * Adds or replaces the map under a name; an empty or null name does nothing. A null cache
     * removes the entry instead, since ConcurrentHashMap does not accept null values.
     */
    public static void registerCache(String fileName, AudioCacheMap cache) {
        if (fileName == null || fileName.length() <= 0) {
            return;
        }
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        Map<String, AudioCacheMap> map = cacheMaps;
        if (map == null) {
            return;
        }
        if (cache != null) {
            map.put(fileName, cache);
        } else {
            map.remove(fileName);
        }
    }

    /**
     * Returns null for an empty name, before any registration, or when the name is unknown.
     */
    public static AudioCacheMap getCache(String fileName) {
        Map<String, AudioCacheMap> map;
        if (fileName == null || fileName.length() <= 0 || (map = cacheMaps) == null) {
            return null;
        }
        return map.get(fileName);
    }

    /**
     * Reads the flag that markNotFound writes. The name must be non-null because length() is
     * called on it, and an empty name returns false.
     */
    static boolean isNotFound(Context context, String fileName) {
        SharedPreferences preferences;
        if (fileName.length() > 0 && (preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE)) != null) {
            return preferences.getBoolean("notfound_" + fileName, false);
        }
        return false;
    }

    /**
     * Saves the current map under currentFileName only when it changed after the last save began.
     * With no current file yet, startSaving drops the call.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaving(this.currentFileName, this.cacheMap);
        }
    }

    /**
     * Does nothing for an empty name, a null cache, or a name that is already being saved.
     * Starting a save for a different name replaces savingFileName, so the receiver then ignores
     * results for the earlier name.
     */
    private void startSaving(String fileName, AudioCacheMap cache) {
        if (fileName == null || fileName.length() <= 0 || cache == null) {
            return;
        }
        if (fileName.equals(this.savingFileName)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheSaver.class);
        registerCache(fileName, cache);
        intent.putExtra("com.nordaria.funnysmsringtones.extra.FILENAME", fileName);
        this.savingFileName = fileName;
        // Recorded just before the saver starts, and copied into lastSavedTime when SAVED arrives
        // for this name.
        this.savingStartTime = System.currentTimeMillis();
        // On Android O and later, a service started this way must call startForeground shortly
        // after it starts.
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Persists notfound_<name> = true in the private "AudioCacheService" preferences. apply()
     * writes asynchronously, and an empty name is skipped.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName == null || fileName.length() <= 0) {
            return;
        }
        SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + fileName, true);
                editor.apply();
            }
        }
    }

    private boolean hasUnsavedChanges() {
        // This is a strict comparison, so equal times count as saved. For example, a change at
        // 1500 against a save that started at 1000 gives true.
        return this.lastChangeTime > this.lastSavedTime;
    }

    /**
     * Built once and reused, so each progress update rewrites the same notification. The channel
     * id "audio_cache" matches the channel created in onCreate, and setOnlyAlertOnce keeps updates
     * after the first one from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache").setContentTitle(getString(R.string.status_downloading)).setCategory("service").setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    /**
     * An ArraySet collapses duplicates, so a DOWNLOADING broadcast for a URL that download already
     * added leaves a single entry.
     */
    private void addPendingUrl(String url) {
        if (this.pendingUrls == null) {
            this.pendingUrls = new ArraySet<>();
        }
        this.pendingUrls.add(url);
    }

    /**
     * download uses this to skip a repeat request, and the result handlers use it to decide
     * whether to lower activeDownloads.
     */
    final boolean isPending(String fromUri) {
        return this.pendingUrls != null && fromUri != null && this.pendingUrls.contains(fromUri);
    }

    /**
     * Handles FileDownloader broadcasts. Each one carries the AUDIO_CACHE_FILENAME that download
     * stamped with the then-current file. A branch acts only when that tag matches currentFileName
     * or when the current map already has an entry for the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String path;
            String action = intent.getAction();
            String fileName = intent.getStringExtra("com.nordaria.funnysmsringtones.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = fileName != null && fileName.equals(AudioCacheService.this.currentFileName);
            if ("com.nordaria.funnysmsringtones.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String from = intent.getStringExtra("com.nordaria.funnysmsringtones.extra.FROM_URI");
                // A DOWNLOADING broadcast also adds the URL to pendingUrls, so a download this
                // instance did not start is still settled by its result.
                if (from != null && from.length() > 0 && (isCurrent || AudioCacheService.this.cacheMap.hasEntry(from))) {
                    String to = intent.getStringExtra("com.nordaria.funnysmsringtones.extra.TO_PATH");
                    AudioCacheService.this.cacheMap.setStatus(from, CacheItem.Status.DOWNLOADING);
                    AudioCacheService.this.addPendingUrl(from);
                    AudioCacheService.this.broadcastDownloading(from, to);
                }
            }
            if ("com.nordaria.funnysmsringtones.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String from = intent.getStringExtra("com.nordaria.funnysmsringtones.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (isCurrent || AudioCacheService.this.cacheMap.hasEntry(from)) {
                        String to = intent.getStringExtra("com.nordaria.funnysmsringtones.extra.TO_PATH");
                        AudioCacheService.this.cacheMap.setDownloaded(from, true);
                        AudioCacheService.this.cacheMap.setStatus(from, CacheItem.Status.DOWNLOADED);
                        // A canceled PendingIntent is skipped quietly.
                        if (intent.getBooleanExtra("com.nordaria.funnysmsringtones.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.nordaria.funnysmsringtones.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // This must be computed before the URL leaves pendingUrls, because
                        // isPending would be false afterwards.
                        boolean active = isCurrent || AudioCacheService.this.isPending(from);
                        if (AudioCacheService.this.pendingUrls != null) {
                            AudioCacheService.this.pendingUrls.remove(from);
                            if (AudioCacheService.this.pendingUrls.isEmpty()) {
                                AudioCacheService.this.pendingUrls = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(from, to);
                        // Only counted downloads lower the counter. For example, with two
                        // downloads started the counter is 2: the first DOWNLOADED brings it to 1
                        // and keeps the notification, and the second brings it to 0, saves and
                        // leaves the foreground.
                        if (active) {
                            AudioCacheService.this.activeDownloads--;
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                    // The download belongs to another cache file: let the updater record it there.
                    if (!isCurrent && fileName != null && !fileName.isEmpty() && (path = intent.getStringExtra("com.nordaria.funnysmsringtones.extra.TO_PATH")) != null && !path.isEmpty()) {
                        Intent intent3 = new Intent("com.nordaria.funnysmsringtones.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            intent3.putExtras(intent.getExtras());
                        }
                        intent3.putExtra("com.nordaria.funnysmsringtones.extra.AUDIO_CACHE_FILENAME", fileName);
                        intent3.putExtra("com.nordaria.funnysmsringtones.extra.KEY", from);
                        intent3.putExtra("com.nordaria.funnysmsringtones.extra.PATH", path);
                        ContextCompat.startForegroundService(AudioCacheService.this, intent3);
                    }
                }
            }
            // PROGRESS updates the shared notification with the file name from TO_PATH and a
            // determinate bar. Both byte counts are cast to int for setProgress.
            if ("com.nordaria.funnysmsringtones.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String from = intent.getStringExtra("com.nordaria.funnysmsringtones.extra.FROM_URI");
                if (from != null && from.length() > 0 && (isCurrent || AudioCacheService.this.cacheMap.hasEntry(from))) {
                    long currentBytes = intent.getLongExtra("com.nordaria.funnysmsringtones.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.nordaria.funnysmsringtones.extra.TOTAL_BYTES", 0L);
                    String name = intent.getStringExtra("com.nordaria.funnysmsringtones.extra.TO_PATH");
                    String text = "";
                    if (name != null) {
                        text = name;
                        // The last '/' is preferred, and '\' is used only
                        // when no '/' exists. For example, "/data/cache/a.mp3" gives "a.mp3".
                        int pos = text.lastIndexOf('/');
                        // For example, "dir\\b.ogg" gives "b.ogg", "a\\b/c" gives "c", and a name
                        // with no separator is kept whole.
                        int pos2 = text.lastIndexOf('\\');
                        if (pos < 0) {
                            pos = pos2;
                        }
                        if (pos >= 0) {
                            text = text.substring(pos + 1);
                        }
                    }
                    Notification notification = AudioCacheService.this.getNotificationBuilder().setContentText(text).setProgress((int) totalBytes, (int) currentBytes, false).build();
                    // This uses the same id that download passes to startForeground, so the update
                    // replaces the foreground notification.
                    AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            // A cancelled download is marked CANCELLED. It is removed from pendingUrls and counted
            // down only when it belongs to the current file or is still pending.
            if ("com.nordaria.funnysmsringtones.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String from = intent.getStringExtra("com.nordaria.funnysmsringtones.extra.FROM_URI");
                if (from != null && from.length() > 0 && (isCurrent || AudioCacheService.this.cacheMap.hasEntry(from))) {
                    AudioCacheService.this.cacheMap.setStatus(from, CacheItem.Status.CANCELLED);
                    boolean active2 = isCurrent || AudioCacheService.this.isPending(from);
                    if (active2) {
                        if (AudioCacheService.this.pendingUrls != null) {
                            AudioCacheService.this.pendingUrls.remove(from);
                            if (AudioCacheService.this.pendingUrls.isEmpty()) {
                                AudioCacheService.this.pendingUrls = null;
                            }
                        }
                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
            // When the downloader sends a message, the ERROR broadcast carries its text in the
            // FILE extra. Without a message, the generic broadcastError is used.
            if ("com.nordaria.funnysmsringtones.FileDownloader.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra("com.nordaria.funnysmsringtones.extra.FROM_URI");
                if (from != null && from.length() > 0 && (isCurrent || AudioCacheService.this.cacheMap.hasEntry(from))) {
                    AudioCacheService.this.cacheMap.setStatus(from, CacheItem.Status.ERROR);
                    String message = intent.getStringExtra("com.nordaria.funnysmsringtones.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.nordaria.funnysmsringtones.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory("android.intent.category.DEFAULT");
                        errorIntent.putExtra("com.nordaria.funnysmsringtones.extra.FILE", message);
                        AudioCacheService.this.broadcastManager.sendBroadcast(errorIntent);
                    } else {
                        AudioCacheService.this.broadcastError();
                    }
                    boolean active3 = isCurrent || AudioCacheService.this.isPending(from);
                    if (active3) {
                        if (AudioCacheService.this.pendingUrls != null) {
                            AudioCacheService.this.pendingUrls.remove(from);
                            if (AudioCacheService.this.pendingUrls.isEmpty()) {
                                AudioCacheService.this.pendingUrls = null;
                            }
                        }
                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results, keyed by the KEY extra, which is the source URI. When the
     * current map has no entry for a URI from another cache file, the DOWNLOADED branch leaves
     * pendingUrls and the counter untouched, so they are settled here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.nordaria.funnysmsringtones.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.nordaria.funnysmsringtones.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.nordaria.funnysmsringtones.extra.PATH");
                    if (intent.getBooleanExtra("com.nordaria.funnysmsringtones.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.nordaria.funnysmsringtones.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // A pending key is removed, broadcast as DOWNLOADED and counted down. A key
                    // that is not pending is only broadcast.
                    if (AudioCacheService.this.isPending(fromUri)) {
                        if (AudioCacheService.this.pendingUrls != null) {
                            AudioCacheService.this.pendingUrls.remove(fromUri);
                            if (AudioCacheService.this.pendingUrls.isEmpty()) {
                                AudioCacheService.this.pendingUrls = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                            return;
                        }
                        return;
                    }
                    AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
                }
            } else if ("com.nordaria.funnysmsringtones.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.nordaria.funnysmsringtones.extra.KEY");
                // CANCELLED and ERROR from the updater only settle pending keys; they send no
                // broadcast.
                if (fromUri == null || fromUri.length() <= 0 || !AudioCacheService.this.isPending(fromUri)) {
                    return;
                }
                if (AudioCacheService.this.pendingUrls != null) {
                    AudioCacheService.this.pendingUrls.remove(fromUri);
                    if (AudioCacheService.this.pendingUrls.isEmpty()) {
                        AudioCacheService.this.pendingUrls = null;
                    }
                }
                AudioCacheService.this.activeDownloads--;
                if (AudioCacheService.this.activeDownloads <= 0) {
                    AudioCacheService.this.activeDownloads = 0;
                    AudioCacheService.this.saveIfChanged();
                    AudioCacheService.this.stopForeground(true);
                }
            } else if ("com.nordaria.funnysmsringtones.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.nordaria.funnysmsringtones.extra.KEY");
                if (fromUri == null || fromUri.length() <= 0 || !AudioCacheService.this.isPending(fromUri)) {
                    return;
                }
                if (AudioCacheService.this.pendingUrls != null) {
                    AudioCacheService.this.pendingUrls.remove(fromUri);
                    if (AudioCacheService.this.pendingUrls.isEmpty()) {
                        AudioCacheService.this.pendingUrls = null;
                    }
                }
                AudioCacheService.this.activeDownloads--;
                if (AudioCacheService.this.activeDownloads <= 0) {
                    AudioCacheService.this.activeDownloads = 0;
                    AudioCacheService.this.saveIfChanged();
                    AudioCacheService.this.stopForeground(true);
                }
            }
        }
    }

    /**
     * Like the other listener methods below, this forwards to the current map and is ignored while
     * no map is set.
     */
    @Override
    public final void setStatus(String fileName, CacheItem.Status status) {
        AudioCacheMap audioCacheMap = this.cacheMap;
        if (audioCacheMap != null) {
            audioCacheMap.setStatus(fileName, status);
        }
    }

    @Override
    public final void setProgress(String fileName, int percent) {
        AudioCacheMap audioCacheMap = this.cacheMap;
        if (audioCacheMap != null) {
            audioCacheMap.setProgress(fileName, percent);
        }
    }

    @Override
    public final boolean downloadFile(String fileName) {
        return download(fileName, false, false, null);
    }

    /**
     * Returns true when the URL is already pending, when a cached file already exists and
     * overwrite is off, or when a request was started. It returns false for a missing map, an
     * empty URL, or no connection. In the already-cached case the entry is set to READY and
     * ALREADY_IN_CACHE is broadcast without any download.
     */
    public final boolean download(String fileName, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(fileName)) {
            return true;
        }
        // The notification is built before the argument checks, so the shared builder exists even
        // when the call then returns false.
        Notification notification = getNotificationBuilder().setContentText("").build();
        if (this.cacheMap == null || fileName == null || fileName.length() <= 0) {
            return false;
        }
        if (!overwrite && this.cacheMap.isCached(fileName)) {
            String path = this.cacheMap.getFilePath(fileName);
            if (new File(path).exists()) {
                this.cacheMap.setStatus(fileName, CacheItem.Status.READY);
                broadcastAlreadyInCache(fileName, path);
                return true;
            }
        }
        if (!ConnectivityCheck.isConnected()) {
            return false;
        }
        // Only a download handed to FileDownloader is counted and promotes the service to
        // foreground, since only its result broadcast lowers the counter again.
        this.activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
        // QUEUED goes through the status listener, so it also stamps lastChangeTime.
        this.cacheMap.setStatus(fileName, CacheItem.Status.QUEUED);
        File dir = new File(this.cacheMap.getDirectory());
        dir.mkdirs();
        // A new local file name is generated and stored before TO_PATH is read, so the path sent
        // to the downloader reflects it.
        String key2 = this.cacheMap.generateFileName(fileName);
        this.cacheMap.setFileName(fileName, key2);
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.nordaria.funnysmsringtones.extra.FROM_URI", fileName);
        intent.putExtra("com.nordaria.funnysmsringtones.extra.TO_PATH", this.cacheMap.getFilePath(fileName));
        intent.putExtra("com.nordaria.funnysmsringtones.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.nordaria.funnysmsringtones.extra.AUTOPLAY", autoplay);
        // The current file name is stamped on the request so FileDownloaderReceiver can tell
        // whether a result still belongs to the current map.
        intent.putExtra("com.nordaria.funnysmsringtones.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
        intent.putExtra("com.nordaria.funnysmsringtones.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
            intent.putExtra("com.nordaria.funnysmsringtones.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        intent.putExtra("com.nordaria.funnysmsringtones.extra.OVERWRITE", false);
        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        unacceptableMimeTypes.add("text/html");
        intent.putStringArrayListExtra("com.nordaria.funnysmsringtones.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
        startService(intent);
        addPendingUrl(fileName);
        return true;
    }

    /**
     * Returns false when the URI has no cached entry. An existing file is deleted in the
     * background, and only on success is the entry reset to not downloaded and READY and DELETED
     * broadcast. A file already missing from disk is reset at once, with no broadcast. An empty
     * path returns true with no change.
     */
    @Override
    public final boolean deleteCachedFile(final String fileName) {
        if (this.cacheMap != null && fileName != null && fileName.length() > 0 && this.cacheMap.isCached(fileName)) {
            final String path = this.cacheMap.getFilePath(fileName);
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                        @Override
                        public final void onComplete(boolean result) {
                            if (result) {
                                AudioCacheService.this.cacheMap.setDownloaded(fileName, false);
                                AudioCacheService.this.cacheMap.setStatus(fileName, CacheItem.Status.READY);
                                AudioCacheService.this.broadcastDeleted(fileName, path);
                                return;
                            }
                            AudioCacheService.this.broadcastErrorMessage(fileName, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                        }
                    });
                    deleter.execute(path);
                    return true;
                }
                this.cacheMap.setDownloaded(fileName, false);
                this.cacheMap.setStatus(fileName, CacheItem.Status.READY);
            }
            return true;
        }
        return false;
    }

    @Override
    public final boolean isCached(String fileName) {
        AudioCacheMap audioCacheMap = this.cacheMap;
        if (audioCacheMap != null) {
            return audioCacheMap.isCached(fileName);
        }
        return false;
    }

    @Override
    public final CacheItem getItem(String fileName) {
        AudioCacheMap audioCacheMap = this.cacheMap;
        if (audioCacheMap != null) {
            return audioCacheMap.getItem(fileName);
        }
        return CacheItem.empty();
    }

    @Override
    public final String getFilePath(String fileName) {
        AudioCacheMap audioCacheMap = this.cacheMap;
        if (audioCacheMap != null) {
            return audioCacheMap.getFilePath(fileName);
        }
        return "";
    }

    @Override
    public final boolean hasEntry(String fileName) {
        AudioCacheMap audioCacheMap = this.cacheMap;
        if (audioCacheMap != null) {
            return audioCacheMap.hasEntry(fileName);
        }
        return false;
    }

    @Override
    public final void setDownloaded(String fromUri, boolean flag) {
        AudioCacheMap audioCacheMap = this.cacheMap;
        if (audioCacheMap != null) {
            audioCacheMap.setDownloaded(fromUri, flag);
        }
    }

    /**
     * Saves the current map under the given name whether or not it changed, unless a save of that
     * name is already running.
     */
    final void saveCache(String fileName) {
        startSaving(fileName, this.cacheMap);
    }

    /**
     * Requests a load of fileName. A repeat request for the file already loading is dropped, so
     * only one load per name runs at a time. While a save runs, the load waits in pendingFileName.
     */
    final void loadFile(String fileName) {
        if (fileName == null || fileName.length() <= 0 || fileName.equals(this.loadingFileName)) {
            return;
        }
        // While a save runs, the latest request replaces any earlier deferred one. For example,
        // loadFile("a") and then loadFile("b") leaves pendingFileName as "b".
        if (this.savingFileName != null && this.savingFileName.length() > 0) {
            this.pendingFileName = fileName;
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.nordaria.funnysmsringtones.extra.FILENAME", fileName);
        this.loadingFileName = fileName;
        startService(intent);
        // If this load was the deferred one, it is no longer pending.
        if (fileName.equals(this.pendingFileName)) {
            this.pendingFileName = "";
        }
    }

    /**
     * An unknown name gets a fresh empty map, which is registered and then loaded from disk; the
     * old map's contents are not carried over, even with transferFromOld. A registered name has
     * its map adopted with both listeners rewired, and the old map is merged into it when
     * transferFromOld is set. The previous map stays registered under its own name.
     */
    final void setCurrentFile(String fileName, boolean transferFromOld) {
        AudioCacheMap cache = getCache(fileName);
        if (cache == null) {
            this.cacheMap = new AudioCacheMap(this.mapListener);
            this.cacheMap.statusListener = this.mapStatusListener;
            registerCache(fileName, this.cacheMap);
            loadFile(fileName);
        } else {
            cache.deleteListener = this.mapListener;
            cache.statusListener = this.mapStatusListener;
            if (transferFromOld && this.cacheMap != null && cache != this.cacheMap) {
                cache.merge(this.cacheMap);
            }
            this.cacheMap = cache;
        }
        this.currentFileName = fileName;
    }

    /**
     * Each broadcast helper adds the DEFAULT category. An intent filter matches only if it lists
     * every category on the intent, so receivers of these broadcasts must include DEFAULT.
     */
    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.nordaria.funnysmsringtones.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.nordaria.funnysmsringtones.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.nordaria.funnysmsringtones.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.nordaria.funnysmsringtones.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * The generic error has an empty FILE extra and no ERROR_MESSAGE.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.nordaria.funnysmsringtones.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.nordaria.funnysmsringtones.extra.FILE", "");
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String fileName, String message) {
        Intent intent = new Intent();
        intent.setAction("com.nordaria.funnysmsringtones.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.nordaria.funnysmsringtones.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.nordaria.funnysmsringtones.extra.FILE", fileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.nordaria.funnysmsringtones.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.nordaria.funnysmsringtones.extra.FROM_URI", fromUri);
        intent.putExtra("com.nordaria.funnysmsringtones.extra.TO_PATH", toPath);
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.nordaria.funnysmsringtones.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.nordaria.funnysmsringtones.extra.FROM_URI", fromUri);
        intent.putExtra("com.nordaria.funnysmsringtones.extra.TO_PATH", toPath);
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.nordaria.funnysmsringtones.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.nordaria.funnysmsringtones.extra.FROM_URI", fromUri);
        intent.putExtra("com.nordaria.funnysmsringtones.extra.TO_PATH", toPath);
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.nordaria.funnysmsringtones.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.nordaria.funnysmsringtones.extra.FROM_URI", fromUri);
        intent.putExtra("com.nordaria.funnysmsringtones.extra.TO_PATH", toPath);
        this.broadcastManager.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, instead of onBind, when clients bind
        // again.
        return true;
    }

    /**
     * Creates the low-importance notification channel on Android O and later, ensures a real map
     * with the status listener attached, and registers the four result receivers. Each receiver is
     * guarded by a null check, so it is registered only once. The loading and saving names are
     * reset as their receivers are registered.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        // "notification" is the value of Context.NOTIFICATION_SERVICE.
        this.notificationManager = (NotificationManager) getSystemService("notification");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = getString(R.string.audio_manager_notification_channel);
            // With IMPORTANCE_LOW, progress updates make no sound. This channel id
            // must match the one the notification builder uses.
            NotificationChannel channel = new NotificationChannel("audio_cache", channelName, NotificationManager.IMPORTANCE_LOW);
            // VISIBILITY_SECRET hides the notification on the lock screen.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }
        AudioCacheMap audioCacheMap = this.cacheMap;
        // The EMPTY sentinel is replaced too, so the service always starts with a map of its own.
        if (audioCacheMap == null || audioCacheMap == AudioCacheMap.EMPTY) {
            this.cacheMap = new AudioCacheMap(this.mapListener);
        }
        this.cacheMap.statusListener = this.mapStatusListener;
        if (this.downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.nordaria.funnysmsringtones.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.nordaria.funnysmsringtones.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.nordaria.funnysmsringtones.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.nordaria.funnysmsringtones.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.nordaria.funnysmsringtones.FileDownloader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.downloaderReceiver, filter);
            }
        }
        if (this.saverReceiver == null) {
            IntentFilter filter2 = new IntentFilter("com.nordaria.funnysmsringtones.AudioCacheSaver.broadcast.SAVED");
            filter2.addAction("com.nordaria.funnysmsringtones.AudioCacheSaver.broadcast.CANCELLED");
            filter2.addAction("com.nordaria.funnysmsringtones.AudioCacheSaver.broadcast.ERROR");
            filter2.addCategory("android.intent.category.DEFAULT");
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.broadcastManager.registerReceiver(this.saverReceiver, filter2);
                this.savingFileName = "";
            }
        }
        if (this.loaderReceiver == null) {
            IntentFilter filter3 = new IntentFilter("com.nordaria.funnysmsringtones.AudioCacheLoader.broadcast.LOADED");
            filter3.addAction("com.nordaria.funnysmsringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter3.addAction("com.nordaria.funnysmsringtones.AudioCacheLoader.broadcast.CANCELLED");
            filter3.addAction("com.nordaria.funnysmsringtones.AudioCacheLoader.broadcast.ERROR");
            filter3.addCategory("android.intent.category.DEFAULT");
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.loaderReceiver, filter3);
                this.loadingFileName = "";
            }
        }
        if (this.updaterReceiver == null) {
            IntentFilter filter4 = new IntentFilter("com.nordaria.funnysmsringtones.AudioCacheUpdater.broadcast.SAVED");
            filter4.addAction("com.nordaria.funnysmsringtones.AudioCacheUpdater.broadcast.CANCELLED");
            filter4.addAction("com.nordaria.funnysmsringtones.AudioCacheUpdater.broadcast.ERROR");
            filter4.addCategory("android.intent.category.DEFAULT");
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.broadcastManager.registerReceiver(this.updaterReceiver, filter4);
            }
        }
    }

    /**
     * The receivers are unregistered first, so no late worker result changes state during
     * teardown. saveIfChanged must run before cacheMap is nulled, or startSaving would see a null
     * map and return. Because savingFileName was just cleared, this save is not dropped as a
     * duplicate. Its result is not observed, and the map stays in the static registry.
     */
    @Override
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFileName = "";
        }
        if (this.loaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFileName = "";
        }
        if (this.updaterReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        saveIfChanged();
        AudioCacheMap audioCacheMap = this.cacheMap;
        if (audioCacheMap != null) {
            // The listeners are detached so the map no longer calls back into this destroyed
            // service.
            audioCacheMap.statusListener = null;
            this.cacheMap.deleteListener = null;
        }
        this.cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Every intent must carry an action, because getAction() is dereferenced directly. START only
     * keeps the service started. SET_ITEM and unknown actions do nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.nordaria.funnysmsringtones.AudioCache.action.START")) {
            // With START_NOT_STICKY, the system does not restart the service with a null intent
            // after killing it.
            return START_NOT_STICKY;
        }
        if (action.equals("com.nordaria.funnysmsringtones.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.nordaria.funnysmsringtones.extra.FILENAME");
            // A save or load without a file name falls back to the current file. With
            // ONLY_IF_CHANGED set, the save runs only when hasUnsavedChanges is true.
            if ((fileName == null || fileName.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0) {
                fileName = this.currentFileName;
            }
            if (!intent.getBooleanExtra("com.nordaria.funnysmsringtones.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
                saveCache(fileName);
            }
        } else if (action.equals("com.nordaria.funnysmsringtones.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.nordaria.funnysmsringtones.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0) {
                fileName = this.currentFileName;
            }
            if (fileName != null && fileName.length() > 0) {
                // setCurrentFile already starts a load for an unregistered name, and the loadFile
                // below then returns because that name is loading. For a registered name, loadFile
                // re-reads the file from disk. During a save, either call only stores the name as
                // pending.
                setCurrentFile(fileName, false);
            }
            loadFile(fileName);
        } else if (action.equals("com.nordaria.funnysmsringtones.AudioCache.action.SET_ITEM")) {
        } else {
            if (action.equals("com.nordaria.funnysmsringtones.AudioCache.action.DOWNLOAD")) {
                String fromUri = intent.getStringExtra("com.nordaria.funnysmsringtones.extra.FROM_URI");
                boolean overwrite = intent.getBooleanExtra("com.nordaria.funnysmsringtones.extra.OVERWRITE", false);
                boolean autoplay = intent.getBooleanExtra("com.nordaria.funnysmsringtones.extra.AUTOPLAY", false);
                PendingIntent autoplayIntent = intent.getParcelableExtra("com.nordaria.funnysmsringtones.extra.AUTOPLAY_INTENT");
                // The result of download is ignored here; outcomes reach the app through
                // broadcasts.
                download(fromUri, overwrite, autoplay, autoplayIntent);
            } else if (action.equals("com.nordaria.funnysmsringtones.AudioCache.action.DELETE")) {
                String fromUri = intent.getStringExtra("com.nordaria.funnysmsringtones.extra.FROM_URI");
                deleteCachedFile(fromUri);
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
}
