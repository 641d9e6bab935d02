package com.lanrevan.urlfilter.activity;

import static com.lanrevan.urlfilter.activity.Launcher.awaitBackground;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.lanrevan.urlfilter.R;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class WebviewActivityTest {
    /** 测试内的配置服务器：路径 -> 内容，没有的路径回答 404 */
    private final Map<String, String> files = new HashMap<>();
    private HttpServer server;
    private String address;
    private WebView webView;

    @Before
    public void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String body = files.get(exchange.getRequestURI().getPath());
                byte[] bytes = body == null ? new byte[0] : body.getBytes("UTF-8");
                exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
                exchange.getResponseBody().write(bytes);
                exchange.close();
            }
        });
        server.start();
        address = "http://localhost:" + server.getAddress().getPort();
        System.setProperty("urlfilter.server", address);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private WebviewActivity start(String config) throws InterruptedException {
        files.put("/update.json", config);
        WebviewActivity activity = Robolectric.buildActivity(WebviewActivity.class).setup().get();
        awaitBackground(activity);
        webView = activity.findViewById(R.id.webview);
        return activity;
    }

    private boolean open(String url) {
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    @Test
    public void startLoadsHomeUrlKeepsItAndRemovesSplash() throws Exception {
        WebviewActivity activity = start("{\"status\":1,\"home_url\":\"https://example.com/home\"}");
        ViewGroup layout = activity.findViewById(R.id.layout_main);
        assertEquals(8, activity.findViewById(R.id.tv_version).getVisibility());
        assertEquals(3, layout.getChildCount());
        assertEquals("https://example.com/home", shadowOf(webView).getLastLoadedUrl());
        assertEquals("https://example.com/home",
                activity.getSharedPreferences("Main", Context.MODE_PRIVATE).getString("homeurl", ""));

        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://example.com/home");
        assertEquals(2, layout.getChildCount());
    }

    @Test
    public void defaultHomePageOnEmptyHomeUrlBadBodyOrNoServer() throws Exception {
        for (String config : new String[]{"{\"status\":1,\"home_url\":\"\"}", "<html>", null}) {
            if (config == null) {
                server.stop(0);
            }
            start(config);
            assertEquals(address + "/index.html", shadowOf(webView).getLastLoadedUrl());
        }
    }

    @Test
    public void alertDialogBackTwiceAndUpClose() throws Exception {
        WebviewActivity activity = start(null);
        shadowOf(webView).getWebChromeClient().onJsAlert(webView, "", "你好",
                new JsResult(new JsResult.ResultReceiver() {
                    @Override
                    public void onJsResultComplete(JsResult result) {
                    }
                }));
        assertEquals("你好", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        activity.onBackPressed();
        assertEquals("再按一次确认退出", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        activity = start(null);
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
    }

    private WebviewActivity startUpdate() throws Exception {
        WebviewActivity activity = start("{\"status\":2,\"version\":\"2.0\",\"descs\":\"修复问题\",\"app_url\":\""
                + address + "/app.apk\"}");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getTitle().toString().contains("2.0"));
        assertEquals("修复问题", shadowOf(dialog).getMessage());
        assertNull(shadowOf(webView).getLastLoadedUrl());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(10085, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(activity).clearNextStartedActivities();
        activity.onRequestPermissionsResult(10085, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        awaitBackground(activity);
        return activity;
    }

    @Test
    public void updateDownloadsThenUnknownSourcesThenInstaller() throws Exception {
        files.put("/app.apk", "APK");
        WebviewActivity activity = startUpdate();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.getAction());
        assertEquals(10086, settings.requestCode);
        assertEquals("APK", new String(Files.readAllBytes(
                new File(activity.getExternalFilesDir(null), "update.apk").toPath())));

        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals("content", installer.getData().getScheme());
    }

    @Test
    public void failedDownloadStartsNoInstaller() throws Exception {
        WebviewActivity activity = startUpdate();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("下载失败，请重试", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tiktokLinkHandedOnHttpsNot() throws Exception {
        WebviewActivity activity = start(null);
        assertTrue(open("snssdk1128://feed"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("snssdk1128://feed", intent.getDataString());
        assertFalse(open("https://example.com"));
    }

    @Test
    public void openphotoPicksImageForPage() throws Exception {
        WebviewActivity activity = start(null);
        final Uri[][] picked = new Uri[1][];
        ValueCallback<Uri[]> callback = new ValueCallback<Uri[]>() {
            @Override
            public void onReceiveValue(Uri[] value) {
                picked[0] = value;
            }
        };
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, callback, null);
        assertTrue(open("openphoto://"));
        assertEquals(1002, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(1002, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        Uri image = Uri.parse("content://media/images/1");
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(image));
        assertEquals(image, picked[0][0]);

        // 权限被拒、选图取消：页面仍然收到回答（null），才能再次打开选择框
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, callback, null);
        activity.onRequestPermissionsResult(1002, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        picker = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        assertNull(picked[0]);
    }

    @Test
    public void openurlOpensDecodedAddressInBrowser() throws Exception {
        WebviewActivity activity = start(null);
        assertTrue(open("openurl://aHR0cHM6Ly9leGFtcGxlLmNvbQ=="));
        assertEquals("https://example.com", shadowOf(activity).getNextStartedActivity().getDataString());
        open("openurl://x");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void getcodePassesClipboardTextToPage() throws Exception {
        WebviewActivity activity = start(null);
        assertTrue(open("getcode://"));
        assertNull(shadowOf(webView).getLastEvaluatedJavascript());
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("code", "a\"1"));
        open("getcode://");
        assertEquals("getUrlCode(\"a\\\"1\")", shadowOf(webView).getLastEvaluatedJavascript());
    }
}
