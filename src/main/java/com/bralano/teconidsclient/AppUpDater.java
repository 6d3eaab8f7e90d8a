/*
 * Checks a server for a newer build of this app and, if the user agrees, downloads the APK in the
 * background. sendRequestWithOkHttp starts a thread that fetches JSON. The response is parsed into
 * appUpdaterEntity, the download URL and version are saved to shared preferences, and checkUpdate
 * compares the server's version code with the installed one. Each outcome shows a dialog on a
 * message loop prepared on the thread that handled the response, and quitLooper ends that loop
 * when the dialog closes so the thread can finish. downloadAPK reads the URL back from preferences
 * and hands it to FileDownloader, using the path chosen in the dialog's button handler.
 */
package com.bralano.teconidsclient;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.liulishuo.filedownloader.FileDownloader;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class AppUpDater {
    /**
     * Server version code. It stays 0 until a response parses fully, and checkUpdate treats 0 as a
     * failed check.
     */
    private int new_version_code;
    private String new_version_name;

    /**
     * APK target path, set by the download button just before downloadAPK reads it.
     */
    private String filepath;

    private Context mContext;
    /**
     * Filled by parseJSONWithJSONObject. Only the fields read there are set; the rest keep their
     * defaults.
     */
    protected AppUpdaterEntity appUpdaterEntity = new AppUpdaterEntity();

    private static String TAG = GlobalInfo.TAG;

    // 对话框关闭后结束本线程的消息循环，线程得以退出
    private final DialogInterface.OnDismissListener quitLooper = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            Looper.myLooper().quitSafely();
        }
    };

    public AppUpDater(Context context) {
        this.mContext = context;
    }

    public int getNew_version_code() {
        return new_version_code;
    }

    private void setNew_version_code(int new_version_code) {
        this.new_version_code = new_version_code;
    }

    public String getNew_version_name() {
        return new_version_name;
    }

    public void setNew_version_name(String new_version_name) {
        this.new_version_name = new_version_name;
    }

    /**
     * The work runs on a new thread, and the result is reported through dialogs rather than
     * returned.
     */
    public void sendRequestWithOkHttp() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Utils.NetWorkUtils.sendOkHttpRequest(GlobalInfo.DEFAULT_UPDATER_URL, new Callback() {
                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // Reads the whole body as a string. Parsing and the dialog loop then run
                        // on the thread that delivers this callback.
                        String responseData = response.body().string();
                        parseJSONWithJSONObject(responseData);
                    }

                    @Override
                    public void onFailure(Call call, IOException e) {
                        // A network failure is only logged; checkUpdate is not called, so no
                        // dialog appears.
                        Log.d(TAG, "请求获取json失败" + e.toString());
                    }
                });
            }
        }).start();
    }

    private void parseJSONWithJSONObject(String jsonData) {
        try {
            // Every key is read with a required getter, so a missing key or a wrong type throws
            // JSONException and jumps to the catch block before anything is stored.
            JSONObject jsonObject = new JSONObject(jsonData);
            appUpdaterEntity.setName(jsonObject.getString("name"));
            appUpdaterEntity.setApp_download_path(jsonObject.getString("app_download_path"));
            appUpdaterEntity.setVersion(jsonObject.getString("version"));
            appUpdaterEntity.setApp_introduction(jsonObject.getString("app_introduction"));
            appUpdaterEntity.setScore(jsonObject.getInt("score"));
            appUpdaterEntity.setApp_size(jsonObject.getDouble("app_size"));
            // versionCode arrives as a string and is turned into an int below; a non-numeric value
            // such as "abc" raises NumberFormatException there.
            appUpdaterEntity.setVersionCode(jsonObject.getString("versionCode"));
            appUpdaterEntity.setDownload_count(jsonObject.getInt("download_count"));
            appUpdaterEntity.setIcon_url(jsonObject.getString("icon_url"));
            appUpdaterEntity.setPackagename(jsonObject.getString("packagename"));

            //将服务器返回的参数储存到本地sharedPreferences
            Utils.SharedPreferenceUtil.putString(mContext, "apk_download_url", appUpdaterEntity.getApp_download_path());
            Utils.SharedPreferenceUtil.putString(mContext, "apk_new_version_name", appUpdaterEntity.getVersion());
            Utils.SharedPreferenceUtil.putString(mContext, "apk_new_version_code", appUpdaterEntity.getVersionCode());

            setNew_version_code(Integer.parseInt(appUpdaterEntity.getVersionCode()));
            setNew_version_name(appUpdaterEntity.getVersion());
            Utils.MyDialog.closeLoadingDialog();
            checkUpdate();
        } catch (JSONException | NumberFormatException e) {
            e.printStackTrace();
            Utils.MyDialog.closeLoadingDialog();
            checkUpdate();
        }

    }

    private void checkUpdate() {
        if (new_version_code == 0) {
            // Each branch prepares a looper on this background thread so a dialog can be created
            // here, then blocks in Looper.loop until quitLooper runs on dismiss.
            Looper.prepare();
            Utils.MyDialog.showAlertDialog(mContext, "错误", "检查失败，请稍后重试。", 2000, R.drawable.error)
                    .setOnDismissListener(quitLooper);
            Looper.loop();
        } else {
            // Only a strictly higher server code offers an update; for example, server 16 against
            // installed 15 shows the download dialog, while 15 against 15 shows the up-to-date
            // notice.
            if (new_version_code > Utils.SysUtils.SysInfo.getMyVersionCode(mContext)) {
                Looper.prepare();
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setIcon(R.drawable.update);
                builder.setTitle("有新版本！");
                builder.setMessage("新版本V" + new_version_name + "已发布，是否需要覆盖安装？");
                builder.setPositiveButton("下载并安装", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Prefers the URL just stored in preferences, with the entity's value as
                        // the default.
                        String download_path = Utils.SharedPreferenceUtil.getString(mContext,
                                "apk_download_url", appUpdaterEntity.getApp_download_path());
                        // On API 24 and later the APK goes into a download subdirectory of the app
                        // files dir; otherwise it goes straight into the files dir. ".apk" is
                        // appended to the URL before the file name is taken from it.
                        if(Build.VERSION.SDK_INT >= 24){
                            filepath = mContext.getFilesDir()+"/download/"+ Utils.FileOperations.getFileNameFromURL(download_path + ".apk");
                        } else {
                            filepath = mContext.getFilesDir()+"/"+ Utils.FileOperations.getFileNameFromURL(download_path + ".apk");
                        }

                        // Runs on this dialog's looper thread. The dialog then dismisses and
                        // quitLooper ends that loop.
                        downloadAPK();
                    }
                });
                Dialog dialog = builder.create();
                // Without this listener Looper.loop would never return, and the thread would stay
                // alive.
                dialog.setOnDismissListener(quitLooper);
                dialog.show();
                Looper.loop();

            } else {
                Looper.prepare();
                Utils.MyDialog.showAlertDialog(mContext,
                        "当前版本：" + Utils.SysUtils.SysInfo.getMyVersionName(mContext) + "，已经是最新版本!",
                        "无需更新", 2500, R.mipmap.icon).setOnDismissListener(quitLooper);
                Looper.loop();
            }
        }

    }

    /**
     * Starts an asynchronous download. Progress and completion go to APKDownloadListener, which is
     * given the context and the same target path.
     */
    private void downloadAPK() {
        String apk_url = Utils.SharedPreferenceUtil.getString(mContext, "apk_download_url", appUpdaterEntity.getApp_download_path());
        Log.d(TAG, "Download filepath:" + filepath);

        APKDownloadListener apkDownloadListener = new APKDownloadListener();
        apkDownloadListener.setmContext(mContext);
        apkDownloadListener.setApkFilePath(filepath);

        // Initializes the library before getImpl is used.
        FileDownloader.setup(mContext);

        // Callbacks arrive at most every 500 ms, with up to two automatic retries. Forced
        // re-download means a file already at the path is fetched again rather than reused.
        FileDownloader.getImpl().create(apk_url)
                .setPath(filepath)
                .setCallbackProgressMinInterval(500)
                .setAutoRetryTimes(2)
                .setForceReDownload(true)
                .setListener(apkDownloadListener)
                .start();
        // 本线程的消息循环随对话框关闭而结束，提示交给主线程显示
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mContext, "正在后台下载", Toast.LENGTH_LONG).show();
            }
        });
    }

}
