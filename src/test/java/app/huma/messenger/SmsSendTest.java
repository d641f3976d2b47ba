/*
 * Tests sending SMS through the HumaNative bridge under Robolectric, with the test playing the
 * radio: it fires the sent and delivery PendingIntents that the shadow SmsManager recorded. Every
 * test except the permission test first gives the app the SMS role, then starts MainActivity
 * through WebPage and issues sendSms. Where the radio is involved, it waits with sent() until the
 * radio holds a message. It then checks the call's answer, smsStatus events, stored rows or
 * notifications.
 */
package app.huma.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import app.huma.messenger.sms.RespondViaMessageService;
import app.huma.messenger.sms.SmsNotifier;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;

@RunWith(RobolectricTestRunner.class)
public class SmsSendTest {

    /**
     * Builds the options object that sendSms reads: the destination under "to" and the body under
     * "text".
     */
    private static JSONObject sms(String to, String text) throws Exception {
        return new JSONObject().put("to", to).put("text", text);
    }

    /** Waits until the radio has been handed a message. */
    private static void sent() throws Exception {
        // Either kind of send counts, because a text too long for one part reaches the radio
        // through the multipart call instead.
        WebPage.waitUntil(() -> WebPage.radio().getLastSentTextMessageParams() != null
            || WebPage.radio().getLastSentMultipartTextMessageParams() != null);
    }

    @Test
    public void sendsOnePartAndReportsDelivery() throws Exception {
        WebPage.holdSmsRole();
        WebPage page = WebPage.start();
        // Subscribing before the send means that status events for this message are recorded under
        // the listener's callback id.
        String status = page.listen("smsStatus");
        String id = page.send("sendSms", sms("+905551112233", "Merhaba"));
        sent();
        ShadowSmsManager.TextSmsParams p = WebPage.radio().getLastSentTextMessageParams();
        assertEquals("+905551112233", p.getDestinationAddress());
        assertEquals("Merhaba", p.getText());
        // Reporting success for the only part lets the send call be answered; its "req" value must
        // start with "r".
        p.getSentIntent().send(page.activity, Activity.RESULT_OK, null);
        JSONObject answer = page.await(id).getJSONObject("data");
        assertEquals(1, answer.getInt("parts"));
        assertTrue(answer.getString("req").startsWith("r"));
        // The first status event carries the outgoing message, typed "out".
        JSONObject st = page.answers(status).get(0).getJSONObject("data");
        assertEquals("out", st.getJSONObject("message").getString("type"));

        // The radio's delivery report, with the PDU it attaches.
        p.getDeliveryIntent().send(page.activity, Activity.RESULT_OK, new Intent()
            .putExtra("pdu", WebPage.statusReportPdu("+905551112233", 0)).putExtra("format", "3gpp"));
        // Running the main looper lets the delivery report become a status event; being the
        // newest, the report is read from the end of the list.
        WebPage.idle();
        List<JSONObject> events = page.answers(status);
        JSONObject report = events.get(events.size() - 1).getJSONObject("data");
        assertEquals("delivered", report.getString("info"));
        assertTrue(report.getJSONObject("message").getBoolean("delivered"));
    }

