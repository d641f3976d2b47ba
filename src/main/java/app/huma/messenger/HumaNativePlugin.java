/*
 * Capacitor plugin "HumaNative" that gives the web layer Android features. These cover SMS
 * (default-app role, permissions, reading the message store, sending), opening a conversation from
 * a tapped notification, a short ding sound, app and version info, biometric checks, live bundle
 * updates and in-app APK install, Google sign-in, contacts, and settings and share screens. SmsBus
 * events reach JavaScript through the listener that load() registers and handleOnDestroy() clears.
 * The SoundPool and its ding flags are shared between ding() and the load-complete listener under
 * this instance's lock. canRead() and canSend() gate the SMS methods by role and permission alias.
 */
package app.huma.messenger;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.database.Cursor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.CancellationSignal;
import android.provider.ContactsContract;
import android.provider.Settings;

import androidx.activity.result.ActivityResult;
import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import app.huma.messenger.sms.SmsBus;
import app.huma.messenger.sms.SmsIntents;
import app.huma.messenger.sms.SmsNames;
import app.huma.messenger.sms.SmsNotifier;
import app.huma.messenger.sms.SmsRole;
import app.huma.messenger.sms.SmsSender;
import app.huma.messenger.sms.SmsStore;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Three permission aliases are declared: "sms" for sending only, "smsfull" for the full
 * send/receive/read set used as default SMS app, and "contacts" for the address book. Methods look
 * these up by alias string, so renaming one here means changing every getPermissionState and
 * requestPermissionForAlias call that uses it.
 */
@CapacitorPlugin(
    name = "HumaNative",
    permissions = {
        @Permission(alias = "sms", strings = { Manifest.permission.SEND_SMS }),
        @Permission(alias = "smsfull", strings = {
            Manifest.permission.SEND_SMS,
            Manifest.permission.RECEIVE_SMS,
            Manifest.permission.READ_SMS,
            Manifest.permission.RECEIVE_MMS,
            Manifest.permission.RECEIVE_WAP_PUSH
        }),
        @Permission(alias = "contacts", strings = { Manifest.permission.READ_CONTACTS })
    }
)
public class HumaNativePlugin extends Plugin implements SmsBus.Listener {

    // Mesaj sesi (ding).
    private SoundPool pool;
    // Sample id returned by pool.load; it is known right after load() but playable only once the
    // load-complete listener reports success.
    private int dingId = 0;
    // Set only by the load-complete listener on a successful load; a failed load leaves it false,
    // so later ding calls just keep setting dingPending.
    private boolean dingLoaded = false;
    // Records a ding requested before loading finished, so the listener plays it once on
    // completion; several early requests collapse into a single play.
    private boolean dingPending = false;

    // Web/native köprü sözleşmesinin sürümü (appInfo'da "api" olarak döner).
    static final int NATIVE_API = 5;

    // Runs once when the plugin loads: topic subscription, sound setup, notification channel,
    // SmsBus registration, cold-start intent handling, then stale-send cleanup.
    @Override
    public void load() {
        // Any failure here is swallowed, including missing Firebase classes (Throwable), so the
        // rest of load() still runs.
        try { com.google.firebase.messaging.FirebaseMessaging.getInstance().subscribeToTopic("duyuru"); } catch (Throwable t) {}
        // Kısa mesaj sinyali (res/raw) için tek akışlı SoundPool.
        AudioAttributes aa = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build();
        // A single stream means at most one ding sound plays at a time.
        pool = new SoundPool.Builder().setMaxStreams(1).setAudioAttributes(aa).build();
        // Ses yüklenmeden istenmişse yüklenince çal.
        pool.setOnLoadCompleteListener((sp, sampleId, status) -> {
            // Status 0 is a successful load. The lock on HumaNativePlugin.this is the same monitor
            // as the synchronized ding(), so a request cannot slip between setting dingPending and
            // this check.
            if (status == 0) synchronized (HumaNativePlugin.this) {
                dingLoaded = true;
                // The flag is cleared before playing so a pending request is served exactly once.
                if (dingPending) { dingPending = false; sp.play(sampleId, 0.8f, 0.8f, 1, 0, 1f); }
            }
        });
        // Loading is asynchronous; the listener above decides whether a ding that came in
        // meanwhile gets played.
        dingId = pool.load(getContext(), R.raw.huma_ding, 1);
        SmsNotifier.ensureChannel(getContext());
        // From here on SmsBus callbacks (onReceived, onStatus, onOpen) are forwarded to JavaScript
        // as plugin events until handleOnDestroy clears the registration.
        SmsBus.setListener(this);
        // Soğuk açılışta (uygulama kapalıyken / öldürülmüşken) bildirimle gelen sohbeti al;
        // aynı niyet yeniden işlenmesin diye Intent'i MAIN ile değiştir.
        if (getActivity() != null) {
            // target() yields null when the launch intent is not a conversation tap, and then the
            // activity intent is left alone.
            JSONObject pending = SmsIntents.target(getActivity().getIntent());
            if (pending != null) {
                SmsBus.open(pending);
                getActivity().setIntent(new Intent(Intent.ACTION_MAIN));
            }
        }
        // Başlangıçta bekleyen eski gönderimleri 'hata'ya düşür; DB işi arka planda.
        final Context fctx = getContext();
        // Stale-send cleanup runs only while the app holds the default SMS role, on its own thread
        // so load() is not held up by database work.
        if (SmsRole.isDefault(fctx)) {
            new Thread(() -> SmsStore.failStale(fctx)).start();
        }
    }

