package app.huma.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LiveUpdateTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, byte[]> files = new HashMap<>();
    private HttpServer server;
    private WebPage page;

    @Before
    public void serve() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            byte[] body = files.get(ex.getRequestURI().getPath());
            ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        page = WebPage.start();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private String publishBundle() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("assets/app.js"));
            zip.write("console.log('v2')".getBytes());
            zip.putNextEntry(new ZipEntry("index.html"));
            zip.write("<html>v2</html>".getBytes());
        }
        files.put("/web.zip", bytes.toByteArray());
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes.toByteArray())) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private JSONObject download(String path, String sha256) throws Exception {
        return page.call("downloadBundle", new JSONObject()
            .put("url", url(path)).put("id", "v2").put("sha256", sha256));
    }

    private String opened() throws Exception {
        return page.call("bundleInfo", null).getJSONObject("data").getString("path");
    }

    private void restart() {
        page.controller.pause().stop().destroy();
        page = WebPage.start();
    }

    @Test
    public void bundleOpensAtTheNextStartAndIsDroppedUnlessConfirmed() throws Exception {
        String path = download("/web.zip", publishBundle()).getJSONObject("data").getString("path");
        assertTrue(new File(path, "assets/app.js").exists());
        assertEquals("", opened());
        restart();
        assertEquals(path, opened());
        assertEquals(path, page.activity.getBridge().getServerBasePath());
        restart();
        assertEquals("", opened());
        assertFalse(new File(path).exists());
    }

    @Test
    public void confirmedBundleStays() throws Exception {
        String path = download("/web.zip", publishBundle()).getJSONObject("data").getString("path");
        restart();
        page.call("bundleReady", null);
        restart();
        restart();
        assertEquals(path, opened());
        assertEquals(path, page.activity.getBridge().getServerBasePath());
    }

    @Test
    public void wrongHashOrFailedDownloadIsRejectedAndNothingKept() throws Exception {
        publishBundle();
        JSONObject wrong = download("/web.zip", "00");
        assertEquals("SHA-256 uyuşmuyor", wrong.getJSONObject("error").getString("message"));
        assertFalse(new File(app.getFilesDir(), "bundles/v2").exists());
        assertFalse(new File(app.getCacheDir(), "bundle.zip").exists());
        assertEquals("HTTP 404", download("/none.zip", "00").getJSONObject("error").getString("message"));
        restart();
        assertEquals("", opened());
    }

    private static SigningInfo signedBy(Signature signer) {
        SigningInfo info = new SigningInfo();
        shadowOf(info).setSignatures(new Signature[]{signer});
        return info;
    }

    /** What the package manager reads from an archive: its package and signer. */
    private static PackageInfo archive(String packageName, Signature signer) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.signingInfo = signedBy(signer);
        return info;
    }

    @Test
    public void installApkChecksPackageAndSignerBeforeTheInstaller() throws Exception {
        JSONObject options = new JSONObject().put("url", url("/huma.apk"));
        assertTrue(page.call("installApk", options).getJSONObject("data").getBoolean("needsPermission"));
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            shadowOf(app).getNextStartedActivity().getAction());

        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        files.put("/huma.apk", new byte[300_000]);
        Signature mine = new Signature(new byte[]{1, 2, 3});
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signingInfo =
            signedBy(mine);
        String apk = new File(app.getCacheDir(), "updates/huma.apk").getPath();
        String progress = page.listen("apkProgress");

        shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk, archive("com.example.other", mine));
        assertEquals("Paket doğrulanamadı", page.call("installApk", options).getJSONObject("error").getString("message"));
        assertFalse(new File(apk).exists());
        List<JSONObject> events = page.answers(progress);
        JSONObject end = events.get(events.size() - 1).getJSONObject("data");
        assertEquals(300_000, end.getLong("done"));
        assertEquals(300_000, end.getLong("total"));

        shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk,
            archive(app.getPackageName(), new Signature(new byte[]{9})));
        assertEquals("Paket doğrulanamadı", page.call("installApk", options).getJSONObject("error").getString("message"));

        shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk, archive(app.getPackageName(), mine));
        assertTrue(page.call("installApk", options).getJSONObject("data").getBoolean("started"));
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("content://app.huma.messenger.fileprovider/updates/huma.apk", installer.getDataString());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }
}
