/*
 * Connects a Capacitor web layer to native call audio. load wires callbacks from
 * LiveCallNativeAudio, LiveCallVoiceMode and LiveCallService into the events audioFrame,
 * audioPlayed, audioState and audioSession. audioStart starts the foreground service, enters the
 * voice mode, starts capture and playback, and watches whether the system silences the recording;
 * audioStop and handleOnDestroy undo those steps. start and stop handle only the service. The last
 * status map, the recorder's session id and an interruption count are kept for status replies.
 */
package chat.xieli.app;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.AudioRecordingConfiguration;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.List;
import java.util.Map;

/**
 * Voice-call audio, native on Android. Registered as {@code LiveCall}.
 *
 * Capture and playback run through {@link LiveCallNativeAudio}, held up by
 * a foreground service.
 */
@CapacitorPlugin(
    name = "LiveCall",
    permissions = {
        @Permission(strings = { "android.permission.RECORD_AUDIO" }, alias = "microphone")
    }
)
public class LiveCallPlugin extends Plugin {
    private LiveCallNativeAudio audio;
    private LiveCallVoiceMode voice;
    private AudioManager.AudioRecordingCallback recordingCallback;
    private final Handler main = new Handler(Looper.getMainLooper());
    private Map<String, Object> status;
    // Session id of the current recorder; recording-configuration events for other sessions are
    // ignored.
    private int session = 0;
    // Counts focus losses and silencings since the last audioStart; returned in status replies.
    private int interruptions = 0;
    // Last silenced state seen, so only a change emits an event.
    private boolean silenced = false;

    @Override
    public void load() {
        // Focus events are renamed: focus-loss becomes interrupted and focus-gain becomes running,
        // while other states pass through. For the two focus events the detail is the original
        // state; otherwise it is the reason.
        voice = new LiveCallVoiceMode(getContext(), (state, output, reason) -> {
            String kind = "focus-loss".equals(state) ? "interrupted"
                : "focus-gain".equals(state) ? "running" : state;
            if ("interrupted".equals(kind)) interruptions++;
            emitState(kind, output, "focus-loss".equals(state) || "focus-gain".equals(state) ? state : reason);
        });
        audio = new LiveCallNativeAudio(new LiveCallNativeAudio.Listener() {
            @Override
            public void onFrame(byte[] pcm, long captureAt) {
                JSObject o = new JSObject();
                // Frames travel as base64 without line breaks, with the capture time in ms.
                o.put("pcm", Base64.encodeToString(pcm, Base64.NO_WRAP));
                o.put("at", captureAt);
                notifyListeners("audioFrame", o);
            }

            @Override
            public void onPlayed(int chunkId, String utterance) {
                JSObject o = new JSObject();
                o.put("id", chunkId);
                o.put("utt", utterance);
                notifyListeners("audioPlayed", o);
            }

            @Override
            public void onState(String kind, String message) {
                // Mic-loss reports go out together with the current output.
                emitState(kind, voice.output(), message);
            }
        });
        // Service events pass through as audioSession; detail is added only when present.
        LiveCallService.setListener((kind, message) -> {
            JSObject o = new JSObject();
            o.put("kind", kind);
            if (message != null) o.put("detail", message);
            notifyListeners("audioSession", o);
        });
    }

    // Null output or detail is left out of the event.
    private void emitState(String kind, String output, String detail) {
        JSObject o = new JSObject();
        o.put("kind", kind);
        if (output != null) o.put("output", output);
        if (detail != null) o.put("detail", detail);
        notifyListeners("audioState", o);
    }

    @PluginMethod
    public void start(PluginCall call) {
        // Starts only the foreground service. If audio is already running, it resolves started
        // without doing anything.
        if (audio.isRunning()) {
            JSObject already = new JSObject();
            already.put("started", true);
            call.resolve(already);
            return;
        }
        if (ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            call.reject("microphone permission not granted", "no_permission");
            return;
        }
        final String title = call.getString("title", "");
        final String body = call.getString("body", "");
        try {
            startService(title, body);
        } catch (RuntimeException e) {
            // Only the exception's class name goes into the message.
            call.reject("foreground service not started: " + e.getClass().getSimpleName(),
                "failed", e);
            return;
        }
        JSObject out = new JSObject();
        out.put("started", true);
        call.resolve(out);
    }

