/*
 * Runs as a background service that counts seconds on its own thread and relaunches MainActivity
 * at intervals when nothing is playing. Each tick reads the interval choice and the playing flag
 * from shared preferences, so changes take effect within about a second. When it is time, the
 * thread sends message 1 to SpHandler, which starts the activity on the thread that created the
 * handler. Choosing "never" stops the service and ends the loop.
 */
package com.bralano.teconidsclient;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.bralano.teconidsclient.activity.MainActivity;

import java.lang.ref.WeakReference;

public class ClientControllerService extends Service {

    private static String TAG = GlobalInfo.TAG;
    /**
     * Field initializers run in declaration order, so handler below receives the service instance
     * itself.
     */
    private Context mContext = this;

    private controlThread controlThread = new controlThread();
    /**
     * A Thread can be started only once, so onStartCommand checks its state before calling start.
     */
    private Thread thread = new Thread(controlThread);
    /**
     * Built during construction with no looper argument, so it delivers messages on the thread
     * that creates the service, normally the main thread.
     */
    private SpHandler handler = new SpHandler(mContext);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // 多次启动服务时只运行一个计时线程
        if (thread.getState() == Thread.State.NEW) {
            thread.start();
        }
        // Keeps Service's default return value for restart behaviour.
        return super.onStartCommand(intent, flags, startId);
    }

    private class controlThread implements Runnable {

        @Override
        public void run() {
            // Starts at 1 and is incremented after each delay, so the first check sees 2 and the
            // counter tracks roughly the seconds since the thread began.
            int i = 1;
            while (true) {
                //每秒执行一次，监听间隔时长，执行任务
                Utils.SysUtils.delayBy(1000);
                i++;

                // Logs a heartbeat every 30 ticks.
                if (i % 30 == 0) {
                    Log.d(TAG, "run: " + i + "S");
                }
                // 自启动播放器
                // 读取自启动间隔 离散值0-8 用于选择间隔时间，若为0表示从不 ;
                int i_position = Utils.SharedPreferenceUtil.getInt(mContext, "time_start_player_position", 0);
                Log.d(TAG, "run: TTTTTT:" + i_position);
                int time;
                // Positions 1 to 8 map to 15 s, 1 min, 5 min, 30 min, 1 h, 6 h, 12 h and 24 h.
                switch (i_position) {
                    case 0://从不，表示不自启动。
                        time = 0;
                        break;
                    case 1:
                        time = 15;
                        break;
                    case 2:
                        time = 60;
                        break;
                    case 3:
                        time = 300;
                        break;
                    case 4:
                        time = 1800;
                        break;
                    case 5:
                        time = 3600;
                        break;
                    case 6:
                        time = 21600;
                        break;
                    case 7:
                        time = 43200;
                        break;
                    case 8:
                        time = 86400;
                        break;
                    default:
                        time = 60;
                        break;
                }

                if (time == 0) {
                    // stopSelf ends the service, and the return leaves the loop so the thread
                    // finishes.
                    stopSelf();  //从不自启动
                    return;
                } else if (i % time == 0) {
                    Log.d(TAG, "run: time to startPlayer" + time);
                    // Same key as GlobalInfo.SharedPrefName.ISPLAYING. The activity is started
                    // only when this is false.
                    boolean playing = Utils.SharedPreferenceUtil.getBoolean(mContext, "playing", false);
                    if (!playing) {
                        Log.d(TAG, "run: =开启Player=");
                        handler.sendEmptyMessage(1);
                    } else {
                        Log.d(TAG, "run: already playing");
                    }
                }
            }
        }
    }

    //使用handler必须使用static内部类 / 或者 handler内部使用弱引用来进行处理
    static class SpHandler extends Handler {
        /**
         * A weak reference, so a queued message does not keep the service object reachable.
         */
        private final WeakReference<Context> mActivityRef;

        SpHandler(Context context) {
            mActivityRef = new WeakReference<Context>(context);
        }

        @Override
        public void handleMessage(Message msg) {
            // Once the context has been collected, queued messages are dropped and nothing starts.
            Context context = mActivityRef.get();
            if (context == null) {
                removeCallbacksAndMessages(null);
                return;
            }

            // Must equal the 1 sent by controlThread.
            final int START_PLAYER_ACTIVITY = 1;
            switch (msg.what) {
                case START_PLAYER_ACTIVITY:
                    Log.d(TAG, "handleMessage: START_PLAYER_ACTIVITY");
                    Intent player_activity = new Intent(context, MainActivity.class);
                    // Needed because the context is a service, not an activity.
                    player_activity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(player_activity);
                    break;
                // Only logged; no action follows.
                case 2:
                    Log.d(TAG, "handleMessage: 2");
                    break;
            }
        }
    }

}
