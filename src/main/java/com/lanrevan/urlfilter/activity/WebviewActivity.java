/*
 * Hosts a WebView that shows a splash image until the first page finishes or fails, then loads a
 * home URL chosen from a remote config fetched at startup. onCreate configures the WebView and
 * starts NetworkUtil.fetchConfig with this activity as the callback. onfinish picks the URL, saves
 * it under "homeurl" in the "Main" preferences, and then either loads it or passes control to
 * UpdateHandler. Navigation requests go through a chain of filters that can open the photo picker,
 * open a Base64-encoded address in another app, or push clipboard text into the page. The picker's
 * result reaches the page through the shared valueCallback field.
 */
package com.lanrevan.urlfilter.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.lanrevan.urlfilter.R;
import com.lanrevan.urlfilter.bean.UpdateInfo;
import com.lanrevan.urlfilter.filter.FilterInterface;
import com.lanrevan.urlfilter.filter.GetCodeFilter;
import com.lanrevan.urlfilter.filter.OpenUrlFilter;
import com.lanrevan.urlfilter.filter.OpenphotoFilter;
import com.lanrevan.urlfilter.filter.TiktokFilterImpl;
import com.lanrevan.urlfilter.network.NetworkResult;
import com.lanrevan.urlfilter.network.NetworkUtil;
import com.lanrevan.urlfilter.utils.CommonUtils;
import com.lanrevan.urlfilter.utils.UpdateHandler;

import org.json.JSONObject;

import java.util.Objects;

/**
 * Implements NetworkResult so that the config fetch started in onCreate reports back through
 * onfinish.
 */
public class WebviewActivity extends AppCompatActivity implements NetworkResult {
    private static final String TAG = "WebviewActivity";

    /**
     * Container the splash image is added to and later removed from.
     */
    private FrameLayout mainLayout;
    private WebView webView;
    private TextView tv_version;
    /**
     * Non-null only while the splash is shown; hideSplashView uses it as the flag for whether
     * there is anything to remove.
     */
    private ImageView splashImg = null;
    private ClipboardManager clipboard = null;

    /**
     * Created in onfinish only when a non-null config arrives; the update branches of
     * onActivityResult and onRequestPermissionsResult rely on it having been set there.
     */
    UpdateHandler updateHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        mainLayout = findViewById(R.id.layout_main);
        //隐藏版本号文字
        tv_version = findViewById(R.id.tv_version);
        // The label stays in the layout and still receives the version text below, but it is not
        // shown.
        tv_version.setVisibility(View.GONE);

        // A failed package lookup only prints the stack trace, and the label keeps its layout
        // text.
        try {
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            tv_version.setText("版本号:" + versionName);
        } catch (Exception e) {
            e.printStackTrace();
        }


        webView = findViewById(R.id.webview);
        setupWebView(webView);
        webView.setWebViewClient(webViewClient);

        // The splash is added before the config request so it covers the WebView while the home
        // URL is still unknown.
        showSplashView();

