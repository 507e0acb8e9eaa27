/*
 * Holds one entry of the update feed as plain strings. Gson fills the public fields by their JSON
 * names, and each getter returns its field unchanged.
 */
package org.rennenix.priv.bean;

/**
 * The update feed, read with Gson, e.g.
 * {"versionCode":"112000","version":"0.4.6.0","name":"...","md5":"...","updateurl":".../cloud_phone_0460.apk",
 * "changelog":"...","updatetime":"2016-05-01"}.
 */
public class Update {

    /**
     * Kept as text exactly as the feed sends it, so comparing versions by number needs a parse
     * first.
     */
    public String versionCode;
    public String version;
    public String name;
    public String md5;
    public String updateurl;
    public String changelog;
    public String updatetime;

    public String getVersionCode() {
        return versionCode;
    }

    public String getVersion() {
        return version;
    }

    public String getName() {
        return name;
    }

    public String getMd5() {
        return md5;
    }

    public String getUpdateurl() {
        return updateurl;
    }

    public String getChangelog() {
        return changelog;
    }

    public String getUpdatetime() {
        return updatetime;
    }
}
