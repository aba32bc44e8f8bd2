package com.nordaria.funnysmsringtones;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches FROM_URI over HTTP into TO_PATH on its worker thread. It broadcasts DOWNLOADING,
 * PROGRESS while it copies, then DOWNLOADED or ERROR, each with the extras it was started with.
 */
public class FileDownloader extends IntentService {
    public FileDownloader() {
        super("FileDownloader");
    }

    private void broadcast(Intent request, String action, String errorMessage) {
        Intent intent = new Intent(action);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtras(request);
        if (errorMessage != null) {
            intent.putExtra("com.nordaria.funnysmsringtones.extra.ERROR_MESSAGE", errorMessage);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra("com.nordaria.funnysmsringtones.extra.FROM_URI");
        File file = new File(intent.getStringExtra("com.nordaria.funnysmsringtones.extra.TO_PATH"));
        if (file.exists() && !intent.getBooleanExtra("com.nordaria.funnysmsringtones.extra.OVERWRITE", false)) {
            broadcast(intent, "com.nordaria.funnysmsringtones.FileDownloader.broadcast.ERROR", "File exists: " + file.getPath());
            return;
        }
        broadcast(intent, "com.nordaria.funnysmsringtones.FileDownloader.broadcast.DOWNLOADING", null);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra("com.nordaria.funnysmsringtones.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.nordaria.funnysmsringtones.extra.UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
                throw new IOException("Unacceptable content type: " + type);
            }
            long total = connection.getContentLengthLong();
            long done = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                    done += count;
                    Intent progress = new Intent(intent);
                    progress.putExtra("com.nordaria.funnysmsringtones.extra.PROGRESS_BYTES", done);
                    progress.putExtra("com.nordaria.funnysmsringtones.extra.TOTAL_BYTES", total);
                    broadcast(progress, "com.nordaria.funnysmsringtones.FileDownloader.broadcast.PROGRESS", null);
                }
            }
            broadcast(intent, "com.nordaria.funnysmsringtones.FileDownloader.broadcast.DOWNLOADED", null);
        } catch (IOException e) {
            file.delete();
            broadcast(intent, "com.nordaria.funnysmsringtones.FileDownloader.broadcast.ERROR", e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
