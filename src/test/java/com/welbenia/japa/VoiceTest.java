/*
 * Tests the voice screen with a microphone that yields a steady tone and media players that report
 * 500 ms clips, collected as they are made. A held press records, uploads to the voicetrans path,
 * lists the heard text with its translation and plays the answer audio. The tests also cover the
 * single retry, a too-short press, the permission flow, the waveform and the media volume.
 */
package com.welbenia.japa;

import static com.welbenia.japa.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.*;

import android.*;
import android.app.*;
import android.content.*;
import android.content.pm.*;
import android.media.*;
import android.net.*;
import android.os.*;
import android.provider.*;
import android.view.*;

import com.welbenia.japa.main.MainActivity;
import com.welbenia.japa.main.VoiceFragment2;
import com.welbenia.japa.model.VoiceItem;
import com.welbenia.japa.widget.AudioView;

import java.io.*;
import java.lang.reflect.*;
import java.util.*;

import org.junit.*;
import org.junit.runner.*;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.*;

@RunWith(RobolectricTestRunner.class)
public class VoiceTest {
    private MainActivity activity;
    private VoiceFragment2 voice;
    private View screen;
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void launch() {
        activity = Host.launch();
        voice = Host.fragment(activity, VoiceFragment2.class);
        screen = voice.requireView();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // The microphone hears a 440 Hz tone, delivered in real time.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Each pair of bytes is one 16-bit sample, low byte first, with amplitude 8000; an
                // odd trailing byte is left untouched.
                for (int i = 0; i + 1 < size; i += 2) {
                    short sample = (short) (8000 * Math.sin(Math.PI * 440 * i / 16000));
                    data[offset + i] = (byte) sample;
                    data[offset + i + 1] = (byte) (sample >> 8);
                }
                // size / 32 ms matches 16-bit samples at 16000 per second, which is 32 bytes per
                // millisecond, so a 3200-byte read returns after 100 ms.
                sleep(size / 32);
                return size;
            }
        });
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private void touch(int action) {
        screen.findViewById(R.id.btn_translate).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    /** Holds the record button for a second, with the microphone permission held. */
    private void hold() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        touch(MotionEvent.ACTION_DOWN);
        // The first waveform data shows that recording has begun. The one-second hold then passes
        // the minimum that pressUnderASecondToastsTooShort probes.
        await(() -> ((AudioView) screen.findViewById(R.id.audioView)).getWaveData().length > 0);
        sleep(1000);
        touch(MotionEvent.ACTION_UP);
    }

    /**
     * Counts every voice upload the server has seen since it started, so callers compare against a
     * count taken beforehand.
     */
    private long uploads() {
        return Host.server.getPaths().stream().filter("/api/trans/v2/voicetrans"::equals).count();
    }

    @Test
    public void heldPressIsRecordedTranslatedListedAndPlayed() throws Exception {
        long before = uploads();
        hold();
        await(() -> voice.getAdapter().getItemCount() == 1);
        VoiceItem item = voice.getAdapter().getData().get(0);
        // The heard text must read as a number of milliseconds not starting with 0, e.g. 1000 ms,
        // and the translation is that text prefixed with [jp].
        assertTrue(item.getSource().matches("\\d+ ms") && !item.getSource().startsWith("0 "));
        assertEquals("[jp] " + item.getSource(), item.getTarget());
        assertEquals(1, uploads() - before);
        MediaPlayer player = players.get(players.size() - 1);
        assertTrue(player.isPlaying());
        // The answer audio is written to a single .pcm file in the cache directory, and the newest
        // player plays exactly that file.
        File[] answers = activity.getCacheDir().listFiles((dir, name) -> name.endsWith(".pcm"));
        assertEquals(1, answers.length);
        assertEquals(DataSource.toDataSource(answers[0].getAbsolutePath()), shadowOf(player).getDataSource());
        Method pick = VoiceFragment2.class.getDeclaredMethod("initAKSK");
        pick.setAccessible(true);
        Set<String> ids = new HashSet<>();
        // initAKSK is private, so it is called by reflection, and 60 calls must yield four
        // distinct app ids. If each call drew uniformly from four ids, the chance of missing one
        // would be about 4 × 0.75^60 ≈ 1.3 × 10^-7.
        for (int i = 0; i < 60; i++) {
            pick.invoke(voice);
            ids.add(voice.getAppId());
        }
        assertEquals(4, ids.size());
    }

    @Test
    public void refusedAnswerIsRetriedOnceThenDropped() {
        // Giving the server another key for the current app id makes the upload's sign fail to
        // match, so the answer is refused.
        Host.server.getVoiceKeys().put(voice.getAppId(), "another key");
        long before = uploads();
        hold();
        // Exactly two uploads, the first and one retry, are counted, and the count is still two
        // half a second later, with nothing listed.
        await(() -> uploads() - before == 2);
        sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, uploads() - before);
        assertEquals(0, voice.getAdapter().getItemCount());
        // With the base URL on port 1 of the loopback address, the next upload ends in a toast
        // starting with onError:.
        System.setProperty("rxhttp.baseUrl", "http://127.0.0.1:1");
        hold();
        await(() -> String.valueOf(Host.toast()).startsWith("onError:"));
    }

    @Test
    public void pressUnderASecondToastsTooShort() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        touch(MotionEvent.ACTION_DOWN);
        touch(MotionEvent.ACTION_UP);
        // A release right after the press toasts 录音时间太短. The pause and idle let any late recording
        // callbacks run while the test is still active.
        assertEquals("录音时间太短", Host.toast());
        sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void permissionIsExplainedOnceAndARefusalOffersTheSettings() {
        touch(MotionEvent.ACTION_DOWN);
        touch(MotionEvent.ACTION_UP);
        // Without the permission, a press opens an explanation naming 麦克风权限, and 允许 then requests
        // RECORD_AUDIO.
        Dialog explanation = ShadowDialog.getLatestDialog();
        assertTrue(Host.texts(explanation.getWindow().getDecorView()).toString().contains("麦克风权限"));
        Host.clickText(explanation.getWindow().getDecorView(), "允许");
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).getNextStartedActivity().getAction());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);
        // The denial is passed back by hand, and it opens an AlertDialog that offers the app's
        // settings.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            new int[] {PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(settings.isShowing());
        // The device's settings app, which the host provides.
        ResolveInfo settingsApp = new ResolveInfo();
        settingsApp.activityInfo = new ActivityInfo();
        settingsApp.activityInfo.packageName = "com.android.settings";
        settingsApp.activityInfo.name = "AppDetails";
        Intent details = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + activity.getPackageName()));
        // Registering an activity for the details intent lets the intent resolve, so 确定 can start
        // it.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(details, settingsApp);
        Host.clickText(settings.getWindow().getDecorView(), "确定");
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity.getApplication()).getNextStartedActivity().getAction());
        touch(MotionEvent.ACTION_DOWN);
        touch(MotionEvent.ACTION_UP);
        // After the refusal, a press opens no new dialog and only toasts the permission message.
        assertSame(settings, ShadowDialog.getLatestDialog());
        assertEquals("语音翻译功能需要获取，录音权限或者功能无法正常使用", Host.toast());
    }

    @Test
    public void waveformIsDrawnWhileRecordingAndClearedAtTheEnd() {
        AudioView wave = screen.findViewById(R.id.audioView);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        touch(MotionEvent.ACTION_DOWN);
        await(() -> wave.getWaveData().length > 0);
        touch(MotionEvent.ACTION_UP);
        await(() -> wave.getWaveData().length == 0);
    }

    @Test
    public void recordingRaisesTheMediaVolumeToHalfOnlyWhenLower() {
        AudioManager audio = activity.getSystemService(AudioManager.class);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
        hold();
        // A volume below half is raised to max / 2, rounded down, e.g. 7 if max were 15. A volume
        // of max - 1 is left as it is.
        assertEquals(max / 2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, max - 1, 0);
        hold();
        assertEquals(max - 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        await(() -> voice.getAdapter().getItemCount() == 2);
    }
}
