package com.lanrevan.urlfilter.network;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;
import com.lanrevan.urlfilter.bean.UpdateInfo;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;

public class NetworkUtil {
    private static final String TAG = "NetworkUtil";

    /**
     * 在子线程获取配置，在主线程回调 result
     */
    public static void fetchConfig(final String url, final NetworkResult result) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                UpdateInfo info = null;
                try (Reader reader = new InputStreamReader(new URL(url).openStream(), "UTF-8")) {
                    info = new Gson().fromJson(reader, UpdateInfo.class);
                } catch (Exception e) {
                    Log.e(TAG, "fetchConfig error::" + e);
                }
                final UpdateInfo updateInfo = info;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        result.onfinish(updateInfo);
                    }
                });
            }
        }).start();
    }
}
