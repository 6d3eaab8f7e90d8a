/*
 * Drives the player end to end on the simulated device: launching, playing a stored or USB
 * program, going to settings and back, handling boot, and the timed start. Each test first
 * prepares preferences and files, then starts a component or sends a broadcast. It then uses run
 * to let the app's asynchronous work and requested starts happen before checking the showing
 * activity, toasts or recorded intents.
 */
package com.bralano.teconidsclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NavUtils;

import com.bralano.teconidsclient.activity.MainActivity;
import com.bralano.teconidsclient.activity.ProgramLoadingActivity;
import com.bralano.teconidsclient.activity.SettingsActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

public class PlayerTest extends DeviceTest {

    private void launch() throws Exception {
        app.startActivity(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        // Launching counts as done once the player has asked for the socket service, waiting up to
        // 2 s.
        run(2000, () -> wasStarted(WebSocketService.class));
    }

    @Test
    public void launcherShowsHomeTextAndAsksForService() throws Exception {
        launch();
        assertTrue(showing instanceof MainActivity);
        assertEquals(View.VISIBLE, showing.findViewById(R.id.home_text).getVisibility());
        assertTrue(wasStarted(WebSocketService.class));
    }

    @Test
    public void launcherShowsHomeTextForATruncatedProgramFile() throws Exception {
        File json = new File(app.getFilesDir(), "playersettings.json");
        // The player is given a file cut off in the middle of an object; it must fall back to the
        // home text, as it does with no program at all.
        Files.write(json.toPath(), "{\"media\":[{\"id\":\"text_view\",".getBytes());
        Utils.SharedPreferenceUtil.putString(app, "program_playersettings_path", json.getPath());
        launch();
        assertEquals(View.VISIBLE, showing.findViewById(R.id.home_text).getVisibility());
    }

    @Test
    public void launcherPlaysTheStoredProgram() throws Exception {
        File dir = new File(app.getFilesDir(), "program");
        // The program is unzipped into files/program and both preferences are set directly, the
        // state a finished USB import leaves. program_path ends with a slash because the player
        // appends file names to it.
        Utils.FileOperations.unzipfolder(programZip(new File(app.getCacheDir(), "p.zip")).getPath(), dir.getPath());
        Utils.SharedPreferenceUtil.putString(app, "program_path", dir + "/");
        Utils.SharedPreferenceUtil.putString(app, "program_playersettings_path", dir + "/playersettings.json");
        launch();
        assertPlaysProgram();
    }

    @Test
    public void menuKeyOpensSettingsAndBackReturnsToPlayer() throws Exception {
        launch();
        MainActivity player = (MainActivity) showing;
        // The menu key is consumed and opens a confirmation dialog, whose positive button leads to
        // settings.
        assertTrue(player.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(run(2000, () -> showing instanceof SettingsActivity));
        // The player finishes instead of staying underneath, so Back from settings must create a
        // new player, which showing != player checks.
        assertTrue(player.isFinishing());
        showing.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(run(2000, () -> showing instanceof MainActivity && showing != player));
        // The action bar's Up leads to the player too, through parentActivityName.
        setting("boot_player");
        // Up arrives as the menu item android.R.id.home; the parent check confirms that the
        // manifest names the player as the parent of settings.
        assertTrue(shadowOf(showing).clickMenuItem(android.R.id.home));
        assertEquals(MainActivity.class.getName(), NavUtils.getParentActivityName(showing));
    }

    @Test
    public void bootStartsPlayerOnlyWhenSwitchedOnAndServicesAlways() throws Exception {
        Utils.SharedPreferenceUtil.putBoolean(app, "boot_player", false);
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // run moves the starts requested by the receiver into started, which wasStarted reads.
        run(500, () -> false);
        assertFalse(wasStarted(MainActivity.class));
        assertTrue(wasStarted(WebSocketService.class));
        assertTrue(wasStarted(ClientControllerService.class));
        Utils.SharedPreferenceUtil.putBoolean(app, "boot_player", true);
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(run(2000, () -> showing instanceof MainActivity));
    }

    @Test
    public void usbDiskWithProgramZipIsUnzippedAndPlayed() throws Exception {
        // auto_play_usb has to be on for a mount to lead to import and playback.
        Utils.SharedPreferenceUtil.putBoolean(app, "auto_play_usb", true);
        File disk = new File(app.getCacheDir(), "usb");
        programZip(new File(disk, "program.zip"));
        // The mount intent carries the disk root as a file URI, and the app looks there for
        // program.zip.
        broadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(disk)));
        assertPlaysProgram();
        assertTrue(wasStarted(ProgramLoadingActivity.class));
        // After import, the program list path points into the USB program folder given by
        // PathSetter.
        assertEquals(new PathSetter().getUsbProgramPath(app) + "playersettings.json",
                Utils.SharedPreferenceUtil.getString(app, "program_playersettings_path", null));
    }