    @Test
    public void sendsSeveralPartsAndRejectsAFailureWithItsText() throws Exception {
        WebPage.holdSmsRole();
        WebPage page = WebPage.start();
        // "uzun mesaj " is 11 characters, so 30 copies make 330, which the radio splits into three
        // parts.
        String id = page.send("sendSms", sms("+905551112233", "uzun mesaj ".repeat(30)));
        sent();
        List<PendingIntent> parts = WebPage.radio().getLastSentMultipartTextMessageParams().getSentIntents();
        assertEquals(3, parts.size());
        for (PendingIntent part : parts) {
            // The call stays unanswered until every part has reported, so this list must be empty
            // before each part is fired.
            assertTrue(page.answers(id).isEmpty());
            part.send(page.activity, Activity.RESULT_OK, null);
            WebPage.idle();
        }
        assertEquals(3, page.await(id).getJSONObject("data").getInt("parts"));

        // Clearing the previous multipart params makes sent() wait for this second send rather
        // than return on the first one's leftovers.
        WebPage.radio().clearLastSentMultipartTextMessageParams();
        String failing = page.send("sendSms", sms("+905551112233", "uzun mesaj ".repeat(30)));
        sent();
        parts = WebPage.radio().getLastSentMultipartTextMessageParams().getSentIntents();
        // A failure in the first part answers the call at once, without waiting for the other
        // parts.
        parts.get(0).send(page.activity, SmsManager.RESULT_ERROR_RADIO_OFF, null);
        JSONObject answer = page.await(failing);
        // A part that succeeds after the failure must not turn the stored message back from
        // "fail".
        parts.get(2).send(page.activity, Activity.RESULT_OK, null);
        WebPage.idle();
        assertFalse(answer.getBoolean("success"));
        assertEquals("Uçak modu açık veya hat kapalı", answer.getJSONObject("error").getString("message"));
        assertEquals("radio-off", answer.getJSONObject("error").getString("code"));
        // Both sends went to the same number, so they share thread 1, the first id the fresh
        // store's threads table gives out.
        JSONObject rows = page.call("smsMessages", new JSONObject().put("thread", 1)).getJSONObject("data");
        assertEquals("fail", rows.getJSONArray("messages").getJSONObject(1).getString("type"));
    }

    @Test
    public void answersQueuedWhenTheRadioStaysSilentForAMinute() throws Exception {
        WebPage.holdSmsRole();
        WebPage page = WebPage.start();
        String id = page.send("sendSms", sms("+905551112233", "Merhaba"));
        sent();
        // Advancing the main looper's clock by a full minute with no sent report makes the plug-in
        // answer the call as queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        JSONObject answer = page.await(id).getJSONObject("data");
        assertTrue(answer.getBoolean("queued"));
    }

    @Test
    public void rejectsEmptyInputAndSendingWithoutPermission() throws Exception {
        // No SMS role or permission is granted here. The empty number still gets its own message,
        // so input is checked before permission.
        WebPage page = WebPage.start();
        JSONObject empty = page.call("sendSms", sms("", "Merhaba"));
        assertEquals("Numara veya metin boş", empty.getJSONObject("error").getString("message"));
        JSONObject denied = page.call("sendSms", sms("+905551112233", "Merhaba"));
        assertEquals("no-permission", denied.getJSONObject("error").getString("code"));
    }

    @Test
    public void respondsToACallViaMessageAndNoticesAFailureNoPageHears() throws Exception {
        WebPage.holdSmsRole();
        WebPage page = WebPage.start();
        // Tearing the activity down leaves no page to hear the result, so a failure can only
        // surface as a notification.
        page.controller.pause().stop().destroy();
        Intent respond = new Intent(TelephonyManager.ACTION_RESPOND_VIA_MESSAGE,
            Uri.parse("smsto:" + Uri.encode("+905551112233"))).putExtra(Intent.EXTRA_TEXT, "Sonra ararım");
        // The number reaches the service URI-encoded in an smsto: URI, and the reply text travels
        // as EXTRA_TEXT.
        Robolectric.buildService(RespondViaMessageService.class, respond).create().startCommand(0, 1);
        sent();
        ShadowSmsManager.TextSmsParams p = WebPage.radio().getLastSentTextMessageParams();
        assertEquals("Sonra ararım", p.getText());
        p.getSentIntent().send(page.activity, SmsManager.RESULT_ERROR_NO_SERVICE, null);
        WebPage.idle();
        Notification failed = shadowOf(page.activity.getSystemService(NotificationManager.class))
            .getNotification(50001 + 500000);
        assertEquals("Mesaj gönderilemedi", failed.extras.getString(Notification.EXTRA_TEXT));
        // An incoming message is added in another thread (4) and its notification is shown. The
        // check below then confirms that the failure notification still opens thread 1.
        ContentValues in = new ContentValues();
        in.put("thread_id", 4);
        in.put("body", "Selam");
        page.activity.getContentResolver().insert(Telephony.Sms.Inbox.CONTENT_URI, in);
        SmsNotifier.show(page.activity, 4, "+905550000004");
        assertEquals(1, shadowOf(failed.contentIntent).getSavedIntent().getLongExtra("thread", 0));
    }
}
