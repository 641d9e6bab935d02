package com.lanrevan.urlfilter.filter;

import android.content.Context;
import android.net.Uri;

/**
 * openphoto:// 链接：打开相册
 */
public class OpenphotoFilter implements FilterInterface {
    @Override
    public boolean filter(Context context, Uri uri) {
        return "openphoto".equals(uri.getScheme());
    }
}
