package com.lanrevan.urlfilter.utils;

public class CommonUtils {
    /**
     * 服务器地址，默认本机，可由系统属性 urlfilter.server 修改
     */
    private static String getServer() {
        return System.getProperty("urlfilter.server", "http://localhost:8080");
    }

    public static String getHomeUrl() {
        return getServer() + "/index.html";
    }

    public static String getUrlForUpdate() {
        return getServer() + "/update.json";
    }
}