    @Override
    protected void handleOnDestroy() {
        // Drops the SmsBus registration and frees the SoundPool. Setting pool to null makes any
        // later ding() resolve without playing.
        SmsBus.clearListener(this);
        if (pool != null) { pool.release(); pool = null; }
    }

    // Uygulama zaten açıkken bildirime dokunulunca çağrılır: yeni niyeti
    // yakala, o sohbeti aç. (Soğuk açılışta load() halleder.)
    @Override
    protected void handleOnNewIntent(Intent intent) {
        // Capacitor's own new-intent handling runs first, then the intent is checked for a
        // conversation target.
        super.handleOnNewIntent(intent);
        JSONObject t = SmsIntents.target(intent);
        if (t != null) SmsBus.open(t);
    }

    // ---- SmsBus köprüsü ----
    @Override public void onReceived(JSONObject m) { emit("smsReceived", m, false); }
    // Status events are not retained, so any sent while no JavaScript listener is attached are
    // dropped, the same as smsReceived.
    @Override public void onStatus(JSONObject st) { emit("smsStatus", st, false); }
    // retain=true makes Capacitor hold the event until a listener attaches. This lets a cold-start
    // smsOpen emitted during load() reach the web layer once it subscribes.
    @Override public void onOpen(JSONObject t) { emit("smsOpen", t, true); }

    // Conversion or notify failures are swallowed, so an SmsBus callback never throws back into
    // the SMS layer.
    private void emit(String event, JSONObject json, boolean retain) {
        try { notifyListeners(event, JSObject.fromJSONObject(json), retain); }
        catch (Exception ignored) {}
    }

    // Cihazın zil modunu döner ("normal" | "vibrate" | "silent").
    @PluginMethod
    public void ringerMode(PluginCall call) {
        // Falls back to "normal" when the AudioManager service is unavailable.
        String mode = "normal";
        AudioManager am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        if (am != null) {
            int m = am.getRingerMode();
            if (m == AudioManager.RINGER_MODE_SILENT) mode = "silent";
            else if (m == AudioManager.RINGER_MODE_VIBRATE) mode = "vibrate";
            else mode = "normal";
        }
        JSObject ret = new JSObject(); ret.put("mode", mode);
        call.resolve(ret);
    }

    // "Ding" mesaj sesi.
    @PluginMethod
    public synchronized void ding(PluginCall call) {
        // With pool null (after destroy) the call still resolves, just silently.
        if (pool != null) {
            if (dingLoaded) {
                pool.play(dingId, 0.8f, 0.8f, 1, 0, 1f);
            } else {
                dingPending = true; // henüz yüklenmediyse hazır olunca çal
            }
        }
        call.resolve();
    }

    // Kabuk sürümü, sürüm kodu, köprü sürümü ve dağıtım kanalı.
    @PluginMethod
    public void appInfo(PluginCall call) {
        // On failure "version" is empty and "code" is 0, and "api" and "store" are left out of the
        // result.
        JSObject ret = new JSObject();
        try {
            PackageInfo pi = getContext().getPackageManager()
                .getPackageInfo(getContext().getPackageName(), 0);
            long code;
            // getLongVersionCode exists from API 28; older devices read the int versionCode field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) code = pi.getLongVersionCode();
            else code = pi.versionCode;
            ret.put("version", pi.versionName);
            ret.put("code", code);
            ret.put("api", NATIVE_API);
            ret.put("store", "site");
        } catch (Exception e) {
            ret.put("version", "");
            ret.put("code", 0);
        }
        call.resolve(ret);
    }