    @Test
    public void usbDiskWithoutGoodProgramOrSwitchedOffOnlyToasts() throws Exception {
        File disk = new File(app.getCacheDir(), "empty-usb");
        disk.mkdirs();
        broadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(disk)));
        run(300, () -> false);
        // With auto_play_usb at its default, a mount shows no toast at all.
        assertEquals(0, ShadowToast.shownToastCount());
        Utils.SharedPreferenceUtil.putBoolean(app, "auto_play_usb", true);
        // A volume whose root cannot be listed yet holds no program either.
        broadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(new File(disk, "not-listable"))));
        // This is checked right after broadcast, without run, so the toast is shown synchronously
        // during onReceive.
        assertEquals(app.getString(R.string.no_program_in_udisk), ShadowToast.getTextOfLatestToast());
        // reset clears the recorded toasts, so the next check sees only new ones.
        ShadowToast.reset();
        broadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(disk)));
        run(300, () -> false);
        assertTrue(ShadowToast.showedToast(app.getString(R.string.no_program_in_udisk)));
        // A damaged program.zip is neither reported as unzipped nor played.
        File damaged = new File(app.getCacheDir(), "damaged-usb");
        truncatedZip(new File(damaged, "program.zip"));
        broadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(damaged)));
        run(1000, () -> false);
        assertFalse(ShadowToast.showedToast(app.getString(R.string.unzip_finished)));
        // Nothing from the damaged zip reaches the program list preference.
        assertEquals("", Utils.SharedPreferenceUtil.getString(app, "program_playersettings_path", ""));
        broadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.fromFile(disk)));
        run(300, () -> false);
        assertTrue(ShadowToast.showedToast(app.getString(R.string.udisk_disconnected)));
        // Across this whole scenario no activity or service start was requested.
        assertTrue(started.isEmpty());
    }

    @Test
    public void timedStartOpensPlayerAfterItsInterval() throws Exception {
        // Marks the player as not playing and selects timer entry 1. Position 0 means never, as
        // the finally block relies on.
        Utils.SharedPreferenceUtil.putBoolean(app, "playing", false);
        // commit writes synchronously, so the service reads the value as soon as it starts.
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putInt("time_start_player_position", 1).commit();
        // Baseline of timer threads left by earlier tests in this JVM, so only the thread this
        // test adds is counted.
        long before = threadsIn(ClientControllerService.class);
        app.startService(new Intent(app, ClientControllerService.class));
        // A second start must reuse the running timer, not add another thread.
        app.startService(new Intent(app, ClientControllerService.class));
        try {
            // Together with the next line this pins entry 1's interval: no player within the first
            // 12 s, and one within the following 5 s.
            assertFalse(run(12000, () -> wasStarted(MainActivity.class)));
            assertTrue(run(5000, () -> wasStarted(MainActivity.class)));
            // Started twice, the service runs one timer thread.
            assertEquals(before + 1, threadsIn(ClientControllerService.class));
        } finally {
            // Set to never, the service stops itself and its thread ends.
            android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putInt("time_start_player_position", 0).commit();
        }
        // Once set to never, the thread must end within 3 s and bring the count back to the
        // baseline.
        assertTrue(run(3000, () -> threadsIn(ClientControllerService.class) == before));
    }
}
