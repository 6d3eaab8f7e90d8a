/*
 * Reacts to USB storage broadcasts. On mount, when the "auto_play_usb" preference is on, it looks
 * for "program.zip" at the root of the mounted volume, unzips it on a worker thread into the USB
 * program folder, records the program paths and opens the player. No zip found gives a toast
 * instead, and unmount only shows a toast.
 */
package com.bralano.teconidsclient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.bralano.teconidsclient.activity.ProgramLoadingActivity;

import java.io.File;

public class USBBroadcastReceiver extends BroadcastReceiver {

    // 当U盘拔入广播的时候获取得到的消息。

    private static String TAG = GlobalInfo.TAG;
    String usbPath;

    @Override
    public void onReceive(final Context context, Intent intent) {
        switch (intent.getAction()) {
            // 插入 u 盘
            case Intent.ACTION_MEDIA_MOUNTED:
                if (Utils.SharedPreferenceUtil.getBoolean(context, "auto_play_usb", false)) {
                    Toast.makeText(context, R.string.udisk_connected, Toast.LENGTH_SHORT).show();
                    // The mount point comes from the intent's data URI.
                    usbPath = intent.getData().getPath();
                    final String programPath = findProgramZip(usbPath);
                    Log.d(TAG, "onReceive: programPath:" + programPath);
                    if (programPath != null) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Looper.prepare and loop let the toasts on this worker thread
                                // show; an unzip failure returns before the toast, the saved paths
                                // and the activity start.
                                Looper.prepare();
                                PathSetter pathSetter = new PathSetter();
                                try {
                                    Utils.FileOperations.unzipfolder(programPath, pathSetter.getUsbProgramPath(context));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    return;
                                }
                                Toast.makeText(context, R.string.unzip_finished, Toast.LENGTH_SHORT).show();
                                Utils.SharedPreferenceUtil.putString(context, "program_path", pathSetter.getUsbProgramPath(context) + "//");
                                Utils.SharedPreferenceUtil.putString(context, "program_playersettings_path", pathSetter.getUsbProgramPath(context) + "playersettings.json");
                                Intent intent = new Intent(context, ProgramLoadingActivity.class);
                                // NEW_TASK is required because a receiver's context is not an
                                // Activity.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(intent);
                                Looper.loop();
                            }
                        }).start();
                    } else {
                        Toast.makeText(context, R.string.no_program_in_udisk, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            // 拔出 u 盘
            case Intent.ACTION_MEDIA_UNMOUNTED:
                Toast.makeText(context, R.string.udisk_disconnected, Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /**
     * Only the top level is searched, for an exact, case-sensitive "program.zip", returning its
     * absolute path or null; listFiles gives null when the path is not a readable directory.
     */
    private String findProgramZip(String usbPath) {
        File f = new File(usbPath);
        File[] a_file = f.listFiles();
        if (a_file == null) return null;  // 根目录暂不可读
        for (File file : a_file) {
            if (file.getName().equals("program.zip")) return file.getAbsolutePath();
        }
        return null;
    }
}
