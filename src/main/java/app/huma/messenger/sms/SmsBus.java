package app.huma.messenger.sms;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Procesbrede verbinding tussen de Android-laag (receivers) en de
 * webpagina-luisteraar.
 *
 * Een inkomend bericht kan binnenkomen terwijl er geen luisteraar is.
 * Zonder luisteraar bewaren we de laatste "open"-opdracht zodat hij
 * aankomt zodra er een luisteraar wordt gezet.
 */
public final class SmsBus {

    /** Callback naar de webpagina. */
    public interface Listener {
        void onReceived(JSONObject message);
        void onStatus(JSONObject status);
        void onOpen(JSONObject target);
    }

    /** Aanroep die de wachtende partij later krijgt (na verzending). */
    public interface SendResult {
        void done(boolean ok, String status, int parts);
    }

    private static volatile Listener listener;
    /**
     * Holds only the latest undelivered open target; a newer one overwrites an older one.
     */
    private static volatile JSONObject pendingOpen;
    /** Request-id → callback. */
    private static final Map<String, SendResult> waiting = new ConcurrentHashMap<>();

    private SmsBus() {}

    public static void setListener(Listener l) {
        listener = l;
        // drain: als de luisteraar (terug)komt terwijl een open-opdracht
        // klaarstaat, stuur hem door.
        JSONObject p = pendingOpen;
        // Cleared before delivery so the same target is handed over only once.
        if (l != null && p != null) { pendingOpen = null; l.onOpen(p); }
    }

    /**
     * Clears only when l is still current, so a late clear from an old listener does not remove a
     * newer one.
     */
    public static void clearListener(Listener l) { if (listener == l) listener = null; }

    public static boolean hasListener() { return listener != null; }

    /**
     * Without a listener, received messages and status updates are dropped, not queued.
     */
    public static void received(JSONObject m) { Listener l = listener; if (l != null) l.onReceived(m); }
    public static void status(JSONObject s) { Listener l = listener; if (l != null) l.onStatus(s); }

    public static void open(JSONObject t) {
        Listener l = listener;
        if (l != null) l.onOpen(t); else pendingOpen = t;
    }

    /**
     * The callback stays in the map until finish is called with the same id.
     */
    public static void await(String requestId, SendResult r) { waiting.put(requestId, r); }

    public static void finish(String requestId, boolean ok, String status, int parts) {
        // remove makes each callback fire at most once per request id.
        SendResult r = waiting.remove(requestId);
        if (r != null) r.done(ok, status, parts);
    }
}
