package com.lanrevan.urlfilter.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.webkit.WebView;

import com.lanrevan.urlfilter.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * 启动器，不是测试：Robolectric 作为 Android 宿主按 launcher activity 启动 App，
 * 等配置请求结束后打印屏幕上的内容（WebView 加载的地址，或者更新提示框）。用法见 README。
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    /**
     * 等子线程（配置请求、下载）的结果在主线程上显示出来：加载了页面、弹出了提示框或者打开了别的界面
     */
    public static void awaitBackground(WebviewActivity activity) throws InterruptedException {
        WebView webView = activity.findViewById(R.id.webview);
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (shadowOf(webView).getLastLoadedUrl() != null || (dialog != null && dialog.isShowing())
                    || shadowOf(activity).peekNextStartedActivity() != null) {
                return;
            }
            Thread.sleep(10);
        }
    }

    @Test
    public void start() throws Exception {
        WebviewActivity activity = Robolectric.buildActivity(WebviewActivity.class).setup().get();
        awaitBackground(activity);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null) {
            System.out.println("更新提示框: " + shadowOf(dialog).getTitle() + "\n" + shadowOf(dialog).getMessage());
        } else {
            WebView webView = activity.findViewById(R.id.webview);
            System.out.println("WebView 加载: " + shadowOf(webView).getLastLoadedUrl());
        }
    }
}
