/*
 * Takes over the upstream push plugin's JavaScript name and adds a "receive" permission alias for
 * notification posting. Only register and unregister are guarded; every other method is inherited
 * unchanged.
 */
package chat.xieli.app;

import com.capacitorjs.plugins.pushnotifications.PushNotificationsPlugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

/**
 * Registers under the "PushNotifications" name and wraps register()/unregister() of the upstream
 * Capacitor Push Notifications plugin, so that an IllegalStateException thrown when FCM is not
 * available is turned into a rejected call with code "FCM_UNAVAILABLE" instead of propagating.
 */
@CapacitorPlugin(
        name = "PushNotifications",
        permissions = {
                @Permission(
                        alias = "receive",
                        strings = { "android.permission.POST_NOTIFICATIONS" }
                )
        }
)
public class XieliPushNotificationsPlugin extends PushNotificationsPlugin {
    @PluginMethod
    @Override
    public void register(PluginCall call) {
        try {
            // Only IllegalStateException is caught, so any other exception still propagates. This
            // wrapper never resolves the call itself; on success that is left to the upstream
            // method.
            super.register(call);
        } catch (IllegalStateException error) {
            // The fixed code lets JavaScript branch on this failure without parsing the message.
            call.reject("Android push unavailable: " + error.getMessage(), "FCM_UNAVAILABLE", error);
        }
    }

    @PluginMethod
    @Override
    public void unregister(PluginCall call) {
        try {
            // Same guard as register, so both calls fail the same way when FCM is missing.
            super.unregister(call);
        } catch (IllegalStateException error) {
            call.reject("Android push unavailable: " + error.getMessage(), "FCM_UNAVAILABLE", error);
        }
    }
}
