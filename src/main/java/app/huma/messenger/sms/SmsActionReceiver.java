package app.huma.messenger.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.RemoteInput;

/**
 * Notificatie-acties vanuit NotificationCompat (zie SmsNotifier):
 *
 * - REPLY → directe-antwoord-invoer (RemoteInput); markeert de thread
 *   gelezen, ruimt de notificatie op en stuurt het antwoord via SmsSender
 *   wanneer Huma de standaard-app is.
 * - READ → markeert de hele thread als gelezen + ruimt de notificatie op.
 */
public class SmsActionReceiver extends BroadcastReceiver {

    /**
     * These action strings must match the ones SmsNotifier puts on its Reply and Read
     * PendingIntents.
     */
    public static final String REPLY = "app.huma.messenger.sms.REPLY";
    public static final String READ = "app.huma.messenger.sms.READ";
    public static final String KEY_TEXT = "text";

    @Override
    public void onReceive(Context ctx, Intent intent) {
        Context app = ctx.getApplicationContext();
        // -1 means no thread extra; markRead is then skipped, but cancel still runs with -1.
        final long thread = intent.getLongExtra("thread", -1);
        final String address = intent.getStringExtra("address");
        final String action = intent.getAction();
        String reply = null;
        if (REPLY.equals(action)) {
            Bundle input = RemoteInput.getResultsFromIntent(intent);
            CharSequence text = input == null ? null : input.getCharSequence(KEY_TEXT);
            // Trimmed, so a whitespace-only reply counts as empty and is not sent.
            if (text != null) reply = text.toString().trim();
        }
        final String replyText = reply;
        // goAsync keeps the broadcast alive while store and send work runs off the main thread;
        // finish must run on every path, hence the finally.
        final PendingResult pr = goAsync();
        new Thread(() -> {
            try {
                if (thread >= 0) SmsStore.markRead(app, thread);
                SmsNotifier.cancel(app, thread);
                if (REPLY.equals(action) && replyText != null && !replyText.isEmpty()
                        && address != null && SmsRole.isDefault(app)) {
                    // Alleen als standaard-app versturen.
                    SmsSender.send(app, address, replyText, -1, null);
                }
            } catch (Exception ignored) {
            } finally { pr.finish(); }
        }).start();
    }
}
