package chat.xieli.app;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Test helper: calls plugins through the web-layer stand-in and sorts replies from events. */
final class PluginCalls {
    final WebLayer web = new WebLayer().start();
    private final Map<String, String> listeners = new HashMap<>();
    private final Map<String, JSONObject> replies = new HashMap<>();
    private final Map<String, List<JSONObject>> events = new HashMap<>();
    private int nextId = 1000;
    String lastId;

    /** Posts a call with options given as key, value pairs; returns its reply, or null while pending. */
    JSONObject call(String plugin, String method, Object... options) throws Exception {
        JSONObject o = new JSONObject();
        for (int i = 0; i < options.length; i += 2) o.put((String) options[i], options[i + 1]);
        lastId = String.valueOf(nextId++);
        if (method.equals("addListener")) listeners.put(lastId, o.getString("eventName"));
        line(new JSONObject().put("pluginId", plugin).put("methodName", method)
            .put("callbackId", lastId).put("options", o).toString());
        return replies.get(lastId);
    }

    void line(String text) throws Exception {
        web.line(text);
        sort();
    }

    /** Picks up what the app sent without a call, such as events from key presses. */
    void settle() throws Exception {
        web.settle();
        sort();
    }

    void waitMs(long ms) throws Exception {
        web.waitMs(ms);
        sort();
    }

    private void sort() throws Exception {
        for (String payload : web.take()) {
            JSONObject p = new JSONObject(payload);
            String event = listeners.get(p.getString("callbackId"));
            if (event == null) {
                replies.put(p.getString("callbackId"), p);
            } else {
                events.computeIfAbsent(event, k -> new ArrayList<>()).add(p.getJSONObject("data"));
            }
        }
    }

    JSONObject reply(String id) {
        return replies.get(id);
    }

    /** Every event of that name so far, oldest first; the list is live. */
    List<JSONObject> events(String name) {
        return events.computeIfAbsent(name, k -> new ArrayList<>());
    }

    static JSONObject data(JSONObject reply) {
        return reply.has("data") ? reply.optJSONObject("data") : new JSONObject();
    }

    static String code(JSONObject reply) throws Exception {
        return reply.getJSONObject("error").optString("code");
    }
}
