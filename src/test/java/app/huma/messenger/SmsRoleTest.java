package app.huma.messenger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.role.RoleManager;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.Set;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SmsRoleTest {

    private static final String[] FULL = {
        Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS,
        Manifest.permission.RECEIVE_MMS, Manifest.permission.RECEIVE_WAP_PUSH
    };
    private final Application app = RuntimeEnvironment.getApplication();
    private WebPage page;

    @Before
    public void phoneWithoutTheRole() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        shadowOf(app.getSystemService(RoleManager.class)).addAvailableRole(RoleManager.ROLE_SMS);
        page = WebPage.start();
    }

    private JSONObject state() throws Exception {
        return page.call("smsState", null).getJSONObject("data");
    }

    @Test
    public void sendOnlyPermissionWhileNotDefault() throws Exception {
        JSONObject st = state();
        assertTrue(st.getBoolean("available"));
        assertFalse(st.getBoolean("isDefault"));
        assertFalse(st.getBoolean("canSend"));
        assertEquals(0, st.getInt("unread"));
        for (String read : new String[]{"smsThreads", "smsThreadFor", "smsDelete"}) {
            assertEquals("not-default", page.call(read, null).getJSONObject("error").getString("code"));
        }

        String id = page.send("requestSmsPermission", null);
        assertArrayEquals(new String[]{Manifest.permission.SEND_SMS}, page.answerPermissions(true));
        assertTrue(page.await(id).getJSONObject("data").getBoolean("granted"));
        assertTrue(state().getBoolean("canSend"));
    }

    @Test
    public void roleDialogThenFullPermissionsThenState() throws Exception {
        String id = page.send("requestSmsRole", null);
        WebPage.waitUntil(() -> shadowOf(page.activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult dialog = shadowOf(page.activity).getNextStartedActivityForResult();
        assertEquals(RoleManager.ACTION_REQUEST_ROLE, dialog.intent.getAction());
        shadowOf(app.getSystemService(RoleManager.class)).addHeldRole(RoleManager.ROLE_SMS);
        shadowOf(page.activity).receiveResult(dialog.intent, Activity.RESULT_OK, null);
        assertEquals(Set.of(FULL), Set.of(page.answerPermissions(true)));
        JSONObject st = page.await(id).getJSONObject("data");
        assertTrue(st.getBoolean("isDefault"));
        assertTrue(st.getBoolean("granted"));
        assertTrue(st.getBoolean("canSend"));
    }

    @Test
    public void fullPermissionSetWhileDefaultAndItsRefusal() throws Exception {
        shadowOf(app.getSystemService(RoleManager.class)).addHeldRole(RoleManager.ROLE_SMS);
        String id = page.send("requestSmsPermission", null);
        assertEquals(Set.of(FULL), Set.of(page.answerPermissions(false)));
        assertFalse(page.await(id).getJSONObject("data").getBoolean("granted"));
        assertFalse(state().getBoolean("granted"));
    }

    @Test
    public void composeOpensTheSmsAppWithADraft() throws Exception {
        assertEquals("Numara boş", page.call("composeSms", new JSONObject().put("to", ""))
            .getJSONObject("error").getString("message"));
        JSONObject answer = page.call("composeSms", new JSONObject().put("to", "+90 555").put("text", "Selam"));
        assertTrue(answer.getJSONObject("data").getBoolean("opened"));
        Intent draft = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, draft.getAction());
        assertEquals("smsto:%2B90%20555", draft.getDataString());
        assertEquals("Selam", draft.getStringExtra("sms_body"));
    }
}
