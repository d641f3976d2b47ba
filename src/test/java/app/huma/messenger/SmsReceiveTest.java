package app.huma.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Telephony;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmsReceiveTest {

    private static final String AYSE = "+905551112233";
    private final Context ctx = RuntimeEnvironment.getApplication();

    /** The radio hands the default SMS app a message, and waits for the page to hear of it. */
    private void deliver(WebPage page, String listener, String from, String text) throws Exception {
        int before = page.answers(listener).size();
        ctx.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION)
            .setPackage(ctx.getPackageName())
            .putExtra("pdus", new Object[]{WebPage.deliverPdu(from, text)}).putExtra("format", "3gpp"));
        WebPage.waitUntil(() -> answered(page, listener) > before);
    }

    private static int answered(WebPage page, String callbackId) {
        try { return page.answers(callbackId).size(); } catch (Exception e) { throw new AssertionError(e); }
    }

    private Notification notification(int id) {
        return shadowOf(ctx.getSystemService(NotificationManager.class)).getNotification(id);
    }

    private static JSONObject args(Object... kv) throws Exception {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    private static JSONObject data(JSONObject answer) throws Exception {
        return answer.getJSONObject("data");
    }

    @Test
    public void receivesMessagesAndServesTheStore() throws Exception {
        WebPage.holdSmsRole();
        WebPage page = WebPage.start();
        String received = page.listen("smsReceived");
        page.call("smsNames", args("names", args(AYSE, "Ayşe")));
        deliver(page, received, AYSE, "Selam");
        deliver(page, received, AYSE, "Nasılsın");
        deliver(page, received, "+905559998877", "Kargo");

        JSONObject first = page.answers(received).get(0).getJSONObject("data");
        assertEquals("Selam", first.getString("body"));
        assertEquals("in", first.getString("type"));
        long ayse = first.getLong("thread");
        assertEquals("Ayşe", notification(50000 + (int) ayse).extras.getString(Notification.EXTRA_TITLE));
        assertEquals(ayse, data(page.call("smsThreadFor", args("address", AYSE))).getLong("thread"));

        JSONArray threads = data(page.call("smsThreads", null)).getJSONArray("threads");
        assertEquals(2, threads.length());
        assertEquals("Kargo", threads.getJSONObject(0).getString("body"));
        assertEquals(2, threads.getJSONObject(1).getInt("unread"));
        assertEquals(1, data(page.call("smsThreads", args("limit", 1))).getJSONArray("threads").length());

        JSONArray msgs = data(page.call("smsMessages", args("thread", ayse))).getJSONArray("messages");
        assertEquals("Nasılsın", msgs.getJSONObject(1).getString("body"));
        JSONArray last = data(page.call("smsMessages", args("thread", ayse, "limit", 1))).getJSONArray("messages");
        assertEquals("Nasılsın", last.getJSONObject(0).getString("body"));
        long date = last.getJSONObject(0).getLong("date");
        JSONArray older = data(page.call("smsMessages", args("thread", ayse, "before", date))).getJSONArray("messages");
        assertEquals(1, older.length());
        assertEquals("Selam", older.getJSONObject(0).getString("body"));
        assertEquals("thread missing", page.call("smsMessages", null).getJSONObject("error").getString("message"));

        assertEquals(3, data(page.call("smsState", null)).getInt("unread"));
        page.call("smsMarkRead", args("thread", ayse));
        assertEquals(1, data(page.call("smsState", null)).getInt("unread"));

        long kargo = threads.getJSONObject(0).getLong("id");
        assertTrue(data(page.call("smsDelete", args("id", kargo))).getBoolean("deleted"));
        assertFalse(data(page.call("smsDelete", null)).getBoolean("deleted"));
        assertTrue(data(page.call("smsDelete", args("thread", ayse))).getBoolean("deleted"));
        assertEquals(0, data(page.call("smsThreads", null)).getJSONArray("threads").length());
    }

    @Test
    public void notificationRepliesAndMarksRead() throws Exception {
        WebPage.holdSmsRole();
        WebPage page = WebPage.start();
        String received = page.listen("smsReceived");
        deliver(page, received, AYSE, "Selam");
        long thread = page.answers(received).get(0).getJSONObject("data").getLong("thread");
        Notification n = notification(50000 + (int) thread);

        Intent typed = new Intent();
        Bundle text = new Bundle();
        text.putCharSequence("text", " Tamam ");
        android.app.RemoteInput.addResultsToIntent(n.actions[0].getRemoteInputs(), typed, text);
        n.actions[0].actionIntent.send(ctx, 0, typed);
        WebPage.waitUntil(() -> WebPage.radio().getLastSentTextMessageParams() != null);
        assertEquals("Tamam", WebPage.radio().getLastSentTextMessageParams().getText());
        assertEquals(AYSE, WebPage.radio().getLastSentTextMessageParams().getDestinationAddress());
        assertEquals(0, data(page.call("smsState", null)).getInt("unread"));
        assertEquals(null, notification(50000 + (int) thread));

        deliver(page, received, AYSE, "Orada mısın");
        notification(50000 + (int) thread).actions[1].actionIntent.send();
        WebPage.waitUntil(() -> notification(50000 + (int) thread) == null);
        assertEquals(0, data(page.call("smsState", null)).getInt("unread"));
    }

    @Test
    public void mmsPushShowsANotice() throws Exception {
        WebPage.holdSmsRole();
        WebPage.start();
        // The system hands the push to the default SMS app's receiver by name.
        ctx.sendBroadcast(new Intent(Telephony.Sms.Intents.WAP_PUSH_DELIVER_ACTION)
            .setClassName(ctx, "app.huma.messenger.sms.MmsWapPushReceiver")
            .setType("application/vnd.wap.mms-message"));
        WebPage.idle();
        assertEquals("Yeni MMS", notification(49999).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void staleOutboxRowsFailAtStart() throws Exception {
        WebPage.holdSmsRole();
        com.android.providers.telephony.TelephonyProvider.register();
        ContentValues old = new ContentValues();
        old.put("address", AYSE);
        old.put("body", "eski");
        old.put("date", System.currentTimeMillis() - 10 * 60_000L);
        ctx.getContentResolver().insert(Telephony.Sms.Outbox.CONTENT_URI, old);
        ContentValues fresh = new ContentValues(old);
        fresh.put("date", System.currentTimeMillis());
        ctx.getContentResolver().insert(Telephony.Sms.Outbox.CONTENT_URI, fresh);

        WebPage page = WebPage.start();
        JSONArray msgs = null;
        for (int i = 0; i < 100; i++) {
            msgs = data(page.call("smsMessages", args("thread", 1))).getJSONArray("messages");
            if ("fail".equals(msgs.getJSONObject(0).getString("type"))) break;
            Thread.sleep(10);
        }
        assertEquals("fail", msgs.getJSONObject(0).getString("type"));
        assertEquals("sending", msgs.getJSONObject(1).getString("type"));
    }

    @Test
    public void smsIntentsReachThePageAsSmsOpen() throws Exception {
        WebPage page = new WebPage(Robolectric.buildActivity(MainActivity.class,
            new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + Uri.encode(AYSE) + "?body=Selam%20dostum"))));
        String open = page.listen("smsOpen");
        JSONObject target = page.answers(open).get(0).getJSONObject("data");
        assertEquals(AYSE, target.getString("address"));
        assertEquals("Selam dostum", target.getString("body"));

        // A notification tapped while the app is open.
        page.controller.newIntent(new Intent(ctx, MainActivity.class)
            .setAction(app.huma.messenger.sms.SmsNotifier.OPEN_ACTION).putExtra("thread", 7L).putExtra("address", AYSE));
        WebPage.idle();
        assertEquals(7, page.answers(open).get(1).getJSONObject("data").getLong("thread"));
    }
}
