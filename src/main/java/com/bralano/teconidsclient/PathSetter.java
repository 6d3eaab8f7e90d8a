/*
 * Chooses where downloads, server programs and USB programs are stored. Each getter returns the
 * absolute external-storage path when Utils.SysUtils.SDCardExist reports a card; otherwise it
 * appends that same path to the app's internal files dir.
 */
package com.bralano.teconidsclient;

import android.content.Context;

public class PathSetter {

    private String DownLoadPath = "/sdcard/Download/";
    private String ServerProgramPath = "/sdcard/ADProgram/Program/"; // 节目储存路径
    private String UsbProgramPath = "/sdcard/ADProgram/usbProgram/";

    // 返回下载路径
    public String getDownLoadPath(Context context) {
        String path;
        if (Utils.SysUtils.SDCardExist()) {
            path = DownLoadPath;
        } else {
            // The path's leading slash acts as the separator; for example, a files dir of
            // /data/files gives /data/files/sdcard/Download/.
            path = context.getFilesDir().getPath() + DownLoadPath;
        }
        return path;
    }

    public String getServerProgramPath(Context context) {
        String path;
        if (Utils.SysUtils.SDCardExist()) {
            path = ServerProgramPath;
        } else {
            path = context.getFilesDir().getPath() + ServerProgramPath;
        }
        return path;
    }

    public String getUsbProgramPath(Context context) {
        String path;
        if (Utils.SysUtils.SDCardExist()) {
            path = UsbProgramPath;
        } else {
            path = context.getFilesDir().getPath() + UsbProgramPath;
        }
        return path;
    }
}