    // SMS izni. Varsayılan SMS uygulaması iken tam küme (alma dahil),
    // değilken yalnız gönderme.
    @PluginMethod
    public void requestSmsPermission(PluginCall call) {
        // As default SMS app the full "smsfull" set is needed; otherwise only the send permission
        // is requested.
        if (SmsRole.isDefault(getContext())) {
            // Already granted: resolves without showing a system dialog.
            if (getPermissionState("smsfull") == PermissionState.GRANTED) {
                resolveGranted(call, true);
                return;
            }
            // The dialog result comes back through smsPermissionResult, which re-evaluates the
            // role before picking the alias.
            requestPermissionForAlias("smsfull", call, "smsPermissionResult");
            return;
        }
        if ("play".equals("site")) { resolveGranted(call, false); return; }
        if (getPermissionState("sms") == PermissionState.GRANTED) { resolveGranted(call, true); return; }
        requestPermissionForAlias("sms", call, "smsPermissionResult");
    }

    @PermissionCallback
    private void smsPermissionResult(PluginCall call) {
        // The role is checked again after the dialog, so the answer matches the alias that is
        // relevant now.
        boolean granted = SmsRole.isDefault(getContext())
            ? (getPermissionState("smsfull") == PermissionState.GRANTED)
            : (getPermissionState("sms") == PermissionState.GRANTED);
        resolveGranted(call, granted);
    }

    // Shared result shape {granted: boolean} used by the SMS and contacts permission methods.
    private void resolveGranted(PluginCall call, boolean granted) {
        JSObject ret = new JSObject();
        ret.put("granted", granted);
        call.resolve(ret);
    }

    // ---- Varsayılan SMS uygulaması akışı ----
    // Okuma yalnız varsayılan SMS uygulamasıyken ve tam izin verilmişken;
    // gönderme, varsayılan değilken "sms" izniyle (play dağıtımı hariç).
    private boolean canRead() {
        return SmsRole.isDefault(getContext())
            && getPermissionState("smsfull") == PermissionState.GRANTED;
    }
    // As default app, sending requires the whole "smsfull" set, not just the "sms" alias.
    private boolean canSend() {
        if (SmsRole.isDefault(getContext())) {
            return getPermissionState("smsfull") == PermissionState.GRANTED;
        }
        return !"play".equals("site")
            && getPermissionState("sms") == PermissionState.GRANTED;
    }
    // "granted" is true only when the app is default and holds "smsfull". The unread count is not
    // included here; smsState adds it.
    private JSObject smsStateObj() {
        Context ctx = getContext();
        boolean isDefault = SmsRole.isDefault(ctx);
        JSObject ret = new JSObject();
        ret.put("available", SmsRole.available(ctx));
        ret.put("isDefault", isDefault);
        ret.put("granted", isDefault
            && getPermissionState("smsfull") == PermissionState.GRANTED);
        ret.put("canSend", canSend());
        ret.put("store", "site");
        return ret;
    }
    @PluginMethod
    public void smsState(PluginCall call) {
        JSObject ret = smsStateObj();
        // The store is queried for unread totals only when canRead() holds; otherwise 0 is
        // reported.
        ret.put("unread", canRead() ? SmsStore.unreadTotal(getContext()) : 0);
        call.resolve(ret);
    }

    // Every branch ends by resolving with smsStateObj(). The flows are: role unavailable → state
    // now; already default → afterRole; otherwise system role screen → smsRoleResult → afterRole →
    // optional permission dialog → smsRolePermResult.
    @PluginMethod
    public void requestSmsRole(PluginCall call) {
        Context ctx = getContext();
        if (!SmsRole.available(ctx)) { call.resolve(smsStateObj()); return; }
        if (SmsRole.isDefault(ctx)) { afterRole(call); return; }
        try {
            startActivityForResult(call, SmsRole.requestIntent(ctx), "smsRoleResult");
        } catch (Exception e) {
            call.resolve(smsStateObj()); // rolü veren sistem ekranı yok → sessizce düş
        }
    }

    @ActivityCallback
    private void smsRoleResult(PluginCall call, ActivityResult result) {
        // A null call means there is no saved call to answer, so nothing is resolved.
        if (call == null) return;
        // Sonucu değil durumu okuruz.
        afterRole(call);
    }

