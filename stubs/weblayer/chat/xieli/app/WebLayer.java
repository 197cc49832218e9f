/*
 * Stand-in for the web layer: the JavaScript app that runs in the WebView and calls the native
 * plugins is not part of this project, and Robolectric's WebView runs no JavaScript. Robolectric
 * is the host: it builds MainActivity, and this class does what the web layer and the device do.
 * It posts each call to Capacitor's bridge as the web layer does (MessageHandler.postMessage),
 * hands back, in order, every payload that the bridge sends to window.Capacitor.fromNative, grants
 * or denies permissions and answers the system's permission dialog, lets time pass, and gives the
 * microphone a source paced at real time (a 440 Hz tone) and the speaker a track that plays at
 * real time (PacedAudioTrack), since Robolectric's return and play at once.
 *
 * Start: main(file) reads the file a line at a time and prints each payload on its own line. A
 * line is a call, {"pluginId":"LiveCall","methodName":"audioStart","options":{...}} (callbackId
 * optional), or {"grant":"<permission>"}, {"deny":"<permission>"} or {"wait":<ms>}. At the end the
 * activity is destroyed, so that the plugins' handleOnDestroy runs.
 */
package chat.xieli.app;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioTimestamp;
import android.media.AudioTrack;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.Bridge;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.BufferedReader;
import java.io.FileReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class WebLayer {
    private static final String PREFIX = "window.Capacitor.fromNative(";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ShadowLooper mainLooper;
    private Object messageHandler;
    private ShadowActivity.PermissionsRequest answered;
    private ServiceController<LiveCallService> service;
    private int startId = 0;
    private int nextCallbackId = 1;
    /** Samples a second that the paced microphone delivers: the last audioStart's inputRateHz. */
    private volatile int inputRate = 16000;
    private final List<String> payloads = new ArrayList<>();

    public static void main(String[] args) {
        if (args.length != 1) {
            System.err.println("usage: WebLayer <file of calls>");
            System.exit(2);
        }
        System.setProperty("xieli.calls", args[0]);
        boolean ok = true;
        for (Failure failure : new JUnitCore().run(Request.method(WebLayer.class, "run")).getFailures()) {
            System.err.println(failure.getTrace());
            ok = false;
        }
        // The audio threads of a call left running would keep the JVM alive.
        System.exit(ok ? 0 : 1);
    }

    /** The start command's body, run inside Robolectric's sandbox by main. */
    @Test
    public void run() throws Exception {
        start();
        try (BufferedReader reader = new BufferedReader(new FileReader(System.getProperty("xieli.calls")))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.trim().isEmpty()) continue;
                line(line);
                print();
            }
        }
        destroy();
        print();
    }

    private void print() {
        for (String payload : take()) System.out.println(payload);
    }

    /** Builds MainActivity as the system does and finds the bridge's message handler. */
    public WebLayer start() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "130.0.6723.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private long phase = 0;

            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                try {
                    Thread.sleep(sizeInShorts * 1000L / inputRate);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                for (int i = 0; i < sizeInShorts; i++, phase++) {
                    audioData[offsetInShorts + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * phase / inputRate));
                }
                return sizeInShorts;
            }
        });
        // The phone's speaker and earpiece, the outputs a call can be routed to.
        ShadowAudioManager audio = shadowOf((AudioManager) RuntimeEnvironment.getApplication()
            .getSystemService(Context.AUDIO_SERVICE));
        for (int type : new int[]{AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, AudioDeviceInfo.TYPE_BUILTIN_EARPIECE}) {
            audio.addAvailableCommunicationDevice(AudioDeviceInfoBuilder.newBuilder().setType(type).build(), false);
        }
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        mainLooper = shadowOf(Looper.getMainLooper());
        WebView webView = activity.getBridge().getWebView();
        messageHandler = ((ShadowWebView) Shadow.extract(webView)).getJavascriptInterface("androidBridge");
        settle();
        take();
        return this;
    }

    public MainActivity activity() {
        return activity;
    }

    /** The running LiveCallService, or null when none runs. */
    public LiveCallService service() {
        return service == null ? null : service.get();
    }

    /** Runs one line of the calls file; the payloads it brings back are left for take. */
    public void line(String text) throws Exception {
        JSONObject line = new JSONObject(text);
        if (line.has("grant")) {
            shadowOf(activity.getApplication()).grantPermissions(line.getString("grant"));
            answerDialog();
        } else if (line.has("deny")) {
            shadowOf(activity.getApplication()).denyPermissions(line.getString("deny"));
            answerDialog();
        } else if (line.has("wait")) {
            waitMs(line.getLong("wait"));
        } else {
            if (!line.has("callbackId")) line.put("callbackId", String.valueOf(nextCallbackId++));
            if (!line.has("options")) line.put("options", new JSONObject());
            if ("audioStart".equals(line.optString("methodName"))) {
                inputRate = line.getJSONObject("options").optInt("inputRateHz", 16000);
            }
            messageHandler.getClass().getMethod("postMessage", String.class).invoke(messageHandler, line.toString());
        }
        settle();
    }

    /** Answers the system permission dialog that is still open, if any, as the grants now stand. */
    private void answerDialog() {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null || request == answered) return;
        answered = request;
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = activity.checkSelfPermission(request.requestedPermissions[i]);
        }
        // Delivered as the system delivers it, so that the activity takes the next request.
        Intent data = new Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:",
            request.requestCode, Activity.RESULT_OK, data);
    }

    /** Lets ms pass on the main looper's clock and in real time, so that the audio threads run. */
    public void waitMs(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            try {
                Thread.sleep(Math.min(10, Math.max(1, end - System.currentTimeMillis())));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            ShadowSystemClock.advanceBy(Duration.ofMillis(10));
            runMainTasks();
        }
        settle();
    }

    /** Waits for the plugin thread, then runs the main looper's tasks that are due. */
    public void settle() {
        for (int round = 0; round < 3; round++) {
            Bridge bridge = activity.getBridge();
            if (bridge != null && !activity.isDestroyed()) {
                CountDownLatch latch = new CountDownLatch(1);
                bridge.execute(latch::countDown);
                try {
                    latch.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            runMainTasks();
        }
    }

    /** One task at a time, so that a service asked for by a task starts before the next one. */
    private void runMainTasks() {
        runServices();
        while (mainLooper.getNextScheduledTaskTime().toMillis() <= SystemClock.uptimeMillis()
            && !mainLooper.isIdle()) {
            mainLooper.runOneTask();
            runServices();
        }
        collect();
    }

    /** The system's part for LiveCallService: Robolectric only records start and stop requests. */
    private void runServices() {
        ShadowApplication app = shadowOf(activity.getApplication());
        Intent intent;
        while ((intent = app.getNextStartedService()) != null) {
            if (service == null) service = Robolectric.buildService(LiveCallService.class, intent).create();
            service.withIntent(intent).startCommand(0, ++startId);
        }
        while (app.getNextStoppedService() != null) {
            if (service != null) service.destroy();
            service = null;
        }
    }

    /** Takes the scripts that the WebView was asked to run since the last look. */
    private void collect() {
        for (String script : RecordingWebView.drain()) {
            if (script.startsWith(PREFIX) && script.endsWith(")")) {
                payloads.add(script.substring(PREFIX.length(), script.length() - 1));
            }
        }
    }

    /**
     * Keeps every script that the app evaluates, in order: Robolectric's WebView keeps only the
     * last one, and its controllers run many main-looper tasks at once. Named in
     * robolectric.properties.
     */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        private static final List<String> SCRIPTS = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            super.evaluateJavascript(script, callback);
            synchronized (SCRIPTS) {
                SCRIPTS.add(script);
            }
        }

        static List<String> drain() {
            synchronized (SCRIPTS) {
                List<String> out = new ArrayList<>(SCRIPTS);
                SCRIPTS.clear();
                return out;
            }
        }
    }

    /**
     * The speaker, paced at real time as the microphone is: Robolectric's AudioTrack counts all
     * that is written as played at once. While the track plays, its position (the playback head
     * and the timestamp) advances at the sample rate, never past the frames written; pause holds
     * it, and flush drops what was not yet played and sets it back to 0. Named in
     * robolectric.properties.
     */
    @Implements(AudioTrack.class)
    public static class PacedAudioTrack extends ShadowAudioTrack {
        @RealObject private AudioTrack realTrack;
        private long writtenFrames;
        private long baseFrames;
        private long baseNanos;
        private boolean playing;

        private synchronized long played() {
            long frames = baseFrames;
            if (playing) frames += (System.nanoTime() - baseNanos) * realTrack.getSampleRate() / 1_000_000_000L;
            return Math.min(frames, writtenFrames);
        }

        /** Holds the position where it is now, and counts on from now if the track plays. */
        private synchronized void rebase(boolean play) {
            baseFrames = played();
            baseNanos = System.nanoTime();
            playing = play;
        }

        @Implementation
        @Override
        protected synchronized int native_write_byte(byte[] audioData, int offsetInBytes, int sizeInBytes,
                                                     int format, boolean isBlocking) {
            // A track that ran dry plays what comes next from now on.
            if (played() == writtenFrames) rebase(playing);
            int wrote = super.native_write_byte(audioData, offsetInBytes, sizeInBytes, format, isBlocking);
            // PCM16: two bytes a sample.
            if (wrote > 0) writtenFrames += wrote / (2 * realTrack.getChannelCount());
            return wrote;
        }

        @Implementation
        @Override
        protected int getPlaybackHeadPosition() {
            return (int) played();
        }

        @Implementation
        protected synchronized boolean getTimestamp(AudioTimestamp timestamp) {
            timestamp.framePosition = played();
            timestamp.nanoTime = System.nanoTime();
            return true;
        }

        @Implementation
        @Override
        protected void play() {
            super.play();
            rebase(true);
        }

        @Implementation
        protected void pause() {
            rebase(false);
            reflector(TrackReflector.class, realTrack).pause();
        }

        @Implementation
        @Override
        protected synchronized void flush() {
            // As on a device, a track that plays ignores flush.
            if (!playing) {
                baseFrames = 0;
                writtenFrames = 0;
            }
            super.flush();
        }

        @ForType(AudioTrack.class)
        interface TrackReflector {
            @Direct
            void pause();
        }
    }

    /** The payloads received since the last take, oldest first. */
    public List<String> take() {
        List<String> out = new ArrayList<>(payloads);
        payloads.clear();
        return out;
    }

    /** Ends the activity as the system does, which runs each plugin's handleOnDestroy. */
    public void destroy() {
        if (activity.isDestroyed()) return;
        controller.pause().stop().destroy();
        runMainTasks();
        ShadowAudioRecord.clearSource();
    }
}
