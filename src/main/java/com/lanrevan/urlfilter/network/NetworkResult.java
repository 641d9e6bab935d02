package com.lanrevan.urlfilter.network;

import com.lanrevan.urlfilter.bean.UpdateInfo;

public interface NetworkResult {
    /**
     * 配置请求结束，失败时 updateInfo 为 null
     */
    void onfinish(UpdateInfo updateInfo);
}