    // Rol alındı (veya zaten uygunduk): okuma izni yoksa iste, sonra durumu ver.
    private void afterRole(PluginCall call) {
        // A freshly granted role does not carry the runtime permissions, so "smsfull" is requested
        // before the state is reported.
        if (SmsRole.isDefault(getContext())
                && getPermissionState("smsfull") != PermissionState.GRANTED) {
            requestPermissionForAlias("smsfull", call, "smsRolePermResult");
            return;
        }
        call.resolve(smsStateObj());
    }

    @PermissionCallback
    private void smsRolePermResult(PluginCall call) {
        call.resolve(smsStateObj());
    }

    // ===== SMS KATMANI (yalnız rol alınmışken veri verir) =====
    @PluginMethod
    public void smsThreads(PluginCall call) {
        // Rejection code "not-default" lets the web side tell a missing role apart from other
        // errors.
        if (!canRead()) { call.reject("not default", "not-default"); return; }
        // Default page size is 300 threads when "limit" is absent.
        int limit = call.getInt("limit", 300);
        org.json.JSONArray arr = SmsStore.threads(getContext(), limit);
        JSArray threads = toJs(arr);
        JSObject ret = new JSObject(); ret.put("threads", threads);
        call.resolve(ret);
    }
    @PluginMethod
    public void smsMessages(PluginCall call) {
        if (!canRead()) { call.reject("not default", "not-default"); return; }
        // A missing thread reads as -1 and is rejected. A missing "before" is passed on as 0, and
        // limit defaults to 200.
        long thread = call.getData().optLong("thread", -1);
        if (thread < 0) { call.reject("thread missing"); return; }
        long before = call.getData().optLong("before", 0);
        int limit = call.getInt("limit", 200);
        org.json.JSONArray arr = SmsStore.messages(getContext(), thread, limit, before);
        JSArray messages = toJs(arr);
        JSObject ret = new JSObject(); ret.put("messages", messages);
        call.resolve(ret);
    }
    // Adres → sohbet id.
    @PluginMethod
    public void smsThreadFor(PluginCall call) {
        // Empty or missing address is rejected before any store lookup.
        if (!canRead()) { call.reject("not default", "not-default"); return; }
        String address = call.getString("address", "");
        if (address == null || address.isEmpty()) { call.reject("address missing"); return; }
        JSObject ret = new JSObject();
        ret.put("thread", SmsStore.threadFor(getContext(), address));
        call.resolve(ret);
    }
    @PluginMethod
    public void smsMarkRead(PluginCall call) {
        // The notification for the thread is cancelled even without read access; the store is
        // marked read only when canRead() holds. The call resolves in every case, including a
        // missing thread.
        long thread = call.getData().optLong("thread", -1);
        if (thread >= 0) {
            SmsNotifier.cancel(getContext(), thread);
            if (canRead()) SmsStore.markRead(getContext(), thread);
        }
        call.resolve();
    }
    @PluginMethod
    public void smsDelete(PluginCall call) {
        if (!canRead()) { call.reject("not default", "not-default"); return; }
        long id = call.getData().optLong("id", -1);
        long thread = call.getData().optLong("thread", -1);
        // A message id takes precedence over a thread id. For example, {id: 5, thread: 2} deletes
        // message 5 only, and with neither present "deleted" is false.
        boolean ok = id >= 0 ? SmsStore.delete(getContext(), id)
            : thread >= 0 && SmsStore.deleteThread(getContext(), thread);
        JSObject ret = new JSObject(); ret.put("deleted", ok);
        call.resolve(ret);
    }
    // Web, sohbetlerde gösterilecek isimleri gönderir.
    @PluginMethod
    public void smsNames(PluginCall call) {
        // Missing "names" saves an empty object.
        JSObject names = call.getObject("names", new JSObject());
        SmsNames.save(getContext(), names);
        call.resolve();
    }

    // JSONArray → Capacitor JSArray.
    private static JSArray toJs(org.json.JSONArray a) {
        JSArray out = new JSArray();
        for (int i = 0; i < a.length(); i++) {
            out.put(a.opt(i));
        }
        return out;
    }

