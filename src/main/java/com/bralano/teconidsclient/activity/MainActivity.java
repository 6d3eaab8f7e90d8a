/*
 * Builds the playback screen from a locally stored program-list JSON file. onStart reads the file
 * path from shared preferences and parses it with Gson into ProgramJsonBean. For each media entry
 * it adds a positioned container to root_layout holding scrolling text, an image carousel or a
 * looping video. onCreate requests permissions and starts WebSocketService, and onStart reconnects
 * the default WebSocket manager to the stored server URL when it is not connected. The Menu key
 * offers to open SettingsActivity, and onPause finishes the activity, so returning to this screen
 * means launching a new instance.
 */
package com.bralano.teconidsclient.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.bralano.teconidsclient.GlideImageLoader;
import com.bralano.teconidsclient.GlobalInfo;
import com.bralano.teconidsclient.MyVideoView;
import com.bralano.teconidsclient.ProgramJsonBean;
import com.bralano.teconidsclient.R;
import com.bralano.teconidsclient.ScrollTextView;
import com.bralano.teconidsclient.Utils;
import com.bralano.teconidsclient.WebSocketService;
import com.youth.banner.Banner;
import com.youth.banner.Transformer;
import com.zhangke.websocket.WebSocketHandler;
import com.zhangke.websocket.WebSocketManager;
import com.zhangke.websocket.WebSocketSetting;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * 主页面，展示播放内容
 */
public class MainActivity extends AppCompatActivity {
    private static String TAG = GlobalInfo.TAG;
    private Context mContext = this;
    private RelativeLayout root_layout;
    private TextView home_text;
    /**
     * Single player instance, recreated in each onStart before parsing runs; addVideoView
     * configures and attaches this one object, so it must be non-null before
     * parsePlayerSettingsJson is called.
     */
    MyVideoView videoView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Views are looked up here, before onStart, because parsePlayerSettingsJson hides
        // home_text and adds children to root_layout.
        initView();

