/*
 * Turns an SMS_DELIVER broadcast into a stored inbox message. Segments are joined on the receiving
 * thread. A background thread then inserts the row through SmsStore, reads it back, refreshes the
 * thread's notification and hands the message to SmsBus. goAsync keeps the broadcast alive until
 * that thread calls finish, which the finally block guarantees even when a step throws.
 */
package app.huma.messenger.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import org.json.JSONObject;

/**
 * Ontvangt SMS (SMS_DELIVER) als Huma de standaard-smsapp is: slaat het
 * bericht op in de inbox, toont de notificatie en meldt het aan de
 * luisteraar op SmsBus.
 */
public class SmsDeliverReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context ctx, Intent intent) {
        if (!Telephony.Sms.Intents.SMS_DELIVER_ACTION.equals(intent.getAction())) return;
        SmsMessage[] parts;
        try { parts = Telephony.Sms.Intents.getMessagesFromIntent(intent); }
        catch (Exception ignored) { return; }
        // The sender address and timestamp come from the first segment, so a missing or empty
        // parts array or a null first segment drops the broadcast.
        if (parts == null || parts.length == 0 || parts[0] == null) return;
        // Eén bericht dat in segmenten aankomt wordt samengevoegd.
        String address = parts[0].getDisplayOriginatingAddress();
        if (address == null || address.isEmpty()) return;
        long sentAt = parts[0].getTimestampMillis();
        StringBuilder body = new StringBuilder();
        // Segments are appended in array order. A null segment or a null body is skipped rather
        // than failing the whole message.
        for (SmsMessage p : parts) {
            if (p == null) continue;
            String s = p.getDisplayMessageBody();
            if (s != null) body.append(s);
        }
        String text = body.toString();
        // Welke SIM ontving dit bericht (multi-SIM); -1 als onbekend.
        int subId = intent.getIntExtra("android.telephony.extra.SUBSCRIPTION_INDEX",
                intent.getIntExtra("subscription", -1));

        final Context app = ctx.getApplicationContext();
        final PendingResult pr = goAsync();
        new Thread(() -> {
            try {
                Uri uri = SmsStore.insertInbox(app, address, text, sentAt, subId);
                JSONObject msg = SmsStore.byUri(app, uri);
                // If the inserted row cannot be read back, msg stays null and the thread is looked
                // up by address. The fallback JSON below then uses the current time rather than
                // sentAt.
                long thread = msg != null ? msg.optLong("thread", -1)
                        : SmsStore.threadFor(app, address);
                if (msg == null) {
                    msg = new JSONObject();
                    msg.put("thread", thread);
                    msg.put("address", address);
                    msg.put("body", text);
                    msg.put("date", System.currentTimeMillis());
                    msg.put("type", "in");
                    msg.put("read", false);
                }
                SmsNotifier.show(app, thread, address);
                SmsBus.received(msg);
            } catch (Exception ignored) {
            } finally { pr.finish(); }
        }).start();
    }
}
