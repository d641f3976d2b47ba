/*
 * Keeps an address-to-contact-name map as a single JSON string in SharedPreferences. save
 * overwrites the whole map and name reads it back. Both go through key, so differently formatted
 * numbers meet under one entry.
 */
package app.huma.messenger.sms;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * Naam-cache voor SMS-adressen (adres → contactnaam), bewaard in
 * SharedPreferences.
 */
public final class SmsNames {

    private static final String PREFS = "huma_sms";
    private static final String KEY = "names";

    private SmsNames() {}

    // Landcodes/formaten lopen uiteen — vergelijk op de laatste 10 cijfers.
    public static String key(String address) {
        if (address == null) return "";
        String digits = address.replaceAll("[^0-9]", "");
        // Example: +31 6 1234 5678 gives the digits 31612345678, eleven long, which are cut to
        // 1612345678. An address with fewer than seven digits, such as a short code or a name, is
        // only trimmed and lowercased.
        if (digits.length() < 7) return address.trim().toLowerCase();
        return digits.length() > 10 ? digits.substring(digits.length() - 10) : digits;
    }

    // Vervangt de hele cache door de gegeven map (adres → naam); lege namen vallen weg.
    public static void save(Context ctx, JSONObject map) {
        JSONObject out = new JSONObject();
        try {
            Iterator<String> it = map.keys();
            while (it.hasNext()) {
                String addr = it.next();
                String name = map.optString(addr, "");
                // When two addresses share a key, whichever is written last overwrites the other.
                if (!name.isEmpty()) out.put(key(addr), name);
            }
        } catch (Exception ignored) {}
        prefs(ctx).edit().putString(KEY, out.toString()).apply();
    }

    public static String name(Context ctx, String address) {
        try {
            JSONObject m = new JSONObject(prefs(ctx).getString(KEY, "{}"));
            String n = m.optString(key(address), "");
            if (!n.isEmpty()) return n;
        } catch (Exception ignored) {}
        // With no cached name, or on a parse error, the raw address is returned as the display
        // name.
        return address;
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