    // Pil kısıtlamasını kaldırma ekranına götür; yoksa uygulama ayrıntılarına.
    @PluginMethod
    public void batterySettings(PluginCall call) {
        // Tries the battery-optimization list first, then the app's details screen. If both fail
        // nothing is shown, and the call still resolves.
        try {
            Intent i = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getActivity().startActivity(i);
        } catch (Exception e) {
            try {
                Intent i2 = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + getContext().getPackageName()));
                i2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getActivity().startActivity(i2);
            } catch (Exception ignored) {}
        }
        call.resolve();
    }

    // ----- sistemdeki SMS uygulamasında hazır taslak aç -----
    @PluginMethod
    public void composeSms(PluginCall call) {
        // Empty or missing "to" is rejected; a missing text becomes an empty body.
        String to = call.getString("to", "");
        String text = call.getString("text", "");
        if (to == null || to.isEmpty()) { call.reject("Numara boş"); return; }
        // Uri.encode escapes the number, for example "+90 555" becomes "%2B90%20555", so spaces
        // and plus signs survive the smsto: URI.
        Intent it = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + Uri.encode(to)));
        it.putExtra("sms_body", text != null ? text : "");
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            getActivity().startActivity(it);
            JSObject ret = new JSObject(); ret.put("opened", true); call.resolve(ret);
        } catch (Exception e) {
            call.reject("SMS uygulaması bulunamadı", "no-sms-app");
        }
    }

    // ----- giden SMS -----
    @PluginMethod
    public void sendSms(PluginCall call) {
        // Both number and text must be non-empty before the permission check is even made.
        String to = call.getString("to", "");
        String text = call.getString("text", "");
        if (to == null || to.isEmpty() || text == null || text.isEmpty()) {
            call.reject("Numara veya metin boş"); return;
        }
        if (!canSend()) { call.reject("SMS izni yok", "no-permission"); return; }
        // Gönderim sonucu geri çağrıyla gelir; istek kimliği yanıta eklenir.
        String[] req = new String[1];
        // "sub" defaults to -1 when the caller gives none.
        req[0] = SmsSender.send(getContext(), to, text,
            call.getInt("sub", -1), (ok, status, parts) -> {
            if (ok) {
                JSObject ret = new JSObject();
                ret.put("parts", parts);
                ret.put("req", req[0]);
                // "queued" appears in the result only when the sender reports that status.
                if ("queued".equals(status)) ret.put("queued", true);
                call.resolve(ret);
            } else {
                // The rejection code is the sender's status, or "send-failed" when the status is
                // null.
                call.reject(errorText(status),
                    status != null ? status : "send-failed");
            }
        });
    }

    // Maps sender status codes to Turkish user messages. Unknown codes fall through to the carrier
    // message with the code appended, for example "err-7" gives "Operatör SMS'i kabul etmedi
    // (err-7)".
    private static String errorText(String status) {
        if (status == null) return "SMS gönderilemedi";
        switch (status) {
            case "radio-off":  return "Uçak modu açık veya hat kapalı";
            case "no-sms":     return "Bu cihaz SMS gönderemiyor";
            case "no-service": return "Şebeke yok";
            case "null-pdu":   return "SMS oluşturulamadı";
            case "send-failed":return "SMS gönderilemedi";
            default:           return "Operatör SMS'i kabul etmedi (" + status + ")";
        }
    }

    // ----- Biyometrik doğrulama (parmak izi · yüz) -----
    private static final int BIO_AUTH = BiometricManager.Authenticators.BIOMETRIC_WEAK;

    @PluginMethod
    public void biometricAvailable(PluginCall call) {
        // Only BIOMETRIC_SUCCESS counts as available; every other result code, such as no hardware
        // or nothing enrolled, reports false.
        int canAuth = BiometricManager.from(getContext()).canAuthenticate(BIO_AUTH);
        JSObject ret = new JSObject();
        ret.put("available", canAuth == BiometricManager.BIOMETRIC_SUCCESS);
        call.resolve(ret);
    }

    @PluginMethod
    public void biometric(PluginCall call) {
        String title = call.getString("title", "HÜMA");
        // BiometricPrompt is built and shown on the UI thread.
        getActivity().runOnUiThread(() -> {
            try {
                java.util.concurrent.Executor exec = ContextCompat.getMainExecutor(getContext());
                // The flag makes sure the call is resolved once, whichever callback fires first.
                AtomicBoolean done = new AtomicBoolean(false);
                BiometricPrompt prompt = new BiometricPrompt(getActivity(), exec,
                    new BiometricPrompt.AuthenticationCallback() {
                        @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult r) {
                            if (done.compareAndSet(false, true)) {
                                JSObject ok = new JSObject(); ok.put("ok", true); call.resolve(ok);
                            }
                        }
                        // Errors, including the user pressing the negative button, resolve with
                        // ok=false instead of rejecting. Single failed matches are not overridden,
                        // so the prompt stays open for another try.
                        @Override public void onAuthenticationError(int code, CharSequence msg) {
                            if (done.compareAndSet(false, true)) {
                                JSObject no = new JSObject(); no.put("ok", false); call.resolve(no);
                            }
                        }
                    });
                BiometricPrompt.PromptInfo info = new BiometricPrompt.PromptInfo.Builder()
                    .setTitle(title)
                    .setNegativeButtonText("Şifre")
                    .setAllowedAuthenticators(BIO_AUTH)
                    .build();
                prompt.authenticate(info);
            } catch (Exception e) {
                // A prompt that cannot be built or shown also resolves ok=false rather than
                // rejecting.
                JSObject no = new JSObject(); no.put("ok", false); call.resolve(no);
            }
        });
    }

    // ----- canlı güncelleme (WebView açılışında kullanılan paketin yolu) -----
    @PluginMethod
    public void bundleInfo(PluginCall call) {
        JSObject ret = new JSObject();
        // Reports the bundle path that LiveUpdate says the WebView currently uses.
        ret.put("path", LiveUpdate.currentPath(getContext()));
        call.resolve(ret);
    }

    @PluginMethod
    public void bundleReady(PluginCall call) {
        // Lets LiveUpdate know the web bundle started correctly.
        LiveUpdate.markReady(getContext());
        call.resolve();
    }

    @PluginMethod
    public void downloadBundle(PluginCall call) {
        // Missing arguments are passed on as empty strings; LiveUpdate.install decides whether
        // they are acceptable.
        String url = call.getString("url", "");
        String id = call.getString("id", "");
        String sha256 = call.getString("sha256", "");
        // Kurulum arka planda; uygulamayı bloklamasın.
        new Thread(() -> {
            try {
                String path = LiveUpdate.install(getContext(), url, id, sha256);
                JSObject ret = new JSObject();
                ret.put("path", path);
                call.resolve(ret);
            } catch (Exception e) {
                // A null exception message is replaced with "download failed" so the rejection
                // always carries text.
                call.reject(e.getMessage() == null ? "download failed" : e.getMessage());
            }
        }).start();
    }

    // ---- Site varyantı: yeni sürümü uygulamanın İÇİNDEN kur ----
    // İndirme ilerlemesi "apkProgress" olayıyla basılır; bitince kurulum ekranı
    // FileProvider ile açılır. Bilinmeyen kaynaklardan kurma izni yoksa önce o
    // ayar ekranına yollanır.
    @PluginMethod
    public void installApk(PluginCall call) {
        if ("play".equals("site")) { call.reject("not available", "play"); return; }
        String url = call.getString("url", "");
        final Context ctx = getContext();
        // From API 26 the app must be allowed to install packages. Without that it opens the
        // settings screen and resolves needsPermission=true, so the caller has to call again after
        // the user allows it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !ctx.getPackageManager().canRequestPackageInstalls()) {
            Intent i = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + ctx.getPackageName()));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(i);
            JSObject ret = new JSObject(); ret.put("needsPermission", true);
            call.resolve(ret);
            return;
        }
        new Thread(() -> {
            try {
                // Fixed cache path, so each download overwrites the previous file.
                File dest = new File(ctx.getCacheDir(), "updates/huma.apk");
                LiveUpdate.download(url, dest, (done, total) -> {
                    JSObject p = new JSObject();
                    p.put("done", done);
                    p.put("total", total);
                    // Progress events go out without retention, so they reach only listeners
                    // attached at that moment.
                    notifyListeners("apkProgress", p);
                });
                // The file is checked before the installer is opened; a mismatch deletes it and
                // rejects.
                if (!sameAppPackage(ctx, dest)) {
                    dest.delete();
                    throw new Exception("Paket doğrulanamadı");
                }
                // The authority must match the FileProvider declared for "<package>.fileprovider",
                // otherwise getUriForFile throws and the call is rejected.
                Uri uri = FileProvider.getUriForFile(ctx,
                    ctx.getPackageName() + ".fileprovider", dest);
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(uri, "application/vnd.android.package-archive");
                // The read grant lets the system installer open the content URI.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                ctx.startActivity(i);
                JSObject ret = new JSObject(); ret.put("started", true);
                call.resolve(ret);
            } catch (Exception e) {
                call.reject(e.getMessage() == null ? "download failed" : e.getMessage());
            }
        }).start();
    }

    // İndirilen paket bu uygulamanın kendisi mi: aynı paket adı ve aynı imza.
    @SuppressWarnings("deprecation")
    private static boolean sameAppPackage(Context ctx, File apk) {
        // Returns true only if the archive parses, has this app's package name and passes the
        // signer check; any exception yields false.
        try {
            PackageManager pm = ctx.getPackageManager();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                int flags = PackageManager.GET_SIGNING_CERTIFICATES;
                PackageInfo a = pm.getPackageArchiveInfo(apk.getPath(), flags);
                PackageInfo self = pm.getPackageInfo(ctx.getPackageName(), flags);
                if (a == null || !ctx.getPackageName().equals(a.packageName)) return false;
                SigningInfo si = a.signingInfo;
                if (si == null || self.signingInfo == null) return false;
                // With several signers the archive's current signers are used; otherwise its
                // signing-certificate history, which includes rotated past certificates, is used.
                Signature[] theirs = si.hasMultipleSigners()
                    ? si.getApkContentsSigners() : si.getSigningCertificateHistory();
                Signature[] mine = self.signingInfo.getApkContentsSigners();
                if (theirs == null || mine == null || mine.length == 0) return false;
                // Every current signer of the running app must appear in the archive's list. For
                // example, mine [A] and theirs history [X, A] passes, while theirs [X] fails.
                return java.util.Arrays.asList(theirs).containsAll(java.util.Arrays.asList(mine));
            }
            // Before API 28, the archive's signature set must equal the installed app's set
            // exactly, regardless of order.
            int flags = PackageManager.GET_SIGNATURES;
            PackageInfo a = pm.getPackageArchiveInfo(apk.getPath(), flags);
            PackageInfo self = pm.getPackageInfo(ctx.getPackageName(), flags);
            if (a == null || !ctx.getPackageName().equals(a.packageName)) return false;
            if (a.signatures == null || self.signatures == null || self.signatures.length == 0) return false;
            return new java.util.HashSet<>(java.util.Arrays.asList(a.signatures))
                .equals(new java.util.HashSet<>(java.util.Arrays.asList(self.signatures)));
        } catch (Exception e) {
            return false;
        }
    }

    // ---- Google ile giriş: Credential Manager üzerinden ID jetonu döner.
    @PluginMethod
    public void googleSignIn(PluginCall call) {
        // A missing or empty clientId is rejected with code "no-client" before any UI is shown.
        String clientId = call.getString("clientId");
        if (clientId == null || clientId.isEmpty()) { call.reject("no-client", "no-client"); return; }
        AppCompatActivity activity = getActivity();
        if (activity == null) { call.reject("no-activity", "no-activity"); return; }
        GetSignInWithGoogleOption option = new GetSignInWithGoogleOption.Builder(clientId).build();
        GetCredentialRequest request = new GetCredentialRequest.Builder()
            .addCredentialOption(option).build();
        CredentialManager cm = CredentialManager.create(getContext());
        // Results are delivered on the main executor; the Credential Manager UI is attached to the
        // current activity.
        cm.getCredentialAsync(activity, request, new CancellationSignal(),
            ContextCompat.getMainExecutor(getContext()),
            new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                @Override public void onResult(GetCredentialResponse r) {
                    Credential cred = r.getCredential();
                    // Only a custom credential of the Google ID token type is accepted; any other
                    // credential rejects with "unexpected".
                    if (cred instanceof CustomCredential && GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
                            .equals(cred.getType())) {
                        try {
                            GoogleIdTokenCredential g = GoogleIdTokenCredential.createFrom(cred.getData());
                            JSObject ret = new JSObject();
                            ret.put("idToken", g.getIdToken());
                            // getId() supplies the value returned as "email".
                            ret.put("email", g.getId());
                            ret.put("name", g.getDisplayName());
                            call.resolve(ret);
                        } catch (Exception e) {
                            call.reject(String.valueOf(e.getMessage()), "failed");
                        }
                    } else {
                        call.reject("unexpected", "failed");
                    }
                }
                @Override public void onError(GetCredentialException e) {
                    // Cancellation and missing accounts get their own codes so the web layer can
                    // tell them apart from real failures.
                    if (e instanceof GetCredentialCancellationException) {
                        call.reject("canceled", "canceled");
                    } else if (e instanceof NoCredentialException) {
                        call.reject("no-account", "no-account");
                    } else {
                        call.reject(String.valueOf(e.getMessage()), "failed");
                    }
                }
            });
    }

    @PluginMethod
    public void googleSignOut(PluginCall call) {
        // Sign-out resolves on success and on error alike, so the web side can continue either
        // way.
        CredentialManager cm = CredentialManager.create(getContext());
        cm.clearCredentialStateAsync(new ClearCredentialStateRequest(), new CancellationSignal(),
            ContextCompat.getMainExecutor(getContext()),
            new CredentialManagerCallback<Void, ClearCredentialException>() {
                @Override public void onResult(Void r) { call.resolve(); }
                @Override public void onError(ClearCredentialException e) { call.resolve(); }
            });
    }

    // ---- Rehber: kişi adları ve telefon numaraları.
    @PluginMethod
    public void contactsState(PluginCall call) {
        // Reports the permission state only and never prompts.
        resolveGranted(call, getPermissionState("contacts") == PermissionState.GRANTED);
    }

    @PluginMethod
    public void contacts(PluginCall call) {
        if (getPermissionState("contacts") == PermissionState.GRANTED) {
            readContacts(call);
            return;
        }
        // With ask=false a missing permission rejects "denied" without showing a dialog; ask
        // defaults to true.
        if (!call.getBoolean("ask", true)) { call.reject("denied", "denied"); return; }
        requestPermissionForAlias("contacts", call, "contactsPermResult");
    }

    @PermissionCallback
    private void contactsPermResult(PluginCall call) {
        if (getPermissionState("contacts") == PermissionState.GRANTED) {
            readContacts(call);
        } else {
            call.reject("denied", "denied");
        }
    }

    // Runs on a worker thread. The phone table returns one row per number, sorted by display name.
    // Rows are grouped by contact id in first-seen order, and trimmed numbers are de-duplicated.
    // For example, contact 7 with rows "0555 1" and " 0555 1 " becomes one entry with a single
    // phone.
    private void readContacts(PluginCall call) {
        new Thread(() -> {
            java.util.LinkedHashMap<Long, JSObject> byId = new java.util.LinkedHashMap<>();
            java.util.HashMap<Long, java.util.LinkedHashSet<String>> nums = new java.util.HashMap<>();
            String[] proj = {
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER
            };
            try (Cursor cur = getContext().getContentResolver().query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI, proj, null, null,
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " COLLATE LOCALIZED ASC")) {
                while (cur != null && cur.moveToNext()) {
                    long id = cur.getLong(0);
                    String name = cur.getString(1);
                    String num = cur.getString(2);
                    // Rows with blank numbers are skipped, so contacts that have only blank
                    // numbers are left out.
                    if (num == null || num.trim().isEmpty()) continue;
                    if (!byId.containsKey(id)) {
                        JSObject o = new JSObject();
                        o.put("name", name != null ? name : "");
                        byId.put(id, o);
                        nums.put(id, new java.util.LinkedHashSet<>());
                    }
                    nums.get(id).add(num.trim());
                }
            } catch (Exception e) {
                // A query failure rejects and returns before any partial list is built.
                call.reject(String.valueOf(e.getMessage()), "failed");
                return;
            }
            JSArray out = new JSArray();
            for (java.util.Map.Entry<Long, JSObject> e : byId.entrySet()) {
                JSArray phones = new JSArray();
                for (String p : nums.get(e.getKey())) phones.put(p);
                e.getValue().put("phones", phones);
                out.put(e.getValue());
            }
            JSObject ret = new JSObject();
            ret.put("contacts", out);
            call.resolve(ret);
        }).start();
    }

    // Resolves whether or not the details screen could be opened.
    @PluginMethod
    public void appSettings(PluginCall call) {
        try {
            Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getContext().getPackageName()));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getActivity().startActivity(i);
        } catch (Exception ignored) {}
        call.resolve();
    }

    // ---- Paylaş sayfası ----
    @PluginMethod
    public void share(PluginCall call) {
        try {
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("text/plain");
            send.putExtra(Intent.EXTRA_TEXT, call.getString("text", ""));
            // A missing title passes null, so the chooser uses its default heading.
            Intent c = Intent.createChooser(send, call.getString("title", null));
            c.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getActivity().startActivity(c);
            call.resolve();
        } catch (Exception e) {
            call.reject(String.valueOf(e.getMessage()), "failed");
        }
    }
}
