/*
 * Capacitor host activity that registers three app plugins.
 */
package chat.xieli.app;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

  @Override
  protected void load() {
    registerPlugin(XieliPushNotificationsPlugin.class);
    registerPlugin(LiveCallPlugin.class);
    registerPlugin(XieliNativeTerminalPlugin.class);
    // Plugins must be registered before super.load() builds the bridge.
    super.load();
  }
}
