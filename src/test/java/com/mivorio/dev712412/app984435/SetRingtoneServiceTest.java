/*
 * Calls SetRingtoneService's onHandleIntent directly on a track of the Audio543560 playlist. Each
 * outcome is checked three ways: the local broadcast the service sends, the default sound
 * RingtoneManager reports for the sound type, and the latest toast. setUp marks external storage
 * as mounted, registers a receiver that records each broadcast's action with the service prefix
 * removed, and builds the playlist from the screen's resource arrays; the playlist's folder is
 * sent along with the item. The tests cover an asset track as each of the three sound types, a
 * track fetched over HTTP from a TestServer, and the error raised when storage is absent.
 */
package com.mivorio.dev712412.app984435;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * One prefix for both the service's extra keys and its broadcast actions.
     */
    private static final String PREFIX = "com.mivorio.dev712412.app984435.SetRingtoneService.";

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Action suffixes such as "RINGTONE_SET", kept in arrival order.
     */
    private final List<String> results = new ArrayList<String>();
    private Playlist playlist;

    @Before
    public void setUp() {
        // Mounted by default so copies can be written; the error test overrides this to removed.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                results.add(intent.getAction().substring(PREFIX.length()));
            }
        }, filter);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.key = "Audio543560/playlist_73";
        expander.ownerClassName = "com.mivorio.dev712412.app984435.Audio543560";
        // Item 0 must be the bundled track1.wav asset, because the copy is compared byte for byte
        // with that asset.
        playlist = expander.addTracks(context, R.array.Audio543560_track_files, R.array.Audio543560_track_titles,
                R.array.Audio543560_track_descriptions, R.array.Audio543560_track_types).build();
    }

    private void setSound(int type) {
        setSound(playlist.getItem(0), type);
    }

    private void setSound(AudioItem item, int type) {
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", item);
        intent.putExtra(PREFIX + "AUDIO_FOLDER", playlist.folder);
        intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
        // onHandleIntent runs on the test thread, so the work is done when it returns; the idle
        // then delivers the broadcast and the toast.
        Robolectric.setupService(SetRingtoneService.class).onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theAssetTrackBecomesTheDefaultSoundOfEachType() throws Exception {
        byte[] asset;
        // Reference bytes for comparing each copy.
        try (InputStream in = context.getAssets().open("track1.wav")) {
            asset = in.readAllBytes();
        }
        // Parallel arrays by index: media-store flag column, RingtoneManager type and expected
        // storage folder.
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        ContentResolver resolver = context.getContentResolver();
        for (int i = 0; i < types.length; i++) {
            setSound(types[i]);
            // Exactly one RINGTONE_SET per type; cleared so the next round starts empty.
            assertEquals(List.of("RINGTONE_SET"), results);
            results.clear();

            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(context, types[i]);
            // Looks up the media row behind the new default sound to find the copied file's path
            // and its flags.
            try (Cursor row = resolver.query(sound, null, null, null, null)) {
                assertTrue(row.moveToFirst());
                File copy = new File(row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)));
                // Each type's copy lands in the folder named for that type.
                assertEquals(folders[i], copy.getParentFile().getName());
                assertArrayEquals(asset, Files.readAllBytes(copy.toPath()));
                for (int f = 0; f < flags.length; f++) {
                    // On each row only the flag of the type being set is 1; the other two are 0.
                    assertEquals(flags[f], f == i ? 1 : 0, row.getInt(row.getColumnIndexOrThrow(flags[f])));
                }
            }
        }
        // The toast after the third round, which is TYPE_ALARM, names the alarm sound.
        assertEquals("Bundled tone is now the default alarm sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRemoteTrackIsFetchedFromItsUrl() throws Exception {
        // The server closes only after setSound returns; that is in time because the service
        // fetches synchronously.
        try (TestServer server = new TestServer().route("/bell.wav", 200, "audio/wav", new byte[] {1, 2, 3})) {
            setSound(new AudioItem(server.url("/bell.wav"), "Bell", "", AudioItem.Type.STREAM), RingtoneManager.TYPE_NOTIFICATION);
        }
        assertEquals(List.of("RINGTONE_SET"), results);
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
        try (InputStream in = context.getContentResolver().openInputStream(sound)) {
            // Reading the default notification sound back gives exactly the three served bytes.
            assertArrayEquals(new byte[] {1, 2, 3}, in.readAllBytes());
        }
    }

    @Test
    public void withoutExternalStorageItBroadcastsAnError() {
        // Storage removed: the service broadcasts ERROR, sets no default, and its toast gives the
        // reason.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        setSound(RingtoneManager.TYPE_RINGTONE);
        assertEquals(List.of("ERROR"), results);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
        assertEquals("Unable to set the ringtone: External storage is not available", ShadowToast.getTextOfLatestToast());
    }
}
