/*
 * When the boot-completed broadcast arrives, it opens MainActivity if enabled and always starts
 * WebSocketService and ClientControllerService. Any other action is ignored.
 */
package com.bralano.teconidsclient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.bralano.teconidsclient.activity.MainActivity;

/**
 * 广播接收器：开机广播
 */

public class BootBroadcastReceiver extends BroadcastReceiver {

    private static String TAG = GlobalInfo.TAG;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        switch (action) {
            // 接受到重启设备广播
            case Intent.ACTION_BOOT_COMPLETED:
                Log.d(TAG, "onReceive: ACTION_BOOT_COMPLETED");

                //主程序自启动
                Intent intent_player = new Intent(context, MainActivity.class);
                // A receiver's context is not an activity, so the new-task flag is required to
                // launch an activity from it.
                intent_player.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                //判断是否开机启动播放器
                Boolean boot_player = Utils.SharedPreferenceUtil.getBoolean(context, "boot_player", true);
                // The preference defaults to true, so the player opens at boot unless it has been
                // turned off.
                if (boot_player) {
                    context.startActivity(intent_player);
                }
                // Both services start whether or not the player was launched.
                Intent intent_service = new Intent(context, WebSocketService.class);
                context.startService(intent_service);
                context.startService(new Intent(context, ClientControllerService.class));
                break;
        }
    }

}
