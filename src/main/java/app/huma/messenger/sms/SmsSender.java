/*
 * Sends one SMS through a per-subscription SmsManager and tracks it under a request id string.
 * send records the text in the outbox when the app holds the default SMS role, splits it into
 * parts, stores a Pending entry with the part count in the shared pending map, and builds one sent
 * PendingIntent per part plus a delivery PendingIntent on the last part, all aimed at
 * SmsStatusReceiver. The receiver counts successful parts against that entry and finalizes through
 * SmsBus. Failures before handoff go through postFail, and a 60-second main-thread timer finishes
 * any entry still pending as "queued".
 */
package app.huma.messenger.sms;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Отправка SMS через android.telephony.SmsManager.
 *
 * Если приложение — SMS-приложение по умолчанию, сообщение сначала
 * кладётся в content://sms/outbox (type=MESSAGE_TYPE_OUTBOX), затем
 * отдаётся SmsManager.
 *
 * Многочастные сообщения отсылаются через sendMultipartTextMessage.
 * Отчёт о доставке запрашивается только для последней части.
 */
public final class SmsSender {

    /**
     * SmsStatusReceiver compares incoming actions against these two strings to tell a per-part
     * send report from a delivery report.
     */
    static final String ACTION_SENT = "app.huma.messenger.sms.SENT";
    static final String ACTION_DELIVERED = "app.huma.messenger.sms.DELIVERED";

    /**
     * Shared with SmsStatusReceiver: count is fixed at send time, ok is incremented under this
     * object's lock per successful part, and failed stops further processing once set.
     */
    static final class Pending {
        final int count;
        int ok;
        boolean failed;        // первый провал финализирует, дальше игнор
        Pending(int count) { this.count = count; }
    }

    private SmsSender() {}

    /** SmsManager под абонента (sub < 0 → абонент по умолчанию). */
    public static SmsManager manager(Context ctx, int sub) {
        // A negative sub is replaced by the default SMS subscription; if that is negative too, the
        // plain manager is returned below.
        if (sub < 0) sub = SubscriptionManager.getDefaultSmsSubscriptionId();
        // From Android 12 (S) the manager comes from getSystemService and is narrowed with
        // createForSubscriptionId; older releases use the static factories.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            SmsManager sm = ctx.getSystemService(SmsManager.class);
            if (sm == null) return null;
            return sub >= 0 ? sm.createForSubscriptionId(sub) : sm;
        }
        //noinspection deprecation
        return sub >= 0 ? SmsManager.getSmsManagerForSubscriptionId(sub)
                        : SmsManager.getDefault();
    }

    /**
     * Отправить сообщение. Возвращает req-id, под которым придёт статус.
     * waiter (может быть null) регистрируется через SmsBus.await и
     * получает итог отправки.
     */
    public static String send(Context context, String e164, String text, int sub,
                              SmsBus.SendResult waiter) {
        Context app = context.getApplicationContext();
        // Request ids and PendingIntent request codes draw from the same counter, so each id is
        // distinct within the process.
        String req = "r" + seq.incrementAndGet();
        // Registered before any failure path so that postFail below still reaches the waiter.
        if (waiter != null) SmsBus.await(req, waiter);

        SmsManager sm;
        // An exception from the lookup is handled like a missing manager and reported as "no-sms".
        try { sm = manager(app, sub); } catch (Exception e) { sm = null; }
        if (sm == null) { postFail(req, "no-sms"); return req; }

        // 1) в outbox, если мы дефолтное SMS-приложение
        Uri row = null;
        // row stays null when the app is not the default or the insert failed; then no uri extra
        // is attached and no delivery report is requested.
        if (SmsRole.isDefault(app)) row = SmsStore.insertOutbox(app, e164, text, sub);

        // 2) разбиваем; счёт частей фиксируем ДО отправки
        ArrayList<String> parts = sm.divideMessage(text);
        // Guarantees at least one part, so count is at least 1 and parts.get(0) below is valid.
        if (parts == null || parts.isEmpty()) {
            parts = new ArrayList<>();
            parts.add(text);
        }
        final int count = parts.size();
        // The entry is stored before handing off to the modem so that a report arriving quickly
        // finds it.
        pending.put(req, new Pending(count));

        // 3) отчёты: SENT на каждую часть, DELIVERED только на последнюю
        ArrayList<PendingIntent> sentIntents = new ArrayList<>();
        ArrayList<PendingIntent> delIntents = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            Intent s = new Intent(app, SmsStatusReceiver.class)
                    .setAction(ACTION_SENT)
                    .putExtra("req", req)
                    .putExtra("part", i)
                    .putExtra("count", count);
            if (row != null) s.putExtra("uri", row.toString());
            // Each PendingIntent gets a fresh request code; equal codes with FLAG_UPDATE_CURRENT
            // would make the parts share one intent whose extras are overwritten.
            sentIntents.add(PendingIntent.getBroadcast(app,
                    seq.incrementAndGet(), s,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

            // The delivery list keeps one slot per part and only the last is non-null, e.g. for 3
            // parts it is [null, null, d].
            if (i == count - 1 && row != null) {
                Intent d = new Intent(app, SmsStatusReceiver.class)
                        .setAction(ACTION_DELIVERED)
                        .putExtra("uri", row.toString());
                delIntents.add(PendingIntent.getBroadcast(app,
                        seq.incrementAndGet(), d,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE));
            } else {
                delIntents.add(null);
            }
        }

        // 4) сдаём модему
        try {
            // A single part uses sendTextMessage with the first element of each list.
            if (count > 1) {
                sm.sendMultipartTextMessage(e164, null, parts,
                        sentIntents, delIntents);
            } else {
                sm.sendTextMessage(e164, null, parts.get(0),
                        sentIntents.get(0), delIntents.get(0));
            }
        } catch (Exception e) {
            // Handoff threw: the entry is dropped so reports and the timer ignore it, and the row
            // is marked failed with no error code written.
            pending.remove(req);
            if (row != null) SmsStore.setType(app, row, Telephony.Sms.MESSAGE_TYPE_FAILED, 0);
            postFail(req, "send-failed");
            return req;
        }

        // страховка от «залипшего» пузыря
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            // An entry still present after 60 s had no final report; removing it sends later
            // reports down the no-entry path, and the waiter is finished as success with info
            // "queued".
            Pending p = pending.remove(req);
            if (p != null) SmsBus.finish(req, true, "queued", count);
        }, 60_000L);
        return req;
    }

    /**
     * Runs SmsBus.finish on the main looper, after send has already returned req to its caller.
     */
    private static void postFail(String req, String info) {
        new Handler(Looper.getMainLooper()).post(() ->
                SmsBus.finish(req, false, info, 0));
    }

    /**
     * Three SmsManager result codes get short names; any other becomes "carrier-" plus the code,
     * e.g. 5 gives "carrier-5".
     */
    static String errorText(int code) {
        switch (code) {
            case SmsManager.RESULT_ERROR_RADIO_OFF: return "radio-off";
            case SmsManager.RESULT_ERROR_NULL_PDU: return "null-pdu";
            case SmsManager.RESULT_ERROR_NO_SERVICE: return "no-service";
            default: return "carrier-" + code;
        }
    }

    // --- состояние в полёте ---
    static final Map<String, Pending> pending = new ConcurrentHashMap<>();
    /**
     * Seed is the clock modulo 100000, times 10, e.g. 1234567 ms gives 34567 * 10 = 345670; at
     * most 999990.
     */
    private static final AtomicInteger seq =
            new AtomicInteger((int) (System.currentTimeMillis() % 100_000) * 10);
}