    @PluginMethod
    public void stop(PluginCall call) {
        // The service is stopped only when no audio is running; otherwise it stays until
        // audioStop.
        if (!audio.isRunning()) {
            getContext().stopService(new Intent(getContext(), LiveCallService.class));
        }
        call.resolve();
    }

    private void startService(String title, String body) {
        Context ctx = getContext();
        Intent intent = new Intent(ctx, LiveCallService.class);
        intent.putExtra("title", title);
        intent.putExtra("body", body);
        // ContextCompat uses startForegroundService on API 26 and later and startService before
        // that.
        ContextCompat.startForegroundService(ctx, intent);
    }

    private String permissionWord() {
        // Any state other than granted or denied maps to prompt.
        PermissionState state = getPermissionState("microphone");
        if (state == PermissionState.GRANTED) return "granted";
        if (state == PermissionState.DENIED) return "denied";
        return "prompt";
    }

    @PluginMethod
    public void audioPermission(PluginCall call) {
        JSObject out = new JSObject();
        out.put("state", permissionWord());
        call.resolve(out);
    }

    @PluginMethod
    public void audioRequestPermission(PluginCall call) {
        // If permission is already granted, it answers at once; otherwise micPermissionAnswered
        // resolves the call after the system dialog.
        if (getPermissionState("microphone") == PermissionState.GRANTED) {
            audioPermission(call);
            return;
        }
        requestPermissionForAlias("microphone", call, "micPermissionAnswered");
    }

    @PermissionCallback
    private void micPermissionAnswered(PluginCall call) {
        // After the dialog only granted or denied is reported, never prompt.
        JSObject out = new JSObject();
        out.put("state", getPermissionState("microphone") == PermissionState.GRANTED
            ? "granted" : "denied");
        call.resolve(out);
    }

