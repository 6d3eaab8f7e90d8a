/*
 * Exercises the client's server features against a local WebSocket server and a folder-serving
 * HTTP server, both bound to free ports before each test and stopped after it. The anonymous
 * server subclass records the last handshake's path and headers and every text message the client
 * sends, so tests can check them from their own thread. startServers points the stored server URL
 * and the updater URL at these servers before anything launches the app. Most tests then launch
 * the app, wait for the default WebSocketHandler to connect, broadcast a JSON push, and check
 * downloads, preferences, volume, keyguard, toasts and started activities. checkUpdate writes
 * update.json and runs the update check, returning its answer dialog.
 */
package com.bralano.teconidsclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.widget.ImageView;

import androidx.preference.EditTextPreference;

import com.bralano.teconidsclient.activity.MainActivity;
import com.bralano.teconidsclient.activity.ProgramLoadingActivity;
import com.bralano.teconidsclient.activity.VirtualPhotoActivity;
import com.sun.net.httpserver.HttpServer;
import com.youth.banner.Banner;
import com.zhangke.websocket.WebSocketHandler;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.SignageServer;

/** The server jobs, against the stand-in signage and update server on 127.0.0.1. */
public class ServerTest extends DeviceTest {
    /**
     * Written on the server's thread and read on the test thread, hence a concurrent map. Each new
     * connection overwrites these keys, which is how a reconnect to another path becomes visible.
     */
    private final Map<String, String> handshake = new ConcurrentHashMap<>();
    /**
     * Every text the client sends, in arrival order; copy-on-write so contains() on the test
     * thread is safe against the server thread adding.
     */
    private final List<String> received = new CopyOnWriteArrayList<>();
    /**
     * Released once by onStart; startServers waits on it so the port is bound before it is read.
     */
    private final CountDownLatch listening = new CountDownLatch(1);
    /**
     * Port 0 lets the system pick a free port; the bound port is read back with getPort once the
     * server is listening.
     */
    private final SignageServer server = new SignageServer(0) {
        @Override
        public void onOpen(WebSocket conn, ClientHandshake request) {
            // The request path, e.g. "/ws" for the URL set in startServers.
            handshake.put("path", request.getResourceDescriptor());
            handshake.put("Authorization", request.getFieldValue("Authorization"));
            handshake.put("Resolution", request.getFieldValue("Resolution"));
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
            received.add(message);
        }

        @Override
        public void onStart() {
            listening.countDown();
        }
    };
    private HttpServer http;
    private File served;
    private String wsUrl;
    private String httpUrl;

    @Before
    public void startServers() throws Exception {
        server.start();
        // Fails the test if the server is not listening within five seconds.
        assertTrue(listening.await(5, TimeUnit.SECONDS));
        // Files written here are reachable as httpUrl plus their name, e.g. served/prog.zip as
        // httpUrl + "prog.zip".
        served = new File(app.getCacheDir(), "served");
        served.mkdirs();
        http = SignageServer.serveFolder(0, served);
        wsUrl = "ws://127.0.0.1:" + server.getPort() + "/ws";
        httpUrl = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        // Must be stored before launchConnected, since the client connects to the URL held under
        // this key.
        Utils.SharedPreferenceUtil.putString(app, "default_server_url", wsUrl);
        // A static field, so every later update check in this process asks the local server for
        // the update.json that checkUpdate writes.
        GlobalInfo.DEFAULT_UPDATER_URL = httpUrl + "update.json";
    }

    @After
    public void stopServers() throws Exception {
        // The WebSocket server gets up to a second to close its connections; the HTTP server stops
        // without waiting for open exchanges.
        server.stop(1000);
        http.stop(0);
    }

