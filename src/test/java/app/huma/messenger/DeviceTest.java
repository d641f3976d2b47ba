package app.huma.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.Settings;

import com.android.providers.contacts.ContactsProvider;
import com.google.android.gms.auth.GoogleSignInProvider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private WebPage page;

    @Before
    public void start() {
        page = WebPage.start();
    }

    private JSONObject data(String method, JSONObject options) throws Exception {
        return page.call(method, options).getJSONObject("data");
    }

    private String error(String method, JSONObject options) throws Exception {
        return page.call(method, options).getJSONObject("error").getString("code");
    }

    private void contact(long id, String name, String number) {
        ContentValues row = new ContentValues();
        row.put(Phone.CONTACT_ID, id);
        row.put(Phone.DISPLAY_NAME, name);
        row.put(Phone.NUMBER, number);
        app.getContentResolver().insert(Phone.CONTENT_URI, row);
    }

    @Test
    public void contactsAskForPermissionAndListNumbersOncePerContact() throws Exception {
        ContactsProvider.register();
        contact(2, "Zeynep", "0555 2");
        contact(1, "Ayşe", "0555 1");
        contact(1, "Ayşe", " 0555 1 ");
        contact(1, "Ayşe", "0532 9");
        contact(3, "Boş", "  ");
        assertFalse(data("contactsState", null).getBoolean("granted"));
        assertEquals("denied", error("contacts", new JSONObject().put("ask", false)));

        String refused = page.send("contacts", null);
        assertEquals(Manifest.permission.READ_CONTACTS, page.answerPermissions(false)[0]);
        assertEquals("denied", page.await(refused).getJSONObject("error").getString("code"));

        String granted = page.send("contacts", null);
        page.answerPermissions(true);
        JSONArray list = page.await(granted).getJSONObject("data").getJSONArray("contacts");
        assertEquals(2, list.length());
        assertEquals("Ayşe", list.getJSONObject(0).getString("name"));
        assertEquals("[\"0555 1\",\"0532 9\"]", list.getJSONObject(0).getJSONArray("phones").toString());
        assertEquals("Zeynep", list.getJSONObject(1).getString("name"));
        assertTrue(data("contactsState", null).getBoolean("granted"));
    }

    @Test
    public void googleSignInAnswersTokenCancelOrNoAccount() throws Exception {
        GoogleSignInProvider.register(app);
        JSONObject client = new JSONObject().put("clientId", "123.apps.googleusercontent.com");
        assertEquals("no-client", error("googleSignIn", null));
        GoogleSignInProvider.email = null;
        assertEquals("no-account", error("googleSignIn", client));
        GoogleSignInProvider.email = "ayse@example.com";
        GoogleSignInProvider.name = "Ayşe Yılmaz";
        GoogleSignInProvider.userCancels = true;
        assertEquals("canceled", error("googleSignIn", client));
        GoogleSignInProvider.userCancels = false;
        JSONObject user = data("googleSignIn", client);
        assertEquals("ayse@example.com", user.getString("email"));
        assertEquals("Ayşe Yılmaz", user.getString("name"));
        assertEquals(3, user.getString("idToken").split("\\.", -1).length);
        assertTrue(page.call("googleSignOut", null).getBoolean("success"));
    }

    @Test
    public void biometricsResolveOkOnSuccessAndNotOkOnError() throws Exception {
        ShadowBiometricManager sensor = Shadow.extract(app.getSystemService(BiometricManager.class));
        sensor.setCanAuthenticate(false);
        assertFalse(data("biometricAvailable", null).getBoolean("available"));
        sensor.setCanAuthenticate(true);
        assertTrue(data("biometricAvailable", null).getBoolean("available"));

        String ok = page.send("biometric", new JSONObject().put("title", "Giriş"));
        WebPage.waitUntil(() -> ShadowBiometricPrompt.getCurrentPrompt() != null);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        assertTrue(page.await(ok).getJSONObject("data").getBoolean("ok"));

        ShadowBiometricPrompt.reset();
        String no = page.send("biometric", null);
        WebPage.waitUntil(() -> ShadowBiometricPrompt.getCurrentPrompt() != null);
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(
            android.hardware.biometrics.BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Şifre");
        assertFalse(page.await(no).getJSONObject("data").getBoolean("ok"));
    }

    @Test
    public void ringerModeAndDing() throws Exception {
        AudioManager audio = app.getSystemService(AudioManager.class);
        assertEquals("normal", data("ringerMode", null).getString("mode"));
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        assertEquals("vibrate", data("ringerMode", null).getString("mode"));
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        assertEquals("silent", data("ringerMode", null).getString("mode"));

        SoundPool pool = ReflectionHelpers.getField(page.plugin(), "pool");
        page.call("ding", null);
        assertFalse(shadowOf(pool).wasResourcePlayed(R.raw.huma_ding));
        shadowOf(pool).notifyResourceLoaded(R.raw.huma_ding, true);
        assertEquals(1, shadowOf(pool).getResourcePlaybacks(R.raw.huma_ding).size());
        page.call("ding", null);
        assertEquals(2, shadowOf(pool).getResourcePlaybacks(R.raw.huma_ding).size());
    }

    @Test
    public void settingsAndShareScreens() throws Exception {
        page.call("batterySettings", null);
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS,
            shadowOf(page.activity).getNextStartedActivity().getAction());
        shadowOf(app).checkActivities(true);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
            new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, android.net.Uri.parse("package:app.huma.messenger")),
            new android.content.pm.ResolveInfo());
        page.call("batterySettings", null);
        assertEquals("package:app.huma.messenger", shadowOf(page.activity).getNextStartedActivity().getDataString());
        shadowOf(app).checkActivities(false);

        page.call("appSettings", null);
        Intent details = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());

        page.call("share", new JSONObject().put("text", "huma.app").put("title", "Paylaş"));
        Intent chooser = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Paylaş", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE));
        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("huma.app", shared.getStringExtra(Intent.EXTRA_TEXT));
    }
}
