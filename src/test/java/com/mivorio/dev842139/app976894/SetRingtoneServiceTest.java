/*
 * Runs SetRingtoneService's onHandleIntent directly for each of three sound types and checks its
 * local broadcast, what it inserted into the media store and the default sound setting. Each
 * parameter row pairs a RingtoneManager type with the media store column expected to flag the new
 * entry and the string resource that names the type in error messages. listen() resets the
 * broadcast manager, creates the service, marks external storage mounted and records every success
 * or error broadcast; setAsSound then runs one intent and requires exactly one broadcast.
 */
package com.mivorio.dev842139.app976894;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(ParameterizedRobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * Runs are labelled by the RingtoneManager type's integer value.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "type {0}")
    public static List<Object[]> types() {
        return Arrays.asList(new Object[][] {
            { RingtoneManager.TYPE_RINGTONE, MediaStore.Audio.AudioColumns.IS_RINGTONE, R.string.ringtone },
            { RingtoneManager.TYPE_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, R.string.notification_sound },
            { RingtoneManager.TYPE_ALARM, MediaStore.Audio.AudioColumns.IS_ALARM, R.string.alarm_sound },
        });
    }

    private final int type;
    private final String flagColumn;
    private final int typeName;
    /**
     * The application context the receiver registers on and the assertions read settings and
     * resources from.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * One service per test, created but never started; its intents are passed straight to
     * onHandleIntent.
     */
    private SetRingtoneService service;

    public SetRingtoneServiceTest(int type, String flagColumn, int typeName) {
        this.type = type;
        this.flagColumn = flagColumn;
        this.typeName = typeName;
    }

    @Before
    public void listen() {
        // the broadcast manager is a static singleton: drop the receivers earlier tests left behind
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        service = Robolectric.buildService(SetRingtoneService.class).create().get();
        // External storage is marked mounted before any intent runs.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter(SetRingtoneService.ON_RINGTONE_SET);
        filter.addAction(SetRingtoneService.ON_ERROR);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** Runs the service for item as the screens start it and returns its one broadcast. */
    private Intent setAsSound(AudioItem item) {
        // Extras use their full key strings; folder Audio535918 is where the asset track below is
        // read from.
        Intent intent = new Intent(context, SetRingtoneService.class)
            .putExtra("com.mivorio.dev842139.app976894.SetRingtoneService.AUDIO_ITEM", item)
            .putExtra("com.mivorio.dev842139.app976894.SetRingtoneService.AUDIO_FOLDER", "Audio535918")
            .putExtra("com.mivorio.dev842139.app976894.SetRingtoneService.RINGTONE_TYPE", type);
        service.onHandleIntent(intent);
        // Idling the main looper delivers the service's queued local broadcast to the receiver.
        shadowOf(Looper.getMainLooper()).idle();
        // A run is expected to end in exactly one broadcast, success or error, never both.
        assertEquals(1, broadcasts.size());
        return broadcasts.get(0);
    }

    @Test
    public void assetTrackBecomesTheDefaultSoundOfItsType() throws Exception {
        // An asset item named "silence.wav" in folder Audio535918, so its bytes come from asset
        // path "Audio535918/silence.wav".
        Intent broadcast = setAsSound(new AudioItem("silence.wav", "Silence", "", AudioItem.MediaType.ASSET));

        assertEquals(SetRingtoneService.ON_RINGTONE_SET, broadcast.getAction());
        // The default is the new media store entry, flagged for its use and holding the track.
        Uri entry = RingtoneManager.getActualDefaultRingtoneUri(context, type);
        // Removes the trailing row id, for example ".../media/42" becomes ".../media", which must
        // equal the external audio content URI.
        assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, Uri.parse(entry.toString().replaceFirst("/[0-9]+$", "")));
        // The first insert the service made must carry the type's flag column set to true and the
        // track's title.
        ContentValues values = shadowOf(service.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals(true, values.getAsBoolean(flagColumn));
        assertEquals("Silence", values.getAsString(MediaStore.MediaColumns.TITLE));
        // The entry now set as default must read back byte for byte as the asset.
        assertArrayEquals(read(context.getAssets().open("Audio535918/silence.wav")),
            read(context.getContentResolver().openInputStream(entry)));
    }

    /**
     * Reads the whole stream into memory and closes it even when a read fails.
     */
    private static byte[] read(InputStream in) throws Exception {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) out.write(buffer, 0, count);
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    @Test
    public void liveStreamIsRefused() {
        // A live stream item; the refusal is checked through its broadcast alone.
        Intent broadcast = setAsSound(new AudioItem("http://127.0.0.1:8000/live", "Live", "", AudioItem.MediaType.STREAM));

        assertEquals(SetRingtoneService.ON_ERROR, broadcast.getAction());
        // The error text is the refusal string formatted with this run's type name, for example
        // the alarm sound string for TYPE_ALARM.
        assertEquals(context.getString(R.string.unable_to_set_live_stream, context.getString(typeName)),
            broadcast.getStringExtra(SetRingtoneService.EXTRA_ERROR_MESSAGE));
        // A refused stream must leave the media store with no insert at all.
        assertEquals(0, shadowOf(service.getContentResolver()).getInsertStatements().size());
    }
}
