package com.lanrevan.urlfilter.filter;

import android.content.Context;
import android.net.Uri;

/**
 * openurl:// 链接：在浏览器中打开地址
 */
public class OpenUrlFilter implements FilterInterface {
    @Override
    public boolean filter(Context context, Uri uri) {
        return "openurl".equals(uri.getScheme());
    }
}
