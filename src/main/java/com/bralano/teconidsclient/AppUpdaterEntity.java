/*
 * Holds the fields of one app record from the update server as plain getter and setter pairs with
 * no logic. AppUpDater fills ten of them from JSON (name, download path, version, introduction,
 * score, size, version code, download count, icon URL and package name) and reads back the
 * download path, version and version code. The remaining fields, including the nested category and
 * photos, are not set in the shown code and keep Java defaults: null, 0, 0.0 or false. Two nested
 * static classes model a category object and a list of photo URLs.
 */
package com.bralano.teconidsclient;

import java.util.List;

public class AppUpdaterEntity {

    private String app_developer;
    /**
     * URL the APK is fetched from. AppUpDater stores it under the preference key apk_download_url
     * and passes it as the default value when reading that key back.
     */
    private String app_download_path;

    private int app_id;
    private String app_introduction;
    /**
     * Parsed with getDouble, so a fractional size is kept; this class does not fix the unit.
     */
    private double app_size;
    private String authority;
    private String comments_url;
    /**
     * Parsed with getInt by AppUpDater; a missing key fails the whole parse rather than leaving 0
     * here.
     */
    private int download_count;
    private String icon_url;
    private String language;
    private String last_edit_timestamp;
    private String name;
    private String packagename;
    /**
     * Declared double, but AppUpDater reads it with getInt, so that path only ever stores whole
     * numbers.
     */
    private double score;
    private String system_support;
    private String timestamp;
    /**
     * The boolean getter uses the isX form, so the property reads as top; it is false until set.
     */
    private boolean top;
    private String url;
    /**
     * Display version name, inserted into the update dialog's message.
     */
    private String version;
    /**
     * Kept as a string. AppUpDater parses it with Integer.parseInt to compare it with the
     * installed version code.
     */
    private String versionCode;
    /**
     * Null until setCategory is called; nothing in this class creates one.
     */
    private CategoryBean category;
    /**
     * Null until setPhotos is called, so callers must check before reading the URL list.
     */
    private PhotosBean photos;
    private String qrcode_path;

    public String getApp_developer() {
        return app_developer;
    }
    public void setApp_developer(String app_developer) {
        this.app_developer = app_developer;
    }

    public String getApp_download_path() {
        return app_download_path;
    }
    public void setApp_download_path(String app_download_path) {
        this.app_download_path = app_download_path;
    }

    public int getApp_id() {
        return app_id;
    }
    public void setApp_id(int app_id) {
        this.app_id = app_id;
    }

    public String getApp_introduction() {
        return app_introduction;
    }
    public void setApp_introduction(String app_introduction) {
        this.app_introduction = app_introduction;
    }

    public double getApp_size() {
        return app_size;
    }
    public void setApp_size(double app_size) {
        this.app_size = app_size;
    }

    public String getAuthority() {
        return authority;
    }
    public void setAuthority(String authority) {
        this.authority = authority;
    }

    public CategoryBean getCategory() {
        return category;
    }
    public void setCategory(CategoryBean category) {
        this.category = category;
    }

    public String getComments_url() {
        return comments_url;
    }
    public void setComments_url(String comments_url) {
        this.comments_url = comments_url;
    }

    public int getDownload_count() {
        return download_count;
    }
    public void setDownload_count(int download_count) {
        this.download_count = download_count;
    }

    public String getIcon_url() {
        return icon_url;
    }
    public void setIcon_url(String icon_url) {
        this.icon_url = icon_url;
    }

    public String getLanguage() {
        return language;
    }
    public void setLanguage(String language) {
        this.language = language;
    }

    public String getLast_edit_timestamp() {
        return last_edit_timestamp;
    }
    public void setLast_edit_timestamp(String last_edit_timestamp) {
        this.last_edit_timestamp = last_edit_timestamp;
    }

    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }

    public String getPackagename() {
        return packagename;
    }
    public void setPackagename(String packagename) {
        this.packagename = packagename;
    }

    public PhotosBean getPhotos() {
        return photos;
    }
    public void setPhotos(PhotosBean photos) {
        this.photos = photos;
    }

    public String getQrcode_path() {
        return qrcode_path;
    }
    public void setQrcode_path(String qrcode_path) {
        this.qrcode_path = qrcode_path;
    }

    public double getScore() {
        return score;
    }
    public void setScore(double score) {
        this.score = score;
    }

    public String getSystem_support() {
        return system_support;
    }
    public void setSystem_support(String system_support) {
        this.system_support = system_support;
    }

    public String getTimestamp() {
        return timestamp;
    }
    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public boolean isTop() {
        return top;
    }
    public void setTop(boolean top) {
        this.top = top;
    }

    public String getUrl() {
        return url;
    }
    public void setUrl(String url) {
        this.url = url;
    }

    public String getVersion() {
        return version;
    }
    public void setVersion(String version) {
        this.version = version;
    }

    public String getVersionCode() {
        return versionCode;
    }
    public void setVersionCode(String versionCode) {
        this.versionCode = versionCode;
    }

    /**
     * Category record with three string fields, each null until its setter runs.
     */
    public static class CategoryBean {
        /**
         * kind : string
         * name : string
         * url : string
         */

        private String kind;
        private String name;
        private String url;

        public String getKind() {
            return kind;
        }
        public void setKind(String kind) {
            this.kind = kind;
        }

        public String getName() {
            return name;
        }
        public void setName(String name) {
            this.name = name;
        }

        public String getUrl() {
            return url;
        }
        public void setUrl(String url) {
            this.url = url;
        }
    }

    /**
     * Wraps a single list of photo URL strings.
     */
    public static class PhotosBean {
        /**
         * The getter hands back this same list object, so changes made through it change this
         * bean.
         */
        private List<String> url;

        public List<String> getUrl() {
            return url;
        }
        /**
         * Stores the caller's list by reference, not a copy.
         */
        public void setUrl(List<String> url) {
            this.url = url;
        }
    }
}
