/*
 * Runs as a foreground service holding a WebSocket connection to the configured server and
 * carrying out the commands it sends. onCreate builds the connection settings and starts the
 * manager; onStartCommand posts the notification and enters the foreground. Each text message
 * passes through WebSocketListener to performMission unless "offline_mode" is set. A message with
 * a "url" starts a program download handled by ProgramDownloadListener, which reports progress
 * over the same manager, then applies volume, schedule, password and lock-down settings. A
 * "download image." message adds a photo and opens the photo viewer.
 */
package com.bralano.teconidsclient;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.liulishuo.filedownloader.FileDownloader;
import com.bralano.teconidsclient.activity.VirtualPhotoActivity;
import com.zhangke.websocket.SocketListener;
import com.zhangke.websocket.WebSocketHandler;
import com.zhangke.websocket.WebSocketManager;
import com.zhangke.websocket.WebSocketSetting;
import com.zhangke.websocket.response.ErrorResponse;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.java_websocket.framing.Framedata;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebSocketService extends Service {

    private static String TAG = GlobalInfo.TAG;
    private Context mContext = this;
    WebSocketManager manager;
    WebSocketSetting setting = new WebSocketSetting();
    public WebSocketListener webSocketListener = new WebSocketListener();
    /**
     * Assigned in onCreate and read only by setVolNum.
     */
    private AudioManager am = null;

    @Override
    public void onCreate() {
        configAndStartWsSocket();
        am = (AudioManager) getSystemService(AUDIO_SERVICE);
        super.onCreate();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final int SERVICE_ID = 10;
        Utils.NotificationUtil.showNotification(mContext, intent,
                mContext.getResources().getString(R.string.app_introduction),
                "connecting", R.mipmap.icon, R.mipmap.icon,SERVICE_ID);
        startForeground(SERVICE_ID,Utils.NotificationUtil.getNotification());
        return super.onStartCommand(intent, flags, startId);
    }
    
    private void configAndStartWsSocket() {
        // The URL comes from "default_server_url", falling back to GlobalInfo.DEFAULT_SERVER_URL;
        // the handshake headers carry the Ethernet MAC address as "Authorization" and the screen
        // resolution.
        setting.setConnectUrl(Utils.SharedPreferenceUtil.getString(mContext, "default_server_url", GlobalInfo.DEFAULT_SERVER_URL));
        Map<String, String> map = new HashMap<>();
        map.put("Authorization", Utils.SysUtils.SysInfo.getLocalEthernetMacAddress());
        map.put("Resolution", Utils.SysUtils.SysInfo.getResolution(mContext));
        for (String key : map.keySet())
            Log.d(TAG, "WebSocket header: key= " + key + "   value= " + map.get(key));
        setting.setHttpHeaders(map);
        setting.setConnectTimeout(10 * 1000);
        setting.setConnectionLostTimeout(10);
        setting.setReconnectFrequency(2);
        // The settings must be complete before init, and the listener is added before start so the
        // first connection event reaches it.
        manager = WebSocketHandler.init(setting);
        manager.addListener(webSocketListener);
        manager.start();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound; binding throws.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    class WebSocketListener implements SocketListener {

        @Override
        public void onConnected() {
            Log.d(TAG, "WebSocket connected to:" + manager.getSetting().getConnectUrl());
        }

        @Override
        public void onConnectFailed(Throwable e) {
            Log.d(TAG, "WebSocket onConnectFailed");
            // Each failed connect triggers another attempt, so an unreachable server is retried
            // repeatedly.
            manager.reconnect();
        }

        @Override
        public void onDisconnect() {
            Log.d(TAG, "WebSocket disconnect:" + manager.getSetting().getConnectUrl());
        }

        @Override
        public void onSendDataError(ErrorResponse errorResponse) {
            Log.d(TAG, "WebSocket sendDataError: " + errorResponse.toString() + ",code:" + errorResponse.getErrorCode());
        }

        @Override
        public <T> void onMessage(String message, T data) {
            Log.d(TAG, "onMessage: " + message);
            if (!Utils.SharedPreferenceUtil.getBoolean(mContext, "offline_mode", false)) {
                performMission(message);
            }
        }

        @Override
        public <T> void onMessage(ByteBuffer bytes, T data) {

        }

        @Override
        public void onPing(Framedata framedata) {
            Log.d(TAG, "onPing: received Ping from server.");
        }

        @Override
        public void onPong(Framedata framedata) {
            Log.d(TAG, "onPong: received Pong from server.");
        }
    }

    /**
     * Reads the programName field set by performMission just before. The listener gets its
     * manager, context and name before the task starts because its callbacks need them. Name
     * "lobby" gives download path + "lobby.zip"; a name resolving outside the download folder
     * stops here. Progress callbacks are at most every 500 ms, two automatic retries are allowed,
     * and an existing file is fetched again.
     */
    private void downloadProgram(String uri) {
        PathSetter pathSetter = new PathSetter();
        ProgramDownloadListener programDownloadListener = new ProgramDownloadListener();
        programDownloadListener.setManager(manager);
        programDownloadListener.setmContext(mContext);
        programDownloadListener.setProgramName(programName);
        String downloadFilePath = pathSetter.getDownLoadPath(mContext) + programName + ".zip";
        if (!isInsideFolder(pathSetter.getDownLoadPath(mContext), downloadFilePath)) {
            Log.d(TAG, "downloadProgram: invalid program name: " + programName);
            return;
        }
        FileDownloader.setup(mContext);
        FileDownloader.getImpl().create(uri)
                .setPath(downloadFilePath)
                .setCallbackProgressMinInterval(500)
                .setAutoRetryTimes(2)
                .setForceReDownload(true)
                .setListener(programDownloadListener).start();
    }

    private static boolean isInsideFolder(String base, String path) {
        try {
            String basePath = new File(base).getCanonicalPath();
            String targetPath = new File(path).getCanonicalPath();
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return targetPath.equals(basePath) || targetPath.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Null when the text isn't JSON, has no "content" object, or the key is missing or empty;
     * optString turns other values into text, so {"content":{"n":5}} gives "5".
     */
    private String getStringFromJSON(String jsonData, String nameOfKeyString) {
        String result;
        try {
            JSONObject jsonObject = new JSONObject(jsonData);
            if (jsonObject.optJSONObject("content") != null) {
                result = jsonObject.optJSONObject("content").optString(nameOfKeyString);
                Log.d(TAG, "getStringFromJSON: " + result);
            } else {
                return null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        if ("".equals(result)) {
            return null;
        } else {
            return result;
        }
    }

    /**
     * -1 covers bad input, no "content" object and a missing key, so a real -1 cannot be told
     * apart; optInt converts numeric strings and truncates, so "30" or 30.7 give 30.
     */
    private int getIntFromJSON(String jsonData, String nameOfKeyInt) {
        int result;
        try {
            JSONObject jsonObject = new JSONObject(jsonData);
            if (jsonObject.optJSONObject("content") != null) {
                result = jsonObject.optJSONObject("content").optInt(nameOfKeyInt, -1);
                Log.d(TAG, "getIntFromJSON: " + result);
                return result;
            } else {
                return -1;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Bad input, a missing key or a non-boolean value gives false; optBoolean also accepts the
     * strings "true" and "false".
     */
    private boolean getBooleanFromJSON(String jsonData, String nameOfKeyBoolean) {
        try {
            JSONObject jsonObject = new JSONObject(jsonData);
            if (jsonObject.optJSONObject("content") != null) {
                return jsonObject.optJSONObject("content").optBoolean(nameOfKeyBoolean, false);
            } else {
                return false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Null for bad input, no "content" object, or a key that is missing or not an array.
     */
    private JSONArray getArrayFromJSON(String jsonData, String nameOfKeyJSONArray) {
        JSONArray result;
        try {
            JSONObject jsonObject = new JSONObject(jsonData);
            if (jsonObject.optJSONObject("content") != null) {
                result = jsonObject.optJSONObject("content").optJSONArray(nameOfKeyJSONArray);
                Log.d(TAG, "getArrayFromJSON: " + result);
            } else {
                return null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return result;
    }

    /**
     * Treats the value as a percentage of the music stream's maximum, rounding up: with maximum 15
     * and value 50, ceil(7.5) gives 8. The result is kept within 0 to 100, and FLAG_SHOW_UI shows
     * the system volume panel.
     */
    private void setVolNum(int init_value) {
        int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int zoom = Math.max((int) Math.ceil(0.01 * max * init_value), 0);
        zoom = Math.min(zoom, 100);
        am.setStreamVolume(AudioManager.STREAM_MUSIC, zoom, AudioManager.FLAG_SHOW_UI);
    }
    
    /**
     * Keeps its previous value when a message has no "main_filename"; downloadProgram reads it.
     */
    private String programName;

    private void performMission(String clientMessage) {
        // 下载 URL
        String programDownloadURL = getStringFromJSON(clientMessage, "url");

        // 程序名
        String programName = getStringFromJSON(clientMessage, "main_filename");
        // Must be set before downloadProgram below, which reads the field rather than this local.
        if (programName != null) this.programName = programName;
        
        // download program，当 url 不为空的时候下载
        if (programDownloadURL != null) {
            // Stored before the download starts because ProgramDownloadListener.completed reads it
            // to name the unzip folder.
            Utils.SharedPreferenceUtil.putString(mContext, "last_program_download_url", programDownloadURL);
            Toast.makeText(mContext, R.string.new_program, Toast.LENGTH_LONG).show();
            downloadProgram(programDownloadURL);
            // Volume, schedule, password and lock-down are applied only from messages that also
            // carry a url.
            int volValue = getIntFromJSON(clientMessage, "vol_value");
            if (volValue != -1) {
                setVolNum(volValue);
            }
            Log.d(TAG, "------------------------------timing------------------------------");
            String date_start = getStringFromJSON(clientMessage, "date_start");
            String date_end = getStringFromJSON(clientMessage, "date_end");
            String time_start = getStringFromJSON(clientMessage, "time_start");
            String time_end = getStringFromJSON(clientMessage, "time_end");
            // The period values are only logged; entries that aren't ints are skipped after their
            // stack trace is printed.
            JSONArray jsonArray_period = getArrayFromJSON(clientMessage, "period");
            if (jsonArray_period != null) {
                ArrayList<Integer> list = new ArrayList<Integer>();
                for (int i = 0; i < jsonArray_period.length(); i++) {
                    try {
                        list.add(jsonArray_period.getInt(i));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                for (int i = 0; i < list.size(); i++) {
                    Log.d(TAG, "list" + i + ":" + list.get(i));
                }
            }
            // Written even when absent from the message, in which case the value passed is null.
            Utils.SharedPreferenceUtil.putString(mContext, "date_start", date_start);
            Utils.SharedPreferenceUtil.putString(mContext, "date_end", date_end);
            Utils.SharedPreferenceUtil.putString(mContext, "time_start", time_start);
            Utils.SharedPreferenceUtil.putString(mContext, "time_end", time_end);
            Log.d(TAG, "------------------------------timing------------------------------");
            String admin_password = getStringFromJSON(clientMessage, "admin_password");
            if (admin_password != null && !admin_password.isEmpty()) {
                Utils.SharedPreferenceUtil.putString(mContext, "adminPassword", admin_password);
            }
            boolean lock_down = getBooleanFromJSON(clientMessage, "lock_down");
            if (lock_down) {
                Utils.SysUtils.lockDown(mContext);
            }
        }
        // Checked for every message, with or without a url.
        String msg = getStringFromJSON(clientMessage, "message");
        Log.d(TAG, "message from json: " + msg);
        if ("download image.".equals(msg)) {
            Log.d(TAG, "new photo updated!");
            Toast.makeText(mContext, R.string.new_photo_album, Toast.LENGTH_LONG).show();
            // show_url, null when absent, is appended to the shared GlobalInfo.photo_array_list;
            // the viewer starts as a new task because this is a service context.
            GlobalInfo.photo_array_list.add(getStringFromJSON(clientMessage, "show_url"));
            Intent i_photo = new Intent(mContext, VirtualPhotoActivity.class);
            i_photo.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i_photo.putExtra("qr_mode", 0);
            startActivity(i_photo);
        }
    }
    
}
