package com.nordaria.funnysmsringtones;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The host for the README's start command: Robolectric stands in for the phone. It starts
 * AudioCacheService with the commands of the system property "commands" (an action such as
 * DOWNLOAD, each followed by its extras as NAME=value), runs every service that the code starts
 * the way Android would, lets loopers and worker threads run until all is quiet, and prints each
 * broadcast of the service with its extras. Tests use its services and settle() too.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheHost {
    static final Map<Class<?>, Service> services = new HashMap<>();
    private static int startId;

    /**
     * Runs the services started since the last call, and the loopers and AsyncTasks, until none
     * has anything left to do.
     */
    static void settle() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        boolean busy = true;
        while (busy) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper()) {
                    shadowOf(looper).idle();
                }
            }
            final CountDownLatch latch = new CountDownLatch(1);
            AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    latch.countDown();
                }
            });
            latch.await(10, TimeUnit.SECONDS);
            busy = !shadowOf(Looper.getMainLooper()).isIdle();
            // A phone's clock moves on between rounds; the service tells unsaved changes by it.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
            Intent intent;
            while ((intent = shadowOf(application).getNextStartedService()) != null) {
                Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                Service service = services.get(cls);
                if (service == null) {
                    service = Robolectric.buildService(cls).create().get();
                    services.put(cls, service);
                    System.out.println("created " + cls.getSimpleName());
                }
                service.onStartCommand(intent, 0, ++startId);
                busy = true;
            }
        }
    }

    /**
     * Registers the receiver for every broadcast of AudioCacheService.
     */
    static void listen(BroadcastReceiver receiver) {
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED", "LOADED", "CANCELLED", "ERROR"}) {
            filter.addAction("com.nordaria.funnysmsringtones.AudioCache.broadcast." + action);
        }
        filter.addCategory("android.intent.category.DEFAULT");
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(receiver, filter);
    }

    /**
     * Replaces what the folder to holds by the files of the folder from.
     */
    private static void copy(File from, File to) throws IOException {
        to.mkdirs();
        for (File file : to.listFiles()) {
            file.delete();
        }
        File[] files = from.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            Files.copy(files[i].toPath(), new File(to, files[i].getName()).toPath());
        }
    }

    @Test
    public void run() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        // The phone's storage lasts from one run to the next in target/phone.
        File notifications = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS);
        copy(new File("target/phone/files"), application.getFilesDir());
        copy(new File("target/phone/Notifications"), notifications);
        listen(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                System.out.println("  " + intent.getAction() + " " + intent.getExtras());
            }
        });
        // As the app does, bind the service first (bindService creates it).
        services.put(AudioCacheService.class, Robolectric.buildService(AudioCacheService.class).create().get());
        ServiceBinder<?> binder = (ServiceBinder<?>) services.get(AudioCacheService.class).onBind(new Intent(application, AudioCacheService.class));
        System.out.println("bound AudioCacheService; the binder hands out an AudioCacheListener: " + (binder.getService() instanceof AudioCacheListener));
        List<Intent> commands = new ArrayList<>();
        for (String word : System.getProperty("commands", "START").trim().split("\\s+")) {
            int equals = word.indexOf('=');
            if (equals < 0) {
                // AudioCacheLoader is started directly to merge a file; every other word is an action.
                commands.add(word.equals("AudioCacheLoader") ? new Intent(application, AudioCacheLoader.class)
                        : new Intent("com.nordaria.funnysmsringtones.AudioCache.action." + word, null, application, AudioCacheService.class));
                continue;
            }
            Intent command = commands.get(commands.size() - 1);
            String value = word.substring(equals + 1);
            String name = "com.nordaria.funnysmsringtones.extra." + word.substring(0, equals);
            if (value.equals("true") || value.equals("false")) {
                command.putExtra(name, Boolean.parseBoolean(value));
            } else {
                command.putExtra(name, value);
            }
        }
        for (Intent command : commands) {
            System.out.println("> " + command.getComponent().getShortClassName().substring(1) + " " + command.getAction() + " " + command.getExtras());
            application.startService(command);
            settle();
        }
        copy(application.getFilesDir(), new File("target/phone/files"));
        copy(notifications, new File("target/phone/Notifications"));
        System.out.println("app files: " + String.join(" ", application.fileList()));
    }
}
