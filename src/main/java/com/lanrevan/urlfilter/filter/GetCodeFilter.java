package com.lanrevan.urlfilter.filter;

import android.content.Context;
import android.net.Uri;

/**
 * getcode:// 链接：把剪贴板文本传给页面
 */
public class GetCodeFilter implements FilterInterface {
    @Override
    public boolean filter(Context context, Uri uri) {
        return "getcode".equals(uri.getScheme());
    }
}
