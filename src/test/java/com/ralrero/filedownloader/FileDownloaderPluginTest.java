package com.ralrero.filedownloader;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import com.sun.net.httpserver.HttpServer;
import com.velrilio.etf.trade.AppHarness;
import com.velrilio.etf.trade.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderPluginTest {
    private static final int OK = PluginResult.Status.OK.ordinal();
    private static final String PLUGIN = "FileDownloaderPlugin";
    private final List<String> tokens = new CopyOnWriteArrayList<>();
    private final CountDownLatch slowStarted = new CountDownLatch(1);
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            tokens.add(String.valueOf(ex.getRequestHeaders().getFirst("X-Token")));
            String path = ex.getRequestURI().getPath();
            byte[] body = ("served " + path).getBytes(UTF_8);
            try (OutputStream out = ex.getResponseBody()) {
                if (path.equals("/missing")) {
                    ex.sendResponseHeaders(404, -1);
                } else if (path.equals("/slow")) {
                    ex.sendResponseHeaders(200, 0);
                    out.write(body);
                    out.flush();
                    slowStarted.countDown();
                    slowRelease.await(10, TimeUnit.SECONDS);
                    out.write(body);
                } else {
                    ex.getResponseHeaders().add("X-Size", String.valueOf(body.length));
                    ex.sendResponseHeaders(200, body.length);
                    out.write(body);
                }
            } catch (Exception e) {
                // the client went away
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // androidx's FileProvider caches each authority's roots in a static that outlives a test's directories.
        Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        activity = AppHarness.start();
    }

    @After
    public void tearDown() {
        slowRelease.countDown();
        server.stop(0);
    }

    private AppHarness.Call exec(String action, String json) {
        return AppHarness.exec(activity, PLUGIN, action, json);
    }

    private Intent chosen() {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    }

    private static Uri download(int n) {
        return Uri.parse(MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/" + n);
    }

    private String fileArgs(String path, String id) {
        return "[{\"url\":\"" + base + path + "\",\"id\":\"" + id + "\",\"uniqueFileName\":\"r.txt\",\"headers\":{\"X-Token\":\"t1\"}}]";
    }

    @Test
    public void downloadAndShareFileSavesSharesAndCancelsTheEarlierRequest() throws Exception {
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        Map<Uri, ByteArrayOutputStream> rows = new HashMap<>();
        for (int i = 1; i <= 2; i++) {
            rows.put(download(i), new ByteArrayOutputStream());
            resolver.registerOutputStream(download(i), rows.get(download(i)));
        }
        AppHarness.Call first = exec("downloadAndShareFile", fileArgs("/slow", "a"));
        assertTrue(slowStarted.await(10, TimeUnit.SECONDS));
        AppHarness.Call second = exec("downloadAndShareFile", fileArgs("/file", "a"));
        assertEquals(OK, second.await().getStatus());
        assertEquals("cancelled", new JSONObject(first.await().getMessage()).getString("state"));

        Intent view = chosen();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("served /file", rows.remove(view.getData()).toString("UTF-8"));
        assertEquals(List.of("t1", "t1"), tokens);

        // The stopped download removes its row.
        slowRelease.countDown();
        Uri stopped = rows.keySet().iterator().next();
        for (int i = 0; i < 100 && !resolver.getDeletedUris().contains(stopped); i++) {
            Thread.sleep(50);
        }
        assertEquals(List.of(stopped), resolver.getDeletedUris());
        assertEquals(1, first.results.size());

        PluginResult missing = exec("downloadAndShareFile", fileArgs("/missing", "b")).await();
        assertEquals(PluginResult.Status.ERROR.ordinal(), missing.getStatus());
        assertTrue(missing.getMessage(), missing.getMessage().contains("404"));
    }

    @Test
    public void shareBase64DataSharesTheDecodedBytes() throws Exception {
        String content = Base64.encodeToString("hello pdf".getBytes(UTF_8), Base64.DEFAULT);
        AppHarness.Call call = exec("shareBase64Data", "[{\"uniqueFileName\":\"s.pdf\",\"content\":\"" + content.trim() + "\"}]");
        assertEquals(OK, call.await().getStatus());
        Intent send = chosen();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/pdf", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals("com.velrilio.etf.trade.cordova.plugin.filedownloader.provider", uri.getAuthority());
        assertArrayEquals("hello pdf".getBytes(UTF_8), Files.readAllBytes(new File(activity.getCacheDir(), "s.pdf").toPath()));

        PluginResult noContent = exec("shareBase64Data", "[{\"uniqueFileName\":\"s.pdf\"}]").await();
        assertTrue(noContent.getMessage().contains("Base64 content was null"));
    }

    private String statementArgs(String path, String name) {
        return "[{\"url\":\"" + base + path + "\",\"id\":\"" + name + "\",\"displayFileName\":\"Statement\",\"uniqueFileName\":\""
                + name + "\",\"headers\":{\"X-Token\":\"t2\"},\"contentLengthHeaderName\":\"X-Size\"}]";
    }

    @Test
    public void statementIsDownloadedNotifiedSharedAndCancelled() throws Exception {
        PluginResult done = exec("downloadStatement", statementArgs("/st", "st1")).await();
        assertEquals(done.getMessage(), OK, done.getStatus());
        assertEquals("{\"id\":\"st1\",\"state\":\"success\"}", done.getMessage());
        assertEquals(List.of("t2"), tokens);
        File pdf = new File(activity.getExternalCacheDir(), "statements-downloads/st1.pdf");
        assertEquals("served /st", new String(Files.readAllBytes(pdf.toPath()), UTF_8));
        NotificationManager nm = activity.getSystemService(NotificationManager.class);
        assertEquals("Statement", shadowOf(nm).getAllNotifications().get(0).extras.getString("android.title"));
        assertEquals("FileDownloaderPluginStatementsDownloadedChannel", shadowOf(nm).getAllNotifications().get(0).getChannelId());

        assertEquals(OK, exec("shareStatementFile", "[{\"displayFileName\":\"Statement\",\"uniqueFileName\":\"st1\"}]").await().getStatus());
        assertEquals("application/pdf", chosen().getType());

        assertEquals(OK, exec("cancelStatements", "[]").await().getStatus());
        for (int i = 0; i < 100 && pdf.exists(); i++) {
            AppHarness.idle();
        }
        assertFalse(pdf.exists());
        assertNull(nm.getNotificationChannel("FileDownloaderPluginStatementsDownloadedChannel"));
    }

    @Test
    public void aNewerStatementWithTheSameIdGetsItsOwnResult() throws Exception {
        AppHarness.Call first = exec("downloadStatement", statementArgs("/slow", "st3"));
        for (int i = 0; i < 2000 && slowStarted.getCount() > 0; i++) {
            AppHarness.idle();
        }
        PluginResult second = exec("downloadStatement", statementArgs("/st", "st3")).await();
        assertEquals("{\"id\":\"st3\",\"state\":\"success\"}", second.getMessage());
        assertEquals("{\"id\":\"st3\",\"state\":\"cancelled\"}", first.await().getMessage());
    }

    @Test
    public void statementErrors() throws Exception {
        PluginResult failed = exec("downloadStatement", statementArgs("/missing", "st2")).await();
        JSONObject answer = new JSONObject(failed.getMessage());
        assertEquals("failed", answer.getString("state"));
        assertTrue(answer.getString("error"), answer.getString("error").contains("404"));

        PluginResult missing = exec("shareStatementFile", "[{\"displayFileName\":\"S\",\"uniqueFileName\":\"never\"}]").await();
        assertEquals("\"file not found\"", missing.getMessage());
    }
}
