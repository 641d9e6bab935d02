package com.lanrevan.urlfilter.filter;

import android.content.Context;
import android.net.Uri;

public interface FilterInterface {
    /**
     * @return true 表示拦截该链接，WebView 不再加载
     */
    boolean filter(Context context, Uri uri);
}
