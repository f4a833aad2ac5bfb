/*
 * Does its work on the IntentService worker thread, one request at a time. onHandleIntent reads
 * the track, the asset folder and the sound type from the extras, and turns the type into a label.
 * It then has setDefaultSound write a copy through open and copy and register it. Only after that
 * does it set the copy as the system default. finish reports success or failure both as a local
 * broadcast and as a toast posted to the main thread.
 */
package com.mivorio.dev712412.app984435;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification sound or alarm sound: copies it (the bundled
 * asset, the offline copy of a remote track, or the remote file itself) to the matching public
 * folder of external storage, registers the copy in MediaStore and sets it as the default of
 * that type. Broadcasts RINGTONE_SET or ERROR and tells the user the outcome.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Prefixes both the extra keys and the result broadcast actions, for example PREFIX +
     * "RINGTONE_SET".
     */
    private static final String PREFIX = "com.mivorio.dev712412.app984435.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type defaults to ringtone. Any value other than notification or alarm is
        // treated as a ringtone for the label, the folder and the MediaStore flags alike.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String typeName = getString(type == RingtoneManager.TYPE_NOTIFICATION ? R.string.playback_type_notification
                : type == RingtoneManager.TYPE_ALARM ? R.string.playback_type_alarm : R.string.playback_type_ringtone);
        try {
            Uri uri = setDefaultSound(item, folder, type);
            // Runs only once the copy has been written and registered, so a failed copy never
            // changes the current default.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            finish("RINGTONE_SET", getString(R.string.playback_sound_set, item.title, typeName));
        }
        catch (IOException | RuntimeException e) {
            // IOException and RuntimeException alike end in an ERROR broadcast, with the
            // exception's message put into the user's message.
            finish("ERROR", getString(R.string.playback_sound_not_set, typeName, e.getMessage()));
        }
    }

    /**
     * Copies the track to the public folder of its sound type on external storage and registers
     * the copy in MediaStore; returns its MediaStore uri. From API 29 MediaStore places the file
     * itself, before that the copy is written to the folder and registered by its path.
     */
    private Uri setDefaultSound(AudioItem item, String folder, int type) throws IOException {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            throw new IOException(getString(R.string.playback_no_external_storage));
        }
        String directoryName = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        // The file name is the last segment of the track's uri, for example "bell.mp3" from
        // "sounds/bell.mp3"; an empty or missing segment falls back to "track".
        String name = Uri.parse(item.uri).getLastPathSegment();
        if (name == null || name.length() == 0) name = "track";
        String mimeType = URLConnection.guessContentTypeFromName(name);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        // Exactly one of the three flags is true, the one that matches the requested type.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Uri uri;
        // From API 29 the row is inserted first, with DISPLAY_NAME and RELATIVE_PATH, and the
        // bytes are then written into the stream that MediaStore opens for it.
        if (Build.VERSION.SDK_INT >= 29) {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directoryName);
            uri = resolver.insert(contentUri, values);
            if (uri == null) throw new IOException(getString(R.string.playback_unable_to_register, name));
            copy(open(item, folder), resolver.openOutputStream(uri));
        }
        else {
            File directory = Environment.getExternalStoragePublicDirectory(directoryName);
            // The result is ignored. If the folder still does not exist, FileOutputStream throws
            // and the request ends as ERROR.
            directory.mkdirs();
            File file = new File(directory, name);
            copy(open(item, folder), new FileOutputStream(file));
            String path = file.getAbsolutePath();
            values.put(MediaStore.MediaColumns.DATA, path);
            // An entry left by an earlier copy to the same path is replaced.
            resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
            uri = resolver.insert(contentUri, values);
            if (uri == null) throw new IOException(getString(R.string.playback_unable_to_register, path));
        }
        return uri;
    }

    private InputStream open(AudioItem item, String folder) throws IOException {
        // Bundled assets are read relative to the optional folder, for example folder "sounds" and
        // uri "bell.mp3" give "sounds/bell.mp3".
        if (item.isAsset()) {
            return getAssets().open(folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri);
        }
        // An offline copy is preferred to the network; only when none exists is the remote uri
        // opened directly.
        File cached = AudioService.findCachedFile(item.uri);
        if (cached != null) return new FileInputStream(cached);
        return new URL(item.uri).openStream();
    }

    private static void copy(InputStream from, OutputStream to) throws IOException {
        // Both streams are closed even when reading or writing throws, so the caller hands them
        // over already open.
        try (InputStream in = from; OutputStream out = to) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
    }

    private void finish(String result, final String message) {
        Intent broadcast = new Intent(PREFIX + result);
        // LocalBroadcastManager matches with IntentFilter, so a receiver's filter must list
        // CATEGORY_DEFAULT to get these results.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        // The toast is created and shown on the main thread, not on the worker thread that runs
        // onHandleIntent.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