        // The result arrives later in onfinish, where the first loadUrl happens; the WebView shows
        // nothing until then.
        NetworkUtil.fetchConfig(CommonUtils.getUrlForUpdate(), this);
    }

    /**
     * Preferences file where onfinish stores the chosen home URL under the key "homeurl".
     */
    private SharedPreferences main() {
        return getSharedPreferences("Main", Context.MODE_PRIVATE);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Time of the last back press that showed the exit hint; 0 means there has been none yet.
     */
    long firstPressedTime = 0;

    /**
     * Leaving takes two presses within 2000 ms. Example: a press at t=5000 shows the toast and
     * stores 5000; a second press at t=6500 gives 1500 < 2000 and exits, while one at t=7500 gives
     * 2500 and only shows the toast again.
     */
    @Override
    public void onBackPressed() {
        long secondPressedTime = System.currentTimeMillis();
        long duration = secondPressedTime - firstPressedTime;
        if (duration < 2000) {
            super.onBackPressed();
        } else {
            Toast.makeText(this, "再按一次确认退出", Toast.LENGTH_SHORT).show();
            firstPressedTime = System.currentTimeMillis();
        }
    }

    private void test() {

        int progress = (int) (5 * 1.0f);
        Log.e(TAG, "=======================================pregress::" + progress);

    }

    /**
     * 获取剪贴板的文本
     */
    private String getTextFromClipboard() {
        ClipboardManager cmb = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // Returns "" when the service is missing, there is no primary clip, or the clip has no
        // items.
        if (cmb == null || !cmb.hasPrimaryClip() || cmb.getPrimaryClip().getItemCount() <= 0) {
            return "";
        }

        // Objects.toString turns a null item text, as from a non-text clip, into "", so callers
        // never get null.
        String cbText = Objects.toString(cmb.getPrimaryClip().getItemAt(0).getText(), "");
        if (!TextUtils.isEmpty(cbText)) {
            return cbText;
        }
        return "";
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in onCreate closes the activity.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    //提起选择图片的视图 权限
    private void openPhotos() {
        // If the read permission is missing, it is requested and the picker opens later from
        // onRequestPermissionsResult; otherwise the picker opens at once.
        int permissionResult = ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        //如果获取不到权限
        if (permissionResult != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    PERMISSION_CODE);
        } else {
            openPhotoActivity();
        }
    }


    /**
     * Posts to the UI thread and hands the URL to whichever app handles ACTION_VIEW in the
     * browsable category.
     */
    private void openUrl(final String url) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A successful photo pick delivers one image Uri to the page, and any non-OK result for
        // the photo request delivers null so the page's pending chooser is answered. The callback
        // is cleared after each answer so it is used only once.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CHOICE_PHOTO) {
                Uri uri = data.getData();
                if (valueCallback != null) {
                    valueCallback.onReceiveValue(new Uri[]{uri});
                    valueCallback = null;
                }
            } else if (requestCode == 10086) {
                //安装界面返回
                updateHandler.install();
            }
        } else if (requestCode == REQUEST_CHOICE_PHOTO && valueCallback != null) {
            valueCallback.onReceiveValue(null);
            valueCallback = null;
        }

    }


    /**
     * Opens a content picker limited to image MIME types; the result returns to onActivityResult
     * under REQUEST_CHOICE_PHOTO.
     */
    private void openPhotoActivity() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*"});
        startActivityForResult(intent, REQUEST_CHOICE_PHOTO);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // After the photo permission request the picker opens whether access was granted or not.
        // For the update request, the download starts only when the first result is a grant.
        if (grantResults == null) {
            return;
        } else {
            if (requestCode == PERMISSION_CODE) {
                openPhotoActivity();
            } else if (requestCode == 10085) {
                //下载更新所需权限
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    updateHandler.downLoadFile();
                }
            }
        }
    }

    /**
     * Request codes that route results back to onActivityResult and onRequestPermissionsResult.
     */
    private static final int REQUEST_CHOICE_PHOTO = 1001;
    private static final int PERMISSION_CODE = 1002;
    /**
     * Pending file-chooser callback, stored by onShowFileChooser and cleared once onActivityResult
     * answers it.
     */
    public ValueCallback<Uri[]> valueCallback;


    private WebViewClient webViewClient = new WebViewClient() {

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            // HTTP errors are only logged and do not remove the splash.
            Log.e(TAG, "-------------------errorResponse::" + errorResponse.toString());
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            Log.e(TAG, "****************error::" + error.toString());
            // Removing the splash on a load error as well as on a finished page keeps it from
            // staying up when the home page fails.
            hideSplashView();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.d(TAG, "WebViewClient+onPageStarted");
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Log.d(TAG, "WebViewClient+onPageFinished");
            hideSplashView();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Filters are tried in a fixed order, and the first match consumes the navigation by
            // returning true. A URL that no filter claims returns false, so the WebView loads it
            // itself.
            Log.e(TAG, "shouldOverrideUrlLoading url = " + url);

            // 劫持指定位置的url（拦截加载下一个url）
            FilterInterface tiktokFilter = new TiktokFilterImpl();
            Uri uri = Uri.parse(url);
            // A match here ends handling at once; any work for it happens inside the filter call.
            if (tiktokFilter.filter(WebviewActivity.this, uri)) {
                return true;
            }

            OpenphotoFilter openphotoFilter = new OpenphotoFilter();
            if (openphotoFilter.filter(WebviewActivity.this, uri)) {
                openPhotos();
                return true;
            }

            // "//" 之后的部分是Base64编码的地址
            OpenUrlFilter openUrlFilter = new OpenUrlFilter();
            if (openUrlFilter.filter(WebviewActivity.this, uri)) {
                // split[1] is the text between the first and second "//". If there is no such
                // piece, or decoding throws, the URL falls through to the next filter.
                String[] split = url.split("//");
                if (split.length > 1) {
                    try {
                        // The decoded bytes are turned into a String using the platform default
                        // charset.
                        String decodedUrl = new String(Base64.decode(split[1].getBytes(), Base64.DEFAULT));
                        openUrl(decodedUrl);
                        return true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            GetCodeFilter getCodeFilter = new GetCodeFilter();
            if (getCodeFilter.filter(WebviewActivity.this, uri)) {
                String cbText = getTextFromClipboard();
                if (cbText != "") {
                    // JSONObject.quote makes the text a quoted, escaped string literal, so quotes
                    // or newlines in the clipboard cannot break the getUrlCode(...) call.
                    webView.evaluateJavascript("getUrlCode(" + JSONObject.quote(cbText) + ")", null);
                }

                // The navigation is consumed whether or not any clipboard text was found.
                return true;
            }

            return false;
        }
    };

    private WebChromeClient webChromeClient = new WebChromeClient() {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            // Shows the message in a native dialog and confirms the JsResult right away, so page
            // script resumes without waiting for the button.
            AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
            builder.setMessage(message).setPositiveButton("确定", null);
            builder.setCancelable(false);
            AlertDialog dialog = builder.create();
            dialog.show();
            result.confirm();
            return true;
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            Log.i(TAG, "网页标题:" + title);
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            //选择图片
            openPhotos();
            valueCallback = filePathCallback;
            return true;
        }

    };

    /**
     * Builds an ImageView sized to the display's real pixel size, stretched with FIT_XY, and adds
     * it last so it is drawn above mainLayout's other children.
     */
    public void showSplashView() {
        splashImg = new ImageView(this);
        Drawable splashDrawable = getResources().getDrawable(R.drawable.splash_img);
        splashImg.setScaleType(ImageView.ScaleType.FIT_XY);
        splashImg.setBackground(splashDrawable);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, height);
        splashImg.setLayoutParams(layoutParams);
        mainLayout.addView(splashImg);
    }

    /**
     * Removal is posted to the UI thread, and the null check skips calls once the splash has been
     * removed.
     */
    public void hideSplashView() {

        if (splashImg != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mainLayout.removeView(splashImg);
                    splashImg = null;
                }
            });


        }

    }

    /**
     * Enables JavaScript and DOM storage for the page, disables caching so each load is fetched
     * fresh, and turns off zoom.
     */
    private void setupWebView(WebView webView) {
        webView.setWebChromeClient(webChromeClient);
        webView.setWebViewClient(webViewClient);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setAllowFileAccess(true);    //支持文件
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAppCacheEnabled(false);
        webSettings.setSupportZoom(false);      //禁止缩放
        webSettings.setBuiltInZoomControls(false);   //禁止放大缩小
    }


    @Override
    public void onfinish(UpdateInfo updateInfo) {
        String homeUrl = CommonUtils.getHomeUrl();
        if (updateInfo == null) {
            webView.loadUrl(homeUrl);
            return;
        }
        String url = "";
        if (!TextUtils.isEmpty(updateInfo.getHome_url())) {
            url = updateInfo.getHome_url();
        } else {
            url = homeUrl;
        }

        SharedPreferences main = main();
        SharedPreferences.Editor edit = main.edit();
        edit.putString("homeurl", url);
        edit.commit();
        updateHandler = new UpdateHandler(updateInfo, this);
        if (updateInfo != null) {
            if (updateInfo.getStatus() == 2) {
                updateHandler.process();
                return;
            }
            webView.loadUrl(url);
        } else {
            webView.loadUrl(homeUrl);
        }
    }


}