        //申请必要权限
        Utils.SysUtils.requestPms(mContext);
        //启动后台服务
        startService();
    }

    @Override
    protected void onStart() {
        Log.d(TAG, "onStart: ");
        //创建视频播放功能类
        videoView = new MyVideoView(mContext);
        //解析配置文件并根据配置播放节目
        parsePlayerSettingsJson();

        //判断websocket是连接状态
        WebSocketManager manager = WebSocketHandler.getDefault();
        // A null manager skips reconnecting entirely; only a manager that exists and reports it is
        // not connected is pointed at the stored URL.
        if (manager != null) {
            if (!manager.isConnect()) {
                //判断未连接时，进行连接
                WebSocketSetting setting = manager.getSetting();
                // Reads the preference key that the settings screen's server URL field is
                // registered under, falling back to GlobalInfo.DEFAULT_SERVER_URL when nothing is
                // stored.
                String server_url = Utils.SharedPreferenceUtil.getString(mContext, "default_server_url", GlobalInfo.DEFAULT_SERVER_URL);
                setting.setConnectUrl(server_url);
                Toast.makeText(mContext, "连接服务器：" + setting.getConnectUrl(), Toast.LENGTH_LONG).show();
                // The setting object from getSetting was changed in place above, so reconnect uses
                // the new URL.
                manager.reconnect(setting);
            }
        }
        super.onStart();
    }

    /**
     * 启动服务
     */
    private void startService() {
        Intent startIntent = new Intent(mContext, WebSocketService.class);
        // From API 26 the service is launched as a foreground service; below that, plain
        // startService is used, because startForegroundService does not exist before API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(startIntent);//提示：启动了前台服务，必须在5s内调用它的startForeground()方法，否则抛出异常
        } else {
            startService(startIntent);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the Menu key is consumed, by returning true; every other key goes to the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_MENU) {

            AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
            dialog.setTitle(R.string.confirm_to_set);
            dialog.setCancelable(true);
            dialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Opening settings pauses this activity, and onPause then finishes it.
                    Intent intent = new Intent(mContext, SettingsActivity.class);
                    startActivity(intent);
                }
            });
            dialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            dialog.show();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void initView() {
        root_layout = findViewById(R.id.root_layout);
        home_text = findViewById(R.id.home_text);
    }

    /**
     * 解析文件，播放节目
     */
    private void parsePlayerSettingsJson() {
        //获取节目单路径，失败时为空
        String path = Utils.SharedPreferenceUtil.getString(mContext, "program_playersettings_path", "");
        Gson gson = new Gson();
        ProgramJsonBean bean = null;
        // An empty or missing path throws FileNotFoundException, leaving bean null so home_text
        // stays visible. An empty file gives the same result, since Gson returns null for empty
        // input, and so does a malformed or truncated file, whose JsonSyntaxException is caught.
        try {
            // 获取本地文件节目单，并解析
            InputStream is = new FileInputStream(path);
            String json = convertStreamToString(is);
            bean = gson.fromJson(json, ProgramJsonBean.class);
        } catch (FileNotFoundException | JsonSyntaxException e) {
            e.printStackTrace();
        }
        // INVISIBLE hides the placeholder text but keeps its layout space, unlike GONE.
        if (bean != null) {
            home_text.setVisibility(View.INVISIBLE);
            // Entries are added to root_layout in list order, so later entries are drawn over
            // earlier ones where their rectangles overlap.
            for (ProgramJsonBean.MediaBean mediaBean : bean.getMedia()) {
                Log.d(TAG, "Media:" + mediaBean.getId());
                // Ids other than the three cases reach default and add nothing.
                switch (mediaBean.getId()) {
                    case "text_view":
                        addTextView(mediaBean.getText(), mediaBean.getX(), mediaBean.getY(),
                                mediaBean.getWidth(), mediaBean.getHeight());
                        break;
                    case "video_view":
                        //获取视频播放的路径
                        String path_video = Utils.SharedPreferenceUtil.getString(mContext, "program_path", "")
                                + mediaBean.getVideo_name();
                        addVideoView(path_video, mediaBean.getX(), mediaBean.getY(),
                                mediaBean.getWidth(), mediaBean.getHeight());
                        break;
                    case "image_view":
                        //获取图片播放路径
                        ArrayList<String> image_path_list = new ArrayList<>();
                        // A missing image_list leaves the list empty, and an empty carousel is
                        // still added.
                        if (mediaBean.getImage_list() != null) {
                            for (String s : mediaBean.getImage_list()) {
                                String image_path = Utils.SharedPreferenceUtil.getString(mContext, "program_path", "");
                                image_path_list.add(image_path + s);
                            }
                        }
                        addImageView(image_path_list, mediaBean.getX(), mediaBean.getY(),
                                mediaBean.getWidth(), mediaBean.getHeight());
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * readLine strips line terminators, so lines are joined with nothing between them. That is
     * harmless for JSON, where newlines are only whitespace. On a read error, whatever text was
     * read so far is returned. InputStreamReader without a charset uses the platform default,
     * which is UTF-8 on Android.
     */
    private String convertStreamToString(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                // Closing happens in finally, so the file is released even after a read error.
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    /**
     * 播放文本
     *
     * @param msg    文本内容
     * @param x      X轴坐标
     * @param y      Y轴坐标
     * @param width  控件宽度
     * @param height 控件高度
     */
    private void addTextView(String msg, int x, int y, int width, int height) {
        // The wrapper is sized by width and height in pixels. When root_layout (a RelativeLayout)
        // receives these LinearLayout params, it converts them to its own type, keeping width and
        // height. The wrapper therefore sits at the top-left corner and is moved to (x, y) by
        // translation.
        LinearLayout frameLayout = new LinearLayout(this);
        frameLayout.setX(x);
        frameLayout.setY(y);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
        frameLayout.setLayoutParams(params);
        ScrollTextView textView = new ScrollTextView(this);
        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        textView.setLayoutParams(params2);
        //TextUtils.TruncateAt.MARQUEE 文本滚动为跑马灯效果（或滚动效果）
        textView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        textView.setText(msg);
        // The default unit for setTextSize is sp.
        textView.setTextSize(33);
        // A repeat limit of -1 makes the marquee repeat indefinitely.
        textView.setMarqueeRepeatLimit(-1);
        textView.setSingleLine(true);
        textView.setFocusable(true);
        textView.setHorizontalScrollBarEnabled(true);
        frameLayout.addView(textView);
        root_layout.addView(frameLayout);
    }

    /**
     * 展示图片轮播
     *
     * @param imgUrl_list 图片路径列表
     * @param x           图片在屏幕中的X轴坐标
     * @param y           图片在屏幕中的Y轴坐标
     * @param width       控件宽度
     * @param height      控件高度
     */
    private void addImageView(ArrayList<String> imgUrl_list, int x, int y, int width, int height) {
        LinearLayout frameLayout = new LinearLayout(this);
        frameLayout.setX(x);
        frameLayout.setY(y);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
        frameLayout.setLayoutParams(params);
        Banner banner = new Banner(this);
        banner.setFocusable(false);
        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        banner.setLayoutParams(params2);
        //设置图片加载器
        banner.setImageLoader(new GlideImageLoader());
        //设置banner动画效果
        banner.setBannerAnimation(Transformer.ZoomOut);

        //设置轮播时间
        banner.setDelayTime(6 * 1000);
        banner.setImages(imgUrl_list);
        // start is called only after the loader, animation, delay and images are set.
        banner.start();
        frameLayout.addView(banner);
        root_layout.addView(frameLayout);
    }

    /**
     * 视频窗口
     *
     * @param path   视频文件地址
     * @param x      X轴坐标
     * @param y      Y轴坐标
     * @param width  控件宽度
     * @param height 控件高度
     */
    private void addVideoView(String path, int x, int y, int width, int height) {
        LinearLayout frameLayout = new LinearLayout(this);
        frameLayout.setX(x);
        frameLayout.setY(y);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
        frameLayout.setLayoutParams(params);
        Log.d(TAG, "addVideoView: path:" + path);
        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // The shared videoView is configured here rather than a new view being created.
        videoView.setLayoutParams(params2);
        videoView.setVideoPath(path);
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                // Restarting on completion makes the same file play in an endless loop.
                videoView.start();//循环播放
            }
        });
        videoView.start();
        frameLayout.addView(videoView);
        root_layout.addView(frameLayout);
    }

    /**
     * 页面进入后台时结束当前Activity
     */
    @Override
    protected void onPause() {
        Log.d(TAG, "onPause: ");
        // The activity finishes whenever it leaves the foreground. SettingsActivity's Back
        // handling therefore starts a fresh MainActivity rather than resuming this one.
        finish();
        super.onPause();
    }
}
