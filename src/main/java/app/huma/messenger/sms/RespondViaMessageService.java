package app.huma.messenger.sms;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.telephony.TelephonyManager;

/**
 * "Respond via Message" van de oproep-UI (android.intent.action.RESPOND_VIA_MESSAGE):
 * stuurt de meegegeven tekst als SMS naar het adres uit de intent-URI.
 */
public class RespondViaMessageService extends Service {

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            if (intent != null && TelephonyManager.ACTION_RESPOND_VIA_MESSAGE.equals(intent.getAction())) {
                String address = SmsIntents.address(intent.getData());
                CharSequence text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
                // Sends only when the URI yields a non-empty address and there is non-empty text;
                // otherwise the start does nothing.
                if (address != null && !address.isEmpty() && text != null && text.length() > 0) {
                    // Geen SIM bekend (-1) en geen resultaat-callback.
                    SmsSender.send(this, address, text.toString(), -1, null);
                }
            }
        } catch (Exception ignored) {}
        // Stops after every command, even after an exception; START_NOT_STICKY keeps a killed
        // service from being restarted without an intent.
        stopSelf(startId);
        return START_NOT_STICKY;
    }
}
