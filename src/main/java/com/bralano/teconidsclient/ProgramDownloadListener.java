/*
 * Reports a program download's progress to the server over the WebSocket and, once the zip is
 * complete, unpacks it and opens the program player. The owner must call setManager, setmContext
 * and setProgramName before the task starts, because the callbacks read these fields. The
 * "download_fail" preference links the callbacks: error sets it, and the next pending shows a
 * retry toast and clears it. completed reads "last_program_download_url", which must be stored
 * before the download begins, to name the unzip folder.
 */
package com.bralano.teconidsclient;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.bralano.teconidsclient.activity.ProgramLoadingActivity;
import com.zhangke.websocket.WebSocketManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;

public class ProgramDownloadListener extends FileDownloadListener {

    private static String TAG = GlobalInfo.TAG;

    private Context mContext;

    public Context getmContext() {
        return mContext;
    }

    public void setmContext(Context mContext) {
        this.mContext = mContext;
    }

    private WebSocketManager manager;

    public WebSocketManager getManager() {
        return manager;
    }

    public void setManager(WebSocketManager manager) {
        this.manager = manager;
    }

    private String programName;

    public String getProgramName() {
        return programName;
    }

    public void setProgramName(String programName) {
        this.programName = programName;
    }
    

    @Override
    protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
        // The zip is fetched again even if a file already exists at the target path.
        task.setForceReDownload(true);
        if (Utils.SharedPreferenceUtil.getBoolean(mContext, "download_fail", false)) {
            Toast.makeText(mContext, R.string.trying_again, Toast.LENGTH_LONG).show();
        }
        Utils.SharedPreferenceUtil.putBoolean(mContext, "download_fail", false);
    }

    /**
     * Never reset, so the toast at exactly 20 shows once per listener; with progress callbacks at
     * least 500 ms apart, that takes ten or more seconds of slow transfer.
     */
    int low_speed_count = 0;

    @Override
    protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
        Log.d(TAG, "progress: " + Utils.FileOperations.getPrintSize(soFarBytes) + " Current Speed: " + task.getSpeed());
        if (task.getSpeed() < 50) {
            low_speed_count += 1;
            Log.d(TAG, "progress: low_speed_count : " + low_speed_count);
            if (low_speed_count == 20) {
                Toast.makeText(mContext, "当前网络下载速度较慢", Toast.LENGTH_LONG).show();
            }
        }
        manager.send(progressToServer(String.valueOf(soFarBytes)));
    }

    @Override
    protected void completed(BaseDownloadTask task) {
        Log.d(TAG, "completed: ");
        manager.send(progressToServer("download complete!"));
        Utils.SharedPreferenceUtil.putBoolean(mContext, "download_fail", false);
        Toast.makeText(mContext, R.string.download_complete_unzipping, Toast.LENGTH_SHORT).show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Toast.makeText needs a Looper on the calling thread, so this worker prepares one
                // and ends in Looper.loop; the early returns leave before that.
                Looper.prepare();
                // unzip
                PathSetter pathSetter = new PathSetter();
                String file_dl_url = Utils.SharedPreferenceUtil.getString(mContext, "last_program_download_url", null);
                String zipfilestring = pathSetter.getDownLoadPath(mContext) + programName + ".zip";
                Log.d(TAG, "file_dl_url:" + file_dl_url);
                // 以下载地址最后一段去掉扩展名（若有）作为节目目录名
                String outpath = pathSetter.getServerProgramPath(mContext) + file_dl_url.substring(file_dl_url.lastIndexOf("/")).replaceFirst("\\.[^.]*$", "");
                // For a download address whose last segment is "show.v2.zip", the substring keeps
                // the leading slash and replaceFirst strips only the last extension, giving the
                // server program path + "/show.v2".
                Log.d(TAG, "outpath:" + outpath);
                // Canonical checks stop a name or URL segment containing ".." from reading or
                // writing outside the two folders; in that case nothing is unzipped.
                if (!isInsideFolder(pathSetter.getDownLoadPath(mContext), zipfilestring)
                        || !isInsideFolder(pathSetter.getServerProgramPath(mContext), outpath)) {
                    Log.d(TAG, "run: invalid program file name: " + file_dl_url);
                    return;
                }
                try {
                    Log.d(TAG, "run: 压缩文件：" + zipfilestring + "；解压到" + outpath);
                    Utils.FileOperations.unzipfolder(zipfilestring, outpath);
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
                Toast.makeText(mContext, R.string.unzip_finished, Toast.LENGTH_SHORT).show();
                Utils.SharedPreferenceUtil.putString(mContext, "program_path", outpath + "/");
                Utils.SharedPreferenceUtil.putString(mContext, "program_playersettings_path", outpath + "/playersettings.json");
                Intent intent = new Intent(mContext, ProgramLoadingActivity.class);
                // NEW_TASK is required because this context is a service, not an Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
                Looper.loop();
            }
        }).start();
    }

    @Override
    protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {

    }

    @Override
    protected void error(BaseDownloadTask task, Throwable e) {
        // The next pending callback, from an auto-retry or a new download, sees this and shows the
        // retry toast.
        Utils.SharedPreferenceUtil.putBoolean(mContext, "download_fail", true);
        Log.d(TAG, "download error: " + task.getFilename() + e.toString());
    }

    @Override
    protected void warn(BaseDownloadTask task) {

    }

    /**
     * Canonical paths resolve ".." and symbolic links first; the appended separator keeps base
     * "/data/dl" from matching "/data/dl2/x". An IOException counts as outside.
     */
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
     * The array's text "[{...}]" loses its brackets, so the server gets a plain object string; a
     * JSON error leaves the array empty and the result is "".
     */
    private String progressToServer(String progress) {
        JSONArray array_info = new JSONArray();
        JSONObject info = new JSONObject();
        try {
            info.put("filename", programName);
            info.put("progress", progress);
            info.put("command", "downloading");
            array_info.put(info);
        } catch (Exception e) {
        }
        String str = array_info.toString();
        return str.substring(1, str.length() - 1);
    }
}
