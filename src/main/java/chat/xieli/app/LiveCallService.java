/*
 * Foreground service that keeps the process, and so the call's microphone and speaker, alive while
 * the app is in the background. It shows an ongoing notification with the title and body it was
 * started with and reports started, failed and stopped to one static listener, which
 * LiveCallPlugin turns into audioSession events.
 */
package chat.xieli.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

public class LiveCallService extends Service {
    /** Receives the service's reports; message is null unless there is something to add. */
    interface Listener {
        void onEvent(String kind, String message);
    }

    private static final String CHANNEL_ID = "live_call";
    private static final int NOTIFICATION_ID = 1;
    /** Volatile because the plugin sets and clears it while the service reports on the main thread. */
    private static volatile Listener listener;

    /** A null listener clears the current one. */
    static void setListener(Listener next) {
        listener = next;
    }

    private static void report(String kind, String message) {
        Listener current = listener;
        if (current != null) current.onEvent(kind, message);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String title = intent != null ? intent.getStringExtra("title") : null;
        String body = intent != null ? intent.getStringExtra("body") : null;
        try {
            // No service type is passed: the app targets API 33, where the manifest needs none.
            startForeground(NOTIFICATION_ID, buildNotification(title, body));
        } catch (RuntimeException e) {
            // The system may refuse a foreground start, for example from the background.
            report("failed", e.getMessage());
            stopSelf();
            return START_NOT_STICKY;
        }
        report("started", null);
        // Not restarted by the system after a kill: the call is over by then.
        return START_NOT_STICKY;
    }

    private Notification buildNotification(String title, String body) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        return new NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(title)
            .setContentText(body)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setOngoing(true)
            .build();
    }

    @Override
    public void onDestroy() {
        report("stopped", null);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
