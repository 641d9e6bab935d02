/*
 * Plain holder for the remote config passed to onfinish, with one getter and one setter per field
 * and no checks of its own.
 */
package com.lanrevan.urlfilter.bean;

public class UpdateInfo {
    private String app_url;
    private int url_type;
    private int force;
    private String descs;
    private String version;
    /**
     * When non-empty, this becomes the page the activity loads and saves as "homeurl".
     */
    private String home_url;
    private int is_gray;
    /**
     * A value of 2 makes the activity run the update flow instead of loading the page.
     */
    private int status;
    private int tips_type;

    public String getApp_url() {
        return app_url;
    }

    public void setApp_url(String app_url) {
        this.app_url = app_url;
    }

    public int getUrl_type() {
        return url_type;
    }

    public void setUrl_type(int url_type) {
        this.url_type = url_type;
    }

    public int getForce() {
        return force;
    }

    public void setForce(int force) {
        this.force = force;
    }

    public String getDescs() {
        return descs;
    }

    public void setDescs(String descs) {
        this.descs = descs;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getHome_url() {
        return home_url;
    }

    public void setHome_url(String home_url) {
        this.home_url = home_url;
    }

    public int getIs_gray() {
        return is_gray;
    }

    public void setIs_gray(int is_gray) {
        this.is_gray = is_gray;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getTips_type() {
        return tips_type;
    }

    public void setTips_type(int tips_type) {
        this.tips_type = tips_type;
    }
}
