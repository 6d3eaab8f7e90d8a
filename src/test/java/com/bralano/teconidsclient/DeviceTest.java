/*
 * Base for tests that run the whole app under Robolectric. A subclass starts components through
 * the application, then calls run, which advances the main looper in real time and turns every
 * activity or service start the app requested into a real component. started records those intents
 * for wasStarted, showing follows the newest activity of the app, and the helpers build program
 * zips, deliver broadcasts to manifest receivers and check what the player draws. Before each test
 * the server URLs are redirected; after it the socket is disconnected and the shared photo list
 * and Glide are reset.
 */
package com.bralano.teconidsclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.bralano.teconidsclient.activity.MainActivity;
import com.bralano.teconidsclient.activity.SettingsActivity;

import com.bumptech.glide.Glide;
import com.youth.banner.Banner;
import com.zhangke.websocket.WebSocketHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowVideoView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Robolectric as the device: runs what the app starts, as the system would. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class DeviceTest {
    /**
     * The application Robolectric created for this test. Preferences and files written through it
     * are reset between tests.
     */
    protected final Application app = RuntimeEnvironment.getApplication();
    /** Every activity and service intent the app started, in order. */
    protected final List<Intent> started = new ArrayList<>();
    /**
     * The newest com.bralano activity that run set up; null until one has started.
     */
    protected Activity showing;
    /**
     * Controller for showing, kept so it can be paused and stopped when another app activity
     * replaces it.
     */
    private ActivityController<?> top;
    /**
     * One controller per service class name, so a second start of the same service reaches
     * onStartCommand on the existing instance instead of creating another one.
     */
    private final Map<String, ServiceController<?>> services = new HashMap<>();

    /** Loops the main looper and starts what the app asks for, until done or millis have passed. */
    protected boolean run(long millis, BooleanSupplier done) throws Exception {
        // The looper is advanced by the wall-clock time that really passed since the last pass.
        // Delayed posts therefore keep pace with background threads: a 10 s timer fires after
        // about 10 s of run.
        long last = System.currentTimeMillis();
        long end = last + millis;
        do {
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            // Starts are handled one at a time with an idle between them, because each new
            // component may request further starts while it is created. Services are handled
            // before activities.
            while (startNextService() || startNextActivity()) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            if (done.getAsBoolean()) {
                return true;
            }
            // The sleep gives background threads time to progress before the next check. done is
            // tested at least once, even when millis is 0.
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
        return false;
    }

    private boolean startNextService() throws Exception {
        Intent i = shadowOf(app).getNextStartedService();
        if (i == null) {
            return false;
        }
        started.add(i);
        String name = i.getComponent().getClassName();
        ServiceController<?> service = services.get(name);
        if (service == null) {
            service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), i).create();
            services.put(name, service);
        }
        // startId is the number of recorded intents, so it rises with each start; flags 0 marks a
        // plain start.
        service.withIntent(i).startCommand(0, started.size());
        return true;
    }

    private boolean startNextActivity() throws Exception {
        Intent i = shadowOf(app).getNextStartedActivity();
        if (i == null) {
            return false;
        }
        started.add(i);
        // Only this app's own components are built. Other intents, such as an ACTION_VIEW for a
        // package file, are recorded but not run.
        if (i.getComponent() != null && i.getComponent().getClassName().startsWith("com.bralano")) {
            // An activity that has already finished itself, as a pass-through screen does, is left
            // alone; any other is paused and stopped, as it would be when covered.
            if (top != null && !top.get().isFinishing()) {
                top.pause().stop();
            }
            // setup runs create, start, resume and visibility, so the new activity is fully on
            // screen before run continues.
            top = Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i).setup();
            showing = top.get();
        }
        return true;
    }

    /** Whether an activity or service of that class was started. */
    protected boolean wasStarted(Class<?> cls) {
        for (Intent i : started) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
                return true;
            }
        }
        return false;
    }

    /** Delivers a broadcast to the manifest's receivers that match it, data included, as the system does. */
    protected void broadcast(Intent intent) throws Exception {
        // A fresh receiver instance gets each delivery, called synchronously on this thread, so
        // starts it requests still need run to take effect.
        for (ResolveInfo r : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            ((BroadcastReceiver) Class.forName(r.activityInfo.name).newInstance()).onReceive(app, intent);
        }
    }

    /** A program zip: playersettings.json with a text, an image banner and a video, and the image. */
    protected static File programZip(File zip) throws Exception {
        zip.getParentFile().mkdirs();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An 8x8 bitmap compressed to PNG gives Glide a real image it can decode.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("playersettings.json"));
            // Text, image and video appear in this order, and assertPlaysProgram checks them at
            // root children 1, 2 and 3 with these exact coordinates.
            out.write(("{\"media\":[{\"id\":\"text_view\",\"text\":\"Hello\",\"x\":10,\"y\":20,\"width\":300,\"height\":40},"
                    + "{\"id\":\"image_view\",\"image_list\":[\"img/a.png\"],\"x\":0,\"y\":100,\"width\":200,\"height\":90},"
                    + "{\"id\":\"video_view\",\"video_name\":\"v.mp4\",\"x\":300,\"y\":100,\"width\":200,\"height\":90}]}").getBytes());
            out.putNextEntry(new ZipEntry("img/a.png"));
            out.write(png.toByteArray());
        }
        return zip;
    }

    /** programZip cut short inside its first entry, as an interrupted copy leaves it. */
    protected static File truncatedZip(File zip) throws Exception {
        // Sixty bytes keep the local header and name of playersettings.json but only the start of
        // that entry's data.
        Files.write(zip.toPath(), Arrays.copyOf(Files.readAllBytes(programZip(zip).toPath()), 60));
        return zip;
    }

    /** How many live threads are running code of that class or its inner classes. */
    protected static long threadsIn(Class<?> cls) {
        // A frame counts when its class name starts with cls's name, so inner and anonymous
        // classes such as Name$1 are included.
        return Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack)
                .anyMatch(frame -> frame.getClassName().startsWith(cls.getName()))).count();
    }

    /** The player shows programZip's program, stored under program_path, in file order and place. */
    protected void assertPlaysProgram() throws Exception {
        // The player hiding its home text is taken as the sign that a program was loaded.
        assertTrue(run(5000, () -> showing instanceof MainActivity
                && showing.findViewById(R.id.home_text).getVisibility() != View.VISIBLE));
        String programPath = Utils.SharedPreferenceUtil.getString(app, "program_path", null);
        ViewGroup root = showing.findViewById(R.id.root_layout);
        // Child 0 is not checked; children 1 to 3 follow the media order of the JSON.
        assertEquals(4, root.getChildCount());
        ViewGroup text = (ViewGroup) root.getChildAt(1);
        ScrollTextView scroll = (ScrollTextView) text.getChildAt(0);
        assertEquals("Hello", scroll.getText().toString());
        assertEquals(TextUtils.TruncateAt.MARQUEE, scroll.getEllipsize());
        // Position and width come straight from the x, y and width in the JSON, as pixels.
        assertEquals(10f, text.getX(), 0f);
        assertEquals(20f, text.getY(), 0f);
        assertEquals(300, text.getLayoutParams().width);
        ViewGroup banner = (ViewGroup) ((ViewGroup) root.getChildAt(2)).getChildAt(0);
        assertTrue(banner instanceof Banner);
        // Glide shows the image only when the banner's path is program_path + the name.
        assertTrue(run(5000, () -> ((ImageView) banner.getChildAt(0)).getDrawable() != null));
        ViewGroup video = (ViewGroup) root.getChildAt(3);
        assertEquals(300f, video.getX(), 0f);
        MyVideoView videoView = (MyVideoView) video.getChildAt(0);
        // The video path is program_path with the file name appended, so program_path must end
        // with a slash.
        assertEquals(programPath + "v.mp4", shadowOf(videoView).getVideoPath());
        // Completing the clip must put the view back into the started state, so the video loops.
        shadowOf(videoView).getOnCompletionListener().onCompletion(null);
        assertEquals(ShadowVideoView.START, shadowOf(videoView).getCurrentVideoState());
    }

    /** Starts SettingsActivity and returns its preference of that key. */
    @SuppressWarnings("unchecked")
    protected <T extends Preference> T setting(String key) throws Exception {
        // Reuses the settings screen if it is already showing; otherwise starts it and waits up to
        // 2 s.
        if (!(showing instanceof SettingsActivity)) {
            app.startActivity(new Intent(app, SettingsActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            run(2000, () -> showing instanceof SettingsActivity);
        }
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) ((SettingsActivity) showing)
                .getSupportFragmentManager().findFragmentById(R.id.settings);
        // The cast is unchecked: the caller chooses T, and a wrong type fails at the caller's
        // assignment.
        return (T) fragment.findPreference(key);
    }

    /** No test reaches the example hosts: the servers default to a closed port on this machine. */
    @Before
    public void pointAtThisMachine() {
        // The GlobalInfo URLs are static and outlive a single test, so they are set again before
        // each one, together with the default_server_url preference.
        GlobalInfo.DEFAULT_SERVER_URL = "ws://127.0.0.1:9/";
        GlobalInfo.DEFAULT_UPDATER_URL = "http://127.0.0.1:9/";
        Utils.SharedPreferenceUtil.putString(app, "default_server_url", GlobalInfo.DEFAULT_SERVER_URL);
    }

    @After
    public void tearDownDevice() {
        // The static socket handler and photo list would otherwise carry over into the next test
        // in the same JVM. Glide.tearDown drops its singleton, so the next test builds a new one
        // on its own application.
        if (WebSocketHandler.getDefault() != null) {
            WebSocketHandler.getDefault().disConnect();
        }
        GlobalInfo.photo_array_list.clear();
        Glide.tearDown();
    }
}
