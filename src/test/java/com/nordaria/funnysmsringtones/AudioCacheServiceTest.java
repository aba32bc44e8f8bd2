package com.nordaria.funnysmsringtones;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final byte[] TONE = "ID3 a funny tone".getBytes();
    private final List<Intent> broadcasts = new ArrayList<>();
    private final List<String> requests = new ArrayList<>();
    private Application application;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        AudioCacheHost.services.clear();
        application = RuntimeEnvironment.getApplication();
        AudioCacheHost.listen(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        });
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().getPath());
            boolean found = !exchange.getRequestURI().getPath().contains("missing");
            exchange.getResponseHeaders().set("Content-Type", exchange.getRequestURI().getPath().endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? TONE.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(found ? TONE : new byte[0]);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * An Intent with action (AudioCache.action.*, or AudioCacheLoader itself) and the extras
     * given as name, value pairs.
     */
    private Intent intent(String action, Object... extras) {
        Intent intent = action.equals("AudioCacheLoader") ? new Intent(application, AudioCacheLoader.class)
                : new Intent("com.nordaria.funnysmsringtones.AudioCache.action." + action, null, application, AudioCacheService.class);
        for (int i = 0; i < extras.length; i += 2) {
            String name = "com.nordaria.funnysmsringtones.extra." + extras[i];
            if (extras[i + 1] instanceof Boolean) {
                intent.putExtra(name, (Boolean) extras[i + 1]);
            } else if (extras[i + 1] instanceof String) {
                intent.putExtra(name, (String) extras[i + 1]);
            } else {
                intent.putExtra(name, (Parcelable) extras[i + 1]);
            }
        }
        return intent;
    }

    /**
     * Starts the intent as the app does, and lets all run until it is quiet.
     */
    private AudioCacheService start(String action, Object... extras) throws Exception {
        application.startService(intent(action, extras));
        AudioCacheHost.settle();
        return (AudioCacheService) AudioCacheHost.services.get(AudioCacheService.class);
    }

    /**
     * The last broadcast AudioCache.broadcast.name, or null.
     */
    private Intent last(String name) {
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (broadcasts.get(i).getAction().equals("com.nordaria.funnysmsringtones.AudioCache.broadcast." + name)) {
                return broadcasts.get(i);
            }
        }
        return null;
    }

    private static String extra(Intent intent, String name) {
        return intent.getStringExtra("com.nordaria.funnysmsringtones.extra." + name);
    }

    private PendingIntent autoplayIntent() {
        return PendingIntent.getBroadcast(application, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
    }

    private boolean autoplaySent() {
        for (Intent intent : shadowOf(application).getBroadcastIntents()) {
            if ("test.AUTOPLAY".equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void startAndBindGivesTheCacheAsListener() throws Exception {
        AudioCacheService service = start("START");
        NotificationManager notificationManager = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(notificationManager.getNotificationChannel("audio_cache"));
        AudioCacheListener listener = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent(application, AudioCacheService.class))).getService();
        listener.setStatus("http://tones/a.mp3", CacheItem.Status.QUEUED);
        AudioCacheHost.settle();
        assertEquals(CacheItem.Status.QUEUED, listener.getItem("http://tones/a.mp3").status);
        assertEquals("QUEUED", extra(last("STATUS_CHANGE"), "STATUS"));
        assertEquals("http://tones/a.mp3", extra(last("STATUS_CHANGE"), "FILE"));
    }

    @Test
    public void downloadFetchesAutoplaysAndSavesTheCurrentFile() throws Exception {
        start("LOAD_CACHE", "FILENAME", "tones.cache");
        AudioCacheService service = start("DOWNLOAD", "FROM_URI", url("/tone.mp3"), "AUTOPLAY", true, "AUTOPLAY_INTENT", autoplayIntent());
        String path = service.getFilePath(url("/tone.mp3"));
        assertEquals(path, extra(last("DOWNLOADED"), "TO_PATH"));
        assertArrayEquals(TONE, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isCached(url("/tone.mp3")));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(url("/tone.mp3")).status);
        assertTrue(autoplaySent());
        assertEquals("tones.cache", extra(last("SAVED"), "FILENAME"));
        assertTrue(AudioCacheMap.read(application.getFileStreamPath("tones.cache")).isCached(url("/tone.mp3")));

        start("DOWNLOAD", "FROM_URI", url("/tone.mp3"));
        assertEquals(path, extra(last("ALREADY_IN_CACHE"), "TO_PATH"));
        assertEquals(1, requests.size());
        // The cache hit is not counted, so the next download ending saves again.
        broadcasts.clear();
        start("DOWNLOAD", "FROM_URI", url("/tone2.mp3"));
        assertEquals("tones.cache", extra(last("SAVED"), "FILENAME"));
    }

    @Test
    public void downloadErrorsLeaveNoFile() throws Exception {
        for (String path : Arrays.asList("/missing.mp3", "/page.html")) {
            AudioCacheService service = start("DOWNLOAD", "FROM_URI", url(path));
            assertTrue(extra(last("ERROR"), "FILE"), extra(last("ERROR"), "FILE").contains(path.equals("/page.html") ? "text/html" : "404"));
            assertEquals(CacheItem.Status.ERROR, service.getItem(url(path)).status);
            assertFalse(new File(service.getFilePath(url(path))).exists());
            broadcasts.clear();
        }
    }

    /**
     * Makes an entry downloaded to fileName in the Notifications folder and gives its path.
     */
    private String cachedEntry(AudioCacheService service, String fileName) {
        service.cacheMap.setFileName(url("/" + fileName), fileName);
        service.cacheMap.setDownloaded(url("/" + fileName), true);
        new File(service.cacheMap.getDirectory()).mkdirs();
        return service.getFilePath(url("/" + fileName));
    }

    @Test
    public void deleteRemovesTheFileOrReportsWhyNot() throws Exception {
        AudioCacheService service = start("START");
        String path = cachedEntry(service, "a.mp3");
        Files.write(new File(path).toPath(), TONE);
        start("DELETE", "FROM_URI", url("/a.mp3"));
        assertFalse(new File(path).exists());
        assertEquals(url("/a.mp3"), extra(last("DELETED"), "FROM_URI"));
        assertEquals(path, extra(last("DELETED"), "TO_PATH"));
        assertFalse(service.isCached(url("/a.mp3")));
        assertEquals(CacheItem.Status.READY, service.getItem(url("/a.mp3")).status);

        // A folder that holds a file can't be deleted.
        String folder = cachedEntry(service, "b.mp3");
        new File(folder, "inside").mkdirs();
        start("DELETE", "FROM_URI", url("/b.mp3"));
        assertEquals(application.getString(R.string.unable_to_delete_file, folder), extra(last("ERROR"), "ERROR_MESSAGE"));
        assertTrue(service.isCached(url("/b.mp3")));
    }

    @Test
    public void saveThenLoadInANewServiceKeepsTheEntries() throws Exception {
        AudioCacheService service = start("LOAD_CACHE", "FILENAME", "saved.cache");
        cachedEntry(service, "a.mp3");
        cachedEntry(service, "b.mp3");
        start("SAVE_CACHE", "FILENAME", "");
        assertEquals("saved.cache", extra(last("SAVED"), "FILENAME"));

        // The app ends; a new one loads the file.
        service.onDestroy();
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        AudioCacheService loaded = Robolectric.buildService(AudioCacheService.class).create().get();
        loaded.onStartCommand(intent("LOAD_CACHE", "FILENAME", "saved.cache"), 0, 1);
        // Recorded while the file loads, merged in on LOADED.
        loaded.setStatus(url("/c.mp3"), CacheItem.Status.QUEUED);
        AudioCacheHost.settle();
        assertEquals("saved.cache", extra(last("LOADED"), "FILENAME"));
        assertTrue(loaded.isCached(url("/a.mp3")));
        assertEquals("b.mp3", loaded.getItem(url("/b.mp3")).fileName);
        assertEquals(CacheItem.Status.QUEUED, loaded.getItem(url("/c.mp3")).status);
    }

    @Test
    public void saveAndLoadBranches() throws Exception {
        AudioCacheService service = start("LOAD_CACHE", "FILENAME", "new.cache");
        assertNotNull(last("ERROR"));
        assertNull(last("LOADED"));
        start("SAVE_CACHE", "ONLY_IF_CHANGED", true);
        assertNull(last("SAVED"));
        service.setStatus(url("/a.mp3"), CacheItem.Status.QUEUED);
        start("SAVE_CACHE", "ONLY_IF_CHANGED", true);
        assertEquals("new.cache", extra(last("SAVED"), "FILENAME"));

        // A load asked for during a save starts when SAVED arrives.
        broadcasts.clear();
        service.onStartCommand(intent("SAVE_CACHE"), 0, 1);
        service.onStartCommand(intent("LOAD_CACHE"), 0, 2);
        Intent saver = shadowOf(application).getNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), saver.getComponent().getClassName());
        assertNull(shadowOf(application).getNextStartedService());
        application.startService(saver);
        AudioCacheHost.settle();
        assertEquals(Arrays.asList("SAVED", "LOADED"), actions());

        // A change made after the saver wrote the file is still unsaved when SAVED arrives.
        service.onStartCommand(intent("SAVE_CACHE"), 0, 3);
        Robolectric.buildService(AudioCacheSaver.class).create().get().onHandleIntent(shadowOf(application).getNextStartedService());
        ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        service.setStatus(url("/b.mp3"), CacheItem.Status.QUEUED);
        AudioCacheHost.settle();
        start("SAVE_CACHE", "ONLY_IF_CHANGED", true);
        assertTrue(AudioCacheMap.read(application.getFileStreamPath("new.cache")).hasEntry(url("/b.mp3")));
    }

    @Test
    public void mergeTakesInAnOlderFileAndDeletesIt() throws Exception {
        AudioCacheService service = start("LOAD_CACHE", "FILENAME", "old.cache");
        cachedEntry(service, "b.mp3");
        // The older file holds a.mp3 under another file name.
        service.cacheMap.setFileName(url("/a.mp3"), "a-1.mp3");
        String older = service.getFilePath(url("/a.mp3"));
        Files.write(new File(older).toPath(), TONE);
        start("SAVE_CACHE");
        start("LOAD_CACHE", "FILENAME", "current.cache");
        cachedEntry(service, "a.mp3");

        start("AudioCacheLoader", "FILENAME", "old.cache", "MERGE_AND_DELETE", true);
        assertEquals("old.cache", extra(last("LOADED"), "FILENAME"));
        assertTrue(service.isCached(url("/b.mp3")));
        assertEquals("a.mp3", service.getItem(url("/a.mp3")).fileName);
        assertEquals(older, extra(last("DELETED"), "TO_PATH"));
        assertFalse(new File(older).exists());
        assertFalse(application.getFileStreamPath("old.cache").exists());

        broadcasts.clear();
        start("AudioCacheLoader", "FILENAME", "old.cache", "MERGE_AND_DELETE", true);
        assertEquals(new ArrayList<String>(), actions());
    }

    @Test
    public void downloadEndingAfterItsFileStoppedBeingCurrentIsRecordedThere() throws Exception {
        AudioCacheService service = start("LOAD_CACHE", "FILENAME", "a.cache");
        service.onStartCommand(intent("DOWNLOAD", "FROM_URI", url("/tone.mp3"), "AUTOPLAY", true, "AUTOPLAY_INTENT", autoplayIntent()), 0, 1);
        service.onStartCommand(intent("LOAD_CACHE", "FILENAME", "b.cache"), 0, 2);
        AudioCacheHost.settle();
        assertTrue(AudioCacheMap.read(application.getFileStreamPath("a.cache")).isCached(url("/tone.mp3")));
        assertFalse(service.hasEntry(url("/tone.mp3")));
        assertEquals(url("/tone.mp3"), extra(last("DOWNLOADED"), "FROM_URI"));
        assertTrue(autoplaySent());
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts) {
            actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return actions;
    }
}
