package app.huma.messenger.sms;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Telephony;

/**
 * Получает отчёты SmsManager:
 *  - DELIVERED — отчёт о доставке последней части сообщения;
 *  - SENT на каждую часть — фиксируем исход отправки по сообщению
 *    и финализируем его после последней части или первого провала.
 */
public class SmsStatusReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // DELIVERED intents carry only "uri". SENT intents also carry req, part and count.
        String action = intent.getAction();
        String sUri = intent.getStringExtra("uri");
        Uri row = sUri == null ? null : Uri.parse(sUri);

        if (SmsSender.ACTION_DELIVERED.equals(action)) {
            delivered(context, intent, row);
            return;
        }

        if (!SmsSender.ACTION_SENT.equals(action)) return;

        String req = intent.getStringExtra("req");
        int part = intent.getIntExtra("part", 0);
        int count = intent.getIntExtra("count", 1);
        int res = getResultCode();
        // This is null when the entry is already gone: it was sent, timed out, or lost with the
        // process, because pending lives only in memory. A failed entry stays until the timeout,
        // so the reports of later parts see that it failed.
        SmsSender.Pending p = req == null ? null : SmsSender.pending.get(req);

        if (res != Activity.RESULT_OK) {
            // провал фиксируем только один раз на сообщение
            if (p != null && p.failed) return;
            if (p != null) p.failed = true;
            SmsStore.setType(context, row, Telephony.Sms.MESSAGE_TYPE_FAILED,
                    intent.getIntExtra("errorCode", res));
            String why = SmsSender.errorText(res);
            if (req != null) SmsBus.finish(req, false, why, count);
            emit(context, req, row, false, why);

            // A notification is shown only when nobody is listening on the bus.
            if (row != null && !SmsBus.hasListener()) {
                org.json.JSONObject m = SmsStore.byUri(context, row);
                if (m != null) SmsNotifier.showFailed(
                        context, m.optLong("thread", -1), m.optString("address", ""));
            }
            return;
        }

        // результат OK: сообщение считается отправленным, когда счётчик набрал
        // ВСЕ части. При многочастной отправке результаты приходят на каждую
        // часть — пузырь ставим «sent» только после последней.
        boolean last;
        if (p == null) {
            // Without a tally the part index decides, which assumes the last part reports last.
            last = (part == count - 1);
        } else {
            // Locked because the same Pending is updated by the report of every part.
            synchronized (p) {
                // после провала сообщение уже финализировано
                if (p.failed) return;
                p.ok++;
                last = (p.ok >= p.count);
            }
        }
        if (last) {
            if (req != null) SmsSender.pending.remove(req);
            SmsStore.setType(context, row, Telephony.Sms.MESSAGE_TYPE_SENT, 0);
            if (req != null) SmsBus.finish(req, true, null, count);
            emit(context, req, row, true, null);
        }
    }

    private void delivered(Context context, Intent intent, Uri row) {
        // A missing PDU or a parse error counts as delivered.
        boolean ok = true;
        try {
            byte[] pdu = intent.getByteArrayExtra("pdu");
            String fmt = intent.getStringExtra("format");
            if (pdu != null) {
                android.telephony.SmsMessage m =
                        android.telephony.SmsMessage.createFromPdu(pdu, fmt);
                if (m != null) {
                    int st = m.getStatus();
                    // 32..63 — ещё ждём; 64+ — окончательно не доставлено
                    if (st >= Telephony.Sms.STATUS_PENDING
                            && st < Telephony.Sms.STATUS_FAILED) return;
                    // A status below 32 means the message was delivered.
                    ok = st < Telephony.Sms.STATUS_PENDING;
                }
            }
        } catch (Exception ignored) {}
        SmsStore.setDelivered(context, row, ok);
        emit(context, null, row, ok, ok ? "delivered" : "not-delivered");
    }

    /**
     * Sends a status message on the bus. "message" is left out when row is null or cannot be read.
     * Errors are swallowed.
     */
    private void emit(Context context, String req, Uri row, boolean ok, String info) {
        try {
            org.json.JSONObject msg = new org.json.JSONObject();
            if (req != null) msg.put("req", req);
            msg.put("ok", ok);
            if (info != null) msg.put("info", info);
            org.json.JSONObject m = SmsStore.byUri(context, row);
            if (m != null) msg.put("message", m);
            SmsBus.status(msg);
        } catch (Exception ignored) {}
    }
}
