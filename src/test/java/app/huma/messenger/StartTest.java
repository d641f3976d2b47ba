/*
 * Starts MainActivity through WebPage and checks that the bridge came up. The HumaNative plug-in
 * must be loaded, the "sms" notification channel created and SmsBus given a listener. appInfo must
 * then answer successfully with version "1.0.0", code 1, api 5 and store "site".
 */
package app.huma.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startsTheBridgeAndAnswersAppInfo() throws Exception {
        WebPage page = WebPage.start();
        HumaNativePlugin plugin = page.plugin();
        assertNotNull(plugin);
        NotificationManager nm = page.activity.getSystemService(NotificationManager.class);
        assertNotNull(nm.getNotificationChannel("sms"));
        assertTrue(app.huma.messenger.sms.SmsBus.hasListener());

        // A null options object is sent as an empty JSON object by WebPage.send.
        JSONObject info = page.call("appInfo", null);
        System.out.println("appInfo answered: " + info);
        assertTrue(info.getBoolean("success"));
        JSONObject data = info.getJSONObject("data");
        assertEquals("1.0.0", data.getString("version"));
        assertEquals(1, data.getLong("code"));
        assertEquals(5, data.getInt("api"));
        assertEquals("site", data.getString("store"));
    }
}
