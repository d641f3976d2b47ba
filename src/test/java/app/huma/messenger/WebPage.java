package app.huma.messenger;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * The app's web page as the test sees it: MainActivity started under Robolectric, calls sent
 * through the bridge's "androidBridge" interface as the page's JavaScript sends them, and the
 * answers read from what the bridge evaluates in the WebView.
 */
public class WebPage {

    /** Keeps every script that the bridge hands to the WebView. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        static final List<String> scripts = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            synchronized (scripts) { scripts.add(script); }
            super.evaluateJavascript(script, callback);
        }
    }

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    private int next = 1;

    public WebPage(ActivityController<MainActivity> controller) {
        this.controller = controller;
        this.activity = controller.setup().get();
        idle();
    }

    public static WebPage start() {
        return new WebPage(Robolectric.buildActivity(MainActivity.class));
    }

    public HumaNativePlugin plugin() {
        return (HumaNativePlugin) activity.getBridge().getPlugin("HumaNative").getInstance();
    }

    /** Sends a call and returns its callback id. */
    public String send(String method, JSONObject options) throws Exception {
        String id = "cb" + next++;
        JSONObject msg = new JSONObject().put("type", "message").put("callbackId", id)
            .put("pluginId", "HumaNative").put("methodName", method)
            .put("options", options == null ? new JSONObject() : options);
        MessageHandler handler = (MessageHandler) shadowOf(activity.getBridge().getWebView())
            .getJavascriptInterface("androidBridge");
        handler.postMessage(msg.toString());
        return id;
    }

    /** Calls a method and waits for its answer: {success, data} or {success:false, error}. */
    public JSONObject call(String method, JSONObject options) throws Exception {
        return await(send(method, options));
    }

    public JSONObject await(String callbackId) throws Exception {
        long end = System.currentTimeMillis() + 15_000;
        while (System.currentTimeMillis() < end) {
            List<JSONObject> got = answers(callbackId);
            if (!got.isEmpty()) return got.get(0);
            idle();
            Thread.sleep(5);
        }
        throw new AssertionError("no answer for " + callbackId);
    }

    /** Subscribes to an event; its payloads come back through answers(id). */
    public String listen(String event) throws Exception {
        String id = send("addListener", new JSONObject().put("eventName", event));
        idle();
        return id;
    }

    /** Every answer the page got for a callback id, oldest first. */
    public List<JSONObject> answers(String callbackId) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        synchronized (RecordingWebView.scripts) {
            for (String s : RecordingWebView.scripts) {
                if (!s.startsWith("window.Capacitor.fromNative(")) continue;
                JSONObject o = new JSONObject(s.substring(28, s.length() - 1));
                if (callbackId.equals(o.optString("callbackId"))) out.add(o);
            }
        }
        return out;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
