/*
 * Posts one generic notice when an MMS arrives while the app holds the default SMS role, because
 * MMS content itself is not handled. The notice carries no thread or address extras, so tapping it
 * only opens MainActivity with the open action, and SmsIntents.target then yields thread -1 and no
 * address.
 */
package app.huma.messenger.sms;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import app.huma.messenger.MainActivity;
import app.huma.messenger.R;

/**
 * MMS-notificatie — default-app-only.
 *
 * Als we standaard-app zijn ontvangen we MMS-notificaties (WAP_PUSH_DELIVER).
 * Huma handelt MMS niet af, maar we tonen wel een notificatie zodat de
 * gebruiker weet dat er een MMS is binnengekomen.
 */
public class MmsWapPushReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Telephony.Sms.Intents.WAP_PUSH_DELIVER_ACTION.equals(intent.getAction())) return;
        Context app = context.getApplicationContext();

        NotificationManagerCompat nm = NotificationManagerCompat.from(app);
        // When the user has switched notifications off, nothing is built, and the channel is
        // created only after this check.
        if (!nm.areNotificationsEnabled()) return;
        SmsNotifier.ensureChannel(app);
        // One fixed id, also used as the request code, so each new MMS replaces the previous
        // notice instead of stacking. 49999 sits just below the 50000 base of SmsNotifier.idFor,
        // so it never overlaps a thread notification.
        int nid = 49999;
        Intent open = new Intent(app, MainActivity.class)
                .setAction(SmsNotifier.OPEN_ACTION)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pi = PendingIntent.getActivity(app, nid, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder nb = new NotificationCompat.Builder(app, SmsNotifier.CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_huma)
                .setContentTitle(app.getString(R.string.mms_title))
                .setContentText(app.getString(R.string.mms_text))
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(app.getString(R.string.mms_text)))
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setAutoCancel(true)
                .setContentIntent(pi);
        try { nm.notify(nid, nb.build()); } catch (SecurityException ignored) {}
    }
}
