package com.bralano.teconidsclient;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start on Robolectric as the device (not a test; README says how to run it):
 * fires the launcher intent, runs what the app starts for -Dseconds, prints the log and
 * writes a PNG of the activity that is showing. -Dserver sets default_server_url and
 * -Dupdater GlobalInfo.DEFAULT_UPDATER_URL.
 */
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
public class Launch extends DeviceTest {

    @Test
    public void launch() throws Exception {
        ShadowLog.stream = System.out;
        GlobalInfo.DEFAULT_SERVER_URL = System.getProperty("server", "ws://signage.example/ws/");
        GlobalInfo.DEFAULT_UPDATER_URL = System.getProperty("updater", "http://update.example/api/v1/app/32");
        Utils.SharedPreferenceUtil.putString(app, "default_server_url", GlobalInfo.DEFAULT_SERVER_URL);
        app.startActivity(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        run(Long.getLong("seconds", 10) * 1000, () -> false);
        View view = showing.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File png = new File("target/launch.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png);
    }
}
