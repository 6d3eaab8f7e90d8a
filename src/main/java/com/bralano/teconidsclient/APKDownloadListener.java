/*
 * Reacts to the callbacks of a download task for an update package. It logs progress, and once the
 * file is complete it builds a URI for the saved package and opens the system installer with it.
 * On failure it shows a toast. Both setters must be called before the task ends, because completed
 * and error read mContext and apkFilePath.
 */
package com.bralano.teconidsclient;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;

import java.io.File;

/**
 * APK 下载完成后打开安装程序
 */
public class APKDownloadListener extends FileDownloadListener {

    private static String TAG = GlobalInfo.TAG;

    private Context mContext;
    private String apkFilePath;

    public void setmContext(Context mContext) {
        this.mContext = mContext;
    }

    public void setApkFilePath(String apkFilePath) {
        this.apkFilePath = apkFilePath;
    }

    @Override
    protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
    }

    @Override
    protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
        // soFarBytes is formatted by getPrintSize, so 1536 bytes are logged as 1.50KB.
        Log.d(TAG, "APK progress: " + Utils.FileOperations.getPrintSize(soFarBytes));
    }

    @Override
    protected void completed(BaseDownloadTask task) {
        Log.d(TAG, "APK completed: " + apkFilePath);
        File apk = new File(apkFilePath);
        Uri uri;
        if (Build.VERSION.SDK_INT >= 24) {
            uri = FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".fileprovider", apk);
        } else {
            uri = Uri.fromFile(apk);
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // NEW_TASK is required because mContext need not be an activity, and the read grant lets
        // the installer open the provider URI.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        mContext.startActivity(intent);
    }

    @Override
    protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
    }

    @Override
    protected void error(BaseDownloadTask task, Throwable e) {
        Log.d(TAG, "APK download error: " + e);
        Toast.makeText(mContext, "下载失败：" + e.getMessage(), Toast.LENGTH_LONG).show();
    }

    @Override
    protected void warn(BaseDownloadTask task) {
    }
}
