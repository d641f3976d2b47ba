package app.huma.messenger;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.role.RoleManager;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.telephony.SmsManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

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

    /** The SIM's subscription. */
    public static final int SUB = 1;

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    private int next = 1;
    private ShadowActivity.PermissionsRequest answered;

    public WebPage(ActivityController<MainActivity> controller) {
        synchronized (RecordingWebView.scripts) { RecordingWebView.scripts.clear(); }
        this.controller = controller;
        this.activity = controller.setup().get();
        idle();
    }

    public static WebPage start() {
        com.android.providers.telephony.TelephonyProvider.register();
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
        // The plug-in thread takes calls in order: once a later call is answered, the
        // subscription stands and a retained event has been handed over.
        call("appInfo", null);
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

    /** This app holds the SMS role, with the full permission set granted. */
    public static void holdSmsRole() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        ShadowSubscriptionManager.setDefaultSmsSubscriptionId(SUB);
        shadowOf(app.getSystemService(RoleManager.class)).addAvailableRole(RoleManager.ROLE_SMS);
        shadowOf(app.getSystemService(RoleManager.class)).addHeldRole(RoleManager.ROLE_SMS);
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS,
            Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_MMS,
            Manifest.permission.RECEIVE_WAP_PUSH);
    }

    /** Waits for the system's permission dialog and answers it; returns what it asked for. */
    public String[] answerPermissions(boolean grant) throws Exception {
        // The request stands once the activity has marked it as its current one.
        waitUntil(() -> shadowOf(activity).getLastRequestedPermission() != answered
            && ReflectionHelpers.<Boolean>getField(activity, "mHasCurrentPermissionsRequest"));
        ShadowActivity.PermissionsRequest req = shadowOf(activity).getLastRequestedPermission();
        answered = req;
        int[] results = new int[req.requestedPermissions.length];
        if (grant) shadowOf(activity.getApplication()).grantPermissions(req.requestedPermissions);
        else results[0] = PackageManager.PERMISSION_DENIED;
        for (int i = 1; i < results.length; i++) results[i] = results[0];
        // As the system does when the dialog closes: the activity may ask again afterwards.
        ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false);
        activity.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, results);
        idle();
        return req.requestedPermissions;
    }

    /** The radio: the SmsManager that the app sends through. */
    public static ShadowSmsManager radio() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(SmsManager.class)
            .createForSubscriptionId(SUB));
    }

    /** A 3GPP SMS-DELIVER PDU from an address, its text in UCS-2. */
    public static byte[] deliverPdu(String from, String text) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(0);       // no service centre
        o.write(0x04);    // SMS-DELIVER, no more messages to send
        address(o, from);
        o.write(0);       // protocol id
        o.write(0x08);    // UCS-2
        o.writeBytes(new byte[]{0x62, 0x21, 0x61, 0x01, 0x00, 0x00, 0x00}); // 26-12-16 10:00:00
        byte[] ud = text.getBytes(StandardCharsets.UTF_16BE);
        o.write(ud.length);
        o.writeBytes(ud);
        return o.toByteArray();
    }

    /** A 3GPP SMS-STATUS-REPORT PDU for a message to an address; status 0 is delivered. */
    public static byte[] statusReportPdu(String to, int status) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(0);
        o.write(0x06);    // SMS-STATUS-REPORT
        o.write(1);       // message reference
        address(o, to);
        o.writeBytes(new byte[]{0x62, 0x21, 0x61, 0x01, 0x00, 0x00, 0x00});
        o.writeBytes(new byte[]{0x62, 0x21, 0x61, 0x01, 0x01, 0x00, 0x00});
        o.write(status);
        return o.toByteArray();
    }

    private static void address(ByteArrayOutputStream o, String number) {
        String digits = number.replace("+", "");
        o.write(digits.length());
        o.write(number.startsWith("+") ? 0x91 : 0x81);
        for (int i = 0; i < digits.length(); i += 2) {
            int lo = digits.charAt(i) - '0';
            int hi = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF;
            o.write(hi << 4 | lo);
        }
    }

    /** Lets the main looper and the app's threads run until the condition holds (5 s at most). */
    public static void waitUntil(java.util.function.BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
