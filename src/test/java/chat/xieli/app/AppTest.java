/*
 * Robolectric tests that drive the app only through PluginCalls, posting JSON call lines and
 * reading the replies and events it sorts. They check that the LiveCall, XieliNativeTerminal and
 * PushNotifications plugins each answer a first call. They also check that push register and
 * unregister reject with FCM_UNAVAILABLE, and that a permission request is answered once a grant
 * line arrives. The remaining tests cover notification channels being created, listed and deleted,
 * and delivered notifications being counted and cleared. JUnit builds a new instance for each
 * test, so each test gets its own PluginCalls, and tearDown destroys its web layer.
 */
package chat.xieli.app;

import static chat.xieli.app.PluginCalls.code;
import static chat.xieli.app.PluginCalls.data;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private final PluginCalls calls = new PluginCalls();

    @After
    public void tearDown() {
        calls.web.destroy();
    }

    @Test
    public void startsWithTheThreePluginsReachableThroughTheBridge() throws Exception {
        assertEquals("prompt", data(calls.call("LiveCall", "audioPermission")).getString("state"));
        // No attach call comes first here, yet setFrame still answers with a column count, and the
        // test expects 80.
        assertEquals(80, data(calls.call("XieliNativeTerminal", "setFrame")).getInt("cols"));
        assertEquals("prompt", data(calls.call("PushNotifications", "checkPermissions")).getString("receive"));
    }

    @Test
    public void pushRegisterAndUnregisterRejectWhenFirebaseIsMissing() throws Exception {
        assertEquals("FCM_UNAVAILABLE", code(calls.call("PushNotifications", "register")));
        assertEquals("FCM_UNAVAILABLE", code(calls.call("PushNotifications", "unregister")));
    }

    @Test
    public void pushPermissionAskForPostingNotifications() throws Exception {
        // The reply is null while the permission dialog is pending; lastId is saved because the
        // next call would overwrite it.
        assertNull(calls.call("PushNotifications", "requestPermissions"));
        String id = calls.lastId;
        // Feeding the grant line lets the pending call finish, and reply then finds its answer
        // under the saved id.
        calls.line("{\"grant\":\"android.permission.POST_NOTIFICATIONS\"}");
        assertEquals("granted", data(calls.reply(id)).getString("receive"));
    }

    @Test
    public void pushChannelsAreCreatedListedAndDeleted() throws Exception {
        calls.call("PushNotifications", "createChannel", "id", "calls", "name", "Calls", "importance", 4);
        JSONObject list = data(calls.call("PushNotifications", "listChannels"));
        // Matching the quoted id in the array's JSON text checks that the channel is listed
        // without depending on its position.
        assertTrue(list.getJSONArray("channels").toString().contains("\"calls\""));
        calls.call("PushNotifications", "deleteChannel", "id", "calls");
        list = data(calls.call("PushNotifications", "listChannels"));
        // Zero after deleting the only created channel means listChannels reports no other
        // channels here.
        assertEquals(0, list.getJSONArray("channels").length());
    }

    @Test
    public void pushDeliveredNotificationsAreListedAndRemoved() throws Exception {
        calls.call("PushNotifications", "createChannel", "id", "calls", "name", "Calls");
        // The notification is posted straight through the system manager, not the plugin, on the
        // channel the plugin created.
        android.app.NotificationManager manager = calls.web.activity().getSystemService(android.app.NotificationManager.class);
        manager.notify(7, new androidx.core.app.NotificationCompat.Builder(calls.web.activity(), "calls")
            .setSmallIcon(R.drawable.splash_logo).setContentTitle("Hi").build());
        assertEquals(1, data(calls.call("PushNotifications", "getDeliveredNotifications"))
            .getJSONArray("notifications").length());
        calls.call("PushNotifications", "removeAllDeliveredNotifications");
        // Removal is checked against the system manager's active notifications, not the plugin's
        // own listing.
        assertEquals(0, manager.getActiveNotifications().length);
    }
}
