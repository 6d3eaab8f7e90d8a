/*
 * Drives settings entries by their keys and checks what each one does: the dialogs it shows, the
 * toasts, the intents and activities it starts, and the values it stores. Dialog lists are read
 * through latestList, and the QR pages are decoded back to text with ZXing. The album test also
 * checks the chosen page transition survives and sets the first page's scale when the album
 * reopens.
 */
package com.bralano.teconidsclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextClock;

import androidx.appcompat.app.AlertDialog;

import com.bralano.teconidsclient.activity.ClockActivity;
import com.bralano.teconidsclient.activity.VirtualPhotoActivity;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.youth.banner.Banner;

import org.junit.Test;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

public class SettingsTest extends DeviceTest {

    /**
     * The latest dialog may come from androidx or from the framework; both give a ListView, and
     * any other kind of dialog fails the cast.
     */
    private ListView latestList() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog ? ((AlertDialog) dialog).getListView()
                : ((android.app.AlertDialog) dialog).getListView();
    }

    @Test
    public void clientInfoListsDeviceAndVersion() throws Exception {
        setting("client_info").performClick();
        ListView list = latestList();
        // Five rows; the first is the resolution, ending in the display height, e.g. "x1920" for a
        // 1920-pixel-high screen.
        assertEquals(5, list.getAdapter().getCount());
        assertTrue(list.getAdapter().getItem(0).toString().endsWith("x" + app.getResources().getDisplayMetrics().heightPixels));
        assertEquals("版本号:\tV3.1.5", list.getAdapter().getItem(4));
    }

    @Test
    public void clearProgramDeletesTheChosenFolderOnce() throws Exception {
        File program = new File(new PathSetter().getServerProgramPath(app), "img/a.png");
        program.getParentFile().mkdirs();
        program.createNewFile();
        setting("clear_program").performClick();
        // Picks the first entry; the second round finds the folder gone and only toasts that
        // nothing needs clearing.
        latestList().performItemClick(null, 0, 0);
        assertFalse(new File(new PathSetter().getServerProgramPath(app)).exists());
        assertTrue(ShadowToast.showedToast(app.getString(R.string.delete_success)));
        setting("clear_program").performClick();
        latestList().performItemClick(null, 0, 0);
        assertEquals(app.getString(R.string.no_need_to_clear), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void systemSettingsOpen() throws Exception {
        setting("to_sys_setting").performClick();
        // The condition never holds, so this only lets the start request go through before the
        // last started intent is read.
        run(500, () -> false);
        assertEquals(Settings.ACTION_SETTINGS, started.get(started.size() - 1).getAction());
    }

    @Test
    public void albumShowsPhotosAndKeepsTheChosenTransition() throws Exception {
        File photo = new File(app.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The album shows the global photo list, so the photo is added before it opens.
        GlobalInfo.photo_array_list.add(photo.getPath());
        setting("to_virtual_photo_album").performClick();
        assertTrue(run(2000, () -> showing instanceof VirtualPhotoActivity));
        Banner banner = showing.findViewById(R.id.banner_photo);
        ImageView page = (ImageView) banner.getChildAt(0);
        assertTrue(run(5000, () -> page.getDrawable() != null));
        // The menu key opens the transition list; the chosen position is stored under "weizhi",
        // and its 0.85 start scale is checked after reopening.
        showing.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        latestList().performItemClick(null, 15, 15);
        assertEquals(15, app.getSharedPreferences("com.bralano.teconidsclient", 0).getInt("weizhi", 0));

        setting("clear_photo_album").performClick();
        assertTrue(GlobalInfo.photo_array_list.isEmpty());
        assertEquals("已清理", ShadowToast.getTextOfLatestToast());
        // Next time: the default images with a toast, starting with ZoomOut's smaller page.
        ShadowChoreographer.setPaused(true);
        setting("to_virtual_photo_album").performClick();
        assertTrue(run(2000, () -> showing instanceof VirtualPhotoActivity));
        assertEquals("无用户内容，播放默认图片集！", ShadowToast.getTextOfLatestToast());
        // Exact comparison: a delta of 0 requires exactly 0.85.
        assertEquals(0.85f, ((Banner) showing.findViewById(R.id.banner_photo)).getChildAt(0).getScaleX(), 0f);
    }

    /**
     * Opens the QR page for the given setting, checks the code image is 240 pixels wide, and
     * decodes all 240 x 240 pixels back to text.
     */
    private String qrText(String key) throws Exception {
        setting(key).performClick();
        assertTrue(run(2000, () -> showing instanceof VirtualPhotoActivity));
        ImageView qr = showing.findViewById(R.id.iv_qr);
        assertEquals(View.VISIBLE, qr.getVisibility());
        Bitmap bitmap = ((BitmapDrawable) qr.getDrawable()).getBitmap();
        assertEquals(240, bitmap.getWidth());
        int[] pixels = new int[240 * 240];
        bitmap.getPixels(pixels, 0, 240, 0, 0, 240, 240);
        // The reader throws if it finds no readable code, which fails the test.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(240, 240, pixels)))).getText();
    }

    @Test
    public void qrCodesDecodeToAppletUrlAndDeviceIds() throws Exception {
        assertEquals(GlobalInfo.DEFAULT_APPLET_URL, qrText("show_applet_qr"));
        // The bind code is the three device ids joined by underscores.
        assertEquals(Utils.SysUtils.SysInfo.getCust_sn() + "_" + Utils.SysUtils.SysInfo.getUUID() + "_"
                + Utils.SysUtils.SysInfo.getLocalEthernetMacAddress(), qrText("show_bind_qr"));
    }

    @Test
    public void clockShowsTheTimeAndKeepsItCurrent() throws Exception {
        setting("to_clock_view").performClick();
        assertTrue(run(2000, () -> showing instanceof ClockActivity));
        TextClock clock = showing.findViewById(R.id.text_clock);
        String first = clock.getText().toString();
        // A "yyyy-MM-dd HH:mm:ss" shape, e.g. "2025-01-31 08:05:09"; the failure message shows the
        // text seen.
        assertTrue(first, first.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        // A change within three seconds shows the clock ticks each second.
        assertTrue(run(3000, () -> !clock.getText().toString().equals(first)));
    }

    @Test
    public void timedStartSwitchOnlyToasts() throws Exception {
        setting("time_start_player_position").performClick();
        assertEquals("开发中...", ShadowToast.getTextOfLatestToast());
        // The switch only toasts; the stored value stays at its default 0.
        assertEquals(0, Utils.SharedPreferenceUtil.getInt(app, "time_start_player_position", 0));
    }
}
