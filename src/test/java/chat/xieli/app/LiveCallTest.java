/*
 * Robolectric tests of the LiveCall plugin together with LiveCallService and LiveCallVoiceMode,
 * driven through PluginCalls. Microphone input comes from a ShadowAudioRecord source, and focus
 * changes, recording configurations and devices are pushed in through ShadowAudioManager. setUp
 * registers the four event names before anything else, so every test can read audioFrame,
 * audioPlayed, audioState and audioSession events by name. Work on other threads, such as mic
 * frames and playback, is only seen after waitMs, so tests wait before they count events. Starting
 * needs the microphone grant line first, and the tests feed it before each start.
 */
package chat.xieli.app;

import static chat.xieli.app.PluginCalls.code;
import static chat.xieli.app.PluginCalls.data;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecordingConfiguration;
import android.media.MediaRecorder;
import android.provider.Settings;
import android.util.Base64;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowAudioRecord;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LiveCallTest {
    /**
     * Fed through calls.line, this grants RECORD_AUDIO; start and audioStart answer no_permission
     * until it has been sent.
     */
    private static final String MIC = "{\"grant\":\"android.permission.RECORD_AUDIO\"}";
    private PluginCalls calls;
    private AudioManager manager;
    private ShadowAudioManager audio;

    @Before
    public void setUp() throws Exception {
        calls = new PluginCalls();
        manager = (AudioManager) calls.web.activity().getSystemService(Context.AUDIO_SERVICE);
        // The shadow lets tests fire focus changes, recording configurations and device changes as
        // if the system had sent them.
        audio = shadowOf(manager);
        // Registering a listener maps its callback id to the event name, so PluginCalls files
        // later payloads under that name; without it they would be stored as replies.
        for (String event : new String[]{"audioFrame", "audioPlayed", "audioState", "audioSession"}) {
            calls.call("LiveCall", "addListener", "eventName", event);
        }
    }

    @After
    public void tearDown() {
        calls.web.destroy();
    }

    private JSONObject call(String method, Object... options) throws Exception {
        return calls.call("LiveCall", method, options);
    }

    private List<JSONObject> events(String name) {
        return calls.events(name);
    }

    /**
     * Base64 of the given number of zero bytes; at 2 bytes per frame, 960 bytes is 480 frames,
     * which is 10 ms at 48000 Hz.
     */
    private static String pcm(int bytes) {
        return Base64.encodeToString(new byte[bytes], Base64.NO_WRAP);
    }

    /** The mic hands out one sample value, paced so that frames do not flood. */
    private static void micSamples(short value) {
        // The source is set statically, so it applies to every recorder the plugin opens after
        // this call.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                try {
                    // The 5 ms pause on each read keeps the capture loop from spinning and
                    // flooding the event lists.
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                // Every requested sample is filled and size is returned, so each read counts as
                // complete.
                for (int i = 0; i < size; i++) data[offset + i] = value;
                return size;
            }
        });
    }

    @Test
    public void startShowsTheServiceNotificationAndStopEndsIt() throws Exception {
        assertEquals("no_permission", code(call("start")));
        calls.line(MIC);
        // The title and body go to LiveCallService as extras, and the title shows up in the
        // foreground notification checked below.
        assertTrue(data(call("start", "title", "Call", "body", "With Ann")).getBoolean("started"));
        assertEquals("started", events("audioSession").get(0).getString("kind"));
        assertEquals("Call", shadowOf(calls.web.service()).getLastForegroundNotification()
            .extras.getString("android.title"));
        call("stop");
        assertEquals("stopped", events("audioSession").get(1).getString("kind"));
        // After stop, the service is gone and its onDestroy has reported stopped as the second
        // session event.
        assertNull(calls.web.service());
    }

    @Test
    public void serviceReportsFailedAndStopsWhenForegroundIsRefused() {
        List<String> seen = new java.util.ArrayList<>();
        // The listener is set directly, so this test covers the service alone; each report is
        // recorded as kind and message joined by a colon.
        LiveCallService.setListener((kind, message) -> seen.add(kind + ":" + message));
        ServiceController<LiveCallService> service = Robolectric.buildService(LiveCallService.class).create();
        // Making startForeground throw drives onStartCommand into its catch branch, which reports
        // failed with the exception's message and calls stopSelf.
        shadowOf(service.get()).setThrowInStartForeground(new IllegalStateException("refused"));
        service.startCommand(0, 1);
        assertEquals(List.of("failed:refused"), seen);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // The listener is a static field, so it is cleared here to keep this test's listener from
        // outliving the test.
        LiveCallService.setListener(null);
    }

    @Test
    public void permissionIsAskedAndTheSettingsPageOpens() throws Exception {
        // The reply stays pending until the permission dialog is answered, so the call returns
        // null.
        assertNull(call("audioRequestPermission"));
        String pending = calls.lastId;
        calls.line("{\"deny\":\"android.permission.RECORD_AUDIO\"}");
        assertEquals("denied", data(calls.reply(pending)).getString("state"));
        call("audioOpenSettings");
        // Robolectric records the started intent instead of opening the settings page, and the
        // test reads it here.
        Intent settings = shadowOf((Application) calls.web.activity().getApplicationContext()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:chat.xieli.app", settings.getData().toString());
        // Asked again after the denial, the dialog shows again and the grant answers it.
        assertNull(call("audioRequestPermission"));
        pending = calls.lastId;
        calls.line(MIC);
        assertEquals("granted", data(calls.reply(pending)).getString("state"));
    }

    @Test
    public void audioStartSendsLittleEndianFramesOfTheAskedSizeUntilAudioStop() throws Exception {
        assertEquals("no_permission", code(call("audioStart")));
        calls.line(MIC);
        // The sample 0x1234 is chosen so that byte order can be seen: little-endian gives 0x34
        // first, then 0x12.
        micSamples((short) 0x1234);
        // At 8000 Hz, a 20 ms frame holds 160 samples, which is 320 bytes, the length checked
        // below.
        JSONObject status = data(call("audioStart", "inputRateHz", 8000, "frameMs", 20));
        assertTrue(status.getBoolean("running"));
        assertEquals("VOICE_COMMUNICATION", status.getString("source"));
        // With no route given, the voice mode keeps its default speaker route, so the first status
        // reports speaker.
        assertEquals("speaker", status.getString("output"));
        assertEquals(0, status.getInt("interruptions"));
        assertEquals("started", events("audioSession").get(0).getString("kind"));
        // 100 ms at about 5 ms per paced read is enough time for at least one frame to be sent.
        calls.waitMs(100);
        JSONObject frame = events("audioFrame").get(0);
        byte[] bytes = Base64.decode(frame.getString("pcm"), Base64.DEFAULT);
        assertEquals(8000 * 20 / 1000 * 2, bytes.length);
        assertEquals(0x34, bytes[0]);
        assertEquals(0x12, bytes[1]);
        assertTrue(frame.getLong("at") > 0);
        call("audioStop");
        // Counting, waiting 60 ms and counting again checks that no frame arrives after audioStop.
        int frames = events("audioFrame").size();
        calls.waitMs(60);
        assertEquals(frames, events("audioFrame").size());
        // Once stopped, audioResume only reports the status, and that status says not running.
        assertFalse(data(call("audioResume")).getBoolean("running"));
        assertNull(calls.web.service());
    }

    @Test
    public void playedChunksAreReportedAndPlayedMsCountsTheUtterance() throws Exception {
        // Both requests are rejected before start: one lacks utt, and the other has a
        // one-character pcm.
        assertEquals("bad_request", code(call("audioPlay", "id", 1, "pcm", pcm(4))));
        assertEquals("bad_request", code(call("audioPlay", "id", 1, "utt", "u", "pcm", "A")));
        calls.line(MIC);
        call("audioStart");
        call("audioPlay", "id", 1, "utt", "u1", "pcm", pcm(960));
        call("audioPlay", "id", 2, "utt", "u1", "pcm", pcm(1920));
        call("audioPlay", "id", 3, "utt", "u2", "pcm", pcm(960));
        // 150 ms is well beyond the 40 ms of audio queued, so all three chunks have finished.
        calls.waitMs(150);
        assertEquals(3, events("audioPlayed").size());
        assertEquals("u1", events("audioPlayed").get(0).getString("utt"));
        assertEquals(2, events("audioPlayed").get(1).getInt("id"));
        // 480 + 960 frames at 48000 Hz; u2's chunk is not counted, and a second stop finds nothing.
        assertEquals(30, data(call("audioStopUtterance", "utt", "u1")).getInt("playedMs"));
        assertEquals(0, data(call("audioStopUtterance", "utt", "u1")).getInt("playedMs"));
        // audioReset answers success at the top level of the reply rather than inside data.
        assertTrue(call("audioReset").getBoolean("success"));
        // After the reset, u2's chunk that already played no longer counts for u2.
        assertEquals(0, data(call("audioStopUtterance", "utt", "u2")).getInt("playedMs"));
    }

    @Test
    public void aCutUtteranceCountsThePartPlayedOfTheChunkInFlight() throws Exception {
        calls.line(MIC);
        call("audioStart");
        // The start time is taken before audioPlay so that elapsedMs is an upper bound on what
        // could have been played.
        long begun = System.nanoTime();
        // 2000 ms at 48000 Hz, cut after about 300 ms.
        call("audioPlay", "id", 1, "utt", "u", "pcm", pcm(192000));
        calls.waitMs(300);
        int playedMs = data(call("audioStopUtterance", "utt", "u")).getInt("playedMs");
        long elapsedMs = (System.nanoTime() - begun) / 1_000_000;
        // The lower bound leaves 50 ms of slack below the 300 ms wait, and the extra 1 ms on the
        // upper bound allows for rounding.
        assertTrue(playedMs + " ms of " + elapsedMs, playedMs >= 250 && playedMs <= elapsedMs + 1);
        calls.waitMs(100);
        // A chunk that is cut off never reports audioPlayed, even after another 100 ms.
        assertTrue(events("audioPlayed").isEmpty());
    }

    @Test
    public void routeIsSetAndResumeAnswersTheStatus() throws Exception {
        // Before audioStart the voice mode is not active, so setRoute only keeps the route and
        // echoes it back.
        assertEquals("earpiece", data(call("audioSetRoute", "route", "earpiece")).getString("output"));
        calls.line(MIC);
        assertEquals("earpiece", data(call("audioStart", "route", "earpiece")).getString("output"));
        assertEquals("speaker", data(call("audioSetRoute", "route", "speaker")).getString("output"));
        // This stands for another app taking the audio mode; audioResume must set the
        // communication mode again.
        manager.setMode(AudioManager.MODE_NORMAL);
        JSONObject status = data(call("audioResume"));
        assertTrue(status.getBoolean("running"));
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, manager.getMode());
    }

    @Test
    public void routeFallsBackToTheOutputInEffectWhenTheDeviceIsMissing() throws Exception {
        calls.line(MIC);
        call("audioStart");
        // The list is copied because devices are removed from the live list while looping over it.
        for (AudioDeviceInfo device : new java.util.ArrayList<>(manager.getAvailableCommunicationDevices())) {
            if (device.getType() == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE) {
                audio.removeAvailableCommunicationDevice(device, false);
            }
        }
        // With no earpiece present, applyRoute sets nothing, so the output stays the speaker
        // chosen at start.
        assertEquals("speaker", data(call("audioSetRoute", "route", "earpiece")).getString("output"));
    }

    @Test
    public void focusLossAndGainInterruptAndResume() throws Exception {
        calls.line(MIC);
        call("audioStart");
        // This is the focus listener the voice mode passed in its request; calling it stands for
        // the system.
        AudioManager.OnAudioFocusChangeListener focus = audio.getLastAudioFocusRequest().listener;
        // A transient loss is negative, so the voice mode reports it as focus-loss.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        calls.waitMs(20);
        assertEquals("interrupted", events("audioState").get(0).getString("kind"));
        assertEquals("focus-loss", events("audioState").get(0).getString("detail"));
        assertEquals("running", events("audioState").get(1).getString("kind"));
        // The loss counts as one interruption; the gain that follows adds none.
        assertEquals(1, data(call("audioResume")).getInt("interruptions"));
    }

    /**
     * Builds a recording configuration for the given session id, with the silenced flag set as
     * given.
     */
    private static AudioRecordingConfiguration recording(int session, boolean silenced) {
        AudioFormat format = new AudioFormat.Builder().setSampleRate(16000).build();
        return new AudioRecordingConfiguration(0, session, MediaRecorder.AudioSource.VOICE_COMMUNICATION,
            format, format, 0, "chat.xieli.app", 0, silenced, 0, null, null);
    }

    @Test
    public void onlyThisSessionsSilencingCountsAndOnlyChangesAreSent() throws Exception {
        calls.line(MIC);
        call("audioStart");
        // Session 99 is not this call's recording, so its silencing sends nothing.
        audio.setActiveRecordingConfigurations(Collections.singletonList(recording(99, true)), true);
        audio.setActiveRecordingConfigurations(Collections.singletonList(recording(0, true)), true);
        // A repeat of the same silenced state is not a change, so no event is sent for it.
        audio.setActiveRecordingConfigurations(Collections.singletonList(recording(0, true)), true);
        audio.setActiveRecordingConfigurations(Collections.singletonList(recording(0, false)), true);
        calls.waitMs(20);
        List<JSONObject> states = events("audioState");
        assertEquals(2, states.size());
        assertEquals("silenced", states.get(0).getString("detail"));
        assertEquals("unsilenced", states.get(1).getString("detail"));
        // Only the silencing counts as an interruption; the unsilencing does not add one.
        assertEquals(1, data(call("audioResume")).getInt("interruptions"));
    }

    @Test
    public void aFailedMicReadIsMicLostAndADeviceChangeIsRoute() throws Exception {
        calls.line(MIC);
        // Every read fails with -3, which the plugin reports as mic-lost with detail read:-3.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                return -3;
            }
        });
        call("audioStart");
        // A wired headset is an output, not a source, so the device callback applies the route
        // again and reports route with reason device-added.
        audio.addOutputDevice(AudioDeviceInfoBuilder.newBuilder()
            .setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build(), true);
        calls.waitMs(50);
        JSONObject lost = events("audioState").get(0);
        assertEquals("mic-lost", lost.getString("kind"));
        assertEquals("read:-3", lost.getString("detail"));
        JSONObject route = events("audioState").get(1);
        assertEquals("route", route.getString("kind"));
        assertEquals("device-added", route.getString("detail"));
    }

    @Test
    public void destroyingTheActivityStopsAudioAndTheService() throws Exception {
        calls.line(MIC);
        call("audioStart");
        assertNotNull(calls.web.service());
        // Only the activity is destroyed here, and the checks below show that audio and the
        // service end with it.
        calls.web.destroy();
        int frames = events("audioFrame").size();
        calls.waitMs(150);
        assertEquals(frames, events("audioFrame").size());
        assertNull(calls.web.service());
        // The single session event is the started one.
        assertEquals(1, events("audioSession").size());
    }
}