    @PluginMethod
    public void audioOpenSettings(PluginCall call) {
        // Opens this app's own settings page; a failed launch is ignored and the call still
        // resolves.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts("package", getContext().getPackageName(), null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            getContext().startActivity(intent);
        } catch (RuntimeException ignored) {}
        call.resolve();
    }

    @PluginMethod
    public void audioStart(PluginCall call) {
        if (getPermissionState("microphone") != PermissionState.GRANTED) {
            call.reject("microphone permission not granted", "no_permission");
            return;
        }
        // Defaults: 16000 Hz in, 48000 Hz out, 100 ms frames, voice processing on, speaker route;
        // Boolean.TRUE.equals guards against a null result.
        final int inputRate = call.getInt("inputRateHz", 16000);
        final int outputRate = call.getInt("outputRateHz", 48000);
        final int frameMs = call.getInt("frameMs", 100);
        final boolean vpio = Boolean.TRUE.equals(call.getBoolean("voiceProcessing", true));
        final String route = call.getString("route", "speaker");
        final String title = call.getString("title", "");
        final String body = call.getString("body", "");
        try {
            // Order: service, then voice mode for the route, then audio. The session id from the
            // status map is what the recording watch filters on.
            startService(title, body);
            voice.enter(route);
            status = audio.start(inputRate, outputRate, frameMs, vpio);
            Object sid = status.get("session");
            session = (sid instanceof Integer) ? (Integer) sid : 0;
            interruptions = 0;
            watchRecording();
        } catch (RuntimeException e) {
            // Any failure undoes all three steps, even ones never reached, before rejecting.
            audio.stop();
            voice.exit();
            getContext().stopService(new Intent(getContext(), LiveCallService.class));
            call.reject("native audio not started: " + e.getMessage(), "failed", e);
            return;
        }
        call.resolve(statusObject());
    }

    // Merges the last start's map with live output, running and interruptions; with no status,
    // only those three appear.
    private JSObject statusObject() {
        JSObject all = new JSObject();
        if (status != null) {
            for (Map.Entry<String, Object> entry : status.entrySet()) {
                all.put(entry.getKey(), entry.getValue());
            }
        }
        all.put("output", voice.output());
        all.put("running", audio.isRunning());
        all.put("interruptions", interruptions);
        return all;
    }

    @PluginMethod
    public void audioPlay(PluginCall call) {
        Integer chunkId = call.getInt("id");
        String utterance = call.getString("utt");
        String b64 = call.getString("pcm");
        // All three fields are required, and pcm that is not valid base64 is rejected too.
        if (chunkId == null || utterance == null || b64 == null) {
            call.reject("bad chunk", "bad_request");
            return;
        }
        byte[] pcm;
        try {
            pcm = Base64.decode(b64, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            call.reject("bad chunk", "bad_request");
            return;
        }
        // Resolves as soon as the chunk is queued; audioPlayed follows once it has been heard.
        audio.play(chunkId, utterance, pcm);
        call.resolve();
    }

    @PluginMethod
    public void audioStopUtterance(PluginCall call) {
        String utterance = call.getString("utt", "");
        // playedMs is how much of the utterance had been heard when it was cut.
        int playedMs = audio.stopUtterance(utterance);
        JSObject out = new JSObject();
        out.put("playedMs", playedMs);
        call.resolve(out);
    }

    @PluginMethod
    public void audioReset(PluginCall call) {
        audio.reset();
        call.resolve();
    }

    @PluginMethod
    public void audioSetRoute(PluginCall call) {
        try {
            String applied = voice.setRoute(call.getString("route", "speaker"));
            JSObject out = new JSObject();
            out.put("output", applied);
            call.resolve(out);
        } catch (RuntimeException e) {
            call.reject("output not switched: " + e.getClass().getSimpleName(), "failed", e);
        }
    }

    @PluginMethod
    public void audioResume(PluginCall call) {
        // Reapplies the voice mode only while both audio and voice mode are active; it always
        // answers with status.
        if (audio.isRunning() && voice.isActive()) voice.reapply();
        call.resolve(statusObject());
    }

    @PluginMethod
    public void audioStop(PluginCall call) {
        stopAudio();
        call.resolve();
    }

    private void stopAudio() {
        // Order: stop watching, stop the audio threads and devices, leave voice mode, drop status,
        // stop the service.
        unwatchRecording();
        audio.stop();
        voice.exit();
        status = null;
        getContext().stopService(new Intent(getContext(), LiveCallService.class));
    }

    private void watchRecording() {
        // Recording callbacks need Android 10 (Q); an existing callback is kept rather than
        // registered twice.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || recordingCallback != null) return;
        AudioManager mgr = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        silenced = false;
        recordingCallback = new AudioManager.AudioRecordingCallback() {
            @Override
            public void onRecordingConfigChanged(List<AudioRecordingConfiguration> configs) {
                for (AudioRecordingConfiguration config : configs) {
                    // Only this recorder's session counts; the first match decides and the rest
                    // are skipped.
                    if (config.getClientAudioSessionId() != session) continue;
                    boolean now = config.isClientSilenced();
                    if (now != silenced) {
                        silenced = now;
                        // Each switch to silenced counts one interruption and emits interrupted;
                        // unsilencing emits running.
                        if (silenced) interruptions++;
                        emitState(silenced ? "interrupted" : "running", voice.output(),
                            silenced ? "silenced" : "unsilenced");
                    }
                    return;
                }
            }
        };
        // Registered on the main looper, so silenced and interruptions are updated on the main
        // thread.
        mgr.registerAudioRecordingCallback(recordingCallback, main);
    }

    private void unwatchRecording() {
        if (recordingCallback == null) return;
        AudioManager mgr = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        mgr.unregisterAudioRecordingCallback(recordingCallback);
        recordingCallback = null;
    }

    @Override
    protected void handleOnDestroy() {
        // audio is null only if load never ran. The service is stopped again and the static
        // listener is cleared so it no longer points at this plugin.
        if (audio != null) stopAudio();
        getContext().stopService(new Intent(getContext(), LiveCallService.class));
        LiveCallService.setListener(null);
    }
}
