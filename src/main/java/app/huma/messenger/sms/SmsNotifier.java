/*
 * Builds the per-conversation message notifications. show reads a thread's messages back from
 * SmsStore, lists the unread incoming ones, and wires a tap intent to MainActivity plus Reply and
 * Read broadcasts to SmsActionReceiver, all keyed by idFor(thread). cancel removes that
 * notification, and showFailed posts a separate failure notice under an offset id. Each posting
 * method calls ensureChannel first, because the channel must exist before posting on Android O and
 * later.
 */
package app.huma.messenger.sms;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.RemoteInput;

import app.huma.messenger.MainActivity;
import app.huma.messenger.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Berichten-notificaties.
 *
 * Eén notificatie per conversatie met de ongelezen inkomende berichten.
 * Actieknoppen: Reply (RemoteInput) en Read.
 */
public final class SmsNotifier {

    public static final String CHANNEL = "sms";
    public static final String OPEN_ACTION = "app.huma.messenger.OPEN_SMS";

    private SmsNotifier() {}

    public static int idFor(long thread) {
        // Maps a thread id into the range 50000 to 1049999. Thread 42 gives 50042, and thread -7
        // gives 50007. Thread 1234567 keeps only 234567, giving 284567.
        return 50000 + (int) (Math.abs(thread) % 1000000L);
    }

    /** Kanaal met hoge prioriteit + trilling. */
    public static void ensureChannel(Context ctx) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        // The channel is created only once. When it already exists this returns, so the importance
        // and vibration set here are not reapplied.
        if (nm == null || nm.getNotificationChannel(CHANNEL) != null) return;
        NotificationChannel ch = new NotificationChannel(CHANNEL,
                ctx.getString(R.string.channel_sms), NotificationManager.IMPORTANCE_HIGH);
        ch.enableVibration(true);
        // The pattern is off/on durations in milliseconds: start at once, vibrate 120, pause 60,
        // vibrate 120.
        ch.setVibrationPattern(new long[]{0, 120, 60, 120});
        nm.createNotificationChannel(ch);
    }

    /** Toon (of werk bij) de notificatie voor een thread. Bron = SmsStore. */
    public static void show(Context ctx, long thread, String address) {
        NotificationManagerCompat nm = NotificationManagerCompat.from(ctx);
        if (!nm.areNotificationsEnabled()) return;
        ensureChannel(ctx);

        String who = SmsNames.name(ctx, address);
        // The notification is rebuilt from SmsStore on every call, so its lines follow the stored
        // read state at that moment. Only incoming, unread messages among those returned are
        // listed.
        JSONArray msgs = SmsStore.messages(ctx, thread, 8, 0);
        NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle()
                .setBigContentTitle(who);
        int unread = 0;
        String last = "";
        for (int i = 0; i < msgs.length(); i++) {
            JSONObject m = msgs.optJSONObject(i);
            if (m == null || !"in".equals(m.optString("type")) || m.optBoolean("read")) continue;
            // last ends as the body of the last listed message in the returned order, and it
            // becomes the collapsed text.
            last = m.optString("body", "");
            style.addLine(last);
            unread++;
        }
        // With nothing unread this returns without cancelling, so an existing notification for the
        // thread stays as it was.
        if (unread == 0) return; // niets om te melden

        // Tik → opent de conversatie.
        Intent open = new Intent(ctx, MainActivity.class).setAction(OPEN_ACTION)
                .putExtra("thread", thread).putExtra("address", address)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The request code is per thread because PendingIntents that differ only in extras count
        // as the same. With FLAG_UPDATE_CURRENT, another thread's tap would otherwise receive this
        // thread's extras.
        PendingIntent contentPi = PendingIntent.getActivity(ctx, idFor(thread), open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Reply (directe invoer) → SmsActionReceiver → SmsSender.send
        Intent reply = new Intent(ctx, SmsActionReceiver.class).setAction(SmsActionReceiver.REPLY)
                .putExtra("thread", thread).putExtra("address", address);
        // This intent is mutable because the system must fill the typed RemoteInput text into it.
        // The offsets +1 and +2 give the Reply and Read broadcasts their own request codes per
        // thread.
        PendingIntent replyPi = PendingIntent.getBroadcast(ctx, idFor(thread) + 1, reply,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        RemoteInput input = new RemoteInput.Builder(SmsActionReceiver.KEY_TEXT)
                .setLabel(ctx.getString(R.string.sms_reply)).build();
        NotificationCompat.Action replyAction = new NotificationCompat.Action.Builder(
                R.drawable.ic_stat_huma, ctx.getString(R.string.sms_reply), replyPi)
                .addRemoteInput(input).setAllowGeneratedReplies(true).build();

        // Read → markeer gelezen
        Intent read = new Intent(ctx, SmsActionReceiver.class).setAction(SmsActionReceiver.READ)
                .putExtra("thread", thread).putExtra("address", address);
        PendingIntent readPi = PendingIntent.getBroadcast(ctx, idFor(thread) + 2, read,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder nb = new NotificationCompat.Builder(ctx, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_huma)
                .setContentTitle(who).setContentText(last)
                .setStyle(style).setNumber(unread)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true).setContentIntent(contentPi)
                .addAction(replyAction)
                .addAction(R.drawable.ic_stat_huma, ctx.getString(R.string.sms_mark_read), readPi);
        // A SecurityException from notify, such as when the notification permission is missing, is
        // dropped. Callers such as SmsDeliverReceiver therefore still go on to SmsBus.received.
        try { nm.notify(idFor(thread), nb.build()); } catch (SecurityException ignored) {}
    }

    public static void cancel(Context ctx, long thread) {
        // Only the inbox notification is removed. A failure notice posted by showFailed for the
        // same thread stays.
        NotificationManagerCompat.from(ctx).cancel(idFor(thread));
    }

    /**
     * Melding dat een bericht niet kon worden verzonden. Apart id (offset)
     * zodat deze naast de inbox-melding kan bestaan.
     */
    public static void showFailed(Context ctx, long thread, String address) {
        NotificationManagerCompat nm = NotificationManagerCompat.from(ctx);
        if (!nm.areNotificationsEnabled()) return;
        ensureChannel(ctx);
        Intent open = new Intent(ctx, MainActivity.class).setAction(OPEN_ACTION)
                .putExtra("thread", thread).putExtra("address", address)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The +500000 offset lets this failure notice exist beside the same thread's inbox
        // notification. Its id is also the request code: idFor(thread) + 3 would be the tap intent
        // of the inbox notification three threads on, and FLAG_UPDATE_CURRENT would swap extras.
        int nid = idFor(thread) + 500000;
        PendingIntent pi = PendingIntent.getActivity(ctx, nid, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder nb = new NotificationCompat.Builder(ctx, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_huma)
                .setContentTitle(SmsNames.name(ctx, address))
                .setContentText(ctx.getString(R.string.sms_failed))
                .setAutoCancel(true).setContentIntent(pi);
        try { nm.notify(nid, nb.build()); } catch (SecurityException ignored) {}
    }
}
