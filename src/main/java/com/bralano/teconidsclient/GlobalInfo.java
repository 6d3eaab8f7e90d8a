/*
 * Application subclass that holds app-wide static constants: the log tag, default server
 * endpoints, shared-preference key names, JSON field names and storage paths. Its only method
 * writes a server address into shared preferences under the SERVER_URL key. AppUpDater and
 * ClientControllerService use some of the same key strings as literals, so a renamed value must be
 * changed in both places.
 */
package com.bralano.teconidsclient;

import android.app.Application;
import android.content.Context;

import java.util.ArrayList;

public class GlobalInfo extends Application {
    /**
     * Log tag copied into the TAG fields of the other classes.
     */
    public static String TAG = "IDSC";


    /**
     * Default WebSocket endpoint. A custom one can be stored under SharedPrefName.SERVER_URL via
     * setServerUrl.
     */
    public static String DEFAULT_SERVER_URL = "ws://signage.example/ws/"; //默认服务端
    /**
     * Queried by AppUpDater.sendRequestWithOkHttp for the update JSON.
     */
    public static String DEFAULT_UPDATER_URL = "http://update.example/api/v1/app/32";  //默认检测更新网址

    public static String DEFAULT_APPLET_URL = "https://signage.example/media/applet/"; //小程序二维码默认服务端

    /**
     * One static list shared by every caller in the process; its contents last until the process
     * ends.
     */
    public static ArrayList<String> photo_array_list = new ArrayList<>();
    /**
     * Stores the URL under the key default_server_url.
     */
    public static void setServerUrl(Context context, String url) {
        Utils.SharedPreferenceUtil.putString(context, GlobalInfo.SharedPrefName.SERVER_URL,
                url);
    }

    /**
     * Key names for shared preferences. The string value, not the constant's name, is what is
     * stored.
     */
    public static class SharedPrefName {
        public static final String AUTO_PLAY_USB = "auto_play_usb"; //判断U盘插入是否自动播放
        public static final String DOWNLOAD_FAIL = "download_fail"; // 节目下载失败
        public static final String SERVER_URL = "default_server_url"; //sharedPreferences中自定义服务端
        public static final String USER_NAME = "user_name"; //用户名
        public static final String ADMIN_PASSWORD = "adminPassword"; //admin 密码
        public static final String LOGGED_IN = "logged_in"; //已经登录
        /**
         * ClientControllerService reads this key to avoid relaunching the player while it is
         * playing.
         */
        public static final String ISPLAYING = "playing"; //正在PLAY

        public static final String BOOT_PLAYER = "boot_player";// 是否开机启动播放器
        /**
         * Holds the 0 to 8 position that ClientControllerService maps to a relaunch interval,
         * where 0 means never.
         */
        public static final String TIME_START_PLAYER_POSITION = "time_start_player_position";//定时播放模式
        public static final String OFFLINE_MODE = "offline_mode"; // 离线模式 或者 无网络模式

        public static final String APK_DOWNLOAD_PATH = "apk_download_path";//APK 下载目录
        /**
         * Written by AppUpDater after each successful update query, together with the two version
         * keys below.
         */
        public static final String APK_DOWNLOAD_URL = "apk_download_url"; //最新版本apk下载地址
        public static final String APK_NEW_VERSION_CODE = "apk_new_version_code"; // 最新版本 版本号code
        public static final String APK_NEW_VERSION_NAME = "apk_new_version_name"; // 最新版本 版本号name


        public static final String PROGRAM_PATH = "program_path"; //服务器下载节目的保存地址
        public static final String PROGRAM_PLAYERSETTINGS_PATH = "program_playersettings_path";//服务器下载播放器配置文件的保存地址
        public static final String LAST_PROGRAM_DOWNLOAD_URL = "last_program_download_url"; //上一次下载节目地址
    }


    /**
     * Field names used when reading and writing JSON messages.
     */
    public static class JsonObjectName {

        //登陆请求返回的msg
        public static final String REGISTER_RESULT = "flag";

        // 新节目信息
        public static final String NEW_PROGRAM_DOWNLOAD_URL = "url";

        //播放器配置文件返回的信息
        public static final String NEW_PROGRAM_MAIN_FILENAME = "main_filename";
        public static final String ADMIN_PASSWORD = "admin_password";
        public static final String VOL_VALUE = "vol_value";
        public static final String LOCK_DOWN = "lock_down";

        // 相册更新信息
        public static final String NEW_PHOTO_ALBUM = "download image.";

        /**
         * Field names inside a timing node.
         */
        public static class timing {
            //timing节点
            public static final String date_end = "date_end";
            public static final String date_start = "date_start";
            public static final String time_start = "time_start";
            public static final String time_end = "time_end";
            public static final String period = "period";
        }

        //可以发送的message
        public static final String DESCRIPTION = "description";//需要执行的操作
        public static final String NEW_MSG = "message";//新的消息
    }

    /**
     * Absolute external-storage paths. PathSetter keeps the same three strings and can fall back
     * to the app files dir.
     */
    public static class Path {
        //节目保存路径
        public static final String DOWNLOAD_PATH = "/sdcard/Download/";
        public static final String SERVER_PROGRAM_PATH = "/sdcard/ADProgram/Program/";
        public static final String USB_PROGRAM_PATH = "/sdcard/ADProgram/usbProgram/";
    }


}
