/*
 * Parses the address and optional body out of sms:, smsto:, mms: and mmsto: intents. It also turns
 * the app's own notification-tap intent into a thread-plus-address target. The result is a
 * JSONObject target, or null when the intent is none of these or building it throws.
 */
package app.huma.messenger.sms;

import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;

/**
 * sms:/mms:-intents en interne open-intents omzetten naar een open-doel.
 */
public final class SmsIntents {

    private SmsIntents() {}

    /**
     * Het adres uit een sms:/mms:-URI. Alles na '?' wordt afgeknipt; bij
     * meerdere adressen (',') blijft het eerste over, parameters na ';'
     * worden afgeknipt.
     */
    public static String address(Uri data) {
        if (data == null) return null;
        String ssp = data.getSchemeSpecificPart();
        if (ssp == null) return null;
        // Example: sms:+31611,+31622?body=hi keeps +31611,+31622 before the '?', then only +31611
        // before the comma. An empty part yields an empty string, not null.
        int q = ssp.indexOf('?');
        String raw = q >= 0 ? ssp.substring(0, q) : ssp;
        raw = Uri.decode(raw).trim();
        int comma = raw.indexOf(',');
        if (comma >= 0) raw = raw.substring(0, comma);
        int semi = raw.indexOf(';');
        if (semi >= 0) raw = raw.substring(0, semi);
        return raw.trim();
    }

    /**
     * Een ACTION_SENDTO (ACTION_VIEW/SEND) als openSms-doel: adres in de
     * URI, optionele body in sms_body / EXTRA_TEXT / &body=. Null wanneer dit
     * geen sms:/mms:-intent is.
     */
    public static JSONObject target(Intent intent) {
        if (intent == null) return null;
        String action = intent.getAction();
        try {
            // Interne open-intent (notificatie-klik): thread + adres.
            if (SmsNotifier.OPEN_ACTION.equals(action)) {
                JSONObject t = new JSONObject();
                // A missing thread extra becomes -1. A missing address is put as null, which
                // JSONObject.put treats as removing the key.
                t.put("thread", intent.getLongExtra("thread", -1));
                t.put("address", intent.getStringExtra("address"));
                return t;
            }
            if (Intent.ACTION_SENDTO.equals(action)
                    || Intent.ACTION_VIEW.equals(action)
                    || Intent.ACTION_SEND.equals(action)) {
                Uri d = intent.getData();
                if (d == null || d.getScheme() == null) return null;
                String sc = d.getScheme().toLowerCase();
                if (!sc.equals("sms") && !sc.equals("smsto")
                        && !sc.equals("mms") && !sc.equals("mmsto")) return null;
                JSONObject t = new JSONObject();
                t.put("address", address(d));
                String body = intent.getStringExtra("sms_body");
                // Body sources are tried in this order: the sms_body extra, then EXTRA_TEXT, then
                // a body= query parameter. The first one found wins.
                if (body == null) {
                    CharSequence txt = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
                    if (txt != null) body = txt.toString();
                }
                if (body == null) {
                    String q = d.getEncodedQuery();
                    // Opaque URIs such as sms:123?body=hi report no encoded query, so the query is
                    // cut from the scheme-specific part after the first '?'.
                    if (q == null && d.getSchemeSpecificPart() != null
                            && d.getSchemeSpecificPart().contains("?")) {
                        String ssp = d.getSchemeSpecificPart();
                        q = ssp.substring(ssp.indexOf('?') + 1);
                    }
                    // If several body= parameters appear, the last one wins.
                    if (q != null) for (String p : q.split("&")) {
                        if (p.startsWith("body=")) body = Uri.decode(p.substring(5));
                    }
                }
                if (body != null) t.put("body", body);
                return t;
            }
        } catch (Exception ignored) {}
        return null;
    }
}
