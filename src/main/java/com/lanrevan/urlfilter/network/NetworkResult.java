package com.lanrevan.urlfilter.network;

import com.lanrevan.urlfilter.bean.UpdateInfo;

public interface NetworkResult {
    /**
     * 配置请求结束，失败时 mUpdateInfo 为 null
     */
    void onfinish(UpdateInfo mUpdateInfo);
}
