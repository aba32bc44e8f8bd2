package com.nordaria.funnysmsringtones;

import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Maps the URI of a ringtone to its CacheItem. The downloaded files live in the shared
 * Notifications folder, where the phone's sound picker finds SMS tones. A map is written to and
 * read from a cache file here, for the loader, the saver and the updater.
 */
public class AudioCacheMap {
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);
    DeleteListener deleteListener;
    AudioCacheListener.StatusListener statusListener;
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    /**
     * Told of each file that merge deletes, and whether it went.
     */
    public interface DeleteListener {
        void onFileDeleted(String fromUri, String toPath, boolean deleted);
    }

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    private CacheItem entry(String fromUri) {
        CacheItem item = this.items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            this.items.put(fromUri, item);
        }
        return item;
    }

    public boolean hasEntry(String fromUri) {
        return this.items.containsKey(fromUri);
    }

    public boolean isCached(String fromUri) {
        CacheItem item = this.items.get(fromUri);
        return item != null && item.downloaded;
    }

    public CacheItem getItem(String fromUri) {
        CacheItem item = this.items.get(fromUri);
        return item != null ? item : CacheItem.empty();
    }

    public String getDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS).getAbsolutePath();
    }

    public String getFilePath(String fromUri) {
        return new File(getDirectory(), getItem(fromUri).fileName).getAbsolutePath();
    }

    /**
     * The URI's last segment, numbered before its extension until no file in the folder has it.
     */
    public String generateFileName(String fromUri) {
        String name = Uri.parse(fromUri).getLastPathSegment();
        if (name == null || name.length() <= 0) {
            name = "ringtone";
        }
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        String fileName = name;
        for (int i = 1; new File(getDirectory(), fileName).exists(); i++) {
            fileName = base + "-" + i + extension;
        }
        return fileName;
    }

    public void setFileName(String fromUri, String fileName) {
        entry(fromUri).fileName = fileName;
    }

    public void setStatus(String fromUri, CacheItem.Status status) {
        CacheItem item = entry(fromUri);
        if (item.status != status) {
            item.status = status;
            if (this.statusListener != null) {
                this.statusListener.onStatusChanged(fromUri, status);
            }
        }
    }

    public void setProgress(String fromUri, int percent) {
        entry(fromUri).progress = percent;
    }

    public void setDownloaded(String fromUri, boolean downloaded) {
        entry(fromUri).downloaded = downloaded;
    }

    /**
     * Takes in the other map's entries, each replacing the entry for the same URI. A replaced
     * entry's file, when it is another file that exists, is deleted and reported.
     */
    public void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            CacheItem replaced = this.items.put(entry.getKey(), entry.getValue());
            if (replaced != null && replaced.fileName.length() > 0 && !replaced.fileName.equals(entry.getValue().fileName)) {
                File file = new File(getDirectory(), replaced.fileName);
                if (file.exists()) {
                    boolean deleted = file.delete();
                    if (this.deleteListener != null) {
                        this.deleteListener.onFileDeleted(entry.getKey(), file.getAbsolutePath(), deleted);
                    }
                }
            }
        }
    }

    void write(File file) throws IOException {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(new HashMap<>(this.items));
        }
    }

    /**
     * Throws FileNotFoundException when there is no such file.
     */
    @SuppressWarnings("unchecked")
    static AudioCacheMap read(File file) throws IOException {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            AudioCacheMap cache = new AudioCacheMap(null);
            cache.items.putAll((Map<String, CacheItem>) in.readObject());
            return cache;
        } catch (ClassNotFoundException | ClassCastException e) {
            throw new IOException(e);
        }
    }
}
