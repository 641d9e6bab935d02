package com.lanrevan.urlfilter.filter;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * 抖音/TikTok 的 snssdk 开头的链接，交给能打开它的 App
 */
public class TiktokFilterImpl implements FilterInterface {
    @Override
    public boolean filter(Context context, Uri uri) {
        String scheme = uri.getScheme();
        if (scheme == null || !scheme.startsWith("snssdk")) {
            return false;
        }
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
        return true;
    }
}
