/*
 * Groups static helpers used across the app: preference access, asynchronous HTTP, one shared
 * loading dialog, device and system queries, size formatting, zip extraction, recursive deletion
 * and an ongoing notification. The nested classes do not call one another, except that SysInfo
 * uses getPrintSize. The only shared state is the loading dialog and the last built notification,
 * both held in static fields, so each exists once per process rather than once per screen.
 */
package com.bralano.teconidsclient;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * 工具类
 */
public class Utils {

    private static String TAG = GlobalInfo.TAG;

    /**
     * 默认 SharedPreferences 读写，与设置页面共用同一个文件
     */
    public static class SharedPreferenceUtil {

        public static void putString(Context context, String key, String value) {
            // apply writes asynchronously: a read in the same process sees the new value at once,
            // but the file may not yet be on disk.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).apply();
        }

        public static String getString(Context context, String key, String defValue) {
            return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defValue);
        }

        public static void putBoolean(Context context, String key, boolean value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).apply();
        }

        public static boolean getBoolean(Context context, String key, boolean defValue) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defValue);
        }

        public static int getInt(Context context, String key, int defValue) {
            // If the key holds a value of another type, SharedPreferences throws
            // ClassCastException instead of returning defValue.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt(key, defValue);
        }
    }

    public static class NetWorkUtils {

        // 异步 GET 请求
        public static void sendOkHttpRequest(String url, Callback callback) {
            // A new OkHttpClient is built for every call. enqueue returns immediately and the
            // callback runs on an OkHttp worker thread, not the main thread.
            new OkHttpClient().newCall(new Request.Builder().url(url).build()).enqueue(callback);
        }
    }

    public static class MyDialog {

        /**
         * Static, so any caller can close the dialog without holding a reference, and only one is
         * tracked at a time.
         */
        private static ProgressDialog loadingDialog;

        public static void showLoadingDialog(Context context, String message, boolean cancelable) {
            // Closing first stops a second show from leaving the earlier dialog on screen with no
            // reference left to dismiss it.
            closeLoadingDialog();
            loadingDialog = new ProgressDialog(context);
            loadingDialog.setMessage(message);
            loadingDialog.setCancelable(cancelable);
            loadingDialog.show();
        }

        // 可在网络线程中调用，dismiss 会转到对话框所在线程执行
        public static void closeLoadingDialog() {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
                loadingDialog = null;
            }
        }

        // 显示提示框，millis 毫秒后自动关闭；调用线程须已准备好 Looper
        public static AlertDialog showAlertDialog(Context context, String title, String message, long millis, int iconRes) {
            final AlertDialog dialog = new AlertDialog.Builder(context)
                    .setIcon(iconRes)
                    .setTitle(title)
                    .setMessage(message)
                    .create();
            dialog.show();
            // The delay counts from after show(). The dialog is also returned, so a caller can
            // dismiss it sooner.
            new Handler(Looper.myLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    dialog.dismiss();
                }
            }, millis);
            return dialog;
        }
    }

    public static class SysUtils {

        public static void delayBy(long ms) {
            try {
                Thread.sleep(ms);
            } catch (InterruptedException e) {
                // sleep clears the interrupt flag, so it is set again to let callers further up
                // see that the thread was asked to stop.
                Thread.currentThread().interrupt();
            }
        }

        public static boolean SDCardExist() {
            return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        }

        // 运行时申请清单中的危险权限
        public static void requestPms(Context context) {
            String[] permissions = {Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
            // Only the permissions not yet granted are requested, together, with request code 1.
            List<String> missing = new ArrayList<>();
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    missing.add(permission);
                }
            }
            // Without an Activity there is no window for the system prompt, so a service or
            // application context requests nothing.
            if (!missing.isEmpty() && context instanceof Activity) {
                ActivityCompat.requestPermissions((Activity) context, missing.toArray(new String[0]), 1);
            }
        }

        // 立即锁屏
        public static void lockDown(Context context) {
            DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            try {
                // lockNow needs this app to be an active device admin with the force-lock policy.
                // Otherwise it throws SecurityException, which is only logged here.
                dpm.lockNow();
            } catch (SecurityException e) {
                Log.d(TAG, "lockDown: refused: " + e);
            }
        }

        public static class SysInfo {

            public static int getMyVersionCode(Context context) {
                PackageInfo info = getPackageInfo(context);
                // 0, and an empty name in getMyVersionName, stand for a failed package lookup.
                return info == null ? 0 : info.versionCode;
            }

            public static String getMyVersionName(Context context) {
                PackageInfo info = getPackageInfo(context);
                return info == null ? "" : info.versionName;
            }

            private static PackageInfo getPackageInfo(Context context) {
                try {
                    return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                } catch (PackageManager.NameNotFoundException e) {
                    return null;
                }
            }

            public static String getResolution(Context context) {
                DisplayMetrics dm = context.getResources().getDisplayMetrics();
                // Width comes first, for example 1920x1080 on a landscape screen, taken from this
                // context's display metrics.
                return dm.widthPixels + "x" + dm.heightPixels;
            }

            // 可用 / 总存储空间
            public static String getMemoryInfo() {
                StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
                // Measured on the data partition, for example 2.50GB / 16.00GB.
                return FileOperations.getPrintSize(stat.getAvailableBytes()) + " / "
                        + FileOperations.getPrintSize(stat.getTotalBytes());
            }

            public static String getLocalEthernetMacAddress() {
                try {
                    // Only the interface named eth0 is read. A device without it, or one that
                    // reports no hardware address, gives an empty string.
                    NetworkInterface eth0 = NetworkInterface.getByName("eth0");
                    byte[] mac = eth0 == null ? null : eth0.getHardwareAddress();
                    if (mac == null) {
                        return "";
                    }
                    StringBuilder sb = new StringBuilder();
                    for (byte b : mac) {
                        // Each byte becomes two upper-case hex digits, joined by colons; bytes
                        // 0x00 and 0x1A give 00:1A, and a negative byte such as -1 gives FF.
                        sb.append(sb.length() == 0 ? "" : ":").append(String.format("%02X", b));
                    }
                    return sb.toString();
                } catch (Exception e) {
                    return "";
                }
            }

            public static String getIpAddress(Context context) {
                try {
                    // Interfaces are taken in the order the system lists them, and the first
                    // non-loopback IPv4 address is returned. With both Wi-Fi and Ethernet up,
                    // whichever is listed first wins, and IPv6 addresses are skipped.
                    for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                        for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                            if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                                return address.getHostAddress();
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.d(TAG, "getIpAddress: " + e);
                }
                return "";
            }

            public static String getCust_sn() {
                return Build.SERIAL;
            }

            // 由设备信息生成，每次调用结果相同
            public static String getUUID() {
                // The build fields are joined without separators, and nameUUIDFromBytes hashes
                // them into an MD5-based type 3 UUID, so identical build values always give the
                // same id.
                String device = Build.BOARD + Build.BRAND + Build.DEVICE + Build.HARDWARE
                        + Build.MANUFACTURER + Build.MODEL + Build.PRODUCT + Build.SERIAL;
                return UUID.nameUUIDFromBytes(device.getBytes()).toString();
            }
        }
    }

    public static class FileOperations {

        public static String getFileNameFromURL(String url) {
            // Returns everything after the last slash, so a/b/app.apk gives app.apk. A string
            // ending in a slash gives an empty string, and one with no slash is returned whole.
            return url.substring(url.lastIndexOf("/") + 1);
        }

        public static String getPrintSize(long size) {
            String[] units = {"B", "KB", "MB", "GB"};
            double value = size;
            int unit = 0;
            // Divides by 1024 until the value is below 1024 or GB is reached, so 1536 becomes
            // 1.50KB, 3*1024^3 becomes 3.00GB, and a terabyte or more still prints in GB.
            while (value >= 1024 && unit < units.length - 1) {
                value /= 1024;
                unit++;
            }
            // Below 1024 the exact count is printed with no decimals, for example 500B.
            // String.format uses the default locale, so the decimal mark may be a comma.
            return unit == 0 ? size + "B" : String.format("%.2f%s", value, units[unit]);
        }

        // 解压 zip（含子目录）到 outPath
        public static void unzipfolder(String zipPath, String outPath) throws Exception {
            // Entry names are resolved under outPath and each file's parent folders are created,
            // so archives without directory entries, such as one holding only img/a.png, still
            // extract.
            new File(outPath).mkdirs();
            // The stream is closed on every path. An exception from a damaged archive propagates
            // to the caller, and files already written stay on disk.
            try (ZipInputStream zis = new ZipInputStream(new java.io.FileInputStream(zipPath))) {
                ZipEntry entry;
                // One 8 KB buffer is reused for every entry.
                byte[] buffer = new byte[8192];
                while ((entry = zis.getNextEntry()) != null) {
                    File file = new File(outPath, entry.getName());
                    if (entry.isDirectory()) {
                        file.mkdirs();
                        continue;
                    }
                    file.getParentFile().mkdirs();
                    try (OutputStream out = new FileOutputStream(file)) {
                        // Reading zis returns -1 at the end of the current entry, so each output
                        // file receives only that entry's bytes.
                        copy(zis, out, buffer);
                    }
                }
            }
        }

        private static void copy(InputStream in, OutputStream out, byte[] buffer) throws java.io.IOException {
            int n;
            // Stops when read returns -1 at the end of the stream; the > 0 test also ends the loop
            // on 0.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }

        // 删除文件或目录（连同其内容）
        public static boolean deleteFile(File file) {
            // listFiles returns null for a plain file or an unreadable directory, so those go
            // straight to delete.
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    // The first child that cannot be deleted stops the walk and returns false,
                    // leaving the remaining children and the directory itself in place.
                    if (!deleteFile(child)) {
                        return false;
                    }
                }
            }
            return file.delete();
        }
    }

    public static class NotificationUtil {

        private static Notification notification;

        public static void showNotification(Context context, Intent intent, String title, String text,
                                            int smallIcon, int largeIcon, int id) {
            // The channel id is the package name, so every notification here shares one channel.
            // On Android 8 and later, creating it again with the same id only updates its name,
            // which is set to the title.
            String channelId = context.getPackageName();
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                nm.createNotificationChannel(new NotificationChannel(channelId, title, NotificationManager.IMPORTANCE_LOW));
            }
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setSmallIcon(smallIcon)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), largeIcon))
                    .setOngoing(true);
            if (intent != null) {
                // The intent is wrapped with getService, so it must target a service. id is also
                // the request code, so different ids keep separate pending intents.
                builder.setContentIntent(PendingIntent.getService(context, id, intent, PendingIntent.FLAG_IMMUTABLE));
            }
            // getNotification returns the most recently built notification, or null before the
            // first call.
            notification = builder.build();
            nm.notify(id, notification);
        }

        public static Notification getNotification() {
            return notification;
        }
    }
}