    private void launchConnected() throws Exception {
        // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from the application
        // context rather than from an activity.
        app.startActivity(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        // getDefault is null until the client calls init, so it is checked before isConnect.
        assertTrue(run(10000, () -> WebSocketHandler.getDefault() != null && WebSocketHandler.getDefault().isConnect()));
    }

    @Test
    public void serviceConnectsWithDeviceHeadersInTheForeground() throws Exception {
        launchConnected();
        assertEquals("/ws", handshake.get("path"));
        assertEquals(Utils.SysUtils.SysInfo.getLocalEthernetMacAddress(), handshake.get("Authorization"));
        assertEquals(Utils.SysUtils.SysInfo.getResolution(app), handshake.get("Resolution"));
        // Id 10 is the notification the test name ties to the service running in the foreground.
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertNotNull(shadowOf(nm).getNotification(10));
    }

    @Test
    public void changedServerUrlIsStoredAndConnectedTo() throws Exception {
        launchConnected();
        EditTextPreference url = setting("default_server_url");
        // Mirrors the preference screen: the new text is saved only if the change listener accepts
        // it.
        if (url.callChangeListener(wsUrl + "2")) {
            url.setText(wsUrl + "2");
        }
        assertEquals(wsUrl + "2", Utils.SharedPreferenceUtil.getString(app, "default_server_url", null));
        // The reconnect overwrites the handshake path, so "/ws2" shows the client moved to the new
        // URL.
        assertTrue(run(10000, () -> "/ws2".equals(handshake.get("path"))));
        assertTrue(showing instanceof MainActivity);
    }

    @Test
    public void pushedProgramIsDownloadedReportedAndPlayed() throws Exception {
        programZip(new File(served, "prog.zip"));
        launchConnected();
        // vol_value 50 is a percentage of the music stream's maximum, and lock_down true is
        // expected to lock the keyguard.
        server.broadcast("{\"content\":{\"url\":\"" + httpUrl + "prog.zip\",\"main_filename\":\"prog\",\"vol_value\":50,"
                + "\"date_start\":\"2026-12-01\",\"admin_password\":\"pw\",\"lock_down\":true}}");
        assertTrue(run(5000, () -> ShadowToast.showedToast(app.getString(R.string.new_program))));
        assertPlaysProgram();
        // The report is compared as an exact string, so its key order matters as well as its
        // values.
        assertTrue(received.contains("{\"filename\":\"prog\",\"progress\":\"download complete!\",\"command\":\"downloading\"}"));
        // The zip is kept in the download folder and unpacked into a folder named after
        // main_filename; the stored path keeps its trailing slash.
        assertTrue(new File(new PathSetter().getDownLoadPath(app), "prog.zip").isFile());
        assertEquals(new PathSetter().getServerProgramPath(app) + "/prog/",
                Utils.SharedPreferenceUtil.getString(app, "program_path", null));
        AudioManager am = app.getSystemService(AudioManager.class);
        // Rounded up: with a maximum of 15, 0.5 * 15 = 7.5 gives 8.
        assertEquals((int) Math.ceil(0.5 * am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)),
                am.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals("2026-12-01", Utils.SharedPreferenceUtil.getString(app, "date_start", null));
        assertEquals("pw", Utils.SharedPreferenceUtil.getString(app, "adminPassword", null));
        assertTrue(app.getSystemService(KeyguardManager.class).isKeyguardLocked());
    }

    @Test
    public void damagedPushedProgramIsNotPlayedAndOneNamedWithoutExtensionIs() throws Exception {
        // A damaged zip, and a good program served under a name with no .zip extension.
        truncatedZip(new File(served, "bad.zip"));
        programZip(new File(served, "prog"));
        launchConnected();
        // Cleared so wasStarted sees only activities started after the app's own launch.
        started.clear();
        server.broadcast("{\"content\":{\"url\":\"" + httpUrl + "bad.zip\",\"main_filename\":\"bad\"}}");
        // The download report comes even for the damaged zip, so waiting for it means the unzip
        // step has been reached before the negative checks.
        assertTrue(run(5000, () -> received.contains("{\"filename\":\"bad\",\"progress\":\"download complete!\",\"command\":\"downloading\"}")));
        // The condition never holds, so this only gives queued work a second to run before
        // checking that nothing was played.
        run(1000, () -> false);
        assertFalse(ShadowToast.showedToast(app.getString(R.string.unzip_finished)));
        assertFalse(wasStarted(ProgramLoadingActivity.class));
        assertNull(Utils.SharedPreferenceUtil.getString(app, "program_path", null));
        server.broadcast("{\"content\":{\"url\":\"" + httpUrl + "prog\",\"main_filename\":\"prog\"}}");
        assertPlaysProgram();
        assertEquals(new PathSetter().getServerProgramPath(app) + "/prog/",
                Utils.SharedPreferenceUtil.getString(app, "program_path", null));
    }

    @Test
    public void messagesOfflineOrWithoutContentAreIgnored() throws Exception {
        launchConnected();
        started.clear();
        // No "content" object, so this push must be ignored even while online.
        server.broadcast("{\"url\":\"" + httpUrl + "prog.zip\",\"message\":\"download image.\"}");
        // Set after the first push and before the second, so the second is ignored only because of
        // offline mode.
        Utils.SharedPreferenceUtil.putBoolean(app, "offline_mode", true);
        server.broadcast("{\"content\":{\"message\":\"download image.\",\"show_url\":\"" + httpUrl + "p.png\"}}");
        run(1000, () -> false);
        assertFalse(ShadowToast.showedToast(app.getString(R.string.new_program)));
        assertFalse(ShadowToast.showedToast(app.getString(R.string.new_photo_album)));
        assertTrue(GlobalInfo.photo_array_list.isEmpty());
        assertTrue(started.isEmpty());
    }

    @Test
    public void pushedPhotoOpensTheAlbumShowingIt() throws Exception {
        // An 8x8 PNG served as p.png for the pushed photo.
        try (FileOutputStream out = new FileOutputStream(new File(served, "p.png"))) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        launchConnected();
        server.broadcast("{\"content\":{\"message\":\"download image.\",\"show_url\":\"" + httpUrl + "p.png\"}}");
        assertTrue(run(5000, () -> showing instanceof VirtualPhotoActivity));
        assertTrue(ShadowToast.showedToast(app.getString(R.string.new_photo_album)));
        // The album holds the URL as pushed, not a downloaded copy.
        assertEquals(httpUrl + "p.png", GlobalInfo.photo_array_list.get(0));
        // The Banner's first child is the page that shows the photo; its drawable appears only
        // once the image has loaded.
        ImageView page = (ImageView) ((Banner) showing.findViewById(R.id.banner_photo)).getChildAt(0);
        assertTrue(run(5000, () -> page.getDrawable() != null));
    }

    /**
     * Serves an update.json whose versionCode is the given number, as a string, runs the check
     * from the settings screen, and returns the answer dialog. Counting dialogs shown before the
     * click keeps older ones out of the result.
     */
    private AlertDialog checkUpdate(int versionCode) throws Exception {
        Files.write(new File(served, "update.json").toPath(), ("{\"name\":\"player\",\"app_download_path\":\"" + httpUrl
                + "player\",\"version\":\"3.1.6\",\"app_introduction\":\"\",\"score\":5,\"app_size\":1.5,\"versionCode\":\""
                + versionCode + "\",\"download_count\":1,\"icon_url\":\"\",\"packagename\":\"p\"}").getBytes());
        int before = ShadowDialog.getShownDialogs().size();
        setting("check_update").performClick();
        // The loading dialog and the answer, in either order: the request may answer before it shows.
        assertTrue(run(10000, () -> ShadowDialog.getShownDialogs().size() == before + 2));
        AlertDialog answer = null;
        // Only the two dialogs this check added; the progress dialog's text is checked and the
        // other one is the answer.
        for (Dialog dialog : ShadowDialog.getShownDialogs().subList(before, before + 2)) {
            if (dialog instanceof ProgressDialog) {
                assertEquals("正在请求...", shadowOf((ProgressDialog) dialog).getMessage());
            } else {
                answer = (AlertDialog) dialog;
            }
        }
        return answer;
    }

    @Test
    public void newerVersionIsDownloadedAndHandedToTheInstaller() throws Exception {
        // Known bytes to compare against the downloaded file at the end.
        Files.write(new File(served, "player").toPath(), new byte[] {'P', 'K', 3, 4});
        // 16 is above the installed version code, which sameVersionOrZeroOnlyTells shows to be 15.
        AlertDialog dialog = checkUpdate(16);
        assertEquals("有新版本！", shadowOf(dialog).getTitle());
        // The offered version code is kept as a string.
        assertEquals("16", Utils.SharedPreferenceUtil.getString(app, "apk_new_version_code", null));
        // It is shown on the request's thread; its button is there once that thread has shown it.
        assertTrue(run(5000, () -> dialog.getButton(DialogInterface.BUTTON_POSITIVE) != null));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The install is handed over as an ACTION_VIEW intent, the last one started.
        assertTrue(run(10000, () -> started.stream().anyMatch(i -> Intent.ACTION_VIEW.equals(i.getAction()))));
        Intent install = started.get(started.size() - 1);
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The APK is exposed through the app's FileProvider from download/player.apk under the
        // files folder.
        assertEquals("content://com.bralano.teconidsclient.fileprovider/download/player.apk", install.getData().toString());
        assertArrayEquals(new byte[] {'P', 'K', 3, 4},
                Files.readAllBytes(new File(app.getFilesDir(), "download/player.apk").toPath()));
        assertTrue(ShadowToast.showedToast("正在后台下载"));
        // Its thread ends once the dialog is gone.
        assertTrue(run(3000, () -> threadsIn(AppUpDater.class) == 0));
    }

    @Test
    public void sameVersionOrZeroOnlyTells() throws Exception {
        // Version code 15 equals the installed one and gets the up-to-date title; 0 gets the error
        // title, and neither download the APK.
        assertEquals("当前版本：3.1.5，已经是最新版本!", shadowOf(checkUpdate(15)).getTitle());
        assertEquals("错误", shadowOf(checkUpdate(0)).getTitle());
        assertFalse(new File(app.getFilesDir(), "download/player.apk").exists());
        // The alerts close themselves, and the threads that showed them end.
        assertTrue(run(5000, () -> threadsIn(AppUpDater.class) == 0));
    }
}
