/*
 * Puts the device into call audio for the length of a call: the communication audio mode, audio
 * focus for voice communication and an output route, speaker or earpiece. enter remembers the
 * mode it found and exit restores it. Focus changes and output devices coming and going are
 * reported to a Listener on the main thread while the mode is active; a device change first
 * applies the route again, since the system may have moved the call.
 */
package chat.xieli.app;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

final class LiveCallVoiceMode {
    /**
     * state is focus-loss, focus-gain or route; output is the output word in effect; reason says
     * what changed the route (device-added or device-removed), null for focus changes.
     */
    interface Listener {
        void onChange(String state, String output, String reason);
    }

    private final AudioManager manager;
    private final Listener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean active = false;
    /** The route asked for last: speaker, earpiece. */
    private String route = "speaker";
    /** The audio mode found by enter, restored by exit. */
    private int savedMode = AudioManager.MODE_NORMAL;
    private AudioFocusRequest focusRequest;
    private AudioDeviceCallback deviceCallback;

    private final AudioManager.OnAudioFocusChangeListener focusListener = this::onFocusChange;

    LiveCallVoiceMode(Context context, Listener listener) {
        this.manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.listener = listener;
    }

    private void onFocusChange(int change) {
        if (!active) return;
        if (change == AudioManager.AUDIOFOCUS_GAIN) {
            listener.onChange("focus-gain", output(), null);
        } else if (change < 0) {
            // Every loss counts, transient or not: the call cannot be heard meanwhile.
            listener.onChange("focus-loss", output(), null);
        }
    }

    boolean isActive() {
        return active;
    }

    void enter(String route) {
        if (route != null) this.route = route;
        // A second enter keeps the mode found by the first, so exit still restores that one.
        if (!active) {
            savedMode = manager.getMode();
            active = true;
            requestFocus();
            watchDevices();
        }
        reapply();
    }

    void exit() {
        if (!active) return;
        active = false;
        if (deviceCallback != null) manager.unregisterAudioDeviceCallback(deviceCallback);
        deviceCallback = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (focusRequest != null) manager.abandonAudioFocusRequest(focusRequest);
            focusRequest = null;
        } else {
            manager.abandonAudioFocus(focusListener);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            manager.clearCommunicationDevice();
        } else {
            manager.setSpeakerphoneOn(false);
        }
        manager.setMode(savedMode);
    }

    /**
     * Returns the output in effect afterwards, which differs from the route asked for when that
     * device is not there. While not active the route is only kept for the next enter.
     */
    String setRoute(String route) {
        this.route = route;
        if (!active) return route;
        applyRoute();
        return output();
    }

    /** Sets the mode and the route again, after another app may have changed them. */
    void reapply() {
        manager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        applyRoute();
    }

    /** The output in effect as a word, or null when not active or not known. */
    String output() {
        if (!active) return null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            AudioDeviceInfo device = manager.getCommunicationDevice();
            return device == null ? null : outputWord(device.getType());
        }
        if (manager.isBluetoothScoOn()) return "bluetooth";
        if (manager.isSpeakerphoneOn()) return "speaker";
        return manager.isWiredHeadsetOn() ? "wired" : "earpiece";
    }

    private static String outputWord(int type) {
        switch (type) {
            case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER:
                return "speaker";
            case AudioDeviceInfo.TYPE_BUILTIN_EARPIECE:
                return "earpiece";
            case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
            case AudioDeviceInfo.TYPE_BLE_HEADSET:
                return "bluetooth";
            case AudioDeviceInfo.TYPE_WIRED_HEADSET:
            case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
            case AudioDeviceInfo.TYPE_USB_HEADSET:
                return "wired";
            default:
                return null;
        }
    }

    private void applyRoute() {
        boolean speaker = "speaker".equals(route);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            int wanted = speaker ? AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
                : AudioDeviceInfo.TYPE_BUILTIN_EARPIECE;
            // When the device is not there the system keeps its own choice.
            for (AudioDeviceInfo device : manager.getAvailableCommunicationDevices()) {
                if (device.getType() == wanted) {
                    manager.setCommunicationDevice(device);
                    return;
                }
            }
        } else {
            manager.setSpeakerphoneOn(speaker);
        }
    }

    private void requestFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build())
                .setOnAudioFocusChangeListener(focusListener, main)
                .build();
            manager.requestAudioFocus(focusRequest);
        } else {
            manager.requestAudioFocus(focusListener, AudioManager.STREAM_VOICE_CALL,
                AudioManager.AUDIOFOCUS_GAIN);
        }
    }

    private void watchDevices() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
        deviceCallback = new AudioDeviceCallback() {
            @Override
            public void onAudioDevicesAdded(AudioDeviceInfo[] added) {
                rerouted(added, "device-added");
            }

            @Override
            public void onAudioDevicesRemoved(AudioDeviceInfo[] removed) {
                rerouted(removed, "device-removed");
            }
        };
        manager.registerAudioDeviceCallback(deviceCallback, main);
    }

    /** Only output devices count; microphones coming and going leave the route alone. */
    private void rerouted(AudioDeviceInfo[] devices, String reason) {
        if (!active) return;
        for (AudioDeviceInfo device : devices) {
            if (!device.isSource()) {
                applyRoute();
                listener.onChange("route", output(), reason);
                return;
            }
        }
    }
}
